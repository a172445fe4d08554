package `in`.torvenor.sdk.gateway.ui

import androidx.activity.result.ActivityResult
import `in`.torvenor.sdk.gateway.enums.TorvenorErrorCode
import kotlinx.coroutines.delay

/**
 * Waits two seconds, then closes with a permissions-required error that carries
 * the permissions reported in [result].
 */
internal suspend fun WebviewFragment.closeAfterPermissionDenied(result: ActivityResult): Unit {
    // Cancelling the calling coroutine during this wait skips the close and leaves the flag set.
    delay(2000)
    // permissions is null when the result has no intent or no "permissions" extra.
    close(
        errorCode = TorvenorErrorCode.LOCATION_SETTING_NOT_ENABLED.errorCode,
        message = TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.message,
        code = TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.errorCode,
        permissions = result.data?.getStringExtra(
            "permissions"
        )
    )
    // Cleared only after close returns.
    isAwaitingPermissionsResponse = false
}
