/*
 * Hands out one shared supplier whose invocation returns OKycViewModel's factory, for lazy view
 * model creation.
 */
package `in`.torvenor.sdk.kyc.offline.ui

import androidx.lifecycle.ViewModelProvider
import viewmodel.OKycViewModel

internal class OfflineKycFactoryProvider : () -> ViewModelProvider.Factory
{
    override fun invoke(): ViewModelProvider.Factory { return OKycViewModel.getFactory() }
    companion object
    {
        val instance = OfflineKycFactoryProvider()
    }
}
