/*
 * Helpers for Robolectric activity tests. install lets implicit intents with the given actions
 * resolve to a test activity. runNext builds the activity a parent started for a result and
 * delivers its result back. await polls a condition while draining the paused main looper.
 */
package com.torletec.dbsekycapi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

/** Shared steps: installing a stand-in app for an intent, running a started screen, waiting. */
public final class EsignTestSupport {
    private EsignTestSupport() {
    }

    /**
     * Each action gets its own filter with CATEGORY_DEFAULT, because implicit activity intents
     * only resolve to filters that declare it; with no actions only the component is registered.
     */
    public static void install(Class<? extends Activity> cls, String... actions) {
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), cls);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(name);
        for (String action : actions) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(name, filter);
        }
    }

    /** Runs the screen that parent started for a result and hands its result back; returns what was started. */
    public static ShadowActivity.IntentForResult runNext(Activity parent, Class<? extends Activity> cls) {
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        Activity child = Robolectric.buildActivity(cls, new Intent(started.intent)).setup().get();
        shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        return started;
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 200 rounds of 25 ms, about five seconds, and returns without failing if the
        // condition never holds; the last idle runs work posted by the round that met it.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
