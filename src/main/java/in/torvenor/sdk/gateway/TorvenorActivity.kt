/*
 * onCreate fills the view model from the launch extras, with config values as fallbacks, and
 * publishes the config through DigioConfigHolder. It then registers the TORVENOR_RESULT listener,
 * and adds the navigation host only on a fresh start.
 */
package `in`.torvenor.sdk.gateway

import android.content.Intent
import android.os.Bundle
import android.util.Base64
import androidx.activity.viewModels
import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import app.config.DigioConfigHolder
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel
import res.R

@Keep
const val TORVENOR_RESULT = "torvenor_result"

/**
 * Decoded once, when the top-level properties are first initialized, using Base64 flag 0 and
 * UTF-8; other files reach it only through getDecodedFirst.
 */
private val decodedFirst =
    String(Base64.decode("MTo1MTM5OTczNDI0ODc6YW5kcm9pZDphMjBhMjk3YTk3MDFmYzlhMDMxOTUy", 0), Charsets.UTF_8)
/**
 * Decoded the same way; other files reach it only through getDecodedSecond.
 */
private val decodedSecond =
    String(Base64.decode("QUl6YVN5REh1Q1lHTkp2bzRBOE1CUVI3aW9SY1c4ekwyUTJxcHl3", 0), Charsets.UTF_8)
internal fun getDecodedSecond() = decodedSecond
internal fun getDecodedFirst() = decodedFirst

/**
 * Hosts a session's screens: the navigation graph from the "navigation_graph" extra, else the
 * gateway's web page. A screen ends the session by posting [TORVENOR_RESULT], whose bundle becomes
 * the activity result, its response code the result code.
 */
@Keep
class TorvenorActivity : AppCompatActivity() {
    private val torvenorViewModel: TorvenorViewModel by viewModels { TorvenorViewModel.factory }

    @Suppress("DEPRECATION", "UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        with(torvenorViewModel) {
            // A missing extra, or one that is not a TorvenorConfig, keeps the view model's current
            // config instead of failing.
            config = intent.getSerializableExtra("config") as? TorvenorConfig ?: config
            // Falls back from the extra to config.requestId and then to an empty string; an empty
            // extra is kept, because only null falls through.
            documentId = intent.getStringExtra("document_id") ?: config.requestId ?: ""
            identifier = intent.getStringExtra("customer_identifier") ?: config.userIdentifier ?: ""
            tokenId = intent.getStringExtra("token_id")
            additionalData = intent.getSerializableExtra("additional_data") as? HashMap<String, String>
            aarVersion = intent.getStringExtra("aar_version") ?: config.aarVersion
            DigioConfigHolder.config = config
        }
        supportFragmentManager.setFragmentResultListener(TORVENOR_RESULT, this) { _, result ->
            val code = result.getInt("responseCode", result.getInt("response_code", RESULT_CANCELED))
            setResult(code, Intent().putExtras(result))
            finish()
        }
        // On recreation the fragment manager restores the existing host, so adding another would
        // replace it and its back stack.
        if (savedInstanceState == null) {
            val host = NavHostFragment.create(intent.getIntExtra("navigation_graph", R.navigation.torvenor_gateway_nav))
            supportFragmentManager.beginTransaction().replace(android.R.id.content, host).setPrimaryNavigationFragment(host).commit()
        }
    }
}
