/*
 * Binds the mandate sheet. setUpiData copies a mandate's details into the text views.
 * StatusContent keeps its message in step with the view model's error message and sends retries to
 * the model, while AppsContent routes the cancel button to signalFinish. The outer setViewModel
 * only stores the model; each nested part gets its model through its own setViewModel, and that
 * call is what wires its listeners.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.Observable;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.torvenor.digioupi.data.model.UpiDataResponse;

import app.upi.viewmodel.UpiViewModel;
import sdk.R;

/**
 * The views of the mandate sheet: the mandate's details, its status part (icon, message, retry)
 * and its apps part (the list and cancel).
 */
public final class UpiBottomSheetBinding {
    public final RecyclerView upiAppsList;
    public final TextView purpose;
    public final TextView maximumAmount;
    public final TextView frequency;
    public final TextView firstCollectionDate;
    public final TextView finalCollectionDate;
    public final StatusContent statusContent;
    public final AppsContent appsContent;
    private LifecycleOwner lifecycleOwner;
    private UpiViewModel viewModel;
    private UpiDataResponse upiData;

    private UpiBottomSheetBinding(View root) {
        upiAppsList = root.findViewById(R.id.upiAppsList);
        purpose = root.findViewById(R.id.purpose);
        maximumAmount = root.findViewById(R.id.maximumAmount);
        frequency = root.findViewById(R.id.frequency);
        firstCollectionDate = root.findViewById(R.id.firstCollectionDate);
        finalCollectionDate = root.findViewById(R.id.finalCollectionDate);
        // Both parts are looked up inside their own containers. If the layout lacks statusContent
        // or appsContent, the nested constructor calls findViewById on null and throws.
        statusContent = new StatusContent(root.findViewById(R.id.statusContent));
        appsContent = new AppsContent(root.findViewById(R.id.appsContent));
    }

    public static UpiBottomSheetBinding bind(View view) {
        return new UpiBottomSheetBinding(view);
    }

    public LifecycleOwner getLifecycleOwner() { return lifecycleOwner; }

    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) { this.lifecycleOwner = lifecycleOwner; }

    public UpiViewModel getViewModel() { return viewModel; }

    public void setViewModel(UpiViewModel viewModel) { this.viewModel = viewModel; }

    public UpiDataResponse getUpiData() { return upiData; }

    /**
     * upiData must be non-null, since its getters are called at once. A null maximum amount shows
     * as empty text and any other value as its String.valueOf; the other fields go to setText
     * unchanged.
     */
    public void setUpiData(UpiDataResponse upiData) {
        this.upiData = upiData;
        purpose.setText(upiData.getPurpose());
        maximumAmount.setText(upiData.getMaximum_amount() == null ? "" : String.valueOf(upiData.getMaximum_amount()));
        frequency.setText(upiData.getFrequency());
        firstCollectionDate.setText(upiData.getFirst_collection_date());
        finalCollectionDate.setText(upiData.getFinal_collection_date());
    }

    /** The status part: the outcome's icon, the view model's message and the retry button. */
    public static final class StatusContent {
        public final ImageView statusIcon;
        public final TextView statusMessage;
        public final Button retryButton;
        private UpiViewModel viewModel;
        private UpiDataResponse upiData;

        /**
         * Runs on each change of the error message and reads the current value from whichever
         * model is set at that moment. Registering the callback does not run it, so a message the
         * model already holds when set appears only after the next change.
         */
        private final Observable.OnPropertyChangedCallback messageCallback = new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                statusMessage.setText(viewModel.getErrorMessage().get());
            }
        };

        StatusContent(View root) {
            statusIcon = root.findViewById(R.id.statusIcon);
            statusMessage = root.findViewById(R.id.statusMessage);
            retryButton = root.findViewById(R.id.retryButton);
        }

        public UpiViewModel getViewModel() { return viewModel; }

        public void setViewModel(UpiViewModel viewModel) {
            // Unregisters from the previous model first, so that model's later messages cannot
            // overwrite this view's text. The new model must be non-null.
            if (this.viewModel != null) this.viewModel.getErrorMessage().removeOnPropertyChangedCallback(messageCallback);
            this.viewModel = viewModel;
            viewModel.getErrorMessage().addOnPropertyChangedCallback(messageCallback);
            // Replaces any earlier listener. A click passes the model's current message and the
            // clicked view to retry.
            retryButton.setOnClickListener(v -> viewModel.retry(viewModel.getErrorMessage().get(), v));
        }

        public UpiDataResponse getUpiData() { return upiData; }

        public void setUpiData(UpiDataResponse upiData) { this.upiData = upiData; }
    }

    /** The apps part: the list's cancel button ends the flow. */
    public static final class AppsContent {
        public final Button cancelButton;
        private UpiViewModel viewModel;

        AppsContent(View root) {
            cancelButton = root.findViewById(R.id.cancelButton);
        }

        public UpiViewModel getViewModel() { return viewModel; }

        public void setViewModel(UpiViewModel viewModel) {
            this.viewModel = viewModel;
            // The lambda keeps the model given here. Calling setViewModel again replaces the
            // listener, so only the latest model receives signalFinish.
            cancelButton.setOnClickListener(v -> viewModel.signalFinish());
        }
    }
}
