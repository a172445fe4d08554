package `in`.torvenor.sdk.gateway.model

import android.net.Uri
import androidx.annotation.Keep

/**
 * What a gateway session hands back to the caller's onSuccess or onFailure.
 */
@Keep
data class TorvenorSdkResponse(
    val customerIdentifier: String?,
    val documentId: String?,
    val tokenId: String?,
    val message: String?,
    val responseCode: Int?,
    val upiResponseCode: String?,
    val errorCode: Int?,
    val txnId: String?,
    val screen: String?,
    val step: String?,
    val shareCode: String?,
    val aadhaarXml: Uri?,
    val permissions: String?,
    val additionalData: String?,
    val failingUrl: String?,
    val upiTransactionStatus: String?,
    val esignResponse: String?
)
