/*
 * Uses a ContentProvider only as a startup hook. Android creates declared providers when the app
 * process starts, and onCreate then registers a UpiSdkProviderInterfaceImpl with
 * AvailableFeatureRegistrationInterfaces if DependencyCheckerKt reports the needed dependencies
 * present. The data methods serve no content; each checks its uri for null and returns 0 or null.
 */
package com.torvenor.digioupi.provider;

import upi.DependencyCheckerKt;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Keep;

import kotlin.jvm.internal.Intrinsics;

import in.torvenor.sdk.gateway.providersList.AvailableFeatureRegistrationInterfaces;

@Keep
public final class UpiSdkProvider extends ContentProvider {

  @Override
  public void attachInfo(Context context, ProviderInfo info) {
    // Both parameters are checked before the authority hook runs. super.attachInfo is the call
    // that invokes onCreate, so skipping it would also skip the registration.
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(info, "info");
    checkContentProviderAuthority(info);
    super.attachInfo(context, info);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    Intrinsics.checkNotNullParameter(uri, "uri");
    return 0;
  }

  @Override
  public String getType(Uri uri) {
    Intrinsics.checkNotNullParameter(uri, "uri");
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues contentValues) {
    Intrinsics.checkNotNullParameter(uri, "uri");
    return null;
  }

  @Override
  public boolean onCreate() {
    /*
    Registers the UPI module's FeatureRegistrationInterface with AvailableFeatureRegistrationInterfaces when its dependencies are available
    */
    if (DependencyCheckerKt.areDependenciesAvailable()) {
      // Registration happens only when the dependency check passes; otherwise the UPI module is
      // not added to AvailableFeatureRegistrationInterfaces.
      AvailableFeatureRegistrationInterfaces.INSTANCE.addFeatureInterface(new UpiSdkProviderInterfaceImpl());
    }
    return false;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    Intrinsics.checkNotNullParameter(uri, "uri");
    return null;
  }

  @Override
  public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
    Intrinsics.checkNotNullParameter(uri, "uri");
    return 0;
  }

  private final void checkContentProviderAuthority(ProviderInfo providerInfo) {
    // No authority check is performed.
  }
}
