package com.torvenor.digioupi.data.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName as c_2

/**
 * The available_upi_apps field can be null as well as empty, so check both.
 */
@Keep
data class ReversePennyDropResponse (
    @field:c_2("available_upi_apps") var available_upi_apps: kotlin.collections.List<AvailableUpiApp>? = null,
    @field:c_2("intent_url") var intent_url: String? = null,
    @field:c_2("transaction_ref") var transaction_ref: String? = null
)
