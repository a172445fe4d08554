/*
 * Creates a new ShortcutInfo.Builder for the given context and shortcut id, and returns it without
 * setting anything on it.
 */
package com.lansaro.android.nativemodules;

import android.content.Context;
import android.content.pm.ShortcutInfo;

public abstract class ShortcutBuilderFactory {

    public static ShortcutInfo.Builder createShortcutBuilder(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }
}
