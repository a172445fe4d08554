/*
 * Uses a ContentProvider as a startup hook for the EsignMandate module. When the provider is
 * attached, onCreate registers an EsignMandateSdkProviderInterfaceImpl with
 * AvailableFeatureRegistrationInterfaces if EsignDependencyChecker reports its dependencies
 * present. The content methods expose no data; each checks its uri with NullChecks and returns 0
 * or null. The structure matches UpiSdkProvider, but parameter checks go through NullChecks.
 */
package com.torvenor.esignMandate.provider;

import esign.EsignDependencyChecker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Keep;

import app.checks.NullChecks;

import in.torvenor.sdk.gateway.providersList.AvailableFeatureRegistrationInterfaces;

@Keep
public final class EsignMandateSdkProvider extends ContentProvider {
  @Override
  public void attachInfo(Context context, ProviderInfo info) {
    // Both parameters are checked before the authority hook and before super.attachInfo, which is
    // the call that invokes onCreate and so triggers the registration.
    NullChecks.checkParameter(context, "context");
    NullChecks.checkParameter(info, "info");
    checkContentProviderAuthority(info);
    super.attachInfo(context, info);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    // The content operations here and below accept any non-null uri and change nothing, so callers
    // always get 0 rows or a null result.
    NullChecks.checkParameter(uri, "uri");
    return 0;
  }

  @Override
  public String getType(Uri uri) {
    NullChecks.checkParameter(uri, "uri");
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues contentValues) {
    NullChecks.checkParameter(uri, "uri");
    return null;
  }

  @Override
  public boolean onCreate() {
    /*
    Registers the EsignMandate module's FeatureRegistrationInterface with AvailableFeatureRegistrationInterfaces when the dependency check passes
    */
    if (EsignDependencyChecker.areDependenciesAvailable()) {
      // Adds a new instance on each onCreate. The return value does not depend on the check.
      AvailableFeatureRegistrationInterfaces.INSTANCE.addFeatureInterface(new EsignMandateSdkProviderInterfaceImpl());
    }
    return false;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    NullChecks.checkParameter(uri, "uri");
    return null;
  }

  @Override
  public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
    NullChecks.checkParameter(uri, "uri");
    return 0;
  }

  private void checkContentProviderAuthority(ProviderInfo providerInfo) {
    // No authority check is performed.
  }
}
