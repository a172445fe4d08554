package validation;

import bf.n_2;

import com.clevertap.android.pushtemplates.a_2;

import java.util.List;

public final class ListSizeEqualRule extends AbstractValidationRule {
    public ListSizeEqualRule(List list, int size, String errorMsg) {
        super(list, size, errorMsg);
        n_2.j(errorMsg, "errorMsg");
        this.list = list;
        this.size = size;
        this.errorMessage = errorMsg;
    }

    @Override
    public boolean shouldShow() {
        // A null list fails; otherwise the size must match exactly, so size 3 rejects lists of 2
        // and 4.
        boolean condition = list == null || list.size() != size;
        if (condition) {
            a_2.c(errorMessage + ". Not showing notification");
        }
        return !condition;
    }

    private final List list;
    private int size;
    private String errorMessage;
}
