/*
 * Declares an empty abstract class that has no fields or methods.
 */
package com.lansaro.android.nativemodules;

public abstract class EmptyNativeModuleJ {
}
