package com.torvenor.esignbiometric.provider;

import esigncheck.EsignBiometricSdkCheck;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import in.torvenor.sdk.gateway.providersList.AvailableFeatureRegistrationInterfaces;

import esignfeature.EsignBiometricFeature;

/**
 * EsignBiometricSdkProvider is a ContentProvider implementation
 * used as an initialization and registration hook.
 *
 * The system instantiates this provider during the app's startup; unless
 * {@link EsignBiometricSdkCheck#isNsdlLibraryMissing()} returns true, it registers the
 * eSign biometric feature interface with the SDK.
 */
public final class EsignBiometricSdkProvider extends ContentProvider {

    /**
     * Hook called while the provider info is attached; it does nothing.
     *
     * @param info Provider information provided by the Android system
     */
    private void checkProviderInfo(ProviderInfo info) {

    }
    /**
     * Attaches Provider info, passing it to {@link #checkProviderInfo} first.
     */
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // Runs before super.attachInfo, so anything added to checkProviderInfo sees the info
        // before the provider is attached and before onCreate.
        checkProviderInfo(info);
        super.attachInfo(context, info);
    }

    /**
     * Registers the feature interface when NSDL's eSign library is present.
     * Always returns false.
     */
    @Override
    public boolean onCreate() {
        // The feature is added only when NSDL's library is present; a true result leaves it
        // unregistered, and nothing here retries.
        if (!EsignBiometricSdkCheck.isNsdlLibraryMissing()) {
            AvailableFeatureRegistrationInterfaces.INSTANCE.addFeatureInterface(new EsignBiometricFeature());
        }
        // The result only tells the framework whether loading succeeded; this provider serves no
        // data, so false is returned whether or not registration ran.
        return false;
    }

    /**
     * No-op implementation.
     * Provider does not expose or manipulate data directly.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Zero rows for any uri, so a caller sees an empty provider rather than an error.
        return 0;
    }
    /**
     * No-op implementation.
     * MIME type resolution not required for this provider.
     */

    @Override
    public String getType(Uri uri) {
        return null;
    }
    /**
     * No-op implementation.
     * Insertion into provider not supported.
     */

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }
    /**
     * No-op implementation.
     * Query operations not relevant to provider functionality.
     */

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }
    /**
     * No-op implementation.
     * Update operations not relevant to provider functionality.
     */

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
