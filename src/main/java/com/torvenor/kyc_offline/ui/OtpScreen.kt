/*
 * Shows the OTP entry screen and keeps its input box in step with the view model's otpInput. Once
 * the layout is bound, a coroutine polls every 400 ms and copies a differing otpInput value into
 * the box. Focus changes, onResume and an input already focused at creation each report the OTP
 * screen as active. Between onStart and onStop every change of mainMessageText shows as a
 * Snackbar, and resend and proceed taps broadcast a gateway event before calling resendOtp or
 * submitOtp.
 */
package com.torvenor.kyc_offline.ui

import com.lansaro.android.R
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.databinding.Observable
import androidx.databinding.ObservableField
import androidx.lifecycle.coroutineScope
import b5.OfflineKycSdkFragmentOkycOtpScreenBinding
import com.google.android.material.snackbar.Snackbar
import `in`.torvenor.sdk.gateway.event.model.GatewayEvent
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class OtpScreen :
    OKycScreenFragment(R.layout.offline_kyc_sdk__fragment_okyc_otp_screen),
    View.OnFocusChangeListener {

    /**
     * Set in onViewCreated and cleared in onDestroyView, so every use goes through ?. and does
     * nothing while no view exists.
     */
    var binding: OfflineKycSdkFragmentOkycOtpScreenBinding? = null
        private set

    /**
     * Assumes it is registered only on ObservableField instances, as onStart does; a null new
     * value shows nothing, and any other value shows its toString().
     */
    private val messageObserver = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            (sender as ObservableField<*>).get()?.let { value ->
                binding?.rootLayout?.let { view ->
                    Snackbar.make(view, value.toString(), Snackbar.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = OfflineKycSdkFragmentOkycOtpScreenBinding.bind(view)
        binding?.setViewModel(viewModel)
        binding?.otpInput?.onFocusChangeListener = this
        viewLifecycleOwner.lifecycle.coroutineScope.launch {
            // 9999 rounds at 400 ms is about 4000 s, roughly 67 min. The view's lifecycle scope
            // cancels the loop when the view is destroyed.
            repeat(9999) {
                delay(400)
                binding?.otpInput?.isPressed = true
                // Writes only on a mismatch, so an unchanged value leaves the cursor where the
                // user put it.
                viewModel.otpInput.get()?.takeIf { it != binding?.otpInput?.text?.toString() }?.let {
                    // Changed text is rewritten and the cursor moves to the end. For example,
                    // "1234" puts the selection at 4.
                    binding?.otpInput?.setText(it)
                    binding?.otpInput?.setSelection(it.length)
                }
            }
        }
        // Setting the listener does not report focus the field already has, so that case is
        // reported here.
        binding?.otpInput?.takeIf { it.isFocused }?.let {
            viewModel.onOtpScreenActive()
        }
        binding?.resendButton?.setOnClickListener { onResendClick(it) }
        binding?.proceedButton?.setOnClickListener { onProceedClick(it) }
    }

    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        // Runs on both gaining and losing focus, since hasFocus is never checked.
        lifecycle.coroutineScope.launch {
            viewModel.onOtpScreenActive()
        }
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        viewModel.onOtpScreenActive()
    }

    override fun onStart() {
        super.onStart()
        viewModel.mainMessageText.addOnPropertyChangedCallback(messageObserver)
    }

    override fun onStop() {
        viewModel.mainMessageText.removeOnPropertyChangedCallback(messageObserver)
        super.onStop()
    }

    private fun onResendClick(view: View) {
        sendGatewayEvent("Resend otp")
        viewModel.resendOtp()
    }

    private fun onProceedClick(view: View) {
        sendGatewayEvent("Proceed after otp enter")
        viewModel.submitOtp()
    }

    /**
     * Broadcasts a GatewayEvent JSON holding message and screen; setPackage limits delivery to
     * this app's own package, and requireActivity throws once the fragment is detached.
     */
    private fun sendGatewayEvent(message: String) {
        val intent = Intent()
        val json = JSONObject()
        json.put("message", message)
        json.put("screen", "Okyc Otp screen")

        val gatewayEvent = GatewayEvent(json)
        intent.action = "in.torvenor.sdk.gateway.event"
        intent.putExtra("updateGatewayEvent", gatewayEvent.toString())
        intent.setPackage(requireActivity().packageName)
        requireActivity().sendBroadcast(intent)
    }
}
