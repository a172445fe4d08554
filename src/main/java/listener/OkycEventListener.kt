package listener

/** What the offline KYC screens ask of the web view that drives the UIDAI page. */
interface OkycEventListener {
    fun onAadhaarScreen()
    fun onCaptchaScreen()
    fun onCaptchaTimeout()
    fun onFormReady(title: String?, message: String?)
    fun onOtpScreen()
    fun onResendOtp()
    fun onOtpSubmitted(otp: String)
    fun onShareCodeScreen()
    fun onLoadStarted()
    fun close(code: Int, message: String, action: Int, url: String?, description: String?)
}
