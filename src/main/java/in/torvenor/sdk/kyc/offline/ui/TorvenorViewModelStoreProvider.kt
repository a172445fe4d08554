/*
 * Returns the host activity's view model store, so TorvenorViewModel is shared across the
 * activity's fragments.
 */
package `in`.torvenor.sdk.kyc.offline.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class TorvenorViewModelStoreProvider(private val fragment: Fragment) : () -> ViewModelStore
{
    override fun invoke(): ViewModelStore { return fragment.requireActivity().viewModelStore }
}
