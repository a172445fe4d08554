/*
 * Holds a parsed UPI transaction reply, in which every field except transactionStatus may be null.
 */
package com.torvenor.esignMandate.model

import upi.TransactionStatus
import androidx.annotation.Keep

@Keep
data class TorvenorUpiTransactionDetails(
    val transactionId: String?,
    val responseCode: String?,
    val approvalRefNo: String?,
    val transactionStatus: TransactionStatus,
    val transactionRefId: String?,
    val amount: String?
)
