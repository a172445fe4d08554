/*
 * A bottom sheet that runs a UPI mandate flow. When its view is created it reads the host
 * activity's intent into an activity-scoped UpiViewModel, asks for the mandate status and binds
 * the reply to the layout. Observers on the view model's LiveData drive the steps: a "partial"
 * status lists the UPI apps, picking one launches it for a result, and returning from it starts
 * polling. Outcomes go to the host through UpiCallback with codes 1103 (complete), 1104 (error),
 * 1105 (cancelled), 1106 (no app) and 1108 (partial).
 */
package com.torvenor.digioupi.ui.upiscreen

import android.content.Intent
import android.graphics.drawable.AnimatedVectorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.torvenor.digioupi.callback.TorvenorCallback
import com.torvenor.digioupi.data.model.AvailableUpiApp
import com.torvenor.digioupi.data.model.UpiDataResponse
import com.torvenor.digioupi.data.remote.ApiResponse
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import databinding.UpiBottomSheetBinding
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import api.ApiClient
import api.ApiStatus
import repository.ApiRepository
import res.ResDrawables
import res.ResLayouts
import res.ResStyles
import upi.UpiCallback
import upi.UpiViewModelFactory
import upi.createUpiEvents
import upi.formatDate
import viewmodel.DigioUPIAdapter
import app.upi.viewmodel.UpiViewModel

