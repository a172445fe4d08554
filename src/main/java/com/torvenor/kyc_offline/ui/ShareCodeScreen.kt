/*
 * Shows the share-code entry screen and mirrors the view model's shareCodeInput into its input
 * box. After binding, a 400 ms polling coroutine rewrites the box when the two differ and, while
 * the box has focus, reports the share-code screen active; focus changes and onResume report it
 * too. One Snackbar callback listens to both errorMessage and mainMessageText from onStart to
 * onStop. The submit button broadcasts a gateway event and then calls downloadZip.
 */
package com.torvenor.kyc_offline.ui

import com.lansaro.android.R
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.databinding.Observable
import androidx.databinding.ObservableField
import androidx.lifecycle.coroutineScope
import b5.OfflineKycSdkFragmentOkycShareCodeScreenBinding
import com.google.android.material.snackbar.Snackbar
import `in`.torvenor.sdk.gateway.event.model.GatewayEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class ShareCodeScreen :
    OKycScreenFragment(R.layout.offline_kyc_sdk__fragment_okyc_share_code_screen),
    View.OnFocusChangeListener {

    /**
     * Null outside the view's lifetime, so the polling loop and Snackbar callback both skip their
     * work through ?.
     */
    var binding: OfflineKycSdkFragmentOkycShareCodeScreenBinding? = null
        private set

    /**
     * Serves errorMessage and mainMessageText alike, showing whichever changed; the cast holds
     * because only those ObservableField instances register it.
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
        binding = OfflineKycSdkFragmentOkycShareCodeScreenBinding.bind(view)
        binding?.setViewModel(viewModel)
        binding?.shareCodeInput?.onFocusChangeListener = this
        // Polls every 400 ms, up to 9999 rounds, about 67 min, until the view is destroyed. While
        // the input is focused, each round also reports the screen active again.
        viewLifecycleOwner.lifecycle.coroutineScope.launch {
            repeat(9999) {
                delay(400)
                binding?.shareCodeInput?.isPressed = true
                // For example, shareCodeInput "1234" against box text "12" sets "1234" and puts
                // the cursor at 4; equal text is left alone so typing is not disturbed.
                viewModel.shareCodeInput.get()?.takeIf { it != binding?.shareCodeInput?.text?.toString() }?.let {
                    binding?.shareCodeInput?.setText(it)
                    binding?.shareCodeInput?.setSelection(it.length)
                }
                if (binding?.shareCodeInput?.isFocused == true) {
                    viewModel.onShareCodeScreenActive()
                }
            }
        }

        binding?.submitButton?.setOnClickListener { onShareCodeClick(it) }

    }

    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        // Dispatched to Main, so the report runs after this callback returns, on both gaining and
        // losing focus.
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            viewModel.onShareCodeScreenActive()
        }
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Covers returning to the screen without any focus change.
        viewModel.onShareCodeScreenActive()
    }

    override fun onStart() {
        super.onStart()
        viewModel.errorMessage.addOnPropertyChangedCallback(messageObserver)
        viewModel.mainMessageText.addOnPropertyChangedCallback(messageObserver)
    }

    override fun onStop() {
        viewModel.errorMessage.removeOnPropertyChangedCallback(messageObserver)
        viewModel.mainMessageText.removeOnPropertyChangedCallback(messageObserver)
        super.onStop()
    }

    /**
     * The event is broadcast first, then the view model is asked to download.
     */
    private fun onShareCodeClick(view: View) {
        sendGatewayEvent("Share code added. Downloading zip")
        viewModel.downloadZip()
    }

    /**
     * Same broadcast as the OTP screen's, with this screen's name in the screen field.
     */
    private fun sendGatewayEvent(message: String) {
        val intent = Intent()
        val json = JSONObject()
        json.put("message", message)
        json.put("screen", "Okyc share code screen")

        val gatewayEvent = GatewayEvent(json)
        intent.action = "in.torvenor.sdk.gateway.event"
        intent.putExtra("updateGatewayEvent", gatewayEvent.toString())
        intent.setPackage(requireActivity().packageName)
        requireActivity().sendBroadcast(intent)
    }

}
