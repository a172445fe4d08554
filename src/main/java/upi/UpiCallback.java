package upi;

/**
 * Receives the four UPI flow outcomes: cancelled, partial, complete and failed (also after a crash).
 */
public interface UpiCallback {
    void onCancelled(Object response);

    void onPartial(Object response);

    void onComplete(Object response);

    void onError(Object response);
}
