/*
 * Holds the state of a UPI mandate screen. parseIntent must run first, because it stores the
 * nach_id that every status request sends. filterUpiApps publishes the installed apps that can
 * take a mandate, and selectApp publishes the one the user picks. fetchStatus, retry and
 * pollPaymentStatus each show a loading state, then copy every emission of the repository's status
 * flow into status. buildResponse packages the final mandate status, message and nach_id for the
 * callback.
 */
package app.upi.viewmodel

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
import com.torvenor.digioupi.data.model.UpiDataResponse
import com.torvenor.digioupi.data.remote.ApiResponse
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import upi.createUpiEvents
import upi.getAppIcon
import upi.getAppLabel
import upi.isPackageInstalled
import v4.ApiRepository

class UpiViewModel(private val repository: ApiRepository) : ViewModel() {
    var currentResponse: ApiResponse? = null
    private val statusData = MutableLiveData<ApiResponse>()
    val status: LiveData<ApiResponse> get() = statusData
    private val upiAppsData = MutableLiveData<ArrayList<AvailableUpiApp>>()
    val upiApps: LiveData<ArrayList<AvailableUpiApp>> get() = upiAppsData
    private val selectedAppSource = MutableLiveData<AvailableUpiApp>()
    val selectedApp: MutableLiveData<AvailableUpiApp> = selectedAppSource

    val finishSignal = MutableLiveData<Boolean>()
    val mandateStatus = ObservableField("")
    val errorMessage = ObservableField("")

    var retryCount = 0
    var attemptCount = 0
        private set
    /**
     * Starts at 1000 and is doubled before each poll, so the waits are 2000, 4000 and 8000 ms;
     * nothing shown here resets it.
     */
    private var retryDelayMs = 1000L

    val maxRetries = 3
    private var nachId: String? = null
    private var logoUrl: String? = null
    var initialized = false
        private set

    val awaitingUpiLaunch = ObservableBoolean(false)
    val awaitingResult = ObservableBoolean(false)

    /**
     * Counts the retry and logs a Retry event, then waits 3 s before fetchStatus, which sets the
     * same Loading state again.
     */
    fun retry(message: String?, view: View){
        retryCount++
        TorvenorCallback.register().onEvent(createUpiEvents("Retry", message.toString()), view.context)
        statusData.value = ApiResponse.loading("Loading")
        viewModelScope.launch {
            delay(3000)
            fetchStatus()
        }
    }
    /**
     * attemptCount counts polls, and each call launches its own request. Two quick calls therefore
     * both double the delay and both collect into status.
     */
    fun pollPaymentStatus() {
        attemptCount++
        statusData.value = ApiResponse.loading("Awaiting response from bank\nPlease do not press back or close this window.")

        viewModelScope.launch {
            // Doubles the wait before each poll
            retryDelayMs *= 2
            delay(retryDelayMs)
            // If nach_id was absent, nachId is null and toString() sends the string "null".
            repository.getStatus(nachId.toString()).collect { result ->
                statusData.value = result
            }
        }
    }

    fun signalFinish() {
        finishSignal.value = true
    }

    fun buildResponse(message: String, statusCode: Int): TorvenorUpiResponse {
        val response = TorvenorUpiResponse()

        // The error message is used only when the mandate status is set but empty
        val statusToSet = if (mandateStatus.get()?.isEmpty() == true) {
            errorMessage.get()
        } else {
            mandateStatus.get()
        }

        response.status = statusToSet
        response.message = message
        response.statusCode = statusCode
        response.nachId = nachId
        return response
    }

    /**
     * The pending response and both flags are set before selectedApp changes, so observers already
     * see them when the new value reaches them.
     */
    fun selectApp(app: AvailableUpiApp, view: View) {
        currentResponse = ApiResponse.pending()
        awaitingResult.set(true)
        TorvenorCallback.register().onEvent(createUpiEvents(app.app_name.toString(), app.app_name + " "), view.context)
        // Lets the sheet's observer launch the chosen app once.
        awaitingUpiLaunch.set(true)
        selectedAppSource.value = app
    }
    fun fetchStatus() {
        statusData.value = ApiResponse.loading("Loading")

        viewModelScope.launch {
            val result = repository.getStatus(nachId.toString())
            result.collect { statusData.value = it }
        }
    }


    /**
     * Marks the model initialized and keeps nach_id and logo from the launching intent, each null
     * if the extra is missing.
     */
    fun parseIntent(intent: Intent): ApiResponse {
        initialized = true
        nachId = intent.getStringExtra("nach_id")
        logoUrl = intent.getStringExtra("logo")
        return ApiResponse.initial()
    }

    /**
     * Keeps an offered app only if its package is installed and mandate_available is true. A null
     * app list or a null mandate_available throws NullPointerException. Each kept app gets the
     * device's label and icon and the response's shared upi_payload_intent.
     */
    fun filterUpiApps(mandateUPIData: UpiDataResponse, context: Context): ArrayList<AvailableUpiApp> {
        val apps = arrayListOf<AvailableUpiApp>()

        for (offered in mandateUPIData.available_upi_apps!!) {
            if (isPackageInstalled(offered.package_name.toString(), context)) {
                if (offered.mandate_available!!) {
                    val app = AvailableUpiApp().apply {
                        app_name = getAppLabel(offered.package_name.toString(), context)
                        package_name = offered.package_name
                        mandate_available = offered.mandate_available
                        handles=offered.handles
                        revoke_available=offered.revoke_available
                        upi_payload_intent= mandateUPIData.upi_payload_intent
                        icon = getAppIcon(context, offered.package_name)
                    }
                    apps.add(app)
                }
            }
        }
        // Publishes the list even when it is empty, so observers can show that no app is
        // available.
        upiAppsData.value = apps
        return apps
    }
}
