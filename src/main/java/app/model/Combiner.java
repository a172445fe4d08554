/*
 * Declares a two-argument combine operation and a CombinerView that is also a NamedItem.
 */
package app.model;

import af.p_2;

public interface Combiner extends Accessor, p_2 {
    Object combine(Object object1, Object object2);

    CombinerView getView();

    interface CombinerView extends NamedItem, p_2 {
    }
}
