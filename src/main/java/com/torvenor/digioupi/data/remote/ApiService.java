package com.torvenor.digioupi.data.remote;

import androidx.annotation.Keep;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Path;

@Keep
public interface ApiService {

  @GET("v3/client/public/mandate/upi/{nachId}")
  Call getUPIList(@Path("nachId") String nachId);

  @GET("v3/client/public/upi/{referenceId}")
  Call checkPaymentStatus(@Path("referenceId") String referenceId);

  @GET("v3/client/public/kyc/reverse_penny_drop/init/{kycId}")
  Call getReversePennyDropUPIList(@Path("kycId") String kycId);
}
