/*
 * Keeps a process-wide registry of modules by ModuleType; both methods lock the same object, so
 * threads can register and look up from different threads.
 */
package `in`.torvenor.sdk.gateway.providersList

import androidx.annotation.Keep
import `in`.torvenor.sdk.gateway.enums.ModuleType
import `in`.torvenor.sdk.gateway.interfaces.FeatureRegistrationInterface

/**
 * The modules registered in this process, one per module type.
 */
@Keep
object AvailableFeatureRegistrationInterfaces {
    private val features = LinkedHashMap<ModuleType, FeatureRegistrationInterface>()

    @Synchronized
    fun addFeatureInterface(feature: FeatureRegistrationInterface) {
        // Registering a second module of the same type replaces the first.
        features[feature.getModuleType()] = feature
    }

    /**
     * Null when no module of that type was registered.
     */
    @JvmStatic
    @Synchronized
    fun getFeatureInterfaceForModuleType(moduleType: ModuleType): FeatureRegistrationInterface? = features[moduleType]
}
