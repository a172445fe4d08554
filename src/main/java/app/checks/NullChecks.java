package app.checks;

/**
 * Argument checks: a null argument throws a NullPointerException naming it.
 */
public final class NullChecks {

    private NullChecks() {}

    public static void checkParameter(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }
}
