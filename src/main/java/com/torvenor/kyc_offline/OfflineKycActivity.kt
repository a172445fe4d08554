package com.torvenor.kyc_offline

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lansaro.android.R
import `in`.torvenor.sdk.gateway.model.TorvenorConfig

/**
 * The KYC_OFFLINE module: hosts the offline KYC screens and returns their result with
 * module = KYC_OFFLINE.
 */
class OfflineKycActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.okyc_activity)
    }

    /** The config that the caller put under "config", if any. */
    @Suppress("DEPRECATION")
    fun getTorvenorConfig(): TorvenorConfig? = intent.extras?.get("config") as? TorvenorConfig
}
