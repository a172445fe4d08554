/*
 * Declares a no-argument get on top of Accessor and a_2.
 */
package app.model;

import af.a_2;

public interface ValueSource extends Accessor, a_2 {

    Object get();

}
