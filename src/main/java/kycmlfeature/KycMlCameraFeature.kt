package kycmlfeature

import android.content.Intent
import androidx.activity.ComponentActivity
import com.torvenor.kyc_ml.MlCameraActivity
import `in`.torvenor.sdk.gateway.enums.ModuleType
import `in`.torvenor.sdk.gateway.interfaces.FeatureRegistrationInterface

/** The ML camera module as the gateway sees it: KYC_ML, started through MlCameraActivity. */
class KycMlCameraFeature : FeatureRegistrationInterface {
    override fun getModuleIntent(activity: ComponentActivity): Intent =
        Intent(activity, MlCameraActivity::class.java)

    override fun getModuleType(): ModuleType = ModuleType.KYC_ML

    override fun getModuleVersions(): String = "5.0.1"
}
