/*
 * A JSON reply that nests a list of AvailableUpiApp entries with an intent URL and a transaction
 * reference, each null when its key is absent.
 */
package com.torvenor.digioupi.data.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ReversePennyDropResponse (
    @field:SerializedName("available_upi_apps") var available_upi_apps: List<AvailableUpiApp>? = null,
    @field:SerializedName("intent_url") var intent_url: String? = null,
    @field:SerializedName("transaction_ref") var transaction_ref: String? = null
)
