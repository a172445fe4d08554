/*
 * Declares three Retrofit GET endpoints, each filling its one path segment from its @Path
 * argument: the mandate UPI list by nach id, payment status by reference id, and reverse penny
 * drop init by KYC id. Each returns a Call that has not yet been executed.
 */
package com.torvenor.digioupi.data.remote;

import androidx.annotation.Keep;

import com.torvenor.digioupi.data.model.PaymentStatusResponse;
import com.torvenor.digioupi.data.model.ReversePennyDropResponse;
import com.torvenor.digioupi.data.model.UpiDataResponse;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Path;

@Keep
public interface ApiService {

  @GET("v3/client/public/mandate/upi/{nachId}")
  Call<UpiDataResponse> getUPIList(@Path("nachId") String nachId);

  @GET("v3/client/public/upi/{referenceId}")
  Call<PaymentStatusResponse> checkPaymentStatus(@Path("referenceId") String referenceId);

  @GET("v3/client/public/kyc/reverse_penny_drop/init/{kycId}")
  Call<ReversePennyDropResponse> getReversePennyDropUPIList(@Path("kycId") String kycId);
}
