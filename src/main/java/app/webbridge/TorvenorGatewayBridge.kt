/*
 * Connects calls from the web gateway to the hosting activity. Some calls end the flow by setting
 * an activity result and finishing after a short delay. Others start a registered feature module
 * through the shared result launcher, or store state in the web view model. Feature modules are
 * looked up by module type at each call, so a missing registration becomes a false return instead
 * of a launch. Two package-manager helpers find which installed apps can handle a link and
 * describe them to the page as JSON.
 */
package app.webbridge

import app.config.DigioConfigHolder
import app.appinfo.AppInfo
import app.appinfo.toJson
import app.appinfo.upiPackages
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.lifecycleScope
import `in`.torvenor.sdk.gateway.TorvenorActivity
import `in`.torvenor.sdk.gateway.enums.TorvenorEnvironment
import `in`.torvenor.sdk.gateway.enums.TorvenorServiceMode
import `in`.torvenor.sdk.gateway.enums.ModuleType
import `in`.torvenor.sdk.gateway.event.model.GatewayEvent
import `in`.torvenor.sdk.gateway.interfaces.GATEWAY_EVENT
import `in`.torvenor.sdk.gateway.providersList.AvailableFeatureRegistrationInterfaces
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel
import `in`.torvenor.sdk.gateway.viewmodel.WebViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Carries web gateway events to the host TorvenorActivity. Each handler returns true once its work
 * has been started and false when anything throws, so exceptions are never passed to the caller.
 */
