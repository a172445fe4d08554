/*
 * Maps the gateway screen's text roles to string resource ids. Callers resolve them through
 * getString, since each value is an id and not the text itself.
 */
package res

import com.lansaro.android.R

/**
 * The gateway screen's texts.
 */
object CancelMessageConstants {
    val loadingMessage = R.string.gateway_loading_message
    val npciLoadingMessage = R.string.gateway_npci_loading_message
    val popupLoadingMessage = R.string.gateway_popup_loading_message
    /**
     * The cancel dialog's message and its stay and exit buttons.
     */
    val cancelMessage = R.string.gateway_cancel_message
    val cancelDialogStay = R.string.gateway_cancel_stay
    val cancelDialogExit = R.string.gateway_cancel_exit
    val cancelledByUserMessage = R.string.gateway_cancelled_by_user
    val fileDownloadedMessage = R.string.gateway_file_downloaded
    /**
     * The offline KYC choice: its prompt and its upload and alternate options.
     */
    val okycOptionMessage = R.string.gateway_okyc_option_message
    val okycUploadOption = R.string.gateway_okyc_upload_option
    val okycAlternateOption = R.string.gateway_okyc_alternate_option
    val reloadButton = R.string.gateway_reload
    val updateWebViewButton = R.string.gateway_update_webview
    val webViewErrorTitle = R.string.gateway_webview_error_title
    /**
     * Three distinct texts for a WebView render process that crashed or went away.
     */
    val renderProcessCrashedMessage = R.string.gateway_render_process_crashed
    val renderProcessGoneMessage = R.string.gateway_render_process_gone
    val renderProcessGoneLegacyMessage = R.string.gateway_render_process_gone_legacy
    val webViewInitErrorMessage = R.string.gateway_webview_init_error
}
