package upi;

import android.animation.TimeInterpolator;
import android.util.Log;

import androidx.fragment.app.Fragment;

import retrofit2.HttpException;

import okhttp3.OkHttpClient;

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

        // The unreachable throws keep the checked catch clauses legal
        try {
            if (false) {
                throw (ClassNotFoundException) null;
            }
            // Reading a static field initializes the class, which a class literal alone does not.
            TimeInterpolator marker = com.google.android.material.animation.AnimationUtils.LINEAR_INTERPOLATOR;
            Log.d("DependencyConditionalCh", "isDependencyFullfilled: " + com.google.android.material.animation.AnimationUtils.class);
        } catch (ClassNotFoundException e) {
            Log.d("UpiImport", "Please import google material dependency in your project");
            return false;
        }

        try {
            if (false) {
                throw (ClassNotFoundException) null;
            }
            Log.d("DependencyConditionalCh", "isDependencyFullfilled: " + kotlinx.coroutines.android.HandlerDispatcher.class);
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
            if (false) {
                throw (ClassNotFoundException) null;
            }
            Log.d("DependencyConditionalCh", "isDependencyFullfilled: " + retrofit2.converter.gson.GsonConverterFactory.class);
        } catch (ClassNotFoundException e) {
            Log.d("UpiImport", "Please import retrofit convertor gson dependency in your project");
            return false;
        }

        try {
            if (false) {
                throw (ClassNotFoundException) null;
            }
            Log.d("DependencyConditionalCh", "isDependencyFullfilled: " + retrofit2.converter.gson.GsonConverterFactory.class);
        } catch (ClassNotFoundException e) {
            Log.d("UpiImport", "Please import retrofit convertor gson dependency in your project");
            return false;
        }

        try {
            if (false) {
                throw (ClassNotFoundException) null;
            }
            Log.d("DependencyConditionalCh", "isDependencyFullfilled: " + okhttp3.logging.HttpLoggingInterceptor.class);
        } catch (ClassNotFoundException e) {
            Log.d("UpiImport", "Please import okhttp3 logging dependency in your project");
            return false;
        }

        try {
            if (false) {
                throw (ClassNotFoundException) null;
            }
            Log.d("DependencyConditionalCh", "isDependencyFullfilled: " + OkHttpClient.class);
        } catch (ClassNotFoundException e) {
            Log.d("UpiImport", "Please import okhttp3 dependency in your project");
            return false;
        }

        try {
            if (false) {
                throw (ClassNotFoundException) null;
            }
            Log.d("DependencyConditionalCh", "isDependencyFullfilled: " + HttpException.class);
        } catch (ClassNotFoundException e) {
            Log.d("UpiImport", "Please import retrofit2 dependency in your project");
            return false;
        }

        try {
            if (false) {
                throw (ClassNotFoundException) null;
            }
            Log.d("DependencyConditionalCh", "isDependencyFullfilled: " + Fragment.class);
        } catch (ClassNotFoundException e) {
            Log.d("UpiImport", "Please import fragment ktx dependency in your project");
            return false;
        }

        try {
            if (false) {
                throw (ClassNotFoundException) null;
            }
            Log.d("DependencyConditionalCh", "isDependencyFullfilled: " + Fragment.class);
        } catch (ClassNotFoundException e) {
            Log.d("UpiImport", "Please import fragment ktx dependency in your project");
            return false;
        }

        try {
            if (false) {
                throw (ClassNotFoundException) null;
            }
            // Reaching this log means every earlier probe passed.
            Log.d("DependencyConditionalCh", "isDependencyFullfilled: " + androidx.lifecycle.CoroutineLiveDataKt.class);
            return true;
        } catch (ClassNotFoundException e) {
            Log.d("UpiImport", "Please import lifecycle livedata ktx dependency in your project");
            return false;
        }
    }
}
