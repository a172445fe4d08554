/*
 * Runs a UPI payment inside a bottom sheet, using a PennyDropViewModel scoped to the host
 * activity, so its state outlives this fragment. On view creation the sheet binds its layouts,
 * parses the activity intent once, and starts the payment if the response is INIT. It then
 * observes the view model: the app list fills the adapter, a chosen app is launched through an
 * ACTION_VIEW intent, and API responses become messages, a status icon and a delayed final
 * callback. Results reach the host activity through UpiCallback with codes 1103 complete, 1104
 * error, 1105 cancelled and 1106 no app.
 */
package com.torvenor.digioupi.ui.pennydrop

import android.content.Intent
import android.graphics.drawable.AnimatedVectorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.torvenor.digioupi.callback.TorvenorCallback
import com.torvenor.digioupi.data.model.AvailableUpiApp
import com.torvenor.digioupi.data.model.PaymentStatusResponse
import com.torvenor.digioupi.data.model.ReversePennyDropResponse
import com.torvenor.digioupi.data.remote.ApiResponse
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import t4.ResDrawables
import t4.ResLayouts
import t4.ResStyles
import api.ApiClient
import api.ApiStatus
import upi.UpiCallback
import upi.UpiViewModelFactory
import upi.createUpiEvents
import v4.ApiRepository
import w4.PennyDropSheetBinding
import z4.PennyDropAdapter
import z4.PennyDropViewModel

class TorvenorPennyDropSheet : BottomSheetDialogFragment(ResLayouts.penny_drop_sheet) {

    /**
     * Created empty in setupAdapter and later filled by the upiApps observer, so it must exist
     * before observeViewModel runs.
     */
    private lateinit var pennyDropAdapter: PennyDropAdapter
    private lateinit var viewModel: PennyDropViewModel
    private lateinit var binding: PennyDropSheetBinding

    /**
     * Set in onViewCreated by casting the host activity, so that activity must implement
     * UpiCallback or the cast throws.
     */
    private var callback: UpiCallback? = null

