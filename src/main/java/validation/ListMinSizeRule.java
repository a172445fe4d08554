package validation;

import bf.n_2;

import com.clevertap.android.pushtemplates.a_2;

import java.util.List;

public final class ListMinSizeRule extends AbstractValidationRule {

    public ListMinSizeRule(List list, int minimumSize, String errorMsg) {
        super(list, minimumSize, errorMsg);
        n_2.j(errorMsg, "errorMsg");
        this.list = list;
        this.minSize = minimumSize;
        this.errorMessage = errorMsg;
    }

    @Override
    public boolean shouldShow() {
        // A null list fails; minSize is inclusive, so minSize 2 accepts two items and rejects one.
        boolean condition = list == null || list.size() < minSize;

        if (condition) {
            a_2.c(errorMessage + ". Not showing notification");
        }

        return !condition;
    }

    private final List list;
    private int minSize;
    private String errorMessage;
}
