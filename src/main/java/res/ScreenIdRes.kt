package res

import com.lansaro.android.R

/** The destinations of the offline KYC screens' navigation graph. */
object ScreenIdRes {
    val aadhaarScreen = R.id.aadhaarScreen
    val otpScreen = R.id.otpScreen
    val shareCodeScreen = R.id.shareCodeScreen
}
