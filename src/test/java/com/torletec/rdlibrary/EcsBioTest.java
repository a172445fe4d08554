/*
 * Tests the biometric capture and info activities with RdServiceStandIn registered for RD service
 * actions. Capture tests start ECSBioCaptureActivity with device-type extras and wait until it
 * either finishes or launches a request. They check the XML it sends, then replay the service's
 * result through runNext and check what the activity returns. Robolectric gives each test a fresh
 * package manager, so a service installed in one test is absent in the next;
 * RdServiceStandIn.sample is static, so tests set it before the activity runs.
 */
package com.torletec.rdlibrary;

import static com.torletec.dbsekycapi.EsignTestSupport.await;
import static com.torletec.dbsekycapi.EsignTestSupport.install;
import static com.torletec.dbsekycapi.EsignTestSupport.runNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import in.gov.uidai.rdservice.RdServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.MessageDigest;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class EcsBioTest {

    /**
     * SHA-256 of the text's bytes in the default charset, Base64 with padding: a 32-byte digest
     * gives 44 characters.
     */
    private static String wadh(String text) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes()));
    }

    private static Activity capture(Intent intent) throws Exception {
        Activity bio = Robolectric.buildActivity(ECSBioCaptureActivity.class, intent).setup().get();
        // Either end will do: without a matching service or with a bad type the activity finishes
        // by itself, otherwise it waits on its request, and peek leaves that request in place for
        // runNext to take.
        await(() -> bio.isFinishing() || shadowOf(bio).peekNextStartedActivityForResult() != null);
        return bio;
    }

    @Test
    public void fingerprintCaptureSendsPidOptionsAndReturnsPidData() throws Exception {
        install(RdServiceStandIn.class, "in.gov.uidai.rdservice.fp.CAPTURE");
        RdServiceStandIn.sample = new byte[]{7, 7};
        Activity bio = capture(new Intent().putExtra("DEVICETYPE", "F").putExtra("BCOUNT", "2").putExtra("LR", false));
        String options = shadowOf(bio).peekNextStartedActivityForResult().intent.getStringExtra("PID_OPTIONS");
        // The asserted fCount="2" mirrors the BCOUNT extra of "2".
        assertTrue(options, options.startsWith("<PidOptions ver=\"1.0\"><Opts fCount=\"2\" fType=\"0\""));
        assertTrue(options, options.contains("wadh=\"" + wadh("2.5FYNYY") + "\"") && options.contains("env=\"P\""));
        assertTrue(options, options.contains("<CustOpts></CustOpts><Demo></Demo>"));

        runNext(bio, RdServiceStandIn.class);
        assertEquals(Activity.RESULT_OK, shadowOf(bio).getResultCode());
        // Bwc= is the Base64 of the two bytes 7, 7 set in sample, so this ties PID_DATA to what
        // the service returned.
        assertTrue(shadowOf(bio).getResultIntent().getStringExtra("PID_DATA").contains("<Data type=\"X\">Bwc=</Data>"));
    }

    @Test
    public void faceCaptureAsksWithAPinWadhAndItsTxnOption() throws Exception {
        RdServiceStandIn.sample = null;
        install(RdServiceStandIn.class, "in.gov.uidai.rdservice.face.CAPTURE");
        Activity bio = capture(new Intent().putExtra("DEVICETYPE", "FACE"));
        Intent started = shadowOf(bio).peekNextStartedActivityForResult().intent;
        assertEquals("in.gov.uidai.rdservice.face.CAPTURE", started.getAction());
        // The face request travels in a "request" extra rather than PID_OPTIONS and asks for a
        // single capture with pCount="1".
        String request = started.getStringExtra("request");
        assertTrue(request, request.contains("pCount=\"1\"") && request.contains("wadh=\"" + wadh("2.5PYYYY") + "\""));
        assertTrue(request, request.contains("<Param name=\"txnId\"") && request.contains("<Param name=\"language\" value=\"en\"/>"));

        runNext(bio, RdServiceStandIn.class);
        // With sample null, the flow is expected to end with -999 and a timeout message instead of
        // data.
        assertEquals(-999, shadowOf(bio).getResultCode());
        assertEquals("Capture timed out", shadowOf(bio).getResultIntent().getStringExtra("ERROR_MESSAGE"));
    }

    @Test
    public void missingServiceOrBadInputEndsWithMinus999() throws Exception {
        // Nothing is installed in this test, so iris and face each end at once with -999; an
        // unknown type is refused with a message of its own.
        Activity none = capture(new Intent().putExtra("DEVICETYPE", "I"));
        assertEquals(-999, shadowOf(none).getResultCode());
        assertTrue(shadowOf(none).getResultIntent().getStringExtra("ERROR_MESSAGE").startsWith("Iris Support not available"));
        Activity noFace = capture(new Intent().putExtra("DEVICETYPE", "FACE"));
        assertTrue(shadowOf(noFace).getResultIntent().getStringExtra("ERROR_MESSAGE").startsWith("Face Support not available"));

        Activity bad = capture(new Intent().putExtra("DEVICETYPE", "X"));
        assertTrue(shadowOf(bad).getResultIntent().getStringExtra("ERROR_MESSAGE").startsWith("Invalid Device Type"));
    }

    @Test
    public void infoCollectsEachReadyRdService() {
        // With no service installed, the info activity finishes during setup with -999.
        Activity empty = Robolectric.buildActivity(ECSBioInfoActivity.class).setup().get();
        assertEquals(-999, shadowOf(empty).getResultCode());

        install(RdServiceStandIn.class, "in.gov.uidai.rdservice.fp.INFO");
        RdServiceStandIn.sample = new byte[]{1};
        Activity info = Robolectric.buildActivity(ECSBioInfoActivity.class).setup().get();
        runNext(info, RdServiceStandIn.class);
        String infos = shadowOf(info).getResultIntent().getStringExtra("DEVICE_INFOS");
        // The fingerprint INFO answer must appear in the JSON list with deviceType FMR and a dpId
        // field.
        assertTrue(infos, infos.contains("\"deviceType\":\"FMR\"") && infos.contains("dpId"));
    }
}
