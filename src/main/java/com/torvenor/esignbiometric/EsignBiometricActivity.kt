/*
 * Runs one biometric eSign session. onCreate reads an "extraInputs" map from the launching intent,
 * stores it in the view model as SigningData, and picks an external signing activity by provider.
 * In FACE service mode a Face RD app must be installed first. If it is missing, an install prompt
 * and then a waiting dialog come before the launch, and closing the waiting dialog runs the
 * deferred launch. Results from either signing activity come back through the registered
 * launchers. They become this activity's own result, either a JSON sign response with RESULT_OK or
 * a failure bundle, and then the activity finishes.
 */
package com.torvenor.esignbiometric

import esign.EsignIntents
import com.lansaro.android.R

import esignapi.ApiParams

import model.SigningData

import viewmodel.ActivityViewModel

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf

import com.torletec.dbsekycapi.ESignActivity
import com.nsdl.egov.esignaar.NsdlEsignActivity

import `in`.torvenor.sdk.gateway.enums.TorvenorEnvironment
import `in`.torvenor.sdk.gateway.enums.TorvenorErrorCode
import `in`.torvenor.sdk.gateway.enums.TorvenorServiceMode
import `in`.torvenor.sdk.gateway.enums.ModuleType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

/**
 * The launchers are created as field initialisers because AndroidX requires
 * registerForActivityResult to be called before the activity reaches STARTED. The view model is
 * the single place where launch methods and result handlers read the session's signing data.
 */
class EsignBiometricActivity : AppCompatActivity() {

    private val viewModel: ActivityViewModel by viewModels()
    /**
     * Holds the install prompt from showInstallDialog; it is only assigned here.
     */
    private var dialog: AlertDialog? = null
    /**
     * The waiting dialog shown while the Face RD app is being installed. Its dismiss listener
     * clears the installing flag and runs the deferred launch.
     */
    private var faceRdDialog: AlertDialog? = null
    /**
     * Becomes true only after the waiting dialog is shown, so onResume starts checking for the
     * installed app only after returning from the store.
     */
    private var pendingFaceRd = false
    /**
     * Filled in by showFaceRdDialog for onResume's check. The local of the same name in onCreate
     * shadows it and never writes it, so it stays null until a waiting dialog exists.
     */
    private var environment: TorvenorEnvironment? = null

