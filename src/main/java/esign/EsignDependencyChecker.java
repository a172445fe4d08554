package esign;

import android.util.Log;

/**
 * Probes the libraries the eSign mandate flow needs: the activity result API and the UPI reply
 * parser. At the first one absent it logs which dependency to import and returns false.
 */
public abstract class EsignDependencyChecker {
    public static final boolean areDependenciesAvailable() {
        try {
            Class.forName("androidx.activity.result.ActivityResult");
        } catch (ClassNotFoundException e) {
            Log.d("EsignImport", "Please import androidx activity dependency in your project");
            return false;
        }
        try {
            Class.forName("upi.UpiResponseParser");
        } catch (ClassNotFoundException e) {
            Log.d("EsignImport", "Please import the UPI module in your project");
            return false;
        }
        return true;
    }
}
