package com.torvenor.digioupi.data.model

import android.graphics.Bitmap
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName as c_2

/**
 * Every parameter has a default, so Kotlin also generates a no-arg constructor.
 */
@Keep
data class AvailableUpiApp (
    @field:c_2("app_name") var app_name: String? = null,
    @field:c_2("handles") var handles: kotlin.collections.List<String>? = null,
    @field:c_2("mandate_available") var mandate_available: Boolean? = null,
    @field:c_2("package_name") var package_name: String? = null,
    @field:c_2("revoke_available") var revoke_available: Boolean? = null,
    @field:c_2("upi_payload_intent") var upi_payload_intent: String? = null,
    @Transient var icon : Bitmap? = null
)
