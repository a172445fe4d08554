/*
 * Holds a UPI event's action and screen, both nullable, and prints both in toString.
 */
package com.torvenor.digioupi.events

import androidx.annotation.Keep

@Keep
class TorvenorUPIEvents(
    var action: String? = null,
    var screen: String? = null,
) {

    override fun toString(): String {
        return "TorvenorUPIEvents(action = $action, screen = $screen)"
    }
}
