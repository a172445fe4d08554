/*
 * Runs an offline KYC flow inside its activity, sharing two activity-scoped view models with the
 * child screens. onCreate loads the config into TorvenorViewModel, resets the flow state on a
 * fresh start and listens for an "offline_ekyc_result" fragment result. Between onStart and
 * onStop, two observable callbacks resize the header and swap the child screen in the container,
 * broadcasting a screen event on each switch. Both a result and a back press finish the activity
 * with RESULT_OK, carrying a bundle under "okycResponse" plus the module name.
 */
package com.torvenor.kyc_offline.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.databinding.Observable
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope

import binding.OfflineKycBinding

import com.torvenor.kyc_offline.OfflineKycActivity

import navigation.ScreenNavigation

import res.LayoutRes
import res.ScreenIdRes
import res.StringRes

import viewmodel.OfflineKycViewModel

import `in`.torvenor.sdk.gateway.enums.TorvenorServiceMode
import `in`.torvenor.sdk.gateway.enums.ModuleType
import `in`.torvenor.sdk.gateway.event.model.GatewayEvent
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

class OfflineKycFragment : Fragment(LayoutRes.offlineKycFragment) {

    /**
     * Set in onViewCreated and null before then; the callbacks reach it through safe calls.
     */
    var binding: OfflineKycBinding? = null
        private set

    /**
     * Owned by the activity, so every fragment in that activity shares one instance, built by
     * OfflineKycViewModel.factory().
     */
    private val kycViewModel: OfflineKycViewModel by viewModels(
        ownerProducer = { requireActivity() },
        extrasProducer = { requireActivity().defaultViewModelCreationExtras },
        factoryProducer = { OfflineKycViewModel.factory() }
    )

    /**
     * Also activity-scoped, but created by the activity's default factory.
     */
    private val torvenorViewModel: TorvenorViewModel by viewModels(
        ownerProducer = { requireActivity() },
        extrasProducer = { requireActivity().defaultViewModelCreationExtras },
        factoryProducer = { requireActivity().defaultViewModelProviderFactory }
    )

    private fun sendScreenEvent(screen: String) {
        // Wraps the screen name in a JSON object and then a GatewayEvent, and sends the event's
        // string form as a broadcast.
        val intent = Intent()
        val json = JSONObject()
        json.put("screen", screen)
        val gatewayEvent = GatewayEvent(json)
        intent.action = "in.torvenor.sdk.gateway.event"
        intent.putExtra("updateGatewayEvent", gatewayEvent.toString())
        // Restricts delivery to receivers in the app's own package.
        intent.setPackage(requireActivity().packageName)
        requireActivity().sendBroadcast(intent)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val defaultConfig = TorvenorConfig()
        defaultConfig.serviceMode = TorvenorServiceMode.OKYC
        // Without a config from the activity, a default in OKYC mode is used, so onOfflineResult
        // then reports under "torvenor_result".
        torvenorViewModel.config = (requireActivity() as? OfflineKycActivity)?.getTorvenorConfig() ?: defaultConfig
        // Missing requestId or userIdentifier become empty strings, so these fields are never
        // null.
        torvenorViewModel.documentId = torvenorViewModel.config?.requestId ?: ""
        torvenorViewModel.identifier = torvenorViewModel.config?.userIdentifier ?: ""

        // The view model is scoped to the activity and outlives this fragment, so every field is
        // reset whenever this fragment is created for a new run; a re-creation keeps them.
        if (savedInstanceState == null) {
            kycViewModel.headerCollapsed.set(false)
            kycViewModel.response.set(null)
            kycViewModel.aadhaarInput.set("")
            kycViewModel.otpInput.set("")
            kycViewModel.shareCodeInput.set("")
            kycViewModel.isLoading.set(false)
            kycViewModel.hasError.set(false)
            kycViewModel.isCompleted.set(false)
            kycViewModel.resendCountdown.set(60)
            kycViewModel.statusMessage.set(getString(StringRes.statusMessage))
        }

        // Registered on the activity's fragment manager with this fragment as lifecycle owner, so
        // a result set there by another fragment arrives here, delivered only while this fragment
        // is at least started.
        requireActivity().supportFragmentManager.setFragmentResultListener("offline_ekyc_result", this) { _, bundle ->
            onOfflineResult(bundle)
        }
    }

    /**
     * Reads the system display metrics, not this activity's resources.
     */
    fun getScreenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels

