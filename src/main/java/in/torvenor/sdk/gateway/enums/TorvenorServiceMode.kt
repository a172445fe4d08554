package `in`.torvenor.sdk.gateway.enums

import androidx.annotation.Keep

/**
 * How the user is verified or signs: OTP, offline KYC, fingerprint or face.
 */
@Keep
enum class TorvenorServiceMode {
    OTP,
    OKYC,
    FP,
    FACE
}
