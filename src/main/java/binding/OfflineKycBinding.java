/*
 * Wraps the offline KYC fragment's root view and the header, container and focus-target views
 * found under it, all looked up once when bind runs; the view model stays null until setViewModel.
 */
package binding;

import android.view.View;

import com.lansaro.android.R;

import viewmodel.OfflineKycViewModel;

/** The views of the offline KYC fragment's layout. */
public class OfflineKycBinding {
    public final View root;
    public final View headerView;
    public final View fragmentContainer;
    public final View focusTarget;
    private OfflineKycViewModel viewModel;

    private OfflineKycBinding(View root) {
        // The root is kept as given, so getRoot returns the exact view that bind received.
        this.root = root;
        headerView = root.findViewById(R.id.headerView);
        fragmentContainer = root.findViewById(R.id.fragmentContainer);
        focusTarget = root.findViewById(R.id.focusTarget);
    }

    public static OfflineKycBinding bind(View view) {
        return new OfflineKycBinding(view);
    }

    public View getRoot() { return root; }

    public OfflineKycViewModel getViewModel() { return viewModel; }

    public void setViewModel(OfflineKycViewModel viewModel) { this.viewModel = viewModel; }
}
