/*
 * A UPI app entry read from JSON by Gson using its snake_case keys, where every field defaults to
 * null when its key is missing. The icon is transient, so Gson skips it and it must be filled in
 * locally.
 */
package com.torvenor.digioupi.data.model

import android.graphics.Bitmap
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AvailableUpiApp (
    @field:SerializedName("app_name") var app_name: String? = null,
    @field:SerializedName("handles") var handles: List<String>? = null,
    @field:SerializedName("mandate_available") var mandate_available: Boolean? = null,
    @field:SerializedName("package_name") var package_name: String? = null,
    @field:SerializedName("revoke_available") var revoke_available: Boolean? = null,
    @field:SerializedName("upi_payload_intent") var upi_payload_intent: String? = null,
    @Transient var icon : Bitmap? = null
)
