/*
 * Mirrors R's nested objects so code written against res.R reaches the app's resources. @JvmField
 * makes each id a plain static field for Java callers.
 */
package res

/**
 * The SDK's resources under the app's ids.
 */
object R {
    object layout {
        @JvmField val fragment_webview = com.lansaro.android.R.layout.fragment_webview
    }

    object string {
        @JvmField val content = com.lansaro.android.R.string.kyc_ml_content
        @JvmField val yes = com.lansaro.android.R.string.kyc_ml_yes
        @JvmField val no = com.lansaro.android.R.string.kyc_ml_no
        @JvmField val camera_live_port = com.lansaro.android.R.string.kyc_ml_camera_live_port
    }

    object navigation {
        @JvmField val torvenor_gateway_nav = com.lansaro.android.R.navigation.torvenor_gateway_nav
    }
}
