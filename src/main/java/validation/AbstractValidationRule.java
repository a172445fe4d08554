package validation;

import bf.n_2;

/**
 * These fields are private, so each subclass keeps its own copies.
 */
public abstract class AbstractValidationRule implements ShowCondition {
    public AbstractValidationRule(Object value, int limit, String errorMsg) {
        n_2.j(errorMsg, "errorMsg");
        this.value = value;
        this.limit = limit;
        this.errorMessage = errorMsg;
    }

    private Object value;
    private int limit;
    private String errorMessage;
}
