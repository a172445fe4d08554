package validation;

import bf.n_2;

import com.clevertap.android.pushtemplates.a_2;

import org.json.JSONArray;

public final class JsonArrayRule extends AbstractValidationRule {
    public JsonArrayRule(JSONArray jsonArray, int limit, String errorMsg) {
        super(jsonArray, limit, errorMsg);
        n_2.j(errorMsg, "errorMsg");
        this.jsonArray = jsonArray;
        this.limit = limit;
        this.errorMessage = errorMsg;
    }

    @Override
    public boolean shouldShow() {
        // Only a null array fails; an empty array passes, and limit is never consulted.
        boolean condition = jsonArray == null;
        if (condition) {
            a_2.c(errorMessage + ". Not showing notification");
        }
        return !condition;
    }

    private final JSONArray jsonArray;
    private int limit;
    private String errorMessage;
}
