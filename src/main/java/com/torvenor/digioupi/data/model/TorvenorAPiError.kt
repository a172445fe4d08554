/*
 * A Gson-mapped error body whose code, details and message are read-only and null when the JSON
 * omits them.
 */
package com.torvenor.digioupi.data.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class TorvenorAPiError (
    @field:SerializedName("code") val code: String? = null,
    @field:SerializedName("details") val details: String? = null,
    @field:SerializedName("message") val message: String? = null
)
