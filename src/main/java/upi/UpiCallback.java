package upi;

/**
 * Receives the four UPI flow outcomes as loading, success, failure and crash events.
 */
public interface UpiCallback {
    void onLoading(Object loadingEvent);

    void onSuccess2(Object event);

    void onFailure2(Object failureEvent);

    void onError(Object crashEvent);
}
