/*
 * Finds the OTP screen's input, resend and proceed views by ID once, when bind is given the
 * inflated screen, and keeps them in public final fields. It also carries a view model that stays
 * null until setViewModel is called.
 */
package b5;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lansaro.android.R;

import viewmodel.OfflineKycViewModel;

/** The views of the OTP screen. */
public class OfflineKycSdkFragmentOkycOtpScreenBinding {
    public final View rootLayout;
    public final EditText otpInput;
    public final Button resendButton;
    public final Button proceedButton;
    private OfflineKycViewModel viewModel;

    /**
     * findViewById returns null for an ID missing from the given view's tree, so such a field
     * stays null.
     */
    private OfflineKycSdkFragmentOkycOtpScreenBinding(View root) {
        rootLayout = root.findViewById(R.id.rootLayout);
        otpInput = root.findViewById(R.id.otpInput);
        resendButton = root.findViewById(R.id.resendButton);
        proceedButton = root.findViewById(R.id.proceedButton);
    }

    public static OfflineKycSdkFragmentOkycOtpScreenBinding bind(View view) {
        return new OfflineKycSdkFragmentOkycOtpScreenBinding(view);
    }

    public OfflineKycViewModel getViewModel() { return viewModel; }

    public void setViewModel(OfflineKycViewModel viewModel) { this.viewModel = viewModel; }
}
