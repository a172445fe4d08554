/*
 * Keeps at most one progress dialog open. show closes any earlier dialog before opening a new one
 * that the user cannot cancel.
 */
package esignservice;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * One progress dialog at a time for the eSign screens.
 */
public class ProgressDialogHelper {
    private static final ProgressDialogHelper INSTANCE = new ProgressDialogHelper();
    private ProgressDialog dialog;

    public static ProgressDialogHelper getInstance() {
        return INSTANCE;
    }

    public void show(Activity activity, String message) {
        dismiss();
        dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
    }

    public void dismiss() {
        ProgressDialog current = dialog;
        // Clearing the field before the posted close makes a second dismiss do nothing, and a show
        // that follows still keeps its new dialog. Posting to the main looper lets background
        // threads call this method.
        dialog = null;
        if (current != null) {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(current::dismiss);
        }
    }
}
