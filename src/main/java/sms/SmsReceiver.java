package sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import smsevents.SmsReceiverListener;

/**
 * Receives SMS_RETRIEVED. In consent mode it hands on the consent intent, otherwise the OTP
 * read from the message; a timeout goes to onTimeout.
 */
public class SmsReceiver extends BroadcastReceiver {
  private final SmsReceiverListener listener;
  /**
   * This is fixed at construction, so one receiver never switches modes.
   */
  private final boolean consentMode;

  public SmsReceiver(SmsReceiverListener listener, boolean consentMode) {
    this.listener = listener;
    this.consentMode = consentMode;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Other actions, and broadcasts without extras, are ignored without telling the listener.
    if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) || intent.getExtras() == null) {
      return;
    }
    Bundle extras = intent.getExtras();
    Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
    // A missing status also returns silently.
    if (status == null) {
      return;
    }
    if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
      if (consentMode) {
        // The consent intent is passed as is, and may be null.
        listener.onIntentReceived((Intent) extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT));
      } else {
        // false strips the trailing 11-character hash before the search. When no OTP is found, ""
        // is still sent to onOtpReceived.
        listener.onOtpReceived(SmsParser.extractOtp(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE), false));
      }
    } else if (status.getStatusCode() == CommonStatusCodes.TIMEOUT) {
      listener.onTimeout();
    }
  }
}
