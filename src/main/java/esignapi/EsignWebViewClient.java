package esignapi;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Passes each navigation of the eSign page to the listener, which decides whether to override it.
 */
public class EsignWebViewClient extends WebViewClient {
    public interface UrlListener {
        boolean shouldOverrideUrl(WebResourceRequest request);
    }

    private final UrlListener listener;

    public EsignWebViewClient(UrlListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return listener.shouldOverrideUrl(request);
    }
}
