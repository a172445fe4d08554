/*
 * An immutable transaction summary in which every field except transactionStatus may be null, and
 * the amount stays a string.
 */
package com.torvenor.digioupi.data.model

import androidx.annotation.Keep

@Keep
data class TorvenorUPITransactionDetails(
    val transactionId: String?,
    val responseCode: String?,
    val approvalRefNo: String?,
    val transactionStatus: TransactionStatus,
    val transactionRefId: String?,
    val amount: String?,
)
