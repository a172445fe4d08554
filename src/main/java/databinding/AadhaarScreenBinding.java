/*
 * Finds the Aadhaar screen's views once in bind. setViewModel then subscribes to the view model's
 * captcha field, so each change puts the new bitmap into captchaImage, and it shows the current
 * bitmap at once.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.databinding.Observable;

import com.lansaro.android.R;

import viewmodel.OfflineKycViewModel;

/** The views of the Aadhaar screen; shows the view model's captcha image. */
public class AadhaarScreenBinding {
    public final View rootLayout;
    public final ImageView captchaImage;
    public final EditText primaryInput;
    public final EditText secondaryInput;
    public final Button proceedButton;
    private OfflineKycViewModel viewModel;

    private final Observable.OnPropertyChangedCallback captchaCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            // post moves the update onto the view's UI thread, because the callback runs on
            // whichever thread sets the field. The bitmap is read when the posted task runs, so
            // the task shows the latest value.
            captchaImage.post(() -> captchaImage.setImageBitmap(viewModel.getCaptchaImage().get()));
        }
    };

    private AadhaarScreenBinding(View root) {
        rootLayout = root.findViewById(R.id.rootLayout);
        captchaImage = root.findViewById(R.id.captchaImage);
        primaryInput = root.findViewById(R.id.primaryInput);
        secondaryInput = root.findViewById(R.id.secondaryInput);
        proceedButton = root.findViewById(R.id.proceedButton);
    }

    public static AadhaarScreenBinding bind(View view) {
        return new AadhaarScreenBinding(view);
    }

    public OfflineKycViewModel getViewModel() { return viewModel; }

    public void setViewModel(OfflineKycViewModel viewModel) {
        // Unsubscribing the old view model first stops a replaced view model from updating this
        // screen or holding this binding.
        if (this.viewModel != null) this.viewModel.getCaptchaImage().removeOnPropertyChangedCallback(captchaCallback);
        this.viewModel = viewModel;
        // A null viewModel throws here, after the old one has already been unsubscribed.
        viewModel.getCaptchaImage().addOnPropertyChangedCallback(captchaCallback);
        captchaImage.setImageBitmap(viewModel.getCaptchaImage().get());
    }
}
