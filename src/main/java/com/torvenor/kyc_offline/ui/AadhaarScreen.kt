/*
 * Fragment screen where the user enters an Aadhaar number and a captcha, bound to a shared view
 * model. A focus change on either input field starts a polling coroutine. It sets that field's
 * focus flag in the view model and clears the other, which stops the other field's loop, then
 * keeps writing the view model's text into the field. Error and main-message fields are observed
 * only between onStart and onStop and appear as snackbars. Proceeding sends an in-app broadcast
 * before calling the view model's proceed.
 */
package com.torvenor.kyc_offline.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.databinding.Observable
import androidx.databinding.ObservableField
import androidx.lifecycle.coroutineScope
import com.lansaro.android.R
import databinding.AadhaarScreenBinding
import com.google.android.material.snackbar.Snackbar
import `in`.torvenor.sdk.gateway.event.model.GatewayEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class AadhaarScreen : OKycScreenFragment(R.layout.aadhaar_screen), View.OnFocusChangeListener {
    /**
     * Bound in onViewCreated and nulled in onDestroyView, so every use goes through safe calls
     * that do nothing outside the view's lifetime.
     */
    var binding: AadhaarScreenBinding? = null
        private set

    // Every 400 ms, while the Aadhaar field stays active, keeps it pressed and copies the view model's Aadhaar number into it.
    private fun mirrorAadhaarInput() {
        // Runs in the view's lifecycle scope, so the loop is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycle.coroutineScope.launch {
            // Clearing the other flag first makes a running captcha loop break at its next
            // check, so only one field is refreshed.
            viewModel.captchaFocused.set(false)
            viewModel.aadhaarFocused.set(true)
            viewModel.onAadhaarFocus()
            // The loop is capped at 9999 ticks of 400 ms, about 4000 seconds or roughly 67
            // minutes, even if the flag never clears.
            for (i in 1..9999) {
                if (viewModel.aadhaarFocused.get()) {
                    delay(400)
                    binding?.secondaryInput?.isPressed = false
                    binding?.primaryInput?.isPressed = true

                    // Text is written only when it differs from what the field shows, and the
                    // cursor then moves to the end, so matching ticks leave typing and selection
                    // untouched.
                    viewModel.aadhaarInput.get()?.takeIf { it != binding?.primaryInput?.text?.toString() }?.also {
                        binding?.primaryInput?.setText(it)
                        binding?.primaryInput?.setSelection(it.length)
                    }
                } else
                    break
            }
        }
    }

    // Every 400 ms, while the captcha field stays active, keeps it pressed and copies the view model's captcha into it.
    private fun mirrorCaptchaInput() {
        viewLifecycleOwner.lifecycle.coroutineScope.launch {
            viewModel.aadhaarFocused.set(false)
            viewModel.captchaFocused.set(true)
            viewModel.onCaptchaFocus()
            // This loop uses the same cap and cadence as the Aadhaar loop and ends once the
            // Aadhaar loop clears captchaFocused.
            for (i in 1..9999) {
                if (viewModel.captchaFocused.get()) {
                    delay(400)
                    binding?.primaryInput?.isPressed = false
                    binding?.secondaryInput?.isPressed = true

                    viewModel.captchaInput.get()?.takeIf { it != binding?.secondaryInput?.text?.toString() }?.also {
                        binding?.secondaryInput?.setText(it)
                        binding?.secondaryInput?.setSelection(it.length)
                    }
                } else break
            }
        }
    }

    /**
     * One callback serves both message fields by reading the value from the sender. A null value
     * shows nothing, and nothing shows once the binding is gone.
     */
    private val messageCallback: Observable.OnPropertyChangedCallback =
        object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, property: Int) {
                val message = (sender as ObservableField<*>).get()
                if (message == null) return

                binding?.rootLayout?.let { view ->
                    Snackbar.make(view, message.toString(), Snackbar.LENGTH_SHORT).show()
                }
            }
        }

    override fun onResume() {
        super.onResume()
        // This runs on each resume but only calls onAadhaarFocus; it neither sets the focus flags
        // nor starts a mirroring loop.
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            viewModel.onAadhaarFocus()
        }
    }

    override fun onStart() {
        super.onStart()
        // Each callback added here is removed in onStop, so messages become snackbars only while
        // the fragment is started.
        viewModel.errorMessage.addOnPropertyChangedCallback(messageCallback)
        viewModel.mainMessageText.addOnPropertyChangedCallback(messageCallback)
    }
    override fun onStop() {
        viewModel.errorMessage.removeOnPropertyChangedCallback(messageCallback)
        viewModel.mainMessageText.removeOnPropertyChangedCallback(messageCallback)
        super.onStop()
    }
    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = AadhaarScreenBinding.bind(view)
        binding?.viewModel = viewModel
        binding?.primaryInput?.onFocusChangeListener=this
        binding?.secondaryInput?.onFocusChangeListener=this
        // The loading flag is reset and the Aadhaar flag set before the input check below.
        viewModel.isLoading.set(false)
        viewModel.aadhaarFocused.set(true)
        binding?.primaryInput?.isPressed= true
        // The loop starts here only when the view model already holds an Aadhaar number. The pressed
        // check always passes because the flag was just set.
        viewModel.aadhaarInput.get()?.also {
            if (binding?.primaryInput?.isPressed == true)
                mirrorAadhaarInput()
        }
        binding?.proceedButton?.setOnClickListener { v -> onProceedClicked(v) }
    }

    private fun onProceedClicked(v: View) {
        broadcastEvent("Proceed after captcha enter")
        viewModel.proceed()
    }

    /**
     * The message and screen name go into a JSON object, wrapped in a GatewayEvent and sent as a
     * string extra. setPackage limits delivery to this app's own package.
     */
    private fun broadcastEvent(message: String) {
        val intent = Intent()
        val json = JSONObject()
        json.put("message", message)
        json.put("screen", "Okyc Aadhar screen")
        val event = GatewayEvent(json)
        intent.action = "in.torvenor.sdk.gateway.event"
        intent.putExtra("updateGatewayEvent", event.toString())
        intent.setPackage(requireActivity().packageName)
        requireActivity().sendBroadcast(intent)
    }

    /**
     * hasFocus is not read, so either focus gain or focus loss on a field starts that field's
     * loop.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (v?.id == binding?.primaryInput?.id) {
            mirrorAadhaarInput()
        } else if (v?.id == binding?.secondaryInput?.id) {
            mirrorCaptchaInput()
        }
    }
}
