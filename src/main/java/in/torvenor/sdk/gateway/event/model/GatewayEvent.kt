package `in`.torvenor.sdk.gateway.event.model

import androidx.annotation.Keep
import org.json.JSONObject

/**
 * An event of the gateway's flow, as the page or a module sent it.
 */
@Keep
class GatewayEvent(val data: JSONObject) {
    override fun toString(): String = data.toString()
}
