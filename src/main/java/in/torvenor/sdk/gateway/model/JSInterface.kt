package `in`.torvenor.sdk.gateway.model

import androidx.annotation.Keep

/**
 * An object that the page reaches under [name].
 */
@Keep
data class JSInterface(val name: String, val interfaceObject: Any)
