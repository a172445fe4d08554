package res

import com.lansaro.android.R

/** The offline KYC layouts. */
object LayoutRes {
    val offlineKycFragment = R.layout.offline_kyc_fragment
}
