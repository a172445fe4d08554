/*
 * Supplies creation extras for the activity-scoped TorvenorViewModel: the given provider's extras
 * when present, else the host activity's defaults.
 */
package `in`.torvenor.sdk.kyc.offline.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class TorvenorViewModelCreationExtrasProvider(private val provider : (() -> CreationExtras)?, private val fragment: Fragment) : () -> CreationExtras
{
    override fun invoke(): CreationExtras { return provider?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras  }
}
