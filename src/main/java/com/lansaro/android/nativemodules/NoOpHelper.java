/*
 * Holds one static method, doNothing, whose body performs no action.
 */
package com.lansaro.android.nativemodules;

public abstract class NoOpHelper {
    public static void doNothing() {
        // No op
    }
}
