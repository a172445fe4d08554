/*
 * Storage operations for in-app messages: clearing cached ones, listing, and saving one, each
 * written in the Kotlin Continuation style of suspending call.
 */
package app.inappmessages;

import kotlin.coroutines.Continuation;

import com.onesignal.inAppMessages.internal.InAppMessage;

public interface InAppMessageRepository {

    Object cleanCachedInAppMessages(Continuation continuation);

    Object listInAppMessages(Continuation continuation);

    Object saveInAppMessage(InAppMessage message, Continuation continuation);
}
