package app.taldezo;

import app.async.ResultCallback;

import com.onesignal.inAppMessages.internal.InAppMessage;

/**
 * Each call reports its result through the continuation; the returned Object is untyped.
 */
public interface InAppMessageRepository {

    Object cleanCachedTaldeZo(ResultCallback continuation);

    Object listTaldeZo(ResultCallback continuation);

    Object saveInAppMessage(InAppMessage message, ResultCallback continuation);
}
