/*
 * Declares a single-argument lookup and a LookupView that is also a NamedItem.
 */
package app.model;

import af.l_2;

public interface Lookup extends Accessor, l_2 {

    Object get(Object object);

    LookupView getView();

    interface LookupView extends NamedItem, l_2 {
    }
}
