/*
 * Describes the UPI module to AvailableFeatureRegistrationInterfaces. getModuleIntent builds an
 * explicit Intent for TorvenorPaymentActivity from the calling activity, getModuleType reports
 * ModuleType.UPI, and getModuleVersions returns a fixed version string. UpiSdkProvider creates and
 * registers an instance when its dependency check passes.
 */
package com.torvenor.digioupi.provider;

import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.annotation.Keep;

import kotlin.jvm.internal.Intrinsics;

import com.torvenor.digioupi.ui.TorvenorPaymentActivity;

import in.torvenor.sdk.gateway.enums.ModuleType;
import in.torvenor.sdk.gateway.interfaces.FeatureRegistrationInterface;

@Keep
public final class UpiSdkProviderInterfaceImpl implements FeatureRegistrationInterface {
  @Override // in.torvenor.sdk.gateway.interfaces.FeatureRegistrationInterface
  public Intent getModuleIntent(ComponentActivity activity) {
    // The caller's activity serves as the Intent's context; a null activity fails this check
    // before any Intent is built.
    Intrinsics.checkNotNullParameter(activity, "activity");
    return new Intent(activity, TorvenorPaymentActivity.class);
  }

  @Override // in.torvenor.sdk.gateway.interfaces.FeatureRegistrationInterface
  public ModuleType getModuleType() {
    return ModuleType.UPI;
  }

  @Override // in.torvenor.sdk.gateway.interfaces.FeatureRegistrationInterface
  public String getModuleVersions() {
    return "5.0.1";
  }
}
