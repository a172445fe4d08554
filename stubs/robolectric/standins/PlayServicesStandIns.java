/* Stand-ins for Google Play services and the Play Store, which this host (Robolectric) lacks: Robolectric
 * shadows that a test names in @Config(shadows = ...), on the test class path only. The app's code and
 * the libraries' own result parsing run for real; only what would reach Google's services is answered
 * here. */
package standins;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class PlayServicesStandIns {
  /** The device's Play services: installed and up to date. */
  @Implements(GoogleApiAvailability.class)
  public static class PlayServicesInstalled {
    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
      return ConnectionResult.SUCCESS;
    }
  }

  /**
   * Google's sign-in service, reached by the library's sign-in client (Identity.getSignInClient): its
   * two remote calls hand back the picker to launch (one-tap sign-in, phone-number hint). The test
   * answers the picker with an activity result, which the client's own getSignInCredentialFromIntent
   * and getPhoneNumberFromIntent parse.
   */
  @Implements(className = "com.google.android.gms.internal.auth-api.zbat")
  public static class SignInService {
    @Implementation
    protected Task<BeginSignInResult> beginSignIn(BeginSignInRequest request) {
      return Tasks.forResult(new BeginSignInResult(picker("ONE_TAP_SIGN_IN")));
    }

    @Implementation
    protected Task<PendingIntent> getPhoneNumberHintIntent(GetPhoneNumberHintIntentRequest request) {
      return Tasks.forResult(picker("PHONE_NUMBER_HINT"));
    }

    private static PendingIntent picker(String action) {
      return PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("com.lansaro.android.stand-in." + action),
        PendingIntent.FLAG_IMMUTABLE);
    }
  }

  /** The Play Store's update service: one FakeAppUpdateManager (a test clears {@code store} first), with no update until the test sets one. */
  @Implements(AppUpdateManagerFactory.class)
  public static class UpdateService {
    public static FakeAppUpdateManager store;

    @Implementation
    public static AppUpdateManager create(Context context) {
      if (store == null) {
        store = new FakeAppUpdateManager(context);
      }
      return store;
    }
  }

  /** The Play Store's review service: the library's FakeReviewManager. */
  @Implements(ReviewManagerFactory.class)
  public static class ReviewService {
    @Implementation
    protected static ReviewManager create(Context context) {
      return new FakeReviewManager(context);
    }
  }

  /** Play services' API service: it accepts each call, as the SMS retriever's and the consent's starts. */
  @Implements(GoogleApi.class)
  public static class ApiService {
    @Implementation
    protected <TResult, A extends Api.AnyClient> Task<TResult> doWrite(TaskApiCall<A, TResult> call) {
      return Tasks.forResult(null);
    }
  }

  private PlayServicesStandIns() {
  }
}
