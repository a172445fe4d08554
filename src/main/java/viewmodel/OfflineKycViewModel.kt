/*
 * Keeps the offline KYC flow's state in data binding observables, so bound views update whenever a
 * field is set, and forwards user actions to a single event listener. Fields start at fixed
 * defaults: the AADHAAR screen, empty inputs, a resend countdown of 60 and eKYC enabled. Nothing
 * in this class writes to them afterwards; other code sets them. The action methods do nothing
 * until attachListener has been called, and a later call replaces the earlier listener.
 */
package viewmodel

import android.graphics.Bitmap
import android.os.Bundle
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.databinding.ObservableInt
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.torvenor.kyc_offline.ui.OkycScreen
import listener.OkycEventListener

/**
 * State shared by the offline KYC screens and the web view, scoped to the activity. The page
 * writes the inputs through the web view's bridge; the screens' actions go to the attached
 * [OkycEventListener].
 */
class OfflineKycViewModel : ViewModel() {
    val currentScreen = ObservableField(OkycScreen.AADHAAR)
    val headerCollapsed = ObservableBoolean(false)
    val response = ObservableField<Bundle>()
    val aadhaarInput = ObservableField("")
    val captchaInput = ObservableField("")
    val otpInput = ObservableField("")
    val shareCodeInput = ObservableField("")
    val savedShareCode = ObservableField("")
    val captchaImage = ObservableField<Bitmap>()
    val isLoading = ObservableBoolean(false)
    val hasError = ObservableBoolean(false)
    val isCompleted = ObservableBoolean(false)
    val ekycEnabled = ObservableBoolean(true)
    val loginInProgress = ObservableBoolean(false)
    val captchaRequested = ObservableBoolean(false)
    val otpRequested = ObservableBoolean(false)
    val resendCountdown = ObservableInt(60)
    val statusMessage = ObservableField<String>()
    val errorMessage = ObservableField<String>()
    val mainMessageText = ObservableField<String>()
    val otpMessageText = ObservableField<String>()
    val aadhaarFocused = ObservableBoolean(false)
    val captchaFocused = ObservableBoolean(false)

    private var listener: OkycEventListener? = null

    fun attachListener(listener: OkycEventListener) {
        this.listener = listener
    }

    fun onAadhaarFocus() { listener?.onAadhaarScreen() }
    fun onCaptchaFocus() { listener?.onCaptchaScreen() }
    /**
     * Passes both inputs exactly as they are; submitOtp below instead sends an empty string when
     * the OTP field holds null.
     */
    fun proceed() { listener?.onFormReady(aadhaarInput.get(), captchaInput.get()) }
    fun onOtpScreenActive() { listener?.onOtpScreen() }
    fun resendOtp() { listener?.onResendOtp() }
    fun submitOtp() { listener?.onOtpSubmitted(otpInput.get() ?: "") }
    fun onShareCodeScreenActive() { listener?.onShareCodeScreen() }
    fun downloadZip() { listener?.onDownloadRequested() }

    companion object {
        /**
         * NewInstanceFactory builds the view model through its no-argument constructor, so
         * attachListener must still be called on the instance afterwards.
         */
        fun factory(): ViewModelProvider.Factory = ViewModelProvider.NewInstanceFactory()
    }
}
