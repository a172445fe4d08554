/*
 * Tests the biometric eSign screen as the gateway launches it, with inputs for the transaction,
 * document, provider, environment and service mode. In face mode, the screen first needs the face
 * RD app: a dialog appears, and in PRODUCTION its OK opens the app's market listing. Once the app
 * is installed and the dialog dismissed, signing goes on. Provider "cvl" is sent to ESignActivity
 * with ApiParams, and "nsdl_v2" to NsdlEsignActivity. Success returns RESULT_OK with a
 * "signCompletionResponse" JSON. Failure returns a "failingBundle" whose error_code matches the
 * result code.
 */
package com.torvenor.esignbiometric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;

import com.nsdl.egov.esignaar.NsdlEsignActivity;
import com.torletec.dbsekycapi.ESignActivity;
import com.torletec.dbsekycapi.EsignTestSupport;
import com.torvenor.esignbiometric.provider.EsignBiometricSdkProvider;

import esign.EsignIntents;
import esignapi.ApiParams;

import in.torvenor.sdk.gateway.enums.ModuleType;
import in.torvenor.sdk.gateway.enums.TorvenorServiceMode;
import in.torvenor.sdk.gateway.providersList.AvailableFeatureRegistrationInterfaces;

import com.torvenor.digioupi.TorvenorEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class EsignBiometricActivityTest {

    /** What the gateway's biometric signing trigger launches: the registered module's intent with "extraInputs". */
    private static Activity launch(String provider, TorvenorServiceMode mode, TorvenorEnvironment env) {
        // The provider must exist before the registry lookup below, because creating it registers
        // the ESIGN_BIOMETRICS module.
        Robolectric.buildContentProvider(EsignBiometricSdkProvider.class).create();
        // Object values let the environment and service mode enums go into the serializable map as
        // they are.
        HashMap<String, Object> inputs = new HashMap<>();
        inputs.put("txnId", "TX1");
        inputs.put("docId", "DID1");
        inputs.put("xml", "<Esign txn=\"TX1\"/>");
        inputs.put("aadhaarId", "1234");
        inputs.put("sign", "seed");
        inputs.put("seedDocId", "SEED1");
        inputs.put("provider", provider);
        inputs.put("environment", env);
        inputs.put("identifier", "user@example.com");
        inputs.put("serviceMode", mode);
        Intent intent = AvailableFeatureRegistrationInterfaces.INSTANCE
                .getFeatureInterfaceForModuleType(ModuleType.ESIGN_BIOMETRICS)
                .getModuleIntent(Robolectric.buildActivity(ComponentActivity.class).get());
        Activity activity = Robolectric.buildActivity(EsignBiometricActivity.class, intent.putExtra("extraInputs", inputs)).setup().get();
        // Drains the main looper, so dialogs and activity starts that the screen posts during
        // start-up are visible to the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Presses the positive button of the newest dialog, then drains the looper so whatever the
     * click schedules has happened.
     */
    private static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Success must be RESULT_OK with the module tag. The payload is a JSON string extra.
     */
    private static JSONObject completion(Activity activity) throws Exception {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("ESIGN_BIOMETRICS", shadowOf(activity).getResultIntent().getStringExtra("module"));
        return new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("signCompletionResponse"));
    }

    /**
     * Failures must report the same code twice: as the activity result code and as the bundle's
     * "error_code".
     */
    private static Bundle failing(Activity activity, int code) {
        assertEquals(code, shadowOf(activity).getResultCode());
        assertEquals("ESIGN_BIOMETRICS", shadowOf(activity).getResultIntent().getStringExtra("module"));
        Bundle bundle = shadowOf(activity).getResultIntent().getBundleExtra("failingBundle");
        assertEquals(code, bundle.getInt("error_code"));
        return bundle;
    }

    @Test
    public void faceModeWaitsForTheRdAppThenCvlSignsIntoTheCompletionJson() throws Exception {
        // Face mode in PRODUCTION, with no face RD app installed yet.
        Activity activity = launch("cvl", TorvenorServiceMode.FACE, TorvenorEnvironment.PRODUCTION);
        clickOk();
        // In production, OK on the RD-app dialog opens the Play Store listing of
        // in.gov.uidai.facerd.
        assertEquals("market://details?id=in.gov.uidai.facerd", shadowOf(activity).getNextStartedActivity().getDataString());

        // Installs an activity under the face RD package with a MAIN filter, so the screen now
        // finds the app.
        ComponentName faceRd = new ComponentName("in.gov.uidai.facerd", "in.gov.uidai.facerd.Capture");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(faceRd);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(faceRd, new IntentFilter(Intent.ACTION_MAIN));
        // Dismissing the dialog once the app is present, then draining the looper, lets the flow
        // move on to signing.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult esign = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ESignActivity.class.getName(), esign.intent.getComponent().getClassName());
        ApiParams params = (ApiParams) esign.intent.getSerializableExtra("API_PARAMS");
        // TorvenorEnvironment.PRODUCTION reaches CVL as "PROD". The request data is the "xml"
        // input unchanged.
        assertEquals("PROD", params.getEnvironment());
        assertEquals("<Esign txn=\"TX1\"/>", params.getRequestData());
        // CVL's ESIGN_RESPONSE_XML becomes the completion's "msg" string verbatim.
        shadowOf(activity).receiveResult(esign.intent, Activity.RESULT_OK, new Intent().putExtra("ESIGN_RESPONSE_XML", "<EsignResp status=\"1\"/>"));

        JSONObject json = completion(activity);
        assertEquals("<EsignResp status=\"1\"/>", json.getString("msg"));
        // documentId comes from seedDocId ("SEED1"), not docId ("DID1"), and "obj" carries the
        // aadhaarId input.
        assertEquals("SEED1", json.getString("documentId"));
        assertTrue(json.getBoolean("seeding"));
        assertEquals("TX1", json.getString("txnId"));
        assertEquals("1234", json.getString("obj"));
        assertEquals("user@example.com", json.getString("identifier"));
        assertEquals("cvl", json.getString("provider"));
    }

    @Test
    public void nsdlSignsOrCancelsCvlCancelsAndAMissingRdAppOutsideProductionFails() throws Exception {
        Activity signed = launch("nsdl_v2", TorvenorServiceMode.FP, TorvenorEnvironment.SANDBOX);
        // Running the NSDL screen gives back a response echoing the request's txn and env, as the
        // "msg" assertion below shows.
        ShadowActivity.IntentForResult nsdl = EsignTestSupport.runNext(signed, NsdlEsignActivity.class);
        assertEquals(EsignIntents.nsdlAction(), nsdl.intent.getAction());
        // SANDBOX reaches NSDL as "PREPROD".
        assertEquals("PREPROD", nsdl.intent.getStringExtra("env"));
        assertEquals("<EsignResp status=\"1\" txn=\"TX1\" env=\"PREPROD\"></EsignResp>", completion(signed).getString("msg"));

        Activity cancelled = launch("nsdl_v2", TorvenorServiceMode.FP, TorvenorEnvironment.SANDBOX);
        // A cancelled NSDL screen returns no data intent at all.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancellation maps to code -1000, message "Signing cancelled", an empty failing_url and
        // esign_state "ESIGN".
        Bundle bundle = failing(cancelled, -1000);
        assertEquals("Signing cancelled", bundle.getString("message"));
        assertEquals("", bundle.getString("failing_url"));
        assertEquals("ESIGN", bundle.getString("esign_state"));

        // CVL cancellation takes the same -1000 path as NSDL.
        Activity cvlCancelled = launch("cvl", TorvenorServiceMode.FP, TorvenorEnvironment.SANDBOX);
        shadowOf(cvlCancelled).receiveResult(shadowOf(cvlCancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Signing cancelled", failing(cvlCancelled, -1000).getString("message"));

        // Face mode outside production with no RD app starts no signing screen. Pressing OK ends
        // the flow with 1002 instead of opening the market listing as in production.
        Activity noRdApp = launch("nsdl_v2", TorvenorServiceMode.FACE, TorvenorEnvironment.SANDBOX);
        assertEquals(null, shadowOf(noRdApp).getNextStartedActivityForResult());
        clickOk();
        assertEquals("Please install face rd app and try again", failing(noRdApp, 1002).getString("message"));
    }
}
