package `in`.torvenor.sdk.kyc.offline.ui

import androidx.lifecycle.ViewModelProvider
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel

/**
 * Supplies the TorvenorViewModel factory lazily, and the single shared instance is reused.
 */
internal class TorvenorViewModelFactoryProvider : () -> ViewModelProvider.Factory
{
    override fun invoke(): ViewModelProvider.Factory { return TorvenorViewModel.getFactory() }
    companion object
    {
        val instance = TorvenorViewModelFactoryProvider()
    }
}
