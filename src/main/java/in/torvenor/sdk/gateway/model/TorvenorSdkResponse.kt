package `in`.torvenor.sdk.gateway.model

import android.net.Uri
import androidx.annotation.Keep
import kotlin.jvm.internal.DefaultConstructorMarker

/**
 * What a gateway session hands back to the caller's onSuccess or onFailure. Java builds it with
 * the defaults constructor: each bit set in mask gives that field its default, null.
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
) {
    constructor(
        customerIdentifier: String?,
        documentId: String?,
        tokenId: String?,
        message: String?,
        responseCode: Int?,
        upiResponseCode: String?,
        errorCode: Int?,
        txnId: String?,
        screen: String?,
        step: String?,
        shareCode: String?,
        aadhaarXml: Uri?,
        permissions: String?,
        additionalData: String?,
        failingUrl: String?,
        upiTransactionStatus: String?,
        esignResponse: String?,
        mask: Int,
        marker: DefaultConstructorMarker?
    ) : this(d(mask, 0, customerIdentifier), d(mask, 1, documentId), d(mask, 2, tokenId), d(mask, 3, message), d(mask, 4, responseCode), d(mask, 5, upiResponseCode), d(mask, 6, errorCode), d(mask, 7, txnId), d(mask, 8, screen), d(mask, 9, step), d(mask, 10, shareCode), d(mask, 11, aadhaarXml), d(mask, 12, permissions), d(mask, 13, additionalData), d(mask, 14, failingUrl), d(mask, 15, upiTransactionStatus), d(mask, 16, esignResponse))

    private companion object {
        fun <T> d(mask: Int, bit: Int, value: T?): T? = if (mask and (1 shl bit) != 0) null else value
    }
}