class TorvenorUPIBottomSheet : BottomSheetDialogFragment(ResLayouts.upi_bottom_sheet) {
    private lateinit var binding: UpiBottomSheetBinding
    private lateinit var viewModel: UpiViewModel
    private lateinit var appsAdapter: DigioUPIAdapter
    private var fragmentListener: UpiCallback? = null
    /**
     * Registered as a field initializer, so the launcher exists before the fragment starts, as the
     * Activity Result API requires. The result's code and data are never read.
     */
    private val upiAppLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleUpiResult(result)
        }

    override fun getTheme(): Int {
        return ResStyles.bottom_sheet_theme
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.binding = UpiBottomSheetBinding.bind(view)

        // Scoped to the activity, so state such as initialized, currentResponse and the retry
        // counters outlives a recreated sheet view.
        this.viewModel = ViewModelProvider(
            requireActivity(), UpiViewModelFactory(ApiRepository(ApiClient.apiService()))
        )[UpiViewModel::class.java]
        this.binding.lifecycleOwner = view.findViewTreeLifecycleOwner()
        this.binding.viewModel = this.viewModel
        this.binding.statusContent.viewModel = this.viewModel
        this.binding.appsContent.viewModel = this.viewModel
        // Back presses and outside taps cannot dismiss the sheet, so it only ends through the host
        // callbacks.
        setCancelable(false)
        // The host activity must implement UpiCallback, because this unsafe cast throws
        // ClassCastException otherwise.
        this.fragmentListener = activity as UpiCallback
        this.initializeFromIntent()
        // The list gets an empty adapter first, and the upiApps observer fills it later through
        // updateList.
        this.setupAdapter(emptyList())
        this.viewModel.upiApps.observe(viewLifecycleOwner) { availableApps ->
            if (availableApps.isNotEmpty()) {
                this.appsAdapter.updateList(availableApps)
            } else {
                // An empty app list ends the flow as a cancellation with code 1106.
                Log.e("TorvenorError", "upi app not found")
                this.fragmentListener?.onCancelled(this.viewModel.buildResponse("UPI app not found", 1106))
            }
        }
        this.viewModel.selectedApp.observe(viewLifecycleOwner) { app ->
            if (!this.viewModel.awaitingUpiLaunch.get()) return@observe
            this.viewModel.awaitingUpiLaunch.set(false)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(app.upi_payload_intent)
                `package` = app.package_name
            }
            // resolveActivity returns null when the named package has no activity for the payload
            // URI. In that case currentResponse stays as it was, and only an event, a toast and a
            // log record the failure.
            if (intent.resolveActivity(requireContext().packageManager) != null) {
                // STARTED is set before launching so that handleUpiResult polls when the app
                // returns.
                this.viewModel.currentResponse = ApiResponse.started()
                upiAppLauncher.launch(intent)
            } else {
                TorvenorCallback.register().onEvent(
                    eventMessage = createUpiEvents(app.app_name.toString(), "${app.app_name} not logged in "),
                    context = requireContext()
                )
                Toast.makeText(
                    requireActivity(),
                    "${app.app_name} not logged in",
                    Toast.LENGTH_LONG
                ).show()
                Log.e("TorvenorError", "${app.app_name} not logged in ")
            }
        }
        this.viewModel.status.observe(viewLifecycleOwner) { response ->
            when (response.status) {
                ApiStatus.LOADING -> {
                    this.viewModel.currentResponse = ApiResponse.loading("")
                }

                ApiStatus.ERROR -> {
                    // An ERROR currentResponse makes updateStatusIcon choose the failure icon.
                    this.viewModel.currentResponse = ApiResponse.error(null, null)
                    // Within the retry limit the message is shown inline; past it the last
                    // errorMessage goes to the host as error 1104. Codes not listed keep the
                    // previous message.
                    if (this.viewModel.retryCount <= this.viewModel.maxRetries) {
                        // Pick a user-facing message for the error code, then show the failure icon
                        when (response.code) {
                            0 -> {
                                this.viewModel.errorMessage.set("Please check your internet connection.")
                                Log.e("TorvenorError", "onError ${response.message}")
                            }

                            404, 403 -> {
                                this.viewModel.errorMessage.set(response.message.toString())
                            }

                            500, 502 -> {
                                this.viewModel.errorMessage.set("We are facing issue. Please retry again")
                            }
                            503 ->{
                                this.viewModel.errorMessage.set("Please retry in sometime.")
                            }
                            504 ->{
                                this.viewModel.errorMessage.set("Time out connection taking too long. Please retry")
                            }
                        }
                        updateStatusIcon()
                    } else {
                        showErrorMessage()
                    }
                }

                ApiStatus.SUCCESS -> {
                    // A successful fetch resets retryCount, so later errors get the full retry
                    // allowance again.
                    this.viewModel.retryCount = 0
                    val upiData = response.data as UpiDataResponse
                    // The dates are reformatted in place on the response object before it is bound
                    // to both layouts.
                    upiData.first_collection_date = upiData.first_collection_date.toString().formatDate()
                    upiData.final_collection_date = upiData.final_collection_date.toString().formatDate()
                    binding.upiData = upiData
                    binding.statusContent.upiData = upiData
                    this.viewModel.currentResponse = ApiResponse.success(null, null)
                    this.viewModel.mandateStatus.set(upiData.status)
                    // There are three cases. A "partial" status from the first fetch
                    // (awaitingResult false) shows the app list. A "partial" status after
                    // returning from an app polls again while attemptCount is below maxRetries.
                    // Any other status, or a partial one with no attempts left, updates the icon
                    // and reports. For example, if maxRetries were 3, a partial status with
                    // attemptCount 2 polls again, while at 3 it reports onPartial with code 1108.
                    if (!this.viewModel.awaitingResult.get() && upiData.status.equals(
                            "partial", true
                        )
                    ) {
                        this.viewModel.currentResponse = ApiResponse.partial()
                        this.viewModel.filterUpiApps(upiData, requireContext())
                    } else if ((this.viewModel.attemptCount < this.viewModel.maxRetries) && (upiData.status.equals(
                            "partial", true
                        ))
                    ) {
                        this.viewModel.pollPaymentStatus()
                    } else {
                        updateStatusIcon()
                        startStatusCheck()
                    }
                }

                else -> {
                }
            }
        }
        // Any emission of finishSignal reports a cancellation with code 1105, whatever its value.
        this.viewModel.finishSignal.observe(viewLifecycleOwner) {
            this.fragmentListener?.onCancelled(
                this.viewModel.buildResponse(
                    "Transaction cancelled",
                    1105
                )
            )
        }
    }

    /**
     * The icon is a success only when currentResponse is SUCCESS and the mandate status matches
     * REGISTER_SUCCESS or AUTH_SUCCESS, ignoring case. Partial, error and loading states all get
     * the failure icon.
     */
    private fun updateStatusIcon() {
        val icon =
            if (this.viewModel.currentResponse?.status == ApiStatus.SUCCESS) {
                when {
                    this.viewModel.mandateStatus.get().equals("REGISTER_SUCCESS", true) -> ResDrawables.ic_success
                    this.viewModel.mandateStatus.get().equals("AUTH_SUCCESS", true) -> ResDrawables.ic_success
                    else -> ResDrawables.ic_failure
                }
            } else {
                ResDrawables.ic_failure
            }
        this.binding.statusContent.statusIcon.setImageResource(icon)
        val drawable = this.binding.statusContent.statusIcon.drawable
        // Both compat and platform animated vectors are checked, because the resource may inflate
        // as either one. A static drawable is just shown.
        if (drawable is AnimatedVectorDrawableCompat) drawable.start()
        else if (drawable is AnimatedVectorDrawable) drawable.start()
    }

    private fun showErrorMessage() {
        // Sends the last stored errorMessage to the host as code 1104. It is called only once
        // retryCount has passed maxRetries.
        this.fragmentListener?.onError(
            this.viewModel.buildResponse(
                this.viewModel.errorMessage.get().toString(),
                1104
            )
        )
    }

    private fun initializeFromIntent() {
        // The intent is parsed only on the first creation. A recreated sheet keeps the
        // currentResponse already in the activity-scoped view model.
        if (!this.viewModel.initialized) {
            this.viewModel.currentResponse = this.viewModel.parseIntent(requireActivity().intent)
        }
        // Status is fetched only in the INIT state, so recreating the view mid-flow does not
        // restart the fetch. Clearing awaitingResult marks this as the first fetch, so a partial
        // reply shows the app list.
        if (this.viewModel.currentResponse?.status == ApiStatus.INIT) {
            this.viewModel.awaitingResult.set(false)
            this.viewModel.fetchStatus()
        }
    }

    private fun setupAdapter(list: List<AvailableUpiApp?>) {
        this.appsAdapter = DigioUPIAdapter(list, this.viewModel)
        this.binding.upiAppsList.adapter = this.appsAdapter
    }

    // Reports the final mandate status to the host after a short delay
    private fun startStatusCheck() {
        // lifecycleScope belongs to the fragment, so if the fragment is destroyed within the
        // 3-second delay the coroutine is cancelled and nothing is reported.
        lifecycleScope.launch {
            delay(3000)
            // Reading the status after the delay picks up any change made during the wait.
            val status = viewModel.mandateStatus.get()
            when {
                status.equals(
                    "auth_success", true
                ) || status.equals(
                    "register_success", true
                ) -> {
                    // For example, "auth_success" becomes "Mandate AUTH_SUCCESS", sent with code
                    // 1103.
                    val formatted = status?.uppercase()
                    fragmentListener?.onComplete(
                        viewModel.buildResponse(
                            "Mandate $formatted",
                            1103
                        )
                    )
                }
                status.equals("partial", true) -> {
                    fragmentListener?.onPartial(
                        viewModel.buildResponse(
                            "Mandate created $status",
                            1108
                        )
                    )
                }
                else -> {
                    // Every other status, null included, is reported as code 1104. A null status
                    // gives the text "Mandate null" through string templating.
                    fragmentListener?.onError(
                        viewModel.buildResponse(
                            "Mandate $status",
                            1104
                        )
                    )
                }
            }
        }
    }

    private fun handleUpiResult(result: ActivityResult) {
        // Setting awaitingResult makes a later partial status poll again instead of showing the
        // app list a second time.
        this.viewModel.awaitingResult.set(true)
        TorvenorCallback.register().onEvent(
            eventMessage = createUpiEvents("UPI_APP", "RETURNED_BACK"),
            context = requireContext()
        )
        val status = this.viewModel.currentResponse?.status
        // Moving to RETURNED before polling means a second result delivered in the same state does
        // not start another poll.
        if (status == ApiStatus.STARTED || status == ApiStatus.PARTIAL) {
            this.viewModel.currentResponse = ApiResponse.returned()
            this.viewModel.pollPaymentStatus()
        }
    }
}
