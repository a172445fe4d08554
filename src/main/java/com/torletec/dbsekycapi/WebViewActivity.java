/*
 * Shows the eSign page in a WebView and ends the flow when navigation reaches a trace URL.
 * onCreate reads ESIGN_URL and TRACE_URL from the intent, starts loading the page, applies
 * settings, and installs two clients. The chrome client grants media permissions only to the eSign
 * page's scheme and authority. The URL listener finishes with result code 7 once a requested URL
 * starts with the trace URL. Back presses are ignored, so reaching the trace URL is the only way
 * this code finishes the activity.
 */
package com.torletec.dbsekycapi;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import esignapi.EsignWebViewClient;

import resources.IdRes;
import resources.LayoutRes;

public class WebViewActivity extends AppCompatActivity {
    private WebView webView;
    /**
     * Start page; it is also the reference origin for permission requests.
     */
    private String eSignUrl;
    /**
     * Prefix that marks completion; when null, the flow never completes through the listener.
     */
    private String traceUrl;

    /**
     * JavaScript and DOM storage are enabled for the page. Wide viewport plus overview mode fits
     * the page to the screen, and pinch zoom is allowed without on-screen zoom buttons.
     */
    private void configureWebView(WebView webView) {
        // Enable JavaScript and other necessary settings
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDisplayZoomControls(false);
        // Remote debugging is turned on only when the app's FLAG_DEBUGGABLE bit is set in its
        // ApplicationInfo flags.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    private void loadEsignUrl() {
        webView.loadUrl(eSignUrl);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_web_view);

        webView = findViewById(IdRes.web_view);
        eSignUrl = getIntent().getStringExtra("ESIGN_URL");
        traceUrl = getIntent().getStringExtra("TRACE_URL");

        // Load the eSign URL into the WebView
        loadEsignUrl();

        // Configure WebView settings
        configureWebView(webView);

        //Permission request granting to app.
        webView.setWebChromeClient(new WebChromeClient() {
            // runOnUiThread runs the decision immediately if already on the UI thread, and
            // otherwise posts it there.
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the eSign page's own origin gets the camera or microphone
                        Uri esign = Uri.parse(eSignUrl);
                        if (esign.getScheme().equals(request.getOrigin().getScheme()) && esign.getAuthority().equals(request.getOrigin().getAuthority())) {
                            // Every requested resource is granted together, not a chosen subset.
                            request.grant(request.getResources());
                        } else {
                            request.deny();
                        }
                    }
                });
            }

            // No state is kept per request, so a cancelled request needs no cleanup here.
            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {

            }
        });

        // Set a WebViewClient to handle navigation within the WebView
        webView.setWebViewClient(new EsignWebViewClient(new EsignWebViewClient.UrlListener() {
            @Override
            public boolean shouldOverrideUrl(WebResourceRequest request) {
                // Reaching the trace URL ends the signing flow with a success result
                if (traceUrl != null && request.getUrl().toString().startsWith(traceUrl)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent resultIntent = new Intent();
                            Bundle resultBundle = new Bundle();
                            resultBundle.putBoolean("ERROR", false);
                            resultIntent.putExtras(resultBundle);
                            // Result code 7 is used instead of RESULT_OK, so the caller must check
                            // for 7.
                            setResult(7, resultIntent);
                            finish();
                        }
                    });
                }
                return false;
            }


        }));

    }
    /**
     * Empty body: the back key neither navigates WebView history nor closes the activity.
     */
    @Override
    public void onBackPressed() {

    }
}
