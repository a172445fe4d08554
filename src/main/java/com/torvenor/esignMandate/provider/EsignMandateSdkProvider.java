package com.torvenor.esignMandate.provider;

import esign.EsignDependencyCheckerKt;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Keep;

import kotlin.jvm.internal.Intrinsics;

import in.torvenor.sdk.gateway.providersList.AvailableFeatureRegistrationInterfaces;

/**
 * Startup hook like the UPI provider. Android creates it before Application.onCreate, and it only
 * registers a feature interface and serves no data.
 */
@Keep
public final class EsignMandateSdkProvider extends ContentProvider {
  @Override // android.content.ContentProvider
  public void attachInfo(Context context, ProviderInfo info) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(info, "info");
    // Runs before super.attachInfo, so any check placed there acts before the provider is
    // attached.
    checkContentProviderAuthority(info);
    super.attachInfo(context, info);
  }

  /**
   * Every data method ignores its arguments apart from the null check on uri and returns 0 or
   * null.
   */
  @Override // android.content.ContentProvider
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    Intrinsics.checkNotNullParameter(uri, "uri");
    return 0;
  }

  @Override // android.content.ContentProvider
  public String getType(Uri uri) {
    Intrinsics.checkNotNullParameter(uri, "uri");
    return null;
  }

  @Override // android.content.ContentProvider
  public Uri insert(Uri uri, ContentValues contentValues) {
    Intrinsics.checkNotNullParameter(uri, "uri");
    return null;
  }

  @Override // android.content.ContentProvider
  public boolean onCreate() {
    /*
    Registers the EsignMandate module's FeatureRegistrationInterface with AvailableFeatureRegistrationInterfaces when the dependency check passes
    */
    if (EsignDependencyCheckerKt.areDependenciesAvailable()) {
      // Adds a new instance on each onCreate. Both branches return false, so the return value does
      // not depend on the check.
      AvailableFeatureRegistrationInterfaces.INSTANCE.addFeatureInterface(new EsignMandateSdkProviderInterfaceImpl());
      return false;
    } else {
      return false;
    }
  }

  @Override // android.content.ContentProvider
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    Intrinsics.checkNotNullParameter(uri, "uri");
    return null;
  }

  @Override // android.content.ContentProvider
  public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
    Intrinsics.checkNotNullParameter(uri, "uri");
    return 0;
  }

  private final void checkContentProviderAuthority(ProviderInfo providerInfo) {
    // No authority check is performed.
  }
}
