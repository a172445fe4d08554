package res

/**
 * The SDK's resources under the app's ids.
 */
object R {
    object layout {
        @JvmField val fragment_webview = com.lansaro.android.R.layout.fragment_webview
    }

    object navigation {
        @JvmField val torvenor_gateway_nav = com.lansaro.android.R.navigation.torvenor_gateway_nav
    }
}
