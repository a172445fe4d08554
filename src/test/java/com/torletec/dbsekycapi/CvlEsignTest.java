/*
 * Tests the eSign activities under Robolectric against an EsignServiceStandIn started on port
 * 8790, with RdServiceStandIn registered for capture actions as a test needs. ESignActivity sends
 * AuthMode 2 to BiometricActivity and AuthMode 1 to a service page shown in WebViewActivity. The
 * biometric path runs Aadhaar entry, then DBSFingerprintCaptureActivity, then
 * ECSBioCaptureActivity, then RD capture. Each screen's result is fed back up the chain with
 * receiveResult. Results come back as ESIGN_RESPONSE_XML or, on failure, as ERROR with
 * ESIGN_ERROR_XML naming an error code.
 */
package com.torletec.dbsekycapi;

import static com.torletec.dbsekycapi.EsignTestSupport.await;
import static com.torletec.dbsekycapi.EsignTestSupport.install;
import static com.torletec.dbsekycapi.EsignTestSupport.runNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lansaro.android.R;
import com.torletec.rdlibrary.ECSBioCaptureActivity;

import esignapi.ApiParams;
import esignservice.EsignServiceStandIn;
import h5.InputValidator;
import in.gov.uidai.rdservice.RdServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CvlEsignTest {
    /**
     * Started before and stopped after every test, so each test gets its own run on the same port.
     */
    private final EsignServiceStandIn service = new EsignServiceStandIn();

    @Before
    public void setUp() throws Exception {
        service.start(8790);
        // sample is static and would otherwise carry over from an earlier test.
        RdServiceStandIn.sample = null;
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /**
     * Request XML with txn TX-7, aspId ASP-1, the chosen AuthMode, a responseUrl and one
     * InputHash, in env UAT. Later assertions read these values back from screens and intents.
     */
    private static ApiParams params(String authMode) {
        ApiParams params = new ApiParams();
        params.setRequestXml("<Esign ver=\"2.1\" ts=\"2026-12-16T10:15:00\" txn=\"TX-7\" aspId=\"ASP-1\" AuthMode=\"" + authMode
                + "\" responseUrl=\"https://asp.test/done\"><Docs><InputHash id=\"1\">ab12cd</InputHash></Docs></Esign>");
        params.setEnv("UAT");
        return params;
    }

    /**
     * An explicit intent to the given class in the app package, with the parameters, the txn and
     * the auth mode as extras.
     */
    private static Intent withParams(Class<?> cls, String authMode) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.lansaro.android", cls.getName());
        intent.putExtra("API_PARAMS", params(authMode));
        intent.putExtra("ASP_TXN", "TX-7");
        intent.putExtra("AUTH_MODE", authMode);
        return intent;
    }

    @Test
    public void biometricRequestIsSubmittedAndTheSignedResponseReturns() throws Exception {
        Activity esign = Robolectric.buildActivity(ESignActivity.class, withParams(ESignActivity.class, "2")).setup().get();
        // Waits until a start-for-result has been recorded before reading it.
        await(() -> shadowOf(esign).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult biometric = shadowOf(esign).getNextStartedActivityForResult();
        // AuthMode 2 goes to BiometricActivity under request code 1 and passes the mode on.
        assertEquals(1, biometric.requestCode);
        assertEquals(BiometricActivity.class.getName(), biometric.intent.getComponent().getClassName());
        assertEquals("2", biometric.intent.getStringExtra("AUTH_MODE"));

        Intent reply = new Intent().putExtra("ERROR", false).putExtra("ESIGN_RESPONSE_XML", "<EsignResp status=\"1\"/>");
        // A successful reply finishes ESignActivity, and its own result carries the response XML
        // unchanged.
        shadowOf(esign).receiveResult(biometric.intent, Activity.RESULT_OK, reply);
        assertTrue(esign.isFinishing());
        assertEquals("<EsignResp status=\"1\"/>", shadowOf(esign).getResultIntent().getStringExtra("ESIGN_RESPONSE_XML"));
    }

    @Test
    public void otpRequestOpensTheServicePageUntilTheTraceUrl() throws Exception {
        Activity esign = Robolectric.buildActivity(ESignActivity.class, withParams(ESignActivity.class, "1")).setup().get();
        await(() -> shadowOf(esign).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult page = shadowOf(esign).getNextStartedActivityForResult();
        // AuthMode 1 uses request code 7. The page URL points at the local service for txn TX-7,
        // and TRACE_URL is the request's responseUrl.
        assertEquals(7, page.requestCode);
        assertTrue(page.intent.getStringExtra("ESIGN_URL").startsWith("http://127.0.0.1:8790/esign/page?txn=TX-7"));
        assertEquals("https://asp.test/done", page.intent.getStringExtra("TRACE_URL"));

        // The page intent is replayed into WebViewActivity so it can be tested on its own.
        Activity web = Robolectric.buildActivity(WebViewActivity.class, page.intent).setup().get();
        WebView view = web.findViewById(R.id.web_view);
        assertEquals(page.intent.getStringExtra("ESIGN_URL"), shadowOf(view).getLastLoadedUrl());
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        boolean[] granted = new boolean[2];
        // deny does nothing, so an origin that is refused leaves its slot false.
        chrome.onPermissionRequest(permission("https://other.test", granted, 0));
        chrome.onPermissionRequest(permission("http://127.0.0.1:8790", granted, 1));
        // Idling the main looper runs any grant posted there before the checks. Only the service
        // origin is granted camera access.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(granted[0]);
        assertTrue(granted[1]);
        // Neither another path on the same host nor the bare host counts as reaching the trace
        // URL.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request("https://asp.test/other"));
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request("https://asp.test/"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(web.isFinishing());
        // Without TRACE_URL, even the exact trace address leaves the page open.
        Intent noTrace = new Intent(page.intent);
        noTrace.removeExtra("TRACE_URL");
        Activity bare = Robolectric.buildActivity(WebViewActivity.class, noTrace).setup().get();
        WebView bareView = bare.findViewById(R.id.web_view);
        shadowOf(bareView).getWebViewClient().shouldOverrideUrlLoading(bareView, request("https://asp.test/done"));
        assertFalse(bare.isFinishing());
        // The trace URL with a query string still matches and finishes the page with result code
        // 7.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request("https://asp.test/done?txn=TX-7"));
        await(web::isFinishing);
        assertEquals(7, shadowOf(web).getResultCode());

        // Feeding that result back to ESignActivity under request code 7 gives a result with ERROR
        // false.
        shadowOf(esign).receiveResult(page.intent, 7, shadowOf(web).getResultIntent());
        assertFalse(shadowOf(esign).getResultIntent().getBooleanExtra("ERROR", true));
    }

    @Test
    public void missingExtrasAndBackEndWithTheirErrorCodes() {
        // Started with no extras at all, ESignActivity sets an error result carrying E014.
        Activity bare = Robolectric.buildActivity(ESignActivity.class).setup().get();
        assertTrue(shadowOf(bare).getResultIntent().getStringExtra("ESIGN_ERROR_XML").contains("errCode=\"E014\""));

        ActivityController<BiometricActivity> biometric =
                Robolectric.buildActivity(BiometricActivity.class, withParams(BiometricActivity.class, "2")).setup();
        // Pressing back on BiometricActivity sets an error result carrying E998.
        biometric.get().onBackPressed();
        assertTrue(shadowOf(biometric.get()).getResultIntent().getStringExtra("ESIGN_ERROR_XML").contains("errCode=\"E998\""));
    }

    @Test
    public void aadhaarAndVidPassOnlyWithTheirCheckDigit() {
        // In each pair the valid and invalid numbers differ only in the last digit, so the check
        // digit alone decides. Twelve digits is the Aadhaar form and sixteen the VID form, and
        // separators are rejected.
        assertTrue(InputValidator.isValidAadhaar("234123412346"));
        assertFalse(InputValidator.isValidAadhaar("234123412347"));
        assertTrue(InputValidator.isValidAadhaar("2341234123412341"));
        assertFalse(InputValidator.isValidAadhaar("2341234123412342"));
        assertFalse(InputValidator.isValidAadhaar("2341-2341-2346"));
    }

    @Test
    public void fingerprintCaptureIsSignedByTheService() throws Exception {
        // Registers RdServiceStandIn under the fingerprint CAPTURE action so the capture intent
        // resolves.
        install(RdServiceStandIn.class, "in.gov.uidai.rdservice.fp.CAPTURE");
        Activity screen = Robolectric.buildActivity(BiometricActivity.class, withParams(BiometricActivity.class, "2")).setup().get();
        // The screen shows the txn and ASP id taken from the request XML.
        assertEquals("TX-7", ((TextView) screen.findViewById(R.id.texnx)).getText().toString());
        assertEquals("ASP-1", ((TextView) screen.findViewById(R.id.asp_id)).getText().toString());
        TextView number = screen.findViewById(R.id.aadhaar_edittext);
        TextView error = screen.findViewById(R.id.error_text);
        // Thirteen digits fits neither length, so the length message shows.
        number.setText("1234567890123");
        assertEquals("Please enter 12 digit Aadhaar number or 16 digit VID", error.getText().toString());
        // The length is right but the check digit is wrong: validation fails and continue stays
        // disabled.
        number.setText("234123412347");
        assertTrue(error.getText().toString().startsWith("Aadhaar number validation failed"));
        assertFalse(screen.findViewById(R.id.continue_aadhaar).isEnabled());
        number.setText("234123412346");
        assertTrue(screen.findViewById(R.id.continue_aadhaar).isEnabled());

        // Without consent ticked, continue starts nothing.
        screen.findViewById(R.id.continue_aadhaar).performClick();
        assertEquals(null, shadowOf(screen).peekNextStartedActivityForResult());
        ((CheckBox) screen.findViewById(R.id.consent_checkbox)).setChecked(true);
        screen.findViewById(R.id.continue_aadhaar).performClick();
        // With consent ticked, capture starts with the entered number as Aadhaar_No.
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("234123412346", capture.intent.getStringExtra("Aadhaar_No"));

        Activity fingerprint = Robolectric.buildActivity(DBSFingerprintCaptureActivity.class, capture.intent).setup().get();
        // The auth button starts ECSBioCaptureActivity for result, and runBio plays it through.
        fingerprint.findViewById(R.id.auth_button).performClick();
        // The sample is set after the click and is read when the RD activity runs inside runBio.
        RdServiceStandIn.sample = new byte[]{1, 2, 3};
        Activity bio = runBio(fingerprint);
        // Fingerprint mode, AuthMode 2, maps to device type F.
        assertEquals("F", bio.getIntent().getStringExtra("DEVICETYPE"));
        await(fingerprint::isFinishing);
        String signed = shadowOf(fingerprint).getResultIntent().getStringExtra("ESIGN_RESPONSE_XML");
        // The service's signed response has status 1 and a DocSignature element.
        assertTrue(signed, signed.contains("status=\"1\"") && signed.contains("<DocSignature"));

        // The fingerprint result reaches BiometricActivity's own result unchanged.
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, shadowOf(fingerprint).getResultIntent());
        assertEquals(signed, shadowOf(screen).getResultIntent().getStringExtra("ESIGN_RESPONSE_XML"));
    }

    @Test
    public void authModePicksTheDeviceAndAFailedMatchComesBackAsErrorXml() throws Exception {
        install(RdServiceStandIn.class, "in.gov.uidai.rdservice.iris.CAPTURE", "in.gov.uidai.rdservice.face.CAPTURE");
        RdServiceStandIn.sample = new byte[]{9};
        Map<String, String> devices = Map.of("3", "I", "4", "FACE");
        for (Map.Entry<String, String> mode : devices.entrySet()) {
            Intent intent = withParams(DBSFingerprintCaptureActivity.class, mode.getKey()).putExtra("Aadhaar_No", "234123412346");
            Activity fingerprint = Robolectric.buildActivity(DBSFingerprintCaptureActivity.class, intent).setup().get();
            fingerprint.findViewById(R.id.auth_button).performClick();
            assertEquals(mode.getValue(), runBio(fingerprint).getIntent().getStringExtra("DEVICETYPE"));
            await(fingerprint::isFinishing);
            assertNotNull(shadowOf(fingerprint).getResultIntent().getStringExtra("ESIGN_RESPONSE_XML"));
        }

        // A request with no Docs or InputHash. Capture still runs, but the result comes back with
        // ERROR true and error XML naming ESP-101.
        ApiParams noHash = new ApiParams();
        noHash.setRequestXml("<Esign txn=\"TX-8\" AuthMode=\"2\"></Esign>");
        noHash.setEnv("UAT");
        Intent intent = withParams(DBSFingerprintCaptureActivity.class, "2").putExtra("API_PARAMS", noHash);
        // The fingerprint action is registered now because AuthMode 2 needs it.
        install(RdServiceStandIn.class, "in.gov.uidai.rdservice.fp.CAPTURE");
        Activity fingerprint = Robolectric.buildActivity(DBSFingerprintCaptureActivity.class, intent).setup().get();
        fingerprint.findViewById(R.id.auth_button).performClick();
        runBio(fingerprint);
        await(fingerprint::isFinishing);
        assertTrue(shadowOf(fingerprint).getResultIntent().getBooleanExtra("ERROR", false));
        assertTrue(shadowOf(fingerprint).getResultIntent().getStringExtra("ESIGN_ERROR_XML").contains("ESP-101"));
    }

    /** Runs the capture screen and the RD stand-in it fires, and hands the PID block to the fingerprint screen. */
    private static Activity runBio(Activity fingerprint) throws Exception {
        // getNextStartedActivityForResult consumes the recorded start, so each call must follow
        // exactly one auth click.
        ShadowActivity.IntentForResult started = shadowOf(fingerprint).getNextStartedActivityForResult();
        Activity bio = Robolectric.buildActivity(ECSBioCaptureActivity.class, started.intent).setup().get();
        await(() -> shadowOf(bio).peekNextStartedActivityForResult() != null);
        runNext(bio, RdServiceStandIn.class);
        // The capture screen's own result code and intent are returned as they are, failures
        // included.
        shadowOf(fingerprint).receiveResult(started.intent, shadowOf(bio).getResultCode(), shadowOf(bio).getResultIntent());
        return bio;
    }

    /**
     * A video-capture PermissionRequest from the given origin. grant sets slot i, so the array
     * records which requests were granted.
     */
    private static PermissionRequest permission(String origin, boolean[] granted, int i) {
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { granted[i] = true; }
            public void deny() { }
        };
    }

    /**
     * A main-frame GET with no redirect, gesture or headers, which is all shouldOverrideUrlLoading
     * is given here.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
