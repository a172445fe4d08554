/*
 * Anything that can report its name as a String.
 */
package app.model;

public interface Named {
    String getName();
}
