package com.torvenor.digioupi.data.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName as c_2

/**
 * The state field is a plain string, so any value, including null, is accepted.
 */
@Keep
data class PaymentStatusResponse (
    @field:c_2("id") var id: String? = null,
    @field:c_2("response_code") var response_code: String? = null,
    @field:c_2("state") var state: String? = null,
    @field:c_2("status_description") var status_description: String? = null
)
