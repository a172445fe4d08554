/*
 * Wraps the Play services SignInClient for the phone-number hint. getClient builds one for an
 * activity, and getPhoneNumberHintIntent wraps the pending task for the picker's PendingIntent in
 * a HintIntent whose listeners receive the outcome. After the caller launches the picker and gets
 * its result Intent, getPhoneNumberFromIntent reads the chosen number from it. The Success and
 * Failure interfaces let callers pass plain lambdas.
 */
package identity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * The phone-number hint of the sign-in client: the picker's intent and the number it returns.
 */
public class PhoneNumberHintClient {
  private final SignInClient client;

  /**
   * Private, so getClient is the only way to make one.
   */
  private PhoneNumberHintClient(SignInClient client) {
    this.client = client;
  }

  public static PhoneNumberHintClient getClient(Activity activity) {
    return new PhoneNumberHintClient(Identity.getSignInClient(activity));
  }

  public HintIntent getPhoneNumberHintIntent(GetPhoneNumberHintIntentRequest request) {
    return new HintIntent(client.getPhoneNumberHintIntent(request));
  }

  public String getPhoneNumberFromIntent(Intent data) throws ApiException {
    return client.getPhoneNumberFromIntent(data);
  }

  /** The pending picker intent, with its outcome handed to the listeners. */
  public static class HintIntent {
    private final Task<PendingIntent> task;

    HintIntent(Task<PendingIntent> task) {
      this.task = task;
    }

    public HintIntent onSuccess(Success listener) {
      // Each call adds one more listener to the same task and returns this, so onSuccess and
      // onFailure chain in either order.
      task.addOnSuccessListener(listener::onSuccess);
      return this;
    }

    public HintIntent onFailure(Failure listener) {
      task.addOnFailureListener(listener::onFailure);
      return this;
    }
  }

  public interface Success {
    void onSuccess(PendingIntent pendingIntent);
  }

  public interface Failure {
    void onFailure(Exception e);
  }
}
