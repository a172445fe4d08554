/*
 * Holds a UPI response read by Gson: each field takes the JSON key named in its SerializedName and
 * defaults to null, so a key missing from the JSON leaves its field null.
 */
package com.torvenor.digioupi.data.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Only the last six fields are var, so those can be changed after parsing.
 */
@Keep
data class UpiDataResponse(
    @SerializedName("available_upi_apps")
    val available_upi_apps: List<AvailableUpiApp>? = null,
    @SerializedName("id")
    val id: String? = null,
    @SerializedName("status")
    val status: String? = null,
    @SerializedName("upi_payload_intent")
    val upi_payload_intent: String? = null,
    @SerializedName("purpose")
    var purpose: String? = null,
    @SerializedName("first_collection_date")
    var first_collection_date: String? = null,
    @SerializedName("final_collection_date")
    var final_collection_date: String? = null,
    @SerializedName("frequency")
    var frequency: String? = null,
    @SerializedName("service_provider_name")
    var service_provider_name: String? = null,
    @SerializedName("maximum_amount")
    var maximum_amount: Double? = null,
)
