package h5;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * Shows a message with an OK button.
 */
public class DialogHelper {
    public static void showMessage(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("OK", null).show();
    }
}
