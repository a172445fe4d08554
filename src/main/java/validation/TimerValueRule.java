package validation;

import bf.n_2;

import com.clevertap.android.pushtemplates.a_2;

/**
 * Shows the notification only while timerEnd is above limit, and logs the reason when it is
 * suppressed.
 */
public final class TimerValueRule extends AbstractValidationRule {
    public TimerValueRule(int timerEnd, int limit, String errorMsg) {
        super(timerEnd, limit, errorMsg);
        n_2.j(errorMsg, "errorMsg");
        this.timerEnd = timerEnd;
        this.limit = limit;
        this.errorMessage = errorMsg;
    }

    @Override
    public boolean shouldShow() {
        boolean condition;

        // Integer.MIN_VALUE marks an unset timer end, which suppresses the notification before any
        // comparison.
        if (timerEnd == Integer.MIN_VALUE) {
            a_2.c("Timer End Value not defined. Not showing notification");
            return false;
        } else {
            // The limit is inclusive: timerEnd 5 with limit 5 hides the notification.
            condition = timerEnd <= limit;
        }

        if (condition) {
            a_2.c(errorMessage + ". Not showing notification");
        }
        return !condition;
    }

    private int timerEnd;
    private int limit;
    private String errorMessage;
}
