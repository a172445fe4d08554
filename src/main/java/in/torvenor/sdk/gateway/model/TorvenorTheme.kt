package `in`.torvenor.sdk.gateway.model

import androidx.annotation.Keep
import java.io.Serializable

/**
 * The caller's colours for the SDK's screens.
 */
@Keep
data class TorvenorTheme(
    var primaryColor: Int? = null,
    var primaryColorHex: String? = null
) : Serializable
