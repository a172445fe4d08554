package databinding;

import android.view.LayoutInflater;
import android.view.View;

import sdk.R;

/** The payment activity's view holder: its layout holds the navigation host alone. */
public final class ActivityPaymentBinding {
    private final View root;

    private ActivityPaymentBinding(View root) {
        this.root = root;
    }

    public static ActivityPaymentBinding inflate(LayoutInflater inflater) {
        return new ActivityPaymentBinding(inflater.inflate(R.layout.activity_payment, null, false));
    }

    public View getRoot() {
        return root;
    }
}