    // Shrinks the header while the collapsed flag is set
    private val headerCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            // Worked example: on a 2000-pixel-high screen the header becomes 300 pixels when
            // collapsed and 400 otherwise.
            lifecycleScope.launch(Dispatchers.Main) {
                binding?.headerView?.let { view ->
                    val screenHeight = getScreenHeight()
                    val multiplier = if (kycViewModel.headerCollapsed.get()) 0.15 else 0.2
                    val newHeight = (screenHeight * multiplier).toInt()
                    // Only the width is carried over from the existing layout params.
                    view.layoutParams = RelativeLayout.LayoutParams(view.layoutParams.width, newHeight)
                }
            }
        }
    }

    // Navigates to the screen selected in the view model
    private val screenCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            lifecycleScope.launch(Dispatchers.Main) {
                // goBack runs on the container's navigation before every goTo, including the first
                // screen change.
                binding?.fragmentContainer?.let { ScreenNavigation.from(it) }?.goBack()
                // Any value other than OTP or SHARE_CODE, null included, falls through to the
                // Aadhaar screen.
                when (kycViewModel.currentScreen.get()) {
                    OkycScreen.OTP -> {
                        sendScreenEvent("Okyc Otp Screen")
                        binding?.fragmentContainer?.let { ScreenNavigation.from(it) }?.goTo(ScreenIdRes.otpScreen)
                    }
                    OkycScreen.SHARE_CODE -> {
                        sendScreenEvent("Okyc Share code Screen")
                        binding?.fragmentContainer?.let { ScreenNavigation.from(it) }?.goTo(ScreenIdRes.shareCodeScreen)
                        // Focus is moved only after the share-code switch.
                        binding?.focusTarget?.requestFocus()
                    }
                    else -> {
                        sendScreenEvent("Okyc Aadhar Screen")
                        binding?.fragmentContainer?.let { ScreenNavigation.from(it) }?.goTo(ScreenIdRes.aadhaarScreen)
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Callbacks fire only on later changes, so values changed while the fragment was stopped
        // are not replayed here.
        kycViewModel.headerCollapsed.addOnPropertyChangedCallback(headerCallback)
        kycViewModel.currentScreen.addOnPropertyChangedCallback(screenCallback)
    }

    override fun onStop() {
        kycViewModel.headerCollapsed.removeOnPropertyChangedCallback(headerCallback)
        kycViewModel.currentScreen.removeOnPropertyChangedCallback(screenCallback)
        super.onStop()
    }

    private fun onOfflineResult(bundle: Bundle) {
        // OKYC mode reports under "torvenor_result", and any other mode under
        // "offline_ekyc_workflow_result"; the same bundle also goes back in the activity result.
        val resultKey = if (torvenorViewModel.config?.serviceMode == TorvenorServiceMode.OKYC) "torvenor_result" else "offline_ekyc_workflow_result"
        // The bundle is republished on the activity's fragment manager before the activity
        // finishes.
        requireActivity().supportFragmentManager.setFragmentResult(resultKey, bundle)
        val resultIntent = Intent().apply {
            putExtra("okycResponse", bundle)
            putExtra("module", ModuleType.KYC_OFFLINE.toString())
        }
        // The same bundle also goes in the activity result under "okycResponse", next to the
        // module name.
        requireActivity().setResult(Activity.RESULT_OK, resultIntent)
        requireActivity().finish()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = OfflineKycBinding.bind(view)
        // The layout is already inflated from the constructor's layout id, so this only binds the
        // existing view.
        binding?.setViewModel(kycViewModel)

        // Setting initial header height
        binding?.headerView?.let { headerView ->
            val screenHeight = getScreenHeight()
            // Uses the expanded ratio whatever headerCollapsed holds, for example 400 pixels on a
            // 2000-pixel screen.
            val multiplier = 0.2
            val newHeight = (screenHeight * multiplier).toInt()
            headerView.layoutParams = RelativeLayout.LayoutParams(headerView.layoutParams.width, newHeight)
        }
        // Tied to the view lifecycle, so the callback is removed when the view is destroyed; while
        // the view is alive it takes every back press.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    val resultIntent = Intent()
                    // A cancellation is still reported as RESULT_OK, with the reason carried in
                    // these codes.
                    val errorBundle = bundleOf(
                        "message" to "User cancelled by back press",
                        "response_code" to 1010,
                        "error_code" to 1002
                    )
                    resultIntent.putExtra("bundle", errorBundle)
                    // The same bundle goes under both "bundle" and "okycResponse"; unlike
                    // onOfflineResult, no fragment result is set.
                    resultIntent.putExtra("okycResponse", errorBundle)
                    resultIntent.putExtra("module", ModuleType.KYC_OFFLINE.toString())

                    requireActivity().setResult(Activity.RESULT_OK, resultIntent)
                    requireActivity().finish()
                }
            }
        )
    }
}
