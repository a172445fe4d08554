/*
 * Uses the ContentProvider onCreate hook, which Android runs before Application.onCreate, to add
 * an OfflineKycProviderInterfaceImpl to the gateway's list of feature interfaces. The gateway then
 * asks that object for the module's type, version string and launch intent.
 */
package com.torvenor.kyc_offline.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.annotation.Keep
import com.torvenor.kyc_offline.OfflineKycActivity
import `in`.torvenor.sdk.gateway.enums.ModuleType
import `in`.torvenor.sdk.gateway.interfaces.FeatureRegistrationInterface
import `in`.torvenor.sdk.gateway.providersList.AvailableFeatureRegistrationInterfaces

/**
 * Registers the KYC_OFFLINE module with the gateway when the app process starts. It serves no data.
 */
@Keep
class OfflineKycProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        AvailableFeatureRegistrationInterfaces.addFeatureInterface(OfflineKycProviderInterfaceImpl())
        return false
    }

    /**
     * Every data operation is a no-op: deletes and updates report 0 rows, and queries, inserts and
     * getType return null.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}

/** Creates the launch intent for OfflineKycActivity. */
@Keep
class OfflineKycProviderInterfaceImpl : FeatureRegistrationInterface {
    /**
     * The activity serves only as the Intent's context, and no extras are set here.
     */
    override fun getModuleIntent(activity: ComponentActivity) = Intent(activity, OfflineKycActivity::class.java)
    override fun getModuleType() = ModuleType.KYC_OFFLINE
    override fun getModuleVersions() = "4.0.3"
}
