/*
 * Keeps one lazily created, process-wide instance that receives SDK outcomes and events. Outcomes
 * go to one LiveData as TorvenorResponse values. Events are broadcast to the app's own package and
 * also posted to a second LiveData. postValue is safe from any thread, but values posted before
 * the main thread dispatches are merged, and only the last one is delivered.
 */
package com.torvenor.digioupi.callback

import android.content.Context
import android.content.Intent
import androidx.annotation.Keep
import androidx.lifecycle.MutableLiveData
import com.torvenor.digioupi.events.TorvenorEventResponse
import `in`.torvenor.sdk.gateway.event.model.GatewayEvent
import org.json.JSONObject

@Keep
class TorvenorCallback private constructor() {

    private val transaction: MutableLiveData<TorvenorResponse> = MutableLiveData()
    private val transactionEvents: MutableLiveData<TorvenorEventResponse> = MutableLiveData()

    /**
     * Builds a GatewayEvent from the message stored under "message" and broadcasts its string form
     * only to the caller's package. With a null context, nothing is sent.
     */
    private fun sendUpdateEvent(message: Any?, context: Context?) {
        val sendIntent = Intent()
        val jsonObject = JSONObject()
        jsonObject.put("message", message)
        val gatewayEvent = GatewayEvent(jsonObject)
        sendIntent.action = "in.torvenor.sdk.gateway.event"
        sendIntent.putExtra("updateGatewayEvent", gatewayEvent.toString())
        sendIntent.setPackage(context?.packageName)
        context?.sendBroadcast(sendIntent)
    }

    /**
     * Feeds both event channels but leaves the outcome LiveData untouched.
     */
    fun onEvent(eventMessage: Any?, context: Context?) {
        sendUpdateEvent(eventMessage, context)
        transactionEvents.postValue(TorvenorEventResponse.create(eventMessage))
    }

    fun onFailure(error: Any?) {
        transaction.postValue(TorvenorResponse.failure(error))
    }

    fun onPartial(error: Any?) {
        transaction.postValue(TorvenorResponse.partial(error))
    }

    fun onSuccess(message: Any?) {
        transaction.postValue(TorvenorResponse.success(message))
    }

    companion object {

        /**
         * Volatile lets threads that read outside the lock see the instance written in register.
         */
        @Volatile
        private var instance: TorvenorCallback? = null

        @Keep
        fun register(): TorvenorCallback =
            instance ?: synchronized(this) {
                instance ?: TorvenorCallback().also { instance = it }
            }
    }
}
