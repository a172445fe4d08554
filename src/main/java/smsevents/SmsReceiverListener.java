package smsevents;

import android.content.Intent;

/**
 * What {@link sms.SmsReceiver} hands on from an SMS_RETRIEVED broadcast.
 */
public interface SmsReceiverListener {
  void onIntentReceived(Intent data);

  void onTimeout();

  void onOtpReceived(String otp);
}
