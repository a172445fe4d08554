package com.torvenor.esignMandate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import in.torvenor.sdk.gateway.enums.ModuleType;
import in.torvenor.sdk.gateway.providersList.AvailableFeatureRegistrationInterfaces;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class EsignMandateActivityTest {

    /**
     * Launches the screen and returns the activity once it is created, started and resumed.
     */
    private static Activity launch() {
        return start().get();
    }

    /**
     * Returns the controller rather than the activity, so the recreation check can drive the same
     * activity through recreate().
     */
    private static ActivityController<EsignMandateActivity> start() {
        // Android creates the provider at start-up; it registers the module with the gateway.
        Robolectric.buildContentProvider(com.torvenor.esignMandate.provider.EsignMandateSdkProvider.class).create();
        HashMap<String, String> inputs = new HashMap<>();
        inputs.put("packageName", "com.upi.bank");
        inputs.put("intentUrl", "upi://mandate?pa=asp@bank&tr=M-1");
        // The ComponentActivity passed in only serves as a host for building the intent. Only the
        // returned intent is used, with the inputs added below.
        Intent intent = AvailableFeatureRegistrationInterfaces.INSTANCE
                .getFeatureInterfaceForModuleType(ModuleType.ESIGN_MANDATE)
                .getModuleIntent(Robolectric.buildActivity(androidx.activity.ComponentActivity.class).get());
        return Robolectric.buildActivity(EsignMandateActivity.class, intent.putExtra("extraInputs", inputs)).setup();
    }

    /**
     * Asserts the module tag and parses "upiFailureObj". If the screen set no result intent,
     * getResultIntent() yields null and the test fails here.
     */
    private static JSONObject result(Activity activity) throws Exception {
        assertEquals("ESIGN_MANDATE", shadowOf(activity).getResultIntent().getStringExtra("module"));
        return new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("upiFailureObj"));
    }

    @Test
    public void upiReplyBecomesTheMandateResult() throws Exception {
        // This launch runs before the package manager knows any upi handler, and the result is
        // status 1101.
        assertEquals(1101, result(launch()).getInt("statusCode"));

        ComponentName app = new ComponentName("com.upi.bank", "com.upi.bank.Pay");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("upi");
        // Registers com.upi.bank's activity with a VIEW / DEFAULT / upi filter, so later launches
        // can resolve the mandate URL to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);

        // Each pair holds the UPI reply's "response" extra and the expected code. A reply with
        // Status=SUCCESS gives 1103, while Status=FAILURE or no response at all gives 1104.
        String[][] replies = {{"txnId=1&Status=SUCCESS&txnRef=M-1", "1103"}, {"txnId=1&Status=FAILURE", "1104"}, {null, "1104"}};
        for (String[] reply : replies) {
            Activity mandate = launch();
            ShadowActivity.IntentForResult upi = shadowOf(mandate).getNextStartedActivityForResult();
            // The screen starts the intent URL from the inputs unchanged.
            assertEquals("upi://mandate?pa=asp@bank&tr=M-1", upi.intent.getDataString());
            // Every reply comes back as RESULT_OK, so only the "response" text decides the
            // outcome. A null response puts a null string extra.
            shadowOf(mandate).receiveResult(upi.intent, Activity.RESULT_OK, new Intent().putExtra("response", reply[0]));
            JSONObject obj = result(mandate);
            assertEquals(reply[1], String.valueOf(obj.getInt("statusCode")));
            // The boolean "status" is true only for the 1103 case.
            assertEquals(reply[1].equals("1103"), obj.getBoolean("status"));
        }

        // The first instance starts UPI. After recreate(), the new instance starts nothing, so the
        // screen does not send the mandate twice when it is recreated.
        ActivityController<EsignMandateActivity> open = start();
        assertNotNull(shadowOf(open.get()).getNextStartedActivityForResult());
        open.recreate();
        assertNull(shadowOf(open.get()).getNextStartedActivityForResult());
    }
}
