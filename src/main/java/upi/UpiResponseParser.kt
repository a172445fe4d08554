/*
 * Turns a UPI app's reply into transaction details, treating any status but SUCCESS as failure.
 */
package upi

import com.torvenor.digioupi.data.model.TorvenorUPITransactionDetails

/**
 * Parses the reply that a UPI app hands back to the launching intent:
 * `txnId=..&responseCode=..&Status=..&txnRef=..&ApprovalRefNo=..`.
 */
object UpiResponseParser {
    @JvmStatic
    fun parse(response: String): TorvenorUPITransactionDetails {
        // Keys are trimmed and lowercased, so txnId and TXNID match. A pair without '=' maps to
        // null, a later duplicate key wins, and limit 2 keeps "a=b=c" as b=c.
        val fields = response.split("&").map { it.split("=", limit = 2) }
            .associate { it[0].trim().lowercase() to it.getOrNull(1)?.trim() }
        return TorvenorUPITransactionDetails(
            transactionId = fields["txnid"],
            responseCode = fields["responsecode"],
            approvalRefNo = fields["approvalrefno"],
            transactionStatus = if (fields["status"].equals("SUCCESS", ignoreCase = true))
                TransactionStatus.SUCCESS else TransactionStatus.FAILURE,
            transactionRefId = fields["txnref"],
            amount = fields["amount"],
        )
    }
}
