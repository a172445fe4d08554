/*
 * Three requirement levels, whose ordinal order runs REQUIRED, RECOMMENDED, then OPTIONAL.
 */
package app.jose;

public enum Requirement {
    REQUIRED,
    RECOMMENDED,
    OPTIONAL
}
