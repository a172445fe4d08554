package com.torvenor.kyc_offline.ui

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import viewmodel.OfflineKycViewModel

/**
 * The Fragment constructor inflates the layout, so subclasses only bind it in onViewCreated.
 */
open class OKycScreenFragment(@LayoutRes screenLayoutId: Int) : Fragment(screenLayoutId) {
    // Shared with the hosting activity so all offline KYC screens and the web view use one view model
    val viewModel: OfflineKycViewModel by activityViewModels(
        factoryProducer = { OfflineKycViewModel.factory() }
    )
}
