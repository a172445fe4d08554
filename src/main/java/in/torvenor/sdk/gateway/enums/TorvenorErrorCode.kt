/*
 * Lists the errors reported to the caller, each with a numeric code and the default message that
 * TorvenorException uses.
 */
package `in`.torvenor.sdk.gateway.enums

import androidx.annotation.Keep

/**
 * The errors that the SDK reports to its caller.
 */
@Keep
enum class TorvenorErrorCode(val errorCode: Int, val message: String) {
    INIT_NOT_CALLED(1000, "initSession must be called before startSession"),
    UNIMPLEMENTED_RESPONSE_LISTENER(1001, "No response listener is implemented"),
    /**
     * Codes don't follow declaration order (1006 comes before 1003), so match on errorCode, not
     * ordinal.
     */
    TORVENOR_PERMISSIONS_REQUIRED(1006, "Permissions required"),
    INVALID_INPUT(1003, "Invalid input"),
    LOCATION_SETTING_NOT_ENABLED(1004, "Location setting is not enabled"),
    ESP_APP_NOT_INSTALLED(1005, "The eSign provider's app is not installed")
}