class TorvenorGatewayBridge (
    private val activityLauncher: ActivityResultLauncher<Intent>,
    private val activity: TorvenorActivity,
    private val viewModel : WebViewModel,
    private val torvenorViewModel: TorvenorViewModel
) : FeatureEventListener {

    /**
     * Builds an AppInfo for one package from the package manager, using the flags-object overloads
     * on TIRAMISU and later and the int overloads before it. A package that is not installed makes
     * these lookups throw, and getInstalledApps catches that.
     */
    private fun buildAppInfo(packageName: String): AppInfo {
        val info = AppInfo()

        info.setPackageName(packageName)

        val packageManager = activity.packageManager
        val applicationInfo =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                packageManager?.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(0))
            else
                packageManager?.getApplicationInfo(packageName, 0)

        val appName =
            if (applicationInfo != null) activity.packageManager?.getApplicationLabel(applicationInfo)
            else null

        info.setAppName(appName.toString())

        val packageInfo =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                activity.packageManager?.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            else
                activity.packageManager?.getPackageInfo(packageName, 0)

        info.setVersionName(packageInfo?.versionName.toString())
        // longVersionCode exists from P on; below it the int versionCode is widened, so 57 becomes
        // 57L, and missing package info gives null.
        info.setVersionCode(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                packageInfo?.longVersionCode
            else
                packageInfo?.versionCode?.toLong()
        )

        return info
    }

    /**
     * Returns every activity matching the intent with no extra match flags, and null only when the
     * package manager itself is null.
     */
    private fun queryActivities(intent: Intent): List<ResolveInfo>? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.packageManager?.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0))
        } else {
            activity.packageManager?.queryIntentActivities(intent, 0)
        }
    }

    /**
     * Hands the signing result back with RESULT_OK and closes the activity three seconds later,
     * longer than the one-second wait the other ending handlers use. It returns true once
     * finishing is scheduled, not once it has happened.
     */
    override fun onESignEvent(txnId: String, docId: String, message: String): Boolean {
        return try {
            val result = Intent().apply {
                putExtra("document_id", docId)
                putExtra("message", message)
                putExtra("txn_id", txnId)
            }
            activity.setResult(Activity.RESULT_OK, result)
            // lifecycleScope cancels this coroutine if the activity is destroyed first, so finish
            // then never runs.
            activity.lifecycleScope.launch {
                delay(3000)
                activity.finish()
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * The success result carries the page payload plus the document id and identifier read from
     * torvenorViewModel at this moment, and a fixed responseCode extra of 1001 alongside
     * RESULT_OK.
     */
    override fun handleGatewayEventSuccess(objectData: String): Boolean {
        return try {
            val result = Intent().apply {
                putExtra("message", objectData)
                putExtra("document_id", torvenorViewModel.documentId)
                putExtra("customer_identifier", torvenorViewModel.identifier)
                putExtra("responseCode", 1001)
            }
            activity.setResult(Activity.RESULT_OK, result)
            activity.lifecycleScope.launch {
                delay(1000)
                activity.finish()
            }
            true
        } catch (e: Exception) {
            false
        }

    }

    /**
     * Failures report result code 1002. The error code is parsed to an int: "404" gives 404, while
     * a non-numeric code such as "E12" gives 0. The type argument is not read.
     */
    override fun handleKycEventFailure(errorCode: String, payload: String, type: String): Boolean {
        return try {
            val result = Intent().apply {
                putExtra("message", payload)
                putExtra("errorCode", errorCode.toIntOrNull() ?: 0)
            }
            activity.setResult(1002, result)
            activity.lifecycleScope.launch {
                delay(1000)
                activity.finish()
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Broadcasts the event's toString form under the GATEWAY_EVENT action. Setting package limits
     * delivery to receivers inside this same app.
     */
    override fun updateCurrentState(state: GatewayEvent): Boolean {
        return try {
            val intent = Intent().apply {
                action = GATEWAY_EVENT
                putExtra("updateGatewayEvent", state.toString())
                `package` = activity.packageName
            }
            activity.sendBroadcast(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Works like handleKycEventFailure, but every argument may be null. Null ids and message are
     * stored as null extras, and a null errorCode also becomes 0.
     */
    override fun handleFailureEvent(txnId: String?, docId: String?, errorCode: String?, message: String?): Boolean {
        return try {
            val intent = Intent().apply {
                putExtra("document_id", docId)
                putExtra("message", message)
                putExtra("txn_id", txnId)
                putExtra("errorCode", errorCode?.toIntOrNull() ?: 0)
            }
            activity.setResult(1002, intent)
            activity.lifecycleScope.launch {
                delay(1000)
                activity.finish()
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Answers with a JSON string of the apps able to open intentUrl, or null if any lookup or the
     * serialisation throws.
     */
    override fun getInstalledApps(intentUrl: String): String? {
        return try {
            val apps = mutableSetOf<AppInfo>()
            val baseIntent = Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl))

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // This plain assignment replaces any flags already on the intent.
                baseIntent.flags = Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER
            }

            // The first pass runs with no package set, so it matches activities from every app on
            // the device.
            queryActivities(baseIntent)?.forEach { info ->
                apps.add(buildAppInfo(info.activityInfo.packageName))
            }

            if (intentUrl.contains("upi://mandate")) {
                // Mandate links also probe each known UPI app with the same intent
                val upiPackageNames = AppInfo.upiPackages
                // setPackage changes the one shared intent, so each pass overwrites the previous
                // package and its query is limited to that single app.
                upiPackageNames.forEach { packageName ->
                    baseIntent.setPackage(packageName)
                    queryActivities(baseIntent)?.forEach { info ->
                        apps.add(buildAppInfo(info.activityInfo.packageName))
                    }
                }
            }

            toJson(apps).toString()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Packs the signing inputs into one map under "extraInputs" and launches the ESIGN_BIOMETRICS
     * module. The outcome comes back through activityLauncher's callback, not through this return
     * value. With no stored config, environment defaults to PRODUCTION, identifier to an empty
     * string and serviceMode to OTP.
     */
    override fun handleBiometricSigningTrigger(txnId: String, docId: String, xml: String, aadhaarId: String, sign: String, seedDocId: String, provider: String): Boolean {
        try {
            val extraInputs = HashMap<String, Any?>().apply {
                this["txnId"] = txnId
                this["docId"] = docId
                this["xml"] = xml
                this["aadhaarId"] = aadhaarId
                this["sign"] = sign
                this["seedDocId"] = seedDocId
                this["provider"] = provider
                this["environment"] = DigioConfigHolder.config()?.environment ?: TorvenorEnvironment.PRODUCTION
                this["identifier"] = DigioConfigHolder.config()?.userIdentifier ?: ""
                this["serviceMode"] = DigioConfigHolder.config()?.serviceMode ?: TorvenorServiceMode.OTP
            }

            val feature = AvailableFeatureRegistrationInterfaces.getFeatureInterfaceForModuleType(ModuleType.ESIGN_BIOMETRICS)
            // The elvis return covers both an unregistered module and a module that yields no
            // intent.
            val intent = feature?.getModuleIntent(activity)?.apply {
                putExtra("extraInputs", extraInputs)
            } ?: return false

            activityLauncher.launch(intent)
            return true

        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Takes the same inputs and defaults as handleBiometricSigningTrigger, but launches the
     * ESIGN_OTP module.
     */
    override fun handleOtpSigningTrigger(txnId: String, docId: String, xml: String, aadhaarId: String, sign: String, seedDocId: String, provider: String): Boolean {
        try {
            val extraInputs = HashMap<String, Any?>().apply {
                this["txnId"] = txnId
                this["docId"] = docId
                this["xml"] = xml
                this["aadhaarId"] = aadhaarId
                this["sign"] = sign
                this["seedDocId"] = seedDocId
                this["provider"] = provider
                this["environment"] = DigioConfigHolder.config()?.environment ?: TorvenorEnvironment.PRODUCTION
                this["identifier"] = DigioConfigHolder.config()?.userIdentifier ?: ""
                this["serviceMode"] = DigioConfigHolder.config()?.serviceMode ?: TorvenorServiceMode.OTP
            }

            val feature = AvailableFeatureRegistrationInterfaces.getFeatureInterfaceForModuleType(ModuleType.ESIGN_OTP)
            val intent = feature?.getModuleIntent(activity)?.apply {
                putExtra("extraInputs", extraInputs)
            } ?: return false

            activityLauncher.launch(intent)
            return true

        } catch (e: Exception){
            return false
        }
    }

    /**
     * Starts no camera itself. It checks that a KYC_ML module, or failing that a KYC_NATIVE one,
     * is registered, then stores the request in viewModel.
     */
    override fun startKycCamera(objectData: String, featureType: String): Boolean {
        return try {
            val kycFeaturePreference = AvailableFeatureRegistrationInterfaces.getFeatureInterfaceForModuleType(ModuleType.KYC_ML)
                ?: AvailableFeatureRegistrationInterfaces.getFeatureInterfaceForModuleType(ModuleType.KYC_NATIVE)
            if(kycFeaturePreference == null){
                return false
            }
            viewModel.setCameraObject(objectData)
            // valueOf throws for a name that is not a ModuleType constant, so the method returns
            // false even though the camera object was already stored on the line before.
            viewModel.setFeatureType(ModuleType.valueOf(featureType))
            // Clears the offline KYC flag for this camera request; triggerOkycFlow is what sets it
            // to true.
            viewModel.setOkycFlow(false)
            true
        } catch (e: Exception){
            false
        }

    }

    override fun openExternalLink(url: String): Boolean {
        return try{
            // The check ignores case, so any URL containing "offline-ekyc" in any casing is
            // refused with false before anything is started.
            if(url.contains("offline-ekyc", ignoreCase = true)) return false
            // If no app can open the URL, startActivity throws and the method returns false.
            activity.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)))
            true
        } catch (e: Exception){
            false
        }
    }

    /**
     * Has no try block, because it only sets a view model flag, and it always returns true.
     */
    override fun triggerOkycFlow(): Boolean {
        viewModel.setOkycFlow(true)
        return true
    }


    /**
     * Passes the chosen package name and link to the ESIGN_MANDATE module inside "extraInputs" and
     * launches it through the shared launcher. It returns false when that module or its intent is
     * missing.
     */
    override fun openUpiIntent(packageName: String, intentUrl: String): Boolean {
        try{
            val extraInputs = HashMap<String, Any?>().apply{
                this["packageName"] = packageName
                this["intentUrl"] = intentUrl
            }

            val feature = AvailableFeatureRegistrationInterfaces.getFeatureInterfaceForModuleType(ModuleType.ESIGN_MANDATE)
            val intent = feature?.getModuleIntent(activity)?.apply {
                putExtra("extraInputs", extraInputs)
            } ?: return false
            activityLauncher.launch(intent)
            return true

        } catch (e: Exception){
            return false
        }
    }

    /**
     * Carries no override modifier, so it is reached only through this class type. It launches the
     * KYC_OFFLINE module with no extra inputs and returns false if the module or its intent is
     * missing.
     */
    fun startOfflineKyc(): Boolean{
        return try {
            val feature = AvailableFeatureRegistrationInterfaces.getFeatureInterfaceForModuleType(ModuleType.KYC_OFFLINE)
            val intent = feature?.getModuleIntent(activity) ?: return false
            activityLauncher.launch(intent)
            true
        } catch (e: Exception){
            false
        }
    }

}
