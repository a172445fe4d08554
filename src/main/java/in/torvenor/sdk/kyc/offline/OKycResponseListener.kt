package `in`.torvenor.sdk.kyc.offline

import androidx.annotation.Keep
import `in`.torvenor.sdk.kyc.offline.model.OKycResponse

/** Receives the result of a TorvenorOkycSession. */
@Keep
interface OKycResponseListener {
    fun onOKycSuccess(response: OKycResponse)
    fun onOKycFailure(response: OKycResponse)
}
