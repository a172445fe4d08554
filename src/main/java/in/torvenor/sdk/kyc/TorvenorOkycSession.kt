/*
 * init builds a single launch intent and registers this object for the result. The intent carries
 * the config forced into OKYC mode, a fixed version and the complete-workflow graph; start adds
 * empty ids and launches it. onActivityResult turns the result code and extras into an
 * OKycResponse: 1001 is success, with a share code and an Aadhaar XML Uri, and any other code is
 * failure.
 */
package `in`.torvenor.sdk.kyc

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import `in`.torvenor.sdk.gateway.TorvenorActivity
import `in`.torvenor.sdk.gateway.enums.TorvenorErrorCode
import `in`.torvenor.sdk.gateway.enums.TorvenorServiceMode
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import `in`.torvenor.sdk.gateway.model.TorvenorException
import `in`.torvenor.sdk.kyc.offline.OKycResponseListener
import `in`.torvenor.sdk.kyc.offline.model.OKycResponse
import java.util.HashMap

/**
 * Launches TorvenorActivity in OKYC mode and reports its result to an OKycResponseListener. init must
 * run before start, while the activity can still register for results, which is before it reaches
 * STARTED.
 */
@Keep
class TorvenorOkycSession : ActivityResultCallback<ActivityResult> {
    /**
     * The field is lateinit, yet both start methods compare it with null. They test
     * activityLauncher first, and init sets intent before the launcher, so the short-circuit keeps
     * this field from being read before init.
     */
    private lateinit var intent: Intent
    internal var activityLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Held by the session, which the activity's result registry keeps, so a listener that only the
     * session holds still receives the result.
     */
    private lateinit var responseListener: OKycResponseListener

    /**
     * Writes the id extras onto the one shared intent, so each launch overwrites what the previous
     * launch set.
     */
    @Throws(TorvenorException::class)
    private fun start(
        documentId: String,
        customerIdentifier: String,
        tokenId: String?,
        additionalData: HashMap<String, String>?
    ) {
        if (this.activityLauncher == null || this.intent == null) throw TorvenorException(TorvenorErrorCode.INIT_NOT_CALLED)

        intent.putExtra("customer_identifier", customerIdentifier)
        intent.putExtra("document_id", documentId)
        intent.putExtra("token_id", tokenId)
        intent.putExtra("additional_data", additionalData)

        this.activityLauncher!!.launch(intent)
    }

    @Throws(TorvenorException::class)
    fun init(activity: ComponentActivity, config: TorvenorConfig) {
        // The activity itself becomes the listener when it implements OKycResponseListener;
        // otherwise init fails before any state is stored.
        if (activity is OKycResponseListener) {
            init(activity, config, activity)
        } else {
            throw TorvenorException(TorvenorErrorCode.UNIMPLEMENTED_RESPONSE_LISTENER)
        }
    }

    @Throws(TorvenorException::class)
    fun init(activity: ComponentActivity, config: TorvenorConfig, responseListener: OKycResponseListener) {
        // Checked before anything is assigned, so a rejected config leaves an earlier successful
        // init in place.
        if (config.environment == null) {
            throw TorvenorException(TorvenorErrorCode.INVALID_INPUT, "Invalid value for Torvenor Environment")
        }

        this.responseListener = responseListener

        intent = Intent(activity, TorvenorActivity::class.java)
        // Mutates the caller's config object before it is put into the intent.
        config.serviceMode = TorvenorServiceMode.OKYC
        intent.putExtra("config", config)
        intent.putExtra("aar_version", "4.0.3")
        intent.putExtra("navigation_graph", R.navigation.nav_complete_torvenor_workflow)
        activityLauncher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this)
    }

    @Throws(TorvenorException::class)
    fun start() {
        if (this.activityLauncher == null || this.intent == null) throw TorvenorException(TorvenorErrorCode.INIT_NOT_CALLED)
        // Empty strings are non-null, so TorvenorActivity uses them as the ids instead of falling
        // back to config.requestId and config.userIdentifier.
        this.start("", "", null, null)
    }

    override fun onActivityResult(result: ActivityResult) {
        val data = result.data
        // The raw result code is used; a responseCode extra in the data is not consulted here.
        val responseCode = result.resultCode

        val response = OKycResponse()
        response.code = responseCode

        // With no data the message stays null, and the success and general-failure branches supply
        // a default.
        if (data != null) {
            response.message = data.getStringExtra("message")
        }

        when (responseCode) {
            // success result code
            1001 -> {
                if (response.message == null) {
                    response.message = "OKYC Success"
                }
                response.shareCode = data?.getStringExtra("share_code")

                // Get aadhaarXml
                if (Build.VERSION.SDK_INT >= 33)
                    // The typed overload exists from API 33; older releases use the untyped,
                    // deprecated one.
                    response.aadhaarXML = data?.getParcelableExtra("aadhaar_xml", Uri::class.java)
                else @Suppress("DEPRECATION") // getParcelableExtra(String) is deprecated as of API 33
                        response.aadhaarXML = data?.getParcelableExtra("aadhaar_xml")

                this.responseListener.onOKycSuccess(response)
            }

            TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.errorCode -> {
                // This branch sets no default message, so with no message extra the listener
                // receives null.
                response.errorCode = responseCode
                this.responseListener.onOKycFailure(response)
            }

            else -> {
                if (response.message == null) {
                    response.message = "OKYC Failure"
                }
                // Any other code, for example a cancel that matches neither code above, becomes a
                // failure whose errorCode equals the result code.
                response.errorCode = responseCode
                this.responseListener.onOKycFailure(response)
            }
        }
    }
}
