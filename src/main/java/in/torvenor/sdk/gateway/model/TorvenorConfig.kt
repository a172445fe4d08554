package `in`.torvenor.sdk.gateway.model

import androidx.annotation.Keep
import `in`.torvenor.sdk.gateway.enums.KycMode
import `in`.torvenor.sdk.gateway.enums.TorvenorEnvironment
import `in`.torvenor.sdk.gateway.enums.TorvenorService
import `in`.torvenor.sdk.gateway.enums.TorvenorServiceMode
import java.io.Serializable

/**
 * The caller's settings for a session, handed to the SDK's activities as the "config" extra.
 */
@Keep
data class TorvenorConfig(
    var aarVersion: String? = null,
    var requestId: String? = null,
    var userIdentifier: String? = null,
    var clientId: String? = null,
    var clientSecret: String? = null,
    var environment: TorvenorEnvironment? = null,
    var serviceMode: TorvenorServiceMode? = null,
    var upiServiceMode: TorvenorService? = null,
    var kycMode: KycMode? = null,
    var theme: TorvenorTheme? = null
) : Serializable
