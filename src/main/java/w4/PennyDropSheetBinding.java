/*
 * Finds the reverse penny drop sheet's views by id once and keeps them, together with the view
 * model and response, for the code that fills the sheet. bind is the only way to build one: it
 * finds the apps list, the header and the footer under the root, and the nested Header and Footer
 * then find their own views under those. The top-level setters only store values. Storing the view
 * model here does not pass it to Header or Footer, whose own setters wire the cancel click and the
 * message.
 */
package w4;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.Observable;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.torvenor.digioupi.data.model.ReversePennyDropResponse;

import pennydrop.PennyDropViewModel;
import sdk.R;

/**
 * The views of the reverse penny drop sheet: a header with cancel, the apps list and a footer with
 * the outcome's icon and the view model's message.
 */
public final class PennyDropSheetBinding {
    public final RecyclerView appsList;
    public final Header header;
    public final Footer footer;
    private LifecycleOwner lifecycleOwner;
    private PennyDropViewModel viewModel;
    private ReversePennyDropResponse response;

    private PennyDropSheetBinding(View root) {
        appsList = root.findViewById(R.id.appsList);
        header = new Header(root.findViewById(R.id.header));
        footer = new Footer(root.findViewById(R.id.footer));
    }

    public static PennyDropSheetBinding bind(View view) {
        return new PennyDropSheetBinding(view);
    }

    public LifecycleOwner getLifecycleOwner() { return lifecycleOwner; }

    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) { this.lifecycleOwner = lifecycleOwner; }

    public PennyDropViewModel getViewModel() { return viewModel; }

    public void setViewModel(PennyDropViewModel viewModel) { this.viewModel = viewModel; }

    public ReversePennyDropResponse getResponse() { return response; }

    public void setResponse(ReversePennyDropResponse response) { this.response = response; }

    /** The header: its cancel button ends the flow. */
    public static final class Header {
        public final Button cancelButton;
        private PennyDropViewModel viewModel;

        Header(View root) {
            cancelButton = root.findViewById(R.id.cancelButton);
        }

        public PennyDropViewModel getViewModel() { return viewModel; }

        public void setViewModel(PennyDropViewModel viewModel) {
            this.viewModel = viewModel;
            // Each call replaces the button's click listener, so a tap sets the cancel event to
            // true on the view model set most recently.
            cancelButton.setOnClickListener(v -> viewModel.getCancelEvent().setValue(true));
        }
    }

    /** The footer: the outcome's icon and the view model's error message. */
    public static final class Footer {
        public final ImageView statusImage;
        public final TextView statusMessage;
        private PennyDropViewModel viewModel;
        private ReversePennyDropResponse response;

        /**
         * Reads the message from whichever view model is set when the change fires, so one
         * callback instance serves across view model changes.
         */
        private final Observable.OnPropertyChangedCallback messageCallback = new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                statusMessage.setText(viewModel.getErrorMessage().get());
            }
        };

        Footer(View root) {
            statusImage = root.findViewById(R.id.statusImage);
            statusMessage = root.findViewById(R.id.statusMessage);
        }

        public PennyDropViewModel getViewModel() { return viewModel; }

        public void setViewModel(PennyDropViewModel viewModel) {
            // Unregisters from the previous view model's message first, so a replaced view model
            // no longer writes into this text view. The text is set only when the message next
            // changes; a value already present at this call is not shown.
            if (this.viewModel != null) this.viewModel.getErrorMessage().removeOnPropertyChangedCallback(messageCallback);
            this.viewModel = viewModel;
            viewModel.getErrorMessage().addOnPropertyChangedCallback(messageCallback);
        }

        public ReversePennyDropResponse getResponse() { return response; }

        public void setResponse(ReversePennyDropResponse response) { this.response = response; }
    }
}
