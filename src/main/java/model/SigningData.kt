package model

/** The biometric signing request that EsignBiometricActivity reads from its "extraInputs". */
data class SigningData(
    val transactionId: String,
    val documentId: String,
    val xml: String,
    val aadhaarId: String?,
    val status: String,
    val seedDocId: String,
    val provider: String,
    val identifier: String
)
