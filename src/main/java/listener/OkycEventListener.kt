package listener

/** What the offline KYC screens ask of the web view that drives the UIDAI page. */
interface OkycEventListener {
    fun onAadhaarScreen()
    fun onCaptchaScreen()
    fun onCaptchaTimeout()
    fun onFormReady(aadhaarNumber: String?, captcha: String?)
    fun onOtpScreen()
    fun onResendOtp()
    fun onOtpSubmitted(otp: String)
    fun onShareCodeScreen()
    fun onDownloadRequested()
    fun close(responseCode: Int, message: String, errorCode: Int, url: String?, permissions: String?)
}
