/*
 * init, from an activity or a fragment, builds one launch intent and registers this object for the
 * result; it keeps the host weakly when the host implements WorkflowResponseListener. setConfig
 * replaces the config extra, and start writes the ids before launching; both need init first.
 * onActivityResult builds a WorkflowResponse from the extras and hands it to the weakly held host
 * if it is still alive, otherwise to the public responseListener.
 */
package `in`.torvenor.sdk.kyc

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import androidx.fragment.app.Fragment
import `in`.torvenor.sdk.gateway.TorvenorActivity
import `in`.torvenor.sdk.gateway.enums.TorvenorErrorCode
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import `in`.torvenor.sdk.gateway.model.TorvenorException
import `in`.torvenor.sdk.kyc.workflow.WorkflowResponseListener
import `in`.torvenor.sdk.kyc.workflow.model.WorkflowResponse
import java.lang.ref.WeakReference
import java.util.HashMap

/**
 * Launches TorvenorActivity with the offer-letter navigation graph and maps its result onto
 * WorkflowResponseListener callbacks.
 */
@Keep
class TorvenorWorkflowSession : ActivityResultCallback<ActivityResult> {
    internal var intent: Intent? = null
    internal var activityLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Public fallback listener, held strongly; used only when no host listener is reachable.
     */
    var responseListener: WorkflowResponseListener? = null
    /**
     * Weak, so the session does not keep a finished activity or fragment alive; once the host is
     * collected, results go to responseListener instead.
     */
    internal var activityResponseListener: WeakReference<WorkflowResponseListener>? = null

    /**
     * Unlike the OKYC session, this leaves the config's serviceMode as the caller set it.
     */
    private fun createIntent(context: Context, config: TorvenorConfig) {
        intent = Intent(context, TorvenorActivity::class.java).apply { putExtra("config", config) }
        intent?.putExtra("aar_version", "4.0.3")
        intent?.putExtra("navigation_graph", R.navigation.nav_offer_letter)
    }

    fun init(activity: ComponentActivity, config: TorvenorConfig) {
        if (activity is WorkflowResponseListener) {
            activityResponseListener = WeakReference(activity)
        }
        // The application context is enough to name the TorvenorActivity component, and the intent
        // then holds no reference to the activity.
        val appContext = activity.applicationContext
        createIntent(appContext, config)
        activityLauncher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this)
    }

    fun init(fragment: Fragment, config: TorvenorConfig) {
        if (fragment is WorkflowResponseListener) {
            activityResponseListener = WeakReference(fragment)
        }
        // requireContext throws if the fragment is not yet attached.
        val context = fragment.requireContext()
        this.createIntent(context, config)
        // Fragments follow the same rule as activities: registration must happen before the
        // fragment reaches CREATED.
        activityLauncher = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this)
    }

    @Throws(TorvenorException::class)
    fun setConfig(config: TorvenorConfig) {
        if (activityLauncher == null || intent == null) {
            throw TorvenorException(TorvenorErrorCode.INIT_NOT_CALLED)
        } else {
            // Replaces only the config extra; ids written by an earlier start stay on the intent.
            intent!!.putExtra("config", config)
        }
    }

    @Throws(TorvenorException::class)
    fun start(documentId: String, identifier: String) {
        this.start(documentId, identifier, null)
    }

    @Throws(TorvenorException::class)
    fun start(documentId: String, identifier: String, tokenId: String?) {
        this.start(documentId, identifier, tokenId, null)
    }

    @Throws(TorvenorException::class)
    fun start(documentId: String, identifier: String, tokenId: String?, additionalData: HashMap<String, String>?) {
        if (activityLauncher == null || intent == null) {
            throw TorvenorException(TorvenorErrorCode.INIT_NOT_CALLED)
        } else if (activityResponseListener?.get() == null && responseListener == null) {
            throw TorvenorException(TorvenorErrorCode.UNIMPLEMENTED_RESPONSE_LISTENER)
        }

        // Each start overwrites the same extras on the shared intent.
        intent?.putExtra("customer_identifier", identifier)
        intent?.putExtra("document_id", documentId)
        intent?.putExtra("token_id", tokenId)
        intent?.putExtra("additional_data", additionalData)

        activityLauncher!!.launch(intent)
    }

    override fun onActivityResult(result: ActivityResult) {
        val data = result.data
        // The page's success comes back as RESULT_OK with the extra responseCode 1001.
        val responseCode = data?.getIntExtra("responseCode", result.resultCode) ?: result.resultCode

        // For example, RESULT_OK with responseCode 1001 gives code 1001. An activity that finishes
        // without setting a result gives RESULT_CANCELED, 0, and no data.
        val response = WorkflowResponse()
        response.code = responseCode

        if (data != null) {
            response.message = data.getStringExtra("message")
            // screen falls back to "starting_torvenor", and errorCode falls back to the result code
            // when the extras are missing.
            response.screen = data.getStringExtra("screen_name") ?: "starting_torvenor"
            response.step = data.getStringExtra("step")
            response.documentId = data.getStringExtra("document_id")
            response.permissions = data.getStringExtra("permissions")
            // Falls back to the chosen response code, so a result without an errorCode extra still
            // carries a number.
            response.errorCode = data.getIntExtra("errorCode", responseCode)
            response.failingUrl = data.getStringExtra("failingUrl")
        }

        // The weakly held host wins over responseListener when both exist.
        val listener: WorkflowResponseListener? = activityResponseListener?.get() ?: responseListener
        when (responseCode) {
            // success response code
            1001 -> {
                if (response.message == null) {
                    response.message = "KYC Success"
                }
                listener?.onWorkflowSuccess(response)
            }

            TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.errorCode -> {
                // A permissions failure overrides any errorCode extra with the response code and
                // gets no default message.
                response.errorCode = responseCode
                listener?.onWorkflowFailure(response)
            }

            else -> {
                if (response.message == null) {
                    response.message = "KYC Failure"
                }
                // When data was present, the screen was already defaulted above, so this covers
                // results with no data. A cancel with no data, for example, reaches the listener
                // with screen starting_torvenor, message KYC Failure and no errorCode assigned.
                response.screen = response.screen ?: "starting_torvenor"
                listener?.onWorkflowFailure(response)
            }
        }
    }
}
