/*
 * Launches the gateway activity for a result and reports back through a caller-supplied
 * success/failure listener. initSession must run first: it builds the launch intent, keeps a weak
 * reference to the listener, registers a non-exported receiver for gateway event broadcasts that
 * is unregistered with the activity's lifecycle, and registers the result launcher. startSession
 * then attaches the config and launches. The result arrives in handleResult, which copies the
 * returned extras into a TorvenorSdkResponse and routes it to onSuccess or onFailure. Event
 * broadcasts that arrive in between go to onUpdateEvent.
 */
package in.torvenor.sdk.gateway;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.checks.NullChecks;

import in.torvenor.sdk.gateway.enums.TorvenorErrorCode;
import in.torvenor.sdk.gateway.event.model.GatewayEvent;
import in.torvenor.sdk.gateway.interfaces.GatewayEventListenerKt;
import in.torvenor.sdk.gateway.interfaces.TorvenorSuccessFailureInterface;
import in.torvenor.sdk.gateway.model.TorvenorConfig;
import in.torvenor.sdk.gateway.model.TorvenorSdkResponse;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

@Keep
public final class Torvenor {

    /**
     * Set only by initLauncher. While it is null, startSession reports INIT_NOT_CALLED instead of
     * launching.
     */
    private ActivityResultLauncher<Intent> torvenorActivityLauncher;
    /**
     * Weak, so the receiver does not keep the listener alive; events that arrive after the
     * listener is collected are dropped.
     */
    private WeakReference<TorvenorSuccessFailureInterface> torvenorSuccessFailureInterfaceWeakRef;
    /**
     * Built on each initSession and reused; each startSession call overwrites its config extra.
     */
    private Intent torvenorActivityIntent;

