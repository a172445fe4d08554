package push;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * The third-party push handler that MyFirebaseMessagingService hands each FCM message and token to.
 */
public class ThirdPartyMessagingService extends FirebaseMessagingService {
}
