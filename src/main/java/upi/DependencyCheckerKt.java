package upi;

import android.util.Log;

/**
 * Probes each library the UPI flow needs. At the first one absent it logs which dependency to
 * import and returns false.
 */
public abstract class DependencyCheckerKt {
    /**
     * The probes run in order and stop at the first missing library. Only the last block returns
     * true.
     */
    public static final boolean areDependenciesAvailable() {
        try {
            // Class.forName resolves the name at run time, so an absent class raises the caught
            // ClassNotFoundException.
            Log.d("DependencyConditionalCh", "isDependencyFullfilled: " + (Class.forName("android.graphics.Rect")));
        } catch (ClassNotFoundException e) {
            Log.d("UpiImport", "Please import androidx core dependency in your project");
            return false;
        }

        // Each probe looks its class up by name, so an absent library raises the caught
        // ClassNotFoundException rather than a NoClassDefFoundError.
        try {
            // Class.forName also initializes the class, as reading one of its static fields would.
            Log.d("DependencyConditionalCh", "isDependencyFullfilled: " + (Class.forName("com.google.android.material.animation.AnimationUtils")));
        } catch (ClassNotFoundException e) {
            Log.d("UpiImport", "Please import google material dependency in your project");
            return false;
        }

        try {
            Log.d("DependencyConditionalCh", "isDependencyFullfilled: " + (Class.forName("kotlinx.coroutines.android.HandlerDispatcher")));
        } catch (ClassNotFoundException e) {
            Log.d("UpiImport", "Please import kotlin coroutines android dependency in your project");
            return false;
        }

        try {
            // Looked up by name, so this library needs no compile-time reference here.
            Log.d("DependencyConditionalCh", "isDependencyFullfilled: " + (Class.forName("kotlinx.coroutines.CoroutineScope")));
        } catch (ClassNotFoundException e) {
            Log.d("UpiImport", "Please import kotlin coroutines core dependency in your project");
            return false;
        }

        try {
            Log.d("DependencyConditionalCh", "isDependencyFullfilled: " + (Class.forName("retrofit2.converter.gson.GsonConverterFactory")));
        } catch (ClassNotFoundException e) {
            Log.d("UpiImport", "Please import retrofit convertor gson dependency in your project");
            return false;
        }

        try {
            Log.d("DependencyConditionalCh", "isDependencyFullfilled: " + (Class.forName("retrofit2.converter.gson.GsonConverterFactory")));
        } catch (ClassNotFoundException e) {
            Log.d("UpiImport", "Please import retrofit convertor gson dependency in your project");
            return false;
        }

        try {
            Log.d("DependencyConditionalCh", "isDependencyFullfilled: " + (Class.forName("okhttp3.logging.HttpLoggingInterceptor")));
        } catch (ClassNotFoundException e) {
            Log.d("UpiImport", "Please import okhttp3 logging dependency in your project");
            return false;
        }

        try {
            Log.d("DependencyConditionalCh", "isDependencyFullfilled: " + (Class.forName("okhttp3.OkHttpClient")));
        } catch (ClassNotFoundException e) {
            Log.d("UpiImport", "Please import okhttp3 dependency in your project");
            return false;
        }

        try {
            Log.d("DependencyConditionalCh", "isDependencyFullfilled: " + (Class.forName("retrofit2.HttpException")));
        } catch (ClassNotFoundException e) {
            Log.d("UpiImport", "Please import retrofit2 dependency in your project");
            return false;
        }

        try {
            Log.d("DependencyConditionalCh", "isDependencyFullfilled: " + (Class.forName("androidx.fragment.app.Fragment")));
        } catch (ClassNotFoundException e) {
            Log.d("UpiImport", "Please import fragment ktx dependency in your project");
            return false;
        }

        try {
            Log.d("DependencyConditionalCh", "isDependencyFullfilled: " + (Class.forName("androidx.fragment.app.Fragment")));
        } catch (ClassNotFoundException e) {
            Log.d("UpiImport", "Please import fragment ktx dependency in your project");
            return false;
        }

        try {
            // Reaching this log means every earlier probe passed.
            Log.d("DependencyConditionalCh", "isDependencyFullfilled: " + (Class.forName("androidx.lifecycle.CoroutineLiveDataKt")));
            return true;
        } catch (ClassNotFoundException e) {
            Log.d("UpiImport", "Please import lifecycle livedata ktx dependency in your project");
            return false;
        }
    }
}
