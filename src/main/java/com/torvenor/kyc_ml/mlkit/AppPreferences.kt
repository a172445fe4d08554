/*
 * Writes an optional boolean into the app's default shared preferences under the key named by a
 * string resource; a null value writes nothing.
 */
package com.torvenor.kyc_ml.mlkit

import android.content.Context
import androidx.preference.PreferenceManager

abstract class AppPreferences {

    companion object {
        fun putBooleanPreference(context: Context, isEnabled: Boolean?, preferenceKey: Int) {
            if (isEnabled == null) return
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(preferenceKey), isEnabled)
                .apply()
        }
    }

}
