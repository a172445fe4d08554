package validation;

import bf.n_2;

import com.clevertap.android.pushtemplates.a_2;

import kf.m_2;

public final class StringLengthRule extends AbstractValidationRule {
    public StringLengthRule(String text, int maxLength, String errorMsg) {
        super(text, maxLength, errorMsg);
        n_2.j(errorMsg, "errorMsg");
        this.text = text;
        this.maxLength = maxLength;
        this.errorMessage = errorMsg;
    }

    @Override
    public boolean shouldShow() {
        // Length of the trimmed text, or -1 when there is no text
        int length = (text != null) ?
                (m_2.T0(text).toString() != null ? m_2.T0(text).toString().length() : -1) :
                -1;
        // Only text longer than maxLength shows: maxLength 3 rejects length 3 and accepts 4. Null
        // text counts as -1, so it fails whenever maxLength is -1 or more.
        boolean condition = length <= maxLength;
        if (condition) {
            a_2.c(errorMessage + ". Not showing notification");
        }
        return !condition;
    }

    private String text;
    private int maxLength;
    private String errorMessage;
}
