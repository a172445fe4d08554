/*
 * Merges Lookup and Accessor into one type without adding members.
 */
package app.model;

public interface KeyedStore extends Lookup, Accessor {
}
