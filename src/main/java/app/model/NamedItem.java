/*
 * Combines Named with c_2 and adds no members of its own.
 */
package app.model;

import Ne.c_2;

public interface NamedItem extends Named, c_2 {
}