    /**
     * The result callback captures this strong listener reference, so results go to the listener
     * given to initSession, not the one passed to startSession. Under the AndroidX rule,
     * registerForActivityResult must be called before the activity reaches STARTED, or it throws
     * IllegalStateException.
     */
    private void initLauncher(ComponentActivity componentActivity, TorvenorSuccessFailureInterface torvenorSuccessFailureInterface) {
        torvenorActivityLauncher = componentActivity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                activityResult -> handleResult(torvenorSuccessFailureInterface, activityResult));
    }

    /**
     * Copies each known extra out of the result intent, then hands the same response to onSuccess
     * or onFailure based only on the result code. With a null intent the string fields become
     * empty strings, while responseCode, errorCode, aadhaarXml, shareCode and permissions stay
     * null.
     */
    private static void handleResult(TorvenorSuccessFailureInterface torvenorSuccessFailureInterface, ActivityResult activityResult) {
        Intent data = activityResult.getData();
        String documentId = "";
        String documentIdExtra;
        if (data != null && (documentIdExtra = data.getStringExtra("document_id")) != null) {
            documentId = documentIdExtra;
        }

        String txnId = "";
        String txnIdExtra;
        if (data != null && (txnIdExtra = data.getStringExtra("txn_id")) != null) {
            txnId = txnIdExtra;
        }

        String customerIdentifier = "";
        String customerIdentifierExtra;
        if (data != null && (customerIdentifierExtra = data.getStringExtra("customer_identifier")) != null) {
            customerIdentifier = customerIdentifierExtra;
        }

        if (data != null) {
            data.getStringExtra("token_id");
        }

        // Null only when there is no intent. An intent that lacks the extra yields 0, so a missing
        // code reads as 0, not null.
        Integer responseCode = null;
        if (data != null) {
            responseCode = data.getIntExtra("responseCode", 0);
        }

        String upiResponseCode;
        String upiResponseCodeExtra;
        if (data != null && (upiResponseCodeExtra = data.getStringExtra("upiResponseCode")) != null) {
            upiResponseCode = upiResponseCodeExtra;
        } else {
            upiResponseCode = "";
        }

        String message;
        String messageExtra;
        if (data != null && (messageExtra = data.getStringExtra("message")) != null) {
            message = messageExtra;
        } else {
            message = "";
        }

        // Follows the responseCode rule: null without an intent, and 0 when the extra is absent.
        Integer errorCode = null;
        if (data != null) {
            errorCode = data.getIntExtra("errorCode", 0);
        }

        String failingUrl;
        String failingUrlExtra;
        if (data != null && (failingUrlExtra = data.getStringExtra("failingUrl")) != null) {
            failingUrl = failingUrlExtra;
        } else {
            failingUrl = "";
        }

        Uri aadhaarXml = null;
        // From API 33 the typed getParcelableExtra overload is used. Older levels use the untyped
        // one.
        if (Build.VERSION.SDK_INT >= 33) {
            if (data != null) {
                aadhaarXml = data.getParcelableExtra("aadhaar_xml", Uri.class);
            }
        } else {
            if (data != null) {
                aadhaarXml = data.getParcelableExtra("aadhaar_xml");
            }
        }

        // Unlike the string fields above, a missing share code stays null instead of becoming an
        // empty string.
        String shareCode = null;
        if (data != null) {
            shareCode = data.getStringExtra("share_code");
        }

        // The permissions that a module's denial names, null when there are none.
        String permissions = data != null ? data.getStringExtra("permissions") : null;

        // Any code other than RESULT_OK, including a cancel, goes to onFailure with the same fields.
        if (activityResult.getResultCode() == Activity.RESULT_OK) {
            torvenorSuccessFailureInterface.onSuccess(new TorvenorSdkResponse(
                    customerIdentifier, documentId, null, message, responseCode, upiResponseCode, errorCode, txnId, null, null, shareCode, aadhaarXml, permissions, null, failingUrl, null, null));
        } else {
            torvenorSuccessFailureInterface.onFailure(new TorvenorSdkResponse(
                    customerIdentifier, documentId, null, message, responseCode, upiResponseCode, errorCode, txnId, null, null, shareCode, aadhaarXml, permissions, null, failingUrl, null, null));
        }
    }

    /**
     * Turns each gateway event broadcast into a GatewayEvent and passes it to the listener held by
     * the weak reference.
     */
    private final BroadcastReceiver eventBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Broadcasts without the updateGatewayEvent extra are ignored. If the extra is
                // present but null, it is parsed as the empty object {}.
                if (intent != null && intent.hasExtra("updateGatewayEvent")) {
                    String eventJson = intent.getStringExtra("updateGatewayEvent");
                    if (eventJson == null) {
                        eventJson = "{}";
                    }

                    GatewayEvent updateGatewayEvent = new GatewayEvent(new JSONObject(eventJson));
                    WeakReference<TorvenorSuccessFailureInterface> torvenorInterface = torvenorSuccessFailureInterfaceWeakRef;
                    TorvenorSuccessFailureInterface torvenorSuccessFailureInterface = torvenorInterface != null ? torvenorInterface.get() : null;
                    if (torvenorSuccessFailureInterface != null) {
                        torvenorSuccessFailureInterface.onUpdateEvent(updateGatewayEvent);
                    }
                }
            } catch (Throwable thrown) {
                // A malformed JSON string makes the JSONObject constructor throw JSONException,
                // which leaves onReceive unwrapped by way of rethrow.
                throw rethrow(thrown);
            }
        }

        // Rethrows the original exception, checked or not, without wrapping it
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    };

    // Releases the receiver when the activity that registered it is destroyed.
    private final DefaultLifecycleObserver eventReceiverRelease = new DefaultLifecycleObserver() {
        // The cast to Context relies on this observer being added only to the activity that
        // registered the receiver in initSession.
        @Override
        public void onDestroy(LifecycleOwner owner) {
            ((Context) owner).unregisterReceiver(eventBroadcastReceiver);
        }
    };

    /**
     * Must run before startSession, while the activity is being created, because it registers the
     * result launcher. Each call rebuilds the intent, replaces the weak listener and registers the
     * receiver again.
     */
    public final void initSession(ComponentActivity activity, TorvenorSuccessFailureInterface torvenorSuccessFailureInterface) {
        NullChecks.checkParameter(activity, "activity");
        NullChecks.checkParameter(torvenorSuccessFailureInterface, "torvenorSuccessFailureInterface");

        torvenorActivityIntent = new Intent(activity, TorvenorActivity.class);
        torvenorSuccessFailureInterfaceWeakRef = new WeakReference<>(torvenorSuccessFailureInterface);

        // Only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(activity, eventBroadcastReceiver, new IntentFilter(GatewayEventListenerKt.GATEWAY_EVENT), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Without this observer the receiver would stay registered after the activity is
        // destroyed.
        activity.getLifecycle().addObserver(eventReceiverRelease);

        initLauncher(activity, torvenorSuccessFailureInterface);
    }

    /**
     * Launches the gateway activity if initSession has run, and otherwise reports INIT_NOT_CALLED
     * to the given listener. Any exception in the block is printed and reported as a failure whose
     * response fields are all null. The listener passed here receives only these local failures.
     */
    public final void startSession(TorvenorConfig torvenorConfig, TorvenorSuccessFailureInterface torvenorSuccessFailureInterface) {
        NullChecks.checkParameter(torvenorConfig, "torvenorConfig");
        NullChecks.checkParameter(torvenorSuccessFailureInterface, "torvenorSuccessFailureInterface");

        try {
            // The version travels to the activity inside the config, so it is set before the
            // config is attached.
            torvenorConfig.setAarVersion("5.0.9");

            if (torvenorActivityIntent != null) {
                torvenorActivityIntent.putExtra("config", torvenorConfig);
            }

            // If either check fails, initSession has not run. For example, calling startSession
            // first leaves both fields null, so onFailure gets the INIT_NOT_CALLED code and
            // message and nothing is launched.
            if (torvenorActivityIntent == null || torvenorActivityLauncher == null) {
                TorvenorErrorCode errorCode = TorvenorErrorCode.INIT_NOT_CALLED;
                int errorCodeValue = errorCode.getErrorCode();
                String message = errorCode.getMessage();
                torvenorSuccessFailureInterface.onFailure(new TorvenorSdkResponse(null, null, null, message, null, null, errorCodeValue, null, null, null, null, null, null, null, null, null, null));
            }

            // This is the exact complement of the check above, so each call either reports the
            // failure or launches.
            if (torvenorActivityIntent != null && torvenorActivityLauncher != null) {
                torvenorActivityLauncher.launch(torvenorActivityIntent);
            }

        } catch (Exception e) {
            e.printStackTrace();
            torvenorSuccessFailureInterface.onFailure(new TorvenorSdkResponse(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null));
        }
    }

}
