/*
 * Declares an empty abstract base class with no members or behavior.
 */
package com.lansaro.android.nativemodules;

public abstract class BaseNativeModule {
}
