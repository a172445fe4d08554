/*
 * Looks up the share-code screen's input and submit views by ID in the view passed to bind and
 * holds them in final fields. The view model slot stays null until setViewModel is called.
 */
package b5;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lansaro.android.R;

import viewmodel.OfflineKycViewModel;

/** The views of the share-code screen. */
public class OfflineKycSdkFragmentOkycShareCodeScreenBinding {
    public final View rootLayout;
    public final EditText shareCodeInput;
    public final Button submitButton;
    private OfflineKycViewModel viewModel;

    /**
     * All lookups run once here, so a view added to the tree later is not picked up.
     */
    private OfflineKycSdkFragmentOkycShareCodeScreenBinding(View root) {
        rootLayout = root.findViewById(R.id.rootLayout);
        shareCodeInput = root.findViewById(R.id.shareCodeInput);
        submitButton = root.findViewById(R.id.submitButton);
    }

    public static OfflineKycSdkFragmentOkycShareCodeScreenBinding bind(View view) {
        return new OfflineKycSdkFragmentOkycShareCodeScreenBinding(view);
    }

    public OfflineKycViewModel getViewModel() { return viewModel; }

    public void setViewModel(OfflineKycViewModel viewModel) { this.viewModel = viewModel; }
}
