package upi

/** The SDK's transaction status under the name that its callers import. */
typealias TransactionStatus = com.torvenor.digioupi.data.model.TransactionStatus
