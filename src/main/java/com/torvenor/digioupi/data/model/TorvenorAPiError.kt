package com.torvenor.digioupi.data.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName as c_2

/**
 * Every field is nullable and defaults to null, so any may be absent.
 */
@Keep
data class TorvenorAPiError (
    @field:c_2("code") val code: String? = null,
    @field:c_2("details") val details: String? = null,
    @field:c_2("message") val message: String? = null
)
