package `in`.torvenor.sdk.gateway.enums

import androidx.annotation.Keep

/**
 * The KYC flow that a session runs.
 */
@Keep
enum class KycMode {
    OKYC
}