    // Receives the result of the NSDL eSign activity
    private var nsdlLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        onNsdlResult(result)
    }

    // Receives the result of the CVL eSign activity
    private var cvlLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        onCvlResult(result)
    }

    /**
     * System bars can be revealed by a swipe, so they are hidden again on every touch before
     * normal dispatch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        hideSystemBars()
        return super.dispatchTouchEvent(ev)
    }

    //  Lifecycle ────────────────────────────────────────────────────────────
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_esign_biometric)

        // API 33 and later use the typed getSerializable overload; older versions use the untyped
        // one and cast to HashMap.
        val extras=if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            intent?.extras?.getSerializable("extraInputs", java.util.HashMap::class.java)
        }
        else{
            intent?.extras?.getSerializable("extraInputs") as java.util.HashMap<*, *>
        }
        // Missing keys become empty strings through orEmpty. aadhaarId is the one value left
        // nullable.
        val transactionId = extras?.get("txnId")?.toString().orEmpty()
        val documentId = extras?.get("docId")?.toString().orEmpty()
        val signingXml = extras?.get("xml")?.toString().orEmpty()
        val aadhaarId = extras?.get("aadhaarId")?.toString()
        val status = extras?.get("sign")?.toString().orEmpty()
        val seedDocId = extras?.get("seedDocId")?.toString().orEmpty()
        val provider = extras?.get("provider")?.toString().orEmpty()
        // When the keys are absent, serviceMode defaults to FP and environment defaults to
        // SANDBOX, so FACE checks and production settings apply only when the caller asks for
        // them.
        val serviceMode = extras?.get("serviceMode") as TorvenorServiceMode? ?: TorvenorServiceMode.FP
        val environment = extras?.get("environment") as TorvenorEnvironment? ?: TorvenorEnvironment.SANDBOX
        val identifier=extras?.get("identifier")?.toString().orEmpty()
        startFlow(transactionId, documentId, signingXml, aadhaarId, seedDocId, provider, status,serviceMode,environment,identifier)
    }

    override fun onResume() {
        super.onResume()
        hideSystemBars()
        if (pendingFaceRd) {
            // The check runs on an IO coroutine so the loop does not occupy the main thread. It
            // proceeds only when a waiting dialog was shown and an environment was recorded for
            // it.
            CoroutineScope(Dispatchers.IO).launch {
                if (environment != null) {
                    // Poll until the Face RD app is installed, then close the waiting dialog
                    while (!isFaceRdAvailable(environment!!)) {
                    }
                    faceRdDialog?.dismiss()
                }
            }
        }
    }

    private fun startFlow(
        transactionId: String,
        documentId: String,
        signingXml: String,
        aadhaarId: String?,
        seedDocId: String,
        provider: String,
        status: String,
        serviceMode: TorvenorServiceMode,
        environment: TorvenorEnvironment,
        identifier: String
    ) {
        // Stored before any launch, because launchNsdlActivity, launchEsignActivity and
        // sendSignResult all read the XML and ids from the view model, not from the intent.
        viewModel.setSigningData(
            SigningData(
                transactionId,
                documentId,
                signingXml,
                aadhaarId,
                status,
                seedDocId,
                provider,
                identifier
            )
        )

        // "cvl" goes to ESignActivity, while "nsdl_v2" and every other value go to the NSDL
        // activity. For example, provider "abc" or an empty provider takes the else branch. That
        // branch passes an empty provider to runWithFaceCheck, so the install dialog's
        // direct-launch path also ends at the NSDL activity.
        when (provider) {
            "nsdl_v2" -> {
                runWithFaceCheck(serviceMode, environment, provider) {
                    launchNsdlActivity(environment)
                }
            }

            "cvl" -> {
                runWithFaceCheck(serviceMode, environment, provider) {
                    launchEsignActivity(environment)
                }
            }

            else -> {
                runWithFaceCheck(serviceMode, environment, "") {
                    launchNsdlActivity(environment)
                }
            }
        }
    }

    /**
     * responseCode is used both as the activity result code and as "response_code" in the bundle.
     * Callers here pass -1000 for cancellation and 1002 for launch or install failures.
     */
    private fun finishWithResult(
        responseCode: Int,
        message: String?,
        errorCode: Int,
        failingUrl: String?
    ) {
        // "screen_name" and "esign_state" both carry getEsignState(). The "message" entry may be
        // overwritten below. An empty failing_url has the gateway put its page's URL there.
        val bundle = bundleOf(
            "message" to message,
            "response_code" to responseCode,
            "screen_name" to viewModel.getEsignState(),
            "esign_state" to viewModel.getEsignState(),
            "error_code" to errorCode,
            "failing_url" to failingUrl
        )

        // A JSON-object message is replaced by "Authentication Success", and "npci_txn_id" is
        // copied out when present. For example, {"npci_txn_id":"T1"} yields message
        // "Authentication Success" and npci_txn_id "T1". If parsing fails inside the try, the
        // message set by bundleOf stays.
        if (isJson(message)) {
            try {
                val json = JSONObject(message)
                if (json.has("npci_txn_id")) {
                    bundle.putString("npci_txn_id", json.getString("npci_txn_id"))
                }
                bundle.putString("message", "Authentication Success")
            } catch (e: JSONException) {
                // ignore
            }
        } else {
            bundle.putString("message", message)
        }

        // setResult is called before finish so the caller receives this intent with the module tag
        // and the failure bundle under "failingBundle".
        Intent().apply {
            putExtra("module", ModuleType.ESIGN_BIOMETRICS.toString())
            putExtra("failingBundle", bundle)
            setResult(responseCode, this)
            finish()
        }
    }

    /**
     * Wraps the signing activity's raw response in a JSON body together with the session's ids,
     * and returns it with RESULT_OK.
     */
    private fun sendSignResult(response: String?) {
        val json = JSONObject()
        try {
            val signingData = viewModel.getSigningData()
            // Only status "seed" reports seedDocId with seeding true. Any other status, including
            // an empty one, reports documentId with seeding false.
            if (signingData?.status == "seed") {
                json.put("documentId", signingData.seedDocId)
                json.put("seeding", true)
            } else {
                json.put("documentId", signingData?.documentId)
                json.put("seeding", false)
            }
            // org.json's put with a null value removes the key, so a null response, identifier,
            // aadhaarId or provider is left out of the body rather than written as null.
            json.put("msg", response)
            json.put("identifier", signingData?.identifier)
            json.put("obj", signingData?.aadhaarId)
            json.put("txnId", signingData?.transactionId)
            // The method field is the constant "FP" whatever serviceMode the session used.
            json.put("method", "FP")
            json.put("provider", signingData?.provider)

            val responseBody = json.toString()
            Intent().apply {
                putExtra("signCompletionResponse", responseBody)
                putExtra("module", ModuleType.ESIGN_BIOMETRICS.toString())
                setResult(Activity.RESULT_OK, this)
                finish()
            }
        } catch (_: Exception) {
            // ignore
        }
    }

    /**
     * For a CVL result of RESULT_OK with the "ERROR" extra set to true, the error XML is
     * forwarded. Otherwise the response XML is forwarded. Any other code finishes with -1000, as a
     * cancelled NSDL signing does.
     */
    private fun onCvlResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            val responseXml = if (data?.getBooleanExtra("ERROR", false) == true) {
                data.getStringExtra("ESIGN_ERROR_XML")
            } else {
                data?.getStringExtra("ESIGN_RESPONSE_XML")
            }
            sendSignResult(responseXml)
        } else {
            finishWithResult(
                -1000,
                "Signing cancelled",
                -1000,
                ""
            )
        }
    }

    /**
     * Only RESULT_OK and RESULT_CANCELED are handled. OK forwards the "signedResponse" extra,
     * which may be null, and CANCELED finishes with -1000.
     */
    private fun onNsdlResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            val signedResponse = data?.getStringExtra("signedResponse")
            sendSignResult(signedResponse)
        } else if (result.resultCode == Activity.RESULT_CANCELED) {
            finishWithResult(
                -1000,
                "Signing cancelled",
                -1000,
                ""
            )
        }
    }

    //region Face RD helpers
    private fun showInstallDialog(
        environment: TorvenorEnvironment?,
        provider: String,
        callback: () -> Unit
    ) {
        // Built on the Main dispatcher because it shows UI. The message text depends on whether
        // the environment is PRODUCTION.
        CoroutineScope(Dispatchers.Main).launch {
            val builder = AlertDialog.Builder(this@EsignBiometricActivity)
            builder.setTitle(R.string.face_rd_required_title)
            builder.setMessage(
                if (environment == TorvenorEnvironment.PRODUCTION) R.string.face_rd_required_message else R.string.face_rd_required_message_uat
            )
            builder.setPositiveButton("OK") { dialogInterface: DialogInterface, _: Int ->
                dialogInterface.dismiss()
                // Only PRODUCTION offers an install. Every other environment, including null,
                // finishes with 1002 asking the user to install the app themselves.
                if (environment == TorvenorEnvironment.PRODUCTION) {
                    // Availability is checked again on OK because the app may have been installed
                    // while the prompt was open. On the direct-launch path the callback is not
                    // used.
                    if (!isFaceRdAvailable(environment)) {
                        startFaceRdInstall(callback, environment)
                    } else {
                        // FACE app already installed – launch directly
                        if (provider == "NSDL_V2") {
                            // "cvl" reaches ESignActivity and every other provider reaches the
                            // NSDL activity, which matches startFlow's routing.
                            launchNsdlActivity(environment)
                        } else if (provider == "cvl") {
                            launchEsignActivity(environment)
                        } else {
                            launchNsdlActivity(environment)
                        }
                    }
                } else {
                    finishWithResult(
                        1002,
                        "Please install face rd app and try again",
                        1002,
                        ""
                    )
                }
            }
            // Kept in the dialog field; show() returns the created dialog.
            dialog = builder.show()
        }
    }

    private fun startFaceRdInstall(
        callback: () -> Unit,
        environment: TorvenorEnvironment?
    ) {
        // Set before leaving for the store and cleared in the waiting dialog's dismiss listener.
        viewModel.setFaceRdInstalling(true)
        try {
            // Tries the market: scheme first. ActivityNotFoundException means no app handles it,
            // and then the https store page is opened instead. Both paths show the waiting dialog.
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=in.gov.uidai.facerd")
                )
            )
            showFaceRdDialog(callback, environment)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=in.gov.uidai.facerd")
                )
            )
            showFaceRdDialog(callback, environment)
        }
    }

    private fun showFaceRdDialog(
        callback: () -> Unit,
        environment: TorvenorEnvironment?
    ) {
        try {
            CoroutineScope(Dispatchers.Main).launch {
                val builder = AlertDialog.Builder(this@EsignBiometricActivity).apply {
                    setView(R.layout.dialog_face_rd_waiting)
                }
                faceRdDialog = builder.create()
                faceRdDialog?.let {
                    // The callback is the action handed to runWithFaceCheck, so dismissing this
                    // dialog is what finally launches the signing activity.
                    it.setOnDismissListener {
                        viewModel.setFaceRdInstalling(false)
                        callback.invoke()
                    }
                }
                faceRdDialog?.show()
                // Set after the dialog is shown, so onResume's check has both a dialog to dismiss
                // and the environment for choosing the package name.
                pendingFaceRd = true
                this@EsignBiometricActivity.environment = environment
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //endregion

    //region Launch external activities
    private fun launchNsdlActivity(environment: TorvenorEnvironment?) {
        try {
            // PRODUCTION maps to "PROD". SANDBOX, null or any other value maps to "PREPROD".
            val env = if (environment == TorvenorEnvironment.PRODUCTION) "PROD" else "PREPROD"
            val intent = Intent(this, NsdlEsignActivity::class.java).apply {
                action = EsignIntents.nsdlAction()
                // The XML comes from the view model and may be null if no signing data was set.
                putExtra("msg", viewModel.getSigningData()?.xml)
                putExtra("env", env)
                putExtra("returnUrl", "com.torvenor.in.esign2sdk")
            }
            nsdlLauncher.launch(intent)
        } catch (_: Exception) {
            // Any exception while building or launching the intent is reported as
            // ESP_APP_NOT_INSTALLED. A toast is shown, then the activity finishes with result code
            // 1002 and the enum's own errorCode in the bundle.
            val errorCode = TorvenorErrorCode.ESP_APP_NOT_INSTALLED
            Toast.makeText(this, errorCode.message, Toast.LENGTH_SHORT).show()
            finishWithResult(
                1002,
                errorCode.message,
                errorCode.errorCode,
                ""
            )
        }
    }

    private fun launchEsignActivity(environment: TorvenorEnvironment?) {
        try {
            val apiParams = ApiParams().apply {
                setRequestXml(
                    viewModel.getSigningData()?.xml.orEmpty()
                )
            }

            Intent(this, ESignActivity::class.java).apply {
                // The environment is set on apiParams before the params are put into the intent.
                // Non-production maps to "UAT" here, not "PREPROD" as on the NSDL path.
                apiParams.setEnv(if (environment == TorvenorEnvironment.PRODUCTION) "PROD" else "UAT")
                putExtra("API_PARAMS", apiParams)
                cvlLauncher.launch(this)
            }
        } catch (e: Exception) {
            val errorCode = TorvenorErrorCode.ESP_APP_NOT_INSTALLED
            Toast.makeText(this, errorCode.message, Toast.LENGTH_SHORT).show()
            finishWithResult(
                1002,
                errorCode.message,
                errorCode.errorCode,
                ""
            )
        }
    }
    //endregion

    //region Utility helpers
    private fun queryActivities(query: Intent): List<ResolveInfo>? {
        // API 33 and later need the ResolveInfoFlags overload. Both branches pass no flags, and a
        // null package manager yields null.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            applicationContext?.packageManager?.queryIntentActivities(
                query,
                PackageManager.ResolveInfoFlags.of(0L)
            )
        } else {
            applicationContext?.packageManager?.queryIntentActivities(
                query,
                0
            )
        }
    }

    /**
     * The production and non-production Face RD apps have different package names, so the
     * environment decides which one is looked up.
     */
    private fun isFaceRdAvailable(env: TorvenorEnvironment?): Boolean {
        val packageName = if (env == TorvenorEnvironment.PRODUCTION)
            "in.gov.uidai.facerd"
        else
            "in.gov.uidai.facerd.nonprod"

        val intent = Intent().apply { setPackage(packageName) }
        // Counts as available when at least one activity resolves for an intent restricted to that
        // package. A null or empty list means not available.
        return !queryActivities(intent).isNullOrEmpty()
    }

    /**
     * True only when the text parses as a JSON object. Plain text or a JSON array gives false.
     */
    private fun isJson(message: String?): Boolean = try {
        JSONObject(message)
        true
    } catch (e: JSONException) {
        false
    }

    private fun runWithFaceCheck(
        serviceMode: TorvenorServiceMode,
        environment: TorvenorEnvironment?,
        provider: String,
        action: () -> Unit
    ) {
        // Only FACE mode needs the Face RD app. FP and any other mode run the action at once, as
        // does FACE when the app is already present.
        if (serviceMode == TorvenorServiceMode.FACE) {
            if (!isFaceRdAvailable(environment)) {
                // The action is deferred, and it runs from the install dialog or from the waiting
                // dialog's dismissal.
                showInstallDialog(environment, provider, action)
            } else {
                action()
            }
        } else {
            action()
        }
    }

    private fun hideSystemBars() {
        // API 30 and later hide the bars through WindowInsetsController. Older versions fall back
        // to the deprecated systemUiVisibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.hide(
                android.view.WindowInsets.Type.systemBars()
            )
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or   // ⬅ hide soft keys
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or  // ⬅ stay immersive
                            View.SYSTEM_UI_FLAG_FULLSCREEN           // ⬅ hide status bar
                    )
        }
    }
    //endregion
}
