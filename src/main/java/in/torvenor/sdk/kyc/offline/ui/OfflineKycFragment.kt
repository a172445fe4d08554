/*
 * Hosts the offline KYC flow, where a nested navigation host shows the Aadhaar, OTP or share-code
 * screen chosen by OKycViewModel's screen field. Both view models live in the activity's store and
 * outlast this fragment, which is why onCreate resets the flow state on a fresh start. Observable
 * callbacks attached between onStart and onStop resize the main layout during loading and move the
 * nested host when the screen changes. A fragment-result listener passes the finished result on to
 * the activity.
 */
package `in`.torvenor.sdk.kyc.offline.ui

import android.content.res.Resources
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.databinding.Observable
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import resources.KycLayoutIds
import resources.KycStringIds
import resources.ViewIds
import `in`.torvenor.sdk.gateway.enums.KycMode
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel
import `in`.torvenor.sdk.kyc.offline.OkycScreen
import databinding.OfflineKycBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import viewmodel.OKycViewModel

class OfflineKycFragment : Fragment(KycLayoutIds.offlineKycFragment) {

    /**
     * Both view models resolve from the activity's store with null extras providers, so creation
     * uses the activity's default extras and later lookups return the same instances.
     */
    private val offlineKycViewModel: OKycViewModel by createViewModelLazy(OKycViewModel::class, ActivityViewModelStoreProvider(this), ActivityCreationExtrasProvider(null, this), OfflineKycFactoryProvider.instance)
    private val torvenorViewModel : TorvenorViewModel by createViewModelLazy(TorvenorViewModel::class, TorvenorViewModelStoreProvider(this), TorvenorViewModelCreationExtrasProvider(null, this), TorvenorViewModelFactoryProvider.instance)

    /**
     * Stays null until onViewCreated binds the view, and the callbacks check it before touching
     * layout or navigation.
     */
    var binding: OfflineKycBinding? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reset every field on each new run, because the activity-scoped view model still holds
        // input, errors, countdown and screen from any previous run; a re-creation keeps them.
        if (savedInstanceState == null) {
            offlineKycViewModel.isLoading.set(false)
            offlineKycViewModel.response.set(null)
            offlineKycViewModel.aadhaarInput.set("")
            offlineKycViewModel.otpInput.set("")
            offlineKycViewModel.shareCodeInput.set("")
            offlineKycViewModel.aadhaarError.set(false)
            offlineKycViewModel.otpError.set(false)
            offlineKycViewModel.shareCodeError.set(false)
            offlineKycViewModel.resendSeconds.set(60)
            offlineKycViewModel.resendText.set(getString(KycStringIds.resendText))
            // The nested host starts on the Aadhaar screen.
            offlineKycViewModel.screen.set(OkycScreen.AADHAAR)
        }

        // The listener is registered on the activity's fragment manager with this fragment as
        // owner, and the bundle is forwarded unchanged. For example, with kycMode OKYC it goes out
        // as torvenor_result, and any other mode gives offline_ekyc_workflow_result.
        requireActivity().supportFragmentManager.setFragmentResultListener(
            "offline_ekyc_result", this
        ) { _, bundle ->

            // Pass the result on under the key that matches the current KYC mode
            requireActivity().supportFragmentManager.setFragmentResult(
                if (torvenorViewModel.config.kycMode == KycMode.OKYC) "torvenor_result"
                else "offline_ekyc_workflow_result", bundle
            )

            // The follow-up runs on the main dispatcher in lifecycleScope, so it is cancelled if
            // the fragment is destroyed first.
            lifecycleScope.launch(Dispatchers.Main) {
                findNavController().R()
            }
        }
    }

    /**
     * Reads the full display height from system resources on every access, not this window's
     * height.
     */
    val screenHeight: Int get() { return Resources.getSystem().displayMetrics.heightPixels }

    // Shrinks the main layout while loading, restores it afterwards
    private val loadingCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            lifecycleScope.launch(Dispatchers.Main)
            {
                binding?.mainLayout?.let {
                    // A null loading value counts as not loading. With a 2400-pixel screen the
                    // layout becomes 360 pixels while loading and 720 otherwise.
                    val loading = offlineKycViewModel.isLoading.get() == true
                    // The new params keep only the old width, so any layout rules or margins on
                    // the previous params are dropped.
                    it.layoutParams = RelativeLayout.LayoutParams(it.layoutParams.width,(screenHeight * if (loading) 0.15 else 0.3).toInt())
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Callbacks are attached only while started, so a screen set while stopped moves the host
        // only when the value changes again.
        offlineKycViewModel.isLoading.addOnPropertyChangedCallback(loadingCallback)
        offlineKycViewModel.screen.addOnPropertyChangedCallback(navigationCallback)
    }

    override fun onStop() {
        offlineKycViewModel.isLoading.removeOnPropertyChangedCallback(loadingCallback)
        offlineKycViewModel.screen.removeOnPropertyChangedCallback(navigationCallback)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = OfflineKycBinding.bind(view)
        binding?.viewModel = offlineKycViewModel
        binding?.mainLayout?.let{
            // Starts at 30% of the display height, the same size the loading callback restores.
            it.layoutParams = RelativeLayout.LayoutParams(it.layoutParams.width, (screenHeight * 0.3).toInt())
        }
    }

    // Moves the nested navigation host to the screen selected in the view model
    private val navigationCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            lifecycleScope.launch(Dispatchers.Main)
            {
                binding?.navHostContainer?.findNavController()?.T()

                // Looks up the controller on each call, so a cleared binding makes navigation do
                // nothing.
                val navigateTo = { destID : Int -> binding?.navHostContainer?.findNavController()?.navigate(destID) }

                // AADHAAR and a null screen both lead to the Aadhaar destination, and only the
                // share-code screen also moves focus to focusView.
                when(offlineKycViewModel.screen.get())
                {
                    OkycScreen.OTP -> navigateTo(ViewIds.otpScreen)
                    OkycScreen.SHARE_CODE -> {
                        navigateTo(ViewIds.shareCodeScreen)
                        binding?.focusView?.requestFocus()
                    }
                    else -> navigateTo(ViewIds.aadhaarScreen)
                }
            }
        }
    }
}