    /**
     * Registered while the fragment is constructed, as the Activity Result API requires. Every
     * return from the UPI app reaches onUpiResult, whatever its result code.
     */
    private val upiAppLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onUpiResult(it)
        }

    /**
     * The tick animation is shown only when paymentStatus equals "success" in any case. A null
     * status, or a value such as "UNKNOWN", shows the warning animation. Drawables that are not
     * animated vectors are shown without being started.
     */
    private fun updateStatusIcon() {

        val targetIcon = when (viewModel.paymentStatus.get()?.equals("success", ignoreCase = true) == true) {
            true -> ResDrawables.tick_anim
            false -> ResDrawables.warning_anim
        }

        binding.footer.statusImage.setImageResource(targetIcon)

        when (val drawable = binding.footer.statusImage.drawable) {
            is AnimatedVectorDrawableCompat -> drawable.start()
            is AnimatedVectorDrawable -> drawable.start()
        }
    }

    private fun notifyError() {
        // toString turns a null errorMessage into the text "null".
        callback?.onError(viewModel.buildResponse(viewModel.errorMessage.get().toString(), 1104))
    }

    /**
     * The intent is parsed only once per view model, so recreating the sheet does not overwrite a
     * payment already in progress. A new payment starts only while the status is still INIT.
     */
    private fun processIntent() {
        if (!viewModel.isIntentHandled()) {
            val response = viewModel.parseIntent(requireActivity().intent)
            viewModel.updateResponse(response)
        }
        if (viewModel.currentResponse?.status == ApiStatus.INIT) {
            viewModel.awaitingResult.set(false)
            viewModel.startPayment()
        }
    }

    private fun observeViewModel() {
        viewModel.upiApps.observe(viewLifecycleOwner, Observer {
            // An empty list still reaches this branch and ends the flow through onCancelled.
            if (it.isNotEmpty()) {
                pennyDropAdapter.updateItems(it)
            } else {
                Log.e("TorvenorError", "upi app not found")
                // An empty app list is reported through onCancelled with code 1106, not through
                // onError.
                callback?.onCancelled(viewModel.buildResponse("UPI app not found", 1106))
            }
        })

        viewModel.selectedApp.observe(viewLifecycleOwner, Observer {
            // The flag works as a one-shot guard. LiveData redelivers the last selected app to a
            // new observer, and clearing the flag keeps that redelivery from launching the app a
            // second time.
            if (viewModel.awaitingUpiLaunch.get()) {
                viewModel.awaitingUpiLaunch.set(false)
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(it.upi_payload_intent)
                intent.setPackage(it.package_name)
                // A null result means no activity in that package handles the payment URI. In that
                // case the response stays unchanged and only an event, a toast and a log are
                // produced.
                if (intent.resolveActivity(requireContext().packageManager) != null) {
                    // Marking the response STARTED before launching lets onUpiResult accept the
                    // return and check the status.
                    viewModel.updateResponse(ApiResponse.started())
                    upiAppLauncher.launch(intent)
                } else {
                    TorvenorCallback.register().onEvent(
                        createUpiEvents(it.app_name.toString(),
                            "${it.app_name} not logged in "), requireContext())
                    Toast.makeText(
                        requireActivity(),
                        "${it.app_name} not logged in",
                        Toast.LENGTH_LONG
                    ).show()
                    Log.e("TorvenorError", "${it.app_name} not logged in ")
                }
            }
        })

        viewModel.apiResponse.observe(viewLifecycleOwner, Observer {
            when (it.status) {
                ApiStatus.ERROR -> {
                    // Once retryCount passes maxRetries, errors are reported only through
                    // notifyError. For example, with a maxRetries of 3, the error seen when
                    // retryCount is 4 ends the flow.
                    if (viewModel.retryCount > viewModel.maxRetries) {
                        notifyError()
                    } else {
                        when (it.code) {
                            0 -> {
                                viewModel.errorMessage.set("Please check your internet connection.")
                                viewModel.updateResponse(ApiResponse.error(null, null))
                                Log.e("TorvenorError", "onError " + it.message)
                            }
                            500 -> {
                                viewModel.errorMessage.set(it.message.toString())
                                viewModel.updateResponse(ApiResponse.error(null, null))
                            }
                            502 -> {
                                viewModel.errorMessage.set("We are facing issue. Please retry again")
                                viewModel.updateResponse(ApiResponse.error(null, null))
                            }
                            503 -> {
                                viewModel.errorMessage.set("Please retry in sometime.")
                                viewModel.updateResponse(ApiResponse.error(null, null))
                            }
                            504 -> {
                                viewModel.errorMessage.set(
                                    "Time out connection taking too long. Please retry")
                                viewModel.updateResponse(ApiResponse.error(null, null))
                            }
                            404 -> {
                                // A 404 after the app returns means the status is not known yet,
                                // so the status is polled again. With a maxRetries of 3, pollCount
                                // values 0, 1 and 2 poll again, and at 3 the status becomes
                                // UNKNOWN, which the delayed message reports through onError.
                                if (viewModel.currentResponse?.status == ApiStatus.RETURNED && viewModel.pollCount < viewModel.maxRetries) {
                                    viewModel.checkStatus()
                                } else if (viewModel.currentResponse?.status == ApiStatus.RETURNED && viewModel.pollCount >= viewModel.maxRetries) {
                                    viewModel.errorMessage.set(it.message.toString())
                                    viewModel.paymentStatus.set("UNKNOWN")
                                    scheduleResultMessage()
                                } else {
                                    viewModel.errorMessage.set(it.message.toString())
                                    viewModel.updateResponse(ApiResponse.error(null, null))
                                }
                            }
                            // The server message is used both as the error text and as the payment
                            // status. The final callback is therefore "Transaction <message>",
                            // sent through onError unless the message is "success".
                            403 -> {
                                viewModel.errorMessage.set(it.message.toString())
                                viewModel.updateResponse(ApiResponse.error(null, null))
                                viewModel.paymentStatus.set(it.message.toString())
                                scheduleResultMessage()
                            }
                        }
                        // Runs for every error still within the retry limit, including codes that
                        // none of the branches above handle.
                        updateStatusIcon()
                    }
                }
                ApiStatus.SUCCESS -> {
                    // Any success clears the error retry counter.
                    viewModel.retryCount = 0
                    when (val data = it.data) {
                        is ReversePennyDropResponse -> {
                            // Reversal data is bound to both the main layout and the footer before
                            // the view model processes it.
                            binding.response = data
                            binding.footer.response = data
                            viewModel.updateResponse(ApiResponse.success(null, null))
                            viewModel.processReversal(data, requireContext())
                        }
                        is PaymentStatusResponse -> {
                            // The state from the server decides both the icon and which callback
                            // the delayed message fires.
                            viewModel.paymentStatus.set(data.state)
                            updateStatusIcon()
                            scheduleResultMessage()
                        }
                    }
                }
                else -> {}
            }
        })

        viewModel.cancelEvent.observe(viewLifecycleOwner, Observer {
            // Each cancel event is reported with code 1105.
            callback?.onCancelled(viewModel.buildResponse("Transaction cancelled", 1105))
        })
    }

    /**
     * Called with an empty list; the items arrive later through updateItems.
     */
    private fun setupAdapter(appList : List<AvailableUpiApp>) {
        pennyDropAdapter = PennyDropAdapter(appList, viewModel)
        binding.appsList.adapter = pennyDropAdapter
    }

    private fun scheduleResultMessage() {
        // Runs in the fragment's lifecycleScope, so it is cancelled if the fragment is destroyed
        // within the 3000 ms. The status is read after the delay, so any change made during the
        // wait counts. For example, "SUCCESS" gives onComplete with "Transaction success" and code
        // 1103, and "FAILED" gives onError with "Transaction failed" and code 1104.
        lifecycleScope.launch {
            delay(3000L)
            val state = viewModel.paymentStatus.get()?.lowercase()
            if (viewModel.paymentStatus.get()?.equals("success", ignoreCase = true) == true) {
                callback?.onComplete(viewModel.buildResponse("Transaction $state", 1103))
            } else {
                callback?.onError(viewModel.buildResponse("Transaction $state", 1104))
            }
        }
    }

    private fun onUpiResult(result: ActivityResult) {
        // The result code is ignored. The status is checked only when the current response is
        // STARTED or SUCCESS, so a return in any other state just sets awaitingResult.
        viewModel.awaitingResult.set(true)
       
            if (viewModel.currentResponse?.status == ApiStatus.STARTED || viewModel.currentResponse?.status == ApiStatus.SUCCESS) {
                viewModel.updateResponse(ApiResponse.checking())
            viewModel.checkStatus()
        }
    }

    override fun getTheme(): Int = ResStyles.BottomSheetDialogTheme

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The order matters. The binding, view model and callback must be set before
        // processIntent, and the adapter must exist before observeViewModel, because both use
        // these lateinit fields.
        binding = PennyDropSheetBinding.bind(view)
        val apiService = ApiClient.service
        val repository = ApiRepository(apiService)
        val factory = UpiViewModelFactory(repository)
        viewModel =
            ViewModelProvider(requireActivity(), factory)[PennyDropViewModel::class.java]

        binding.lifecycleOwner = view.findViewTreeLifecycleOwner()
        binding.viewModel = viewModel
        binding.header.viewModel = viewModel
        binding.footer.viewModel = viewModel
        // Back presses and outside taps do not dismiss the sheet; only the callbacks end the flow.
        isCancelable = false
        callback = activity as UpiCallback

        processIntent()
        setupAdapter(emptyList())
        observeViewModel()
    }

}
