package `in`.torvenor.sdk.kyc.offline.ui

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import viewmodels.OKycViewModel

/**
 * The Fragment constructor inflates the layout, so subclasses only bind it in onViewCreated.
 */
open class OKycScreenFragment(@LayoutRes screenLayoutId: Int) : Fragment(screenLayoutId) {
    // Shared with the hosting activity so all offline KYC screens use one view model
    val viewModel: OKycViewModel by activityViewModels(
        factoryProducer = { OKycViewModel.provideFactory() }
    )
}
