package res

import com.lansaro.android.R

/**
 * The gateway screen's error icons.
 */
object ErrorIcons {
    val webViewError = R.drawable.ic_gateway_error
    val offline = R.drawable.ic_gateway_offline
}
