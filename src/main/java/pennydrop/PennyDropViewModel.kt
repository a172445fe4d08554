/*
 * Drives a reverse penny drop. parseIntent must run before startPayment so the fetch has its id,
 * and processReversal must run before checkStatus so the poll has its transaction reference. The
 * fetch and every poll publish through the one apiResponse LiveData: first a loading value, then
 * the repository's reply. Observers therefore tell the replies apart by their own state, such as
 * awaitingResult. selectApp raises awaitingUpiLaunch and posts the chosen app, and buildResponse
 * packs the final status for the caller.
 */
package pennydrop

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torvenor.digioupi.callback.TorvenorCallback
import com.torvenor.digioupi.callback.TorvenorUpiResponse
import com.torvenor.digioupi.data.model.AvailableUpiApp
import com.torvenor.digioupi.data.model.ReversePennyDropResponse
import com.torvenor.digioupi.data.remote.ApiResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import repository.ApiRepository
import upi.createUpiEvents
import upi.getAppIcon
import upi.getAppLabel
import upi.isPackageInstalled

/**
 * The reverse penny drop's view model: fetches the drop for the activity's id, lists the installed
 * UPI apps for its intent URL and checks its transaction once the chosen app has returned.
 */
class PennyDropViewModel(private val repository: ApiRepository) : ViewModel() {
    /**
     * Only updateResponse sets this; outside code reads it back.
     */
    var currentResponse: ApiResponse? = null
        private set
    private val apiResponseData = MutableLiveData<ApiResponse>()
    val apiResponse: LiveData<ApiResponse> get() = apiResponseData
    private val upiAppsData = MutableLiveData<List<AvailableUpiApp>>()
    val upiApps: LiveData<List<AvailableUpiApp>> get() = upiAppsData
    private val selectedAppData = MutableLiveData<AvailableUpiApp>()
    val selectedApp: LiveData<AvailableUpiApp> get() = selectedAppData
    val cancelEvent = MutableLiveData<Boolean>()

    val paymentStatus = ObservableField<String>()
    val errorMessage = ObservableField("")
    val awaitingResult = ObservableBoolean(false)
    val awaitingUpiLaunch = ObservableBoolean(false)

    var retryCount = 0
    /**
     * checkStatus raises this before each poll, so it counts polls started, including ones that
     * fail.
     */
    var pollCount = 0
        private set
    val maxRetries = 3
    private var id: String? = null
    private var transactionRef: String? = null
    /**
     * isIntentHandled reports whether parseIntent has run.
     */
    private var intentHandled = false

    fun isIntentHandled() = intentHandled

    fun parseIntent(intent: Intent): ApiResponse {
        intentHandled = true
        // This stays null when the extra is absent.
        id = intent.getStringExtra("nach_id")
        return ApiResponse.initial()
    }

    fun updateResponse(response: ApiResponse) {
        currentResponse = response
    }

    fun startPayment() = collect(repository.getReversePennyDrop(id.toString()))

    fun processReversal(response: ReversePennyDropResponse, context: Context) {
        // This is kept for later checkStatus calls.
        transactionRef = response.transaction_ref
        // Installed apps only, in server order, each to be launched with the drop's intent URL.
        upiAppsData.value = response.available_upi_apps.orEmpty()
            .filter { isPackageInstalled(it.package_name.toString(), context) }
            .map {
                // The server's name is replaced with the installed app's label, and each app
                // carries the same intent URL from this drop.
                it.copy(app_name = getAppLabel(it.package_name.toString(), context),
                    upi_payload_intent = response.intent_url, icon = getAppIcon(context, it.package_name))
            }
    }

    fun selectApp(app: AvailableUpiApp, view: View) {
        TorvenorCallback.register().onEvent(createUpiEvents(app.app_name.toString(), app.app_name + " "), view.context)
        // Lets the sheet's observer launch the chosen app once.
        awaitingUpiLaunch.set(true)
        // The flag is set before the value, so the observer already sees awaitingUpiLaunch true
        // when it is notified.
        selectedAppData.value = app
    }

    fun checkStatus() {
        pollCount++
        collect(repository.checkPaymentStatus(transactionRef.toString()))
    }

    fun buildResponse(message: String, statusCode: Int) = TorvenorUpiResponse().also {
        // paymentStatus wins whenever it is set. Otherwise errorMessage is used, which starts as
        // "" rather than null.
        it.status = paymentStatus.get() ?: errorMessage.get()
        it.message = message
        it.statusCode = statusCode
        // This is null if parseIntent never read an id.
        it.nachId = id
    }

    private fun collect(result: Flow<ApiResponse>) {
        // This is set synchronously, so observers see loading before any reply.
        apiResponseData.value = ApiResponse.loading("Loading")
        // viewModelScope runs on the main thread, so setting value here is allowed, and the
        // repository does its network work on IO. Collection is cancelled when the view model is
        // cleared.
        viewModelScope.launch { result.collect { apiResponseData.value = it } }
    }
}
