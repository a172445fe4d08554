/*
 * Content provider used only as a startup hook. The system creates it when the app process starts,
 * and onCreate then registers the native camera feature in the gateway's feature list unless
 * FeatureRegistrationGuard says to skip. Its query, insert, update, delete and getType methods
 * serve no data and return null or 0.
 */
package com.torvenor.kyc_native_camera.provider;

import registration.FeatureRegistrationGuard;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Keep;

import in.torvenor.sdk.gateway.providersList.AvailableFeatureRegistrationInterfaces;

@Keep
public final class NativeCameraProvider extends ContentProvider {
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        checkContentProviderAuthority(info);
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        // Registration runs once for each creation of the provider. When the guard returns true,
        // the module is not added to the list.
        if (!FeatureRegistrationGuard.shouldSkipRegistration()) {
            AvailableFeatureRegistrationInterfaces.INSTANCE.addFeatureInterface(new NativeCameraProviderInterfaceImpl());
        }
        return false;
    }

    // No authority check is performed.
    private void checkContentProviderAuthority(ProviderInfo providerInfo) {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }
}
