/*
 * Describes biometric signing to the gateway: its module type, the intent that opens
 * EsignBiometricActivity, and the fixed version string it reports.
 */
package esignfeature

import android.content.Intent
import androidx.activity.ComponentActivity
import com.torvenor.esignbiometric.EsignBiometricActivity
import `in`.torvenor.sdk.gateway.enums.ModuleType
import `in`.torvenor.sdk.gateway.interfaces.FeatureRegistrationInterface

/** The biometric signing module as the gateway sees it: ESIGN_BIOMETRICS, started through EsignBiometricActivity. */
class EsignBiometricFeature : FeatureRegistrationInterface {
    /**
     * Builds a new explicit intent on each call, using the calling activity as context.
     */
    override fun getModuleIntent(activity: ComponentActivity): Intent =
        Intent(activity, EsignBiometricActivity::class.java)

    override fun getModuleType(): ModuleType = ModuleType.ESIGN_BIOMETRICS

    override fun getModuleVersions(): String = "5.0.1"
}
