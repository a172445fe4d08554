/*
 * A payment status record mapped from JSON. All four fields are nullable strings that default to
 * null, so callers must handle any missing key.
 */
package com.torvenor.digioupi.data.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class PaymentStatusResponse (
    @field:SerializedName("id") var id: String? = null,
    @field:SerializedName("response_code") var response_code: String? = null,
    @field:SerializedName("state") var state: String? = null,
    @field:SerializedName("status_description") var status_description: String? = null
)
