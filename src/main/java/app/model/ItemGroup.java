/*
 * A keyed group that exposes its key, its items and a match test.
 */
package app.model;

import java.util.Collection;

public interface ItemGroup extends Keyed {
    String getKey();

    Collection getItems();

    boolean matches(Object object);
}
