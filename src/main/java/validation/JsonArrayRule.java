package validation;

import bf.n_2;

import com.clevertap.android.pushtemplates.a_2;

import org.json.JSONArray;

public final class JsonArrayRule extends AbstractValidationRule {
    public JsonArrayRule(JSONArray jsonArray, int limit3, String errorMsg) {
        super(jsonArray, limit3, errorMsg);
        n_2.j(errorMsg, "errorMsg");
        this.jsonArray = jsonArray;
        this.limit3 = limit3;
        this.errorMessage3 = errorMsg;
    }

    @Override
    public boolean shouldShow() {
        // Only a null array fails; an empty array passes, and limit3 is never consulted.
        boolean condition = jsonArray == null;
        if (condition) {
            a_2.c(errorMessage3 + ". Not showing notification");
        }
        return !condition;
    }

    private final JSONArray jsonArray;
    private int limit3;
    private String errorMessage3;
}
