/*
 * Describes a module the gateway can launch: its type keys the registry, and getModuleIntent
 * builds the Intent that starts it from an activity.
 */
package `in`.torvenor.sdk.gateway.interfaces

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.annotation.Keep
import `in`.torvenor.sdk.gateway.enums.ModuleType

/**
 * A module that the gateway can launch.
 */
@Keep
interface FeatureRegistrationInterface {
    fun getModuleIntent(activity: ComponentActivity): Intent
    fun getModuleType(): ModuleType
    fun getModuleVersions(): String
}
