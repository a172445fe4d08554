/*
 * Describes the EsignMandate module to AvailableFeatureRegistrationInterfaces. getModuleIntent
 * returns an explicit Intent for EsignMandateActivity built from the caller's activity,
 * getModuleType reports ModuleType.ESIGN_MANDATE, and getModuleVersions returns a fixed version
 * string. EsignMandateSdkProvider registers an instance on startup.
 */
package com.torvenor.esignMandate.provider;

import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.annotation.Keep;

import app.checks.NullChecks;

import com.torvenor.esignMandate.EsignMandateActivity;

import in.torvenor.sdk.gateway.enums.ModuleType;
import in.torvenor.sdk.gateway.interfaces.FeatureRegistrationInterface;

@Keep
public final class EsignMandateSdkProviderInterfaceImpl implements FeatureRegistrationInterface {
  @Override
  public Intent getModuleIntent(ComponentActivity activity) {
    NullChecks.checkParameter(activity, "activity");
    return new Intent(activity, EsignMandateActivity.class);
  }

  @Override
  public ModuleType getModuleType() {
    return ModuleType.ESIGN_MANDATE;
  }

  @Override
  public String getModuleVersions() {
    return "5.0.1";
  }
}
