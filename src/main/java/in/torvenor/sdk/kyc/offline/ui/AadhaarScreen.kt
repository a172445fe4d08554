/*
 * Shows the Aadhaar step of offline KYC, binding its layout to the view model shared through
 * OKycScreenFragment. onViewCreated creates the binding, onStart and onStop attach and detach one
 * callback on both message fields, and onResume moves focus to focusTarget.
 */
package `in`.torvenor.sdk.kyc.offline.ui

import android.os.Bundle
import android.view.View
import androidx.databinding.Observable
import androidx.databinding.ObservableField
import androidx.lifecycle.coroutineScope
import bindings.AadhaarScreenBinding
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import resources.KycLayoutIds

class AadhaarScreen : OKycScreenFragment(KycLayoutIds.aadhaarScreen) {
    var binding: AadhaarScreenBinding? = null
        private set

    /**
     * Serves both errorMessage and snackbarMessage; a null value shows nothing, and the cast
     * assumes the sender is an ObservableField.
     */
    private val errorObserver = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            (sender as ObservableField<*>).get()?.let { error ->
                binding?.snackbarAnchor?.let { anchor ->
                    Snackbar.make(anchor, error.toString(), Snackbar.LENGTH_SHORT).show()
                }
            }

        }
    }

    override fun onResume() {
        super.onResume()
        // Focus is requested in a launched coroutine, so it runs after onResume returns rather
        // than inside it.
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            binding?.focusTarget?.requestFocus()
        }
    }

    override fun onStart() {
        super.onStart()
        viewModel.errorMessage.addOnPropertyChangedCallback(errorObserver)
        viewModel.snackbarMessage.addOnPropertyChangedCallback(errorObserver)
    }

    /**
     * Detaching here means messages raised while the fragment is stopped are not shown.
     */
    override fun onStop() {
        viewModel.errorMessage.removeOnPropertyChangedCallback(errorObserver)
        viewModel.snackbarMessage.removeOnPropertyChangedCallback(errorObserver)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = AadhaarScreenBinding.bind(view)
        binding?.viewModel = viewModel
        viewModel.loading.set(false)
    }
}
