package res

import com.lansaro.android.R

/** The offline KYC strings. */
object StringRes {
    val statusMessage = R.string.okyc_status_message
}
