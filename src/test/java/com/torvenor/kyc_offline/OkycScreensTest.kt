/*
 * Checks the offline KYC screen fragments against OfflineKycViewModel. Each screen is added to a
 * fresh activity whose view model carries a recording OkycEventListener, and its buttons must pass
 * the view model's inputs to that listener. It also checks that once detaching destroys a screen's
 * view, later view-model changes no longer reach the old text fields.
 */
package com.torvenor.kyc_offline

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.torvenor.kyc_offline.ui.AadhaarScreen
import com.torvenor.kyc_offline.ui.OtpScreen
import com.torvenor.kyc_offline.ui.ShareCodeScreen
import listener.OkycEventListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import viewmodel.OfflineKycViewModel

@RunWith(RobolectricTestRunner::class)
class OkycScreensTest {
    /**
     * Calls are recorded in order; captcha timeout and close record nothing, so they never show up
     * in the asserts.
     */
    private val calls = mutableListOf<String>()
    private val web = object : OkycEventListener {
        override fun onAadhaarScreen() { calls += "aadhaar" }
        override fun onCaptchaScreen() { calls += "captcha" }
        override fun onCaptchaTimeout() {}
        override fun onFormReady(aadhaarNumber: String?, captcha: String?) { calls += "form $aadhaarNumber $captcha" }
        override fun onOtpScreen() { calls += "otp" }
        override fun onResendOtp() { calls += "resend" }
        override fun onOtpSubmitted(otp: String) { calls += "submit $otp" }
        override fun onShareCodeScreen() { calls += "share" }
        override fun onDownloadRequested() { calls += "download" }
        override fun close(responseCode: Int, message: String, errorCode: Int, url: String?, permissions: String?) {}
    }

    /**
     * Each screen gets its own activity and so its own view model. The listener is attached and
     * the inputs filled before the fragment is added, so they are in place when its view is
     * created.
     */
    private fun show(screen: Fragment, fill: (OfflineKycViewModel) -> Unit): Fragment {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val vm = ViewModelProvider(activity, OfflineKycViewModel.factory())[OfflineKycViewModel::class.java]
        vm.attachListener(web)
        fill(vm)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, screen).commitNow()
        return screen
    }

    @Test
    fun screensSendWhatThePageReportedToTheWebView() {
        // The page's bridge fills the inputs; each screen's button hands them to the web view.
        val aadhaar = show(AadhaarScreen()) { it.aadhaarInput.set("999988887777"); it.captchaInput.set("ab12") } as AadhaarScreen
        aadhaar.binding!!.proceedButton.performClick()
        assertEquals("form 999988887777 ab12", calls.last())

        val otp = show(OtpScreen()) { it.otpInput.set("123456") } as OtpScreen
        otp.binding!!.resendButton.performClick()
        otp.binding!!.proceedButton.performClick()
        assertEquals(listOf("resend", "submit 123456"), calls.takeLast(2))

        val share = show(ShareCodeScreen()) { it.shareCodeInput.set("1234") } as ShareCodeScreen
        share.binding!!.submitButton.performClick()
        assertEquals("download", calls.last())
    }

    @Test
    fun screensStopFillingTheirInputOnceTheViewIsDestroyed() {
        // idleFor moves the clock forward one second and runs anything due by then, including
        // delayed posts.
        val idle = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        val otp = show(OtpScreen()) { it.otpInput.set("1234") } as OtpScreen
        val share = show(ShareCodeScreen()) { it.shareCodeInput.set("1234") } as ShareCodeScreen
        idle()
        // The text fields are kept before detaching so they can still be read after the screens
        // lose their views.
        val inputs = listOf(otp.binding!!.otpInput, share.binding!!.shareCodeInput)
        for (screen in listOf(otp, share)) {
            // Leaving for the back stack destroys the view; the fragment lives on.
            screen.parentFragmentManager.beginTransaction().detach(screen).commitNow()
            // Both inputs are set on each screen's own view model, so whichever one the screen
            // watches has changed.
            screen.viewModel.otpInput.set("5678"); screen.viewModel.shareCodeInput.set("5678")
        }
        idle()
        // Both fields still show "1234", so nothing was copied into them after their views were
        // destroyed.
        assertEquals(listOf("1234", "1234"), inputs.map { it.text.toString() })
    }
}
