/*
 * Shows the OTP step of the offline KYC flow, binding the inherited view model to its layout.
 */
package `in`.torvenor.sdk.kyc.offline.ui

import android.os.Bundle
import android.view.View
import resources.KycLayoutIds
import databinding.OtpScreenBinding

class OtpScreen : OKycScreenFragment(KycLayoutIds.otpScreen) {

    private var binding: OtpScreenBinding? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding = OtpScreenBinding.bind(view)
        binding?.viewModel = viewModel
    }

    override fun onResume() {
        super.onResume()
        // Focuses the OTP field on every resume, including returns from the background.
        binding?.otpInput?.requestFocus()
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }
}
