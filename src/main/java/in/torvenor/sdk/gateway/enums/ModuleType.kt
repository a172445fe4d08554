package `in`.torvenor.sdk.gateway.enums

import androidx.annotation.Keep

/**
 * The modules that can register with the gateway.
 */
@Keep
enum class ModuleType {
    KYC_ML,
    KYC_NATIVE,
    KYC_OFFLINE,
    UPI,
    ESIGN_MANDATE,
    ESIGN_BIOMETRICS,
    ESIGN_OTP
}
