/*
 * Receives a gateway session's results: onSuccess or onFailure with a TorvenorSdkResponse, and
 * onUpdateEvent with each GatewayEvent sent along the way.
 */
package `in`.torvenor.sdk.gateway.interfaces

import androidx.annotation.Keep
import `in`.torvenor.sdk.gateway.event.model.GatewayEvent
import `in`.torvenor.sdk.gateway.model.TorvenorSdkResponse

/**
 * The caller's callbacks for a gateway session.
 */
@Keep
interface TorvenorSuccessFailureInterface {
    fun onSuccess(response: TorvenorSdkResponse)
    fun onFailure(response: TorvenorSdkResponse)
    fun onUpdateEvent(event: GatewayEvent)
}
