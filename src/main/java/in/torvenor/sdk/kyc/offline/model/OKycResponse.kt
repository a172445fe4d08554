package `in`.torvenor.sdk.kyc.offline.model

import android.net.Uri
import androidx.annotation.Keep

/** The result of an offline KYC session. */
@Keep
class OKycResponse {
    var code: Int = 0
    var errorCode: Int? = null
    var message: String? = null
    var shareCode: String? = null
    var aadhaarXML: Uri? = null
}
