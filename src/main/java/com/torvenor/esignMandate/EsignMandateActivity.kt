/*
 * Launches a UPI payment app to create an e-sign mandate and reports the outcome to the caller as
 * a JSON string. onCreate reads the package name and intent URL from the "extraInputs" map and,
 * only on a fresh start, sends a view intent through the result launcher. The launcher's callback
 * reads the app's "response" extra, and only a SUCCESS status replaces the default failure. Every
 * path ends in finishWithResult, which sets RESULT_OK with the JSON and the module name, then
 * finishes.
 */
package com.torvenor.esignMandate

import resources.LayoutIds
import upi.TransactionStatus
import upi.UpiResponseParser
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.app.AppCompatActivity
import `in`.torvenor.sdk.gateway.enums.ModuleType
import org.json.JSONObject

class EsignMandateActivity : AppCompatActivity() {

    /**
     * Registering in a property initializer runs during construction, before the activity is
     * started, which registerForActivityResult requires.
     */
    private val launcher =
        registerForActivityResult(StartActivityForResult()) { activityResult ->
            handleActivityResult(this, activityResult)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.activityEsignMandate)

        // From API 33 the typed getSerializable overload is used, and older versions use the
        // untyped call with a cast.
        val extraInputs: HashMap<*, *>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent?.extras?.getSerializable("extraInputs", HashMap::class.java)
        } else {
            intent?.extras?.getSerializable("extraInputs") as HashMap<*, *>
        }

        // A recreated screen waits for the payment app's result that is already pending
        if (savedInstanceState == null) {
            // Because toString is called on a nullable value, a missing key becomes the text
            // "null".
            launchUpiIntent(
                upiPackage = extraInputs?.get("packageName").toString(),
                intentUrl = extraInputs?.get("intentUrl").toString()
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // The system bars are hidden again on every resume: through the insets controller from API
        // 30, and through the deprecated visibility flags before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.hide(WindowInsets.Type.systemBars())
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    private fun launchUpiIntent(upiPackage: String, intentUrl: String) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(intentUrl)
            setPackage(upiPackage)
        }
        // If no activity in the given package handles the URI, the screen finishes with code 1101
        // without launching anything.
        if (intent.resolveActivity(packageManager) != null) {
            launcher.launch(intent)
        } else {
            finishWithResult(false, "UPI app not install in phone", 1101)
            Toast.makeText(this, "UPI app not install in phone", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Success and failure both travel under "upiFailureObj" with RESULT_OK, so the caller must
     * read "status" to tell them apart.
     */
    private fun finishWithResult(status: Boolean, message: String, statusCode: Int) {
        val resultObject = JSONObject().apply {
            put("status", status)
            put("message", message)
            put("statusCode", statusCode)
        }
        Intent().apply {
            putExtra("upiFailureObj", resultObject.toString())
            putExtra("module", ModuleType.ESIGN_MANDATE.toString())
            setResult(RESULT_OK, this)
        }
        finish()
    }

    companion object {
        /**
         * No data, no "response" extra, a parse exception or any status other than SUCCESS all
         * keep the defaults, giving status false and code 1104.
         */
        private fun handleActivityResult(activity: EsignMandateActivity, activityResult: ActivityResult) {
            var status = false
            var message = "UPI authentication failure"
            var statusCode = 1104

            if (activityResult.data != null) {
                val responseText = activityResult.data?.getStringExtra("response")
                if (responseText != null) {
                    try {
                        val parsed = UpiResponseParser.parse(responseText)
                        // For example, a parsed SUCCESS yields true, "Mandate created
                        // successfully" and code 1103.
                        when (parsed.transactionStatus) {
                            TransactionStatus.SUCCESS -> {
                                status = true
                                message = "Mandate created successfully"
                                statusCode = 1103
                            }
                            else -> {
                                // keep defaults
                            }
                        }
                    } catch (e: Exception) {
                        // keep default failure
                    }
                }
            }

            activity.finishWithResult(status, message, statusCode)
        }
    }
}
