/*
 * Describes the native camera module to the gateway's registry. The intent it returns opens
 * NativeCameraActivity from the calling activity, and the module is identified by type KYC_NATIVE
 * and the version string 5.0.1.
 */
package com.torvenor.kyc_native_camera.provider;

import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.annotation.Keep;

import com.torvenor.kyc_native_camera.NativeCameraActivity;

import in.torvenor.sdk.gateway.enums.ModuleType;
import in.torvenor.sdk.gateway.interfaces.FeatureRegistrationInterface;

@Keep
public final class NativeCameraProviderInterfaceImpl implements FeatureRegistrationInterface {
    @Override
    public Intent getModuleIntent(ComponentActivity activity) {
        return new Intent(activity, NativeCameraActivity.class);
    }

    @Override
    public ModuleType getModuleType() {
        return ModuleType.KYC_NATIVE;
    }

    @Override
    public String getModuleVersions() {
        return "5.0.1";
    }
}
