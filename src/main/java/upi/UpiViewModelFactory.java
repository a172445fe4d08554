package upi;

import app.upi.viewmodel.UpiViewModel;

import repository.ApiRepository;

import status.UpiStatusViewModel;

import pennydrop.PennyDropViewModel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.internal.Intrinsics;

/**
 * Builds the three view models this flow uses; UpiStatusViewModel alone gets no repository.
 */
public final class UpiViewModelFactory implements ViewModelProvider.Factory {
    public UpiViewModelFactory(ApiRepository repository) {
        Intrinsics.checkNotNullParameter(repository, "repository");
        this.repository = repository;
    }

    @Override
    public ViewModel create(Class modelClass) {
        Intrinsics.checkNotNullParameter(modelClass, "modelClass");
        ViewModel viewModel;
        // isAssignableFrom also matches a requested supertype, so asking for a shared supertype
        // yields the first match, UpiViewModel.
        if (modelClass.isAssignableFrom(UpiViewModel.class)) {
            viewModel = new UpiViewModel(this.repository);
        } else if (modelClass.isAssignableFrom(UpiStatusViewModel.class)) {
            viewModel = new UpiStatusViewModel();
        } else {
            if (!modelClass.isAssignableFrom(PennyDropViewModel.class)) {
                // Any other class is rejected rather than given a default.
                throw new IllegalArgumentException("ViewModel Not Found");
            }

            viewModel = new PennyDropViewModel(this.repository);
        }

        return viewModel;
    }

    private final ApiRepository repository;
}
