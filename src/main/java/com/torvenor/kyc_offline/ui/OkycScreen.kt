package com.torvenor.kyc_offline.ui

/** The offline KYC screen that the view model selects. */
enum class OkycScreen { AADHAAR, OTP, SHARE_CODE }
