/*
 * Wraps any event object, null included; create just calls the constructor.
 */
package com.torvenor.digioupi.events

import androidx.annotation.Keep

@Keep
class TorvenorEventResponse(val event: Any?) {

    companion object {

        fun create(event: Any?) = TorvenorEventResponse(event)
    }
}
