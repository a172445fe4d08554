/*
 * Creates a Thread whose run invokes the given Kotlin block, applying the requested settings
 * before optionally starting it. The $default entry point fills omitted arguments from a bitmask
 * and then delegates to newThread.
 */
package thread;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public abstract class ThreadKt {
    public static final Thread newThread(boolean start, boolean isDaemon, ClassLoader contextClassLoader, String name, int priority, final Function0 block) {
        // A null block fails here, before any thread is created.
        Intrinsics.checkNotNullParameter(block, "block");
        Thread thread = new Thread() {
            @Override
            public void run() {
                block.invoke();
            }
        };
        if (isDaemon) {
            thread.setDaemon(true);
        }
        // Only positive priorities are applied. The default of -1 keeps the priority inherited
        // from the creating thread.
        if (priority > 0) {
            thread.setPriority(priority);
        }
        if (name != null) {
            thread.setName(name);
        }
        if (contextClassLoader != null) {
            thread.setContextClassLoader(contextClassLoader);
        }
        // Starting comes last because setDaemon on a started thread throws
        // IllegalThreadStateException.
        if (start) {
            thread.start();
        }
        return thread;
    }

    // Each set bit in mask replaces the matching argument with its default value.
    public static Thread newThread$default(boolean start, boolean isDaemon, ClassLoader contextClassLoader, String name, int priority, Function0 block, int mask, Object marker) {
        // For example, mask 6 (2 | 4) resets isDaemon to false and contextClassLoader to null,
        // keeping the caller's start, name and priority.
        if ((mask & 1) != 0) {
            start = true;
        }
        if ((mask & 2) != 0) {
            isDaemon = false;
        }
        if ((mask & 4) != 0) {
            contextClassLoader = null;
        }
        if ((mask & 8) != 0) {
            name = null;
        }
        if ((mask & 16) != 0) {
            priority = -1;
        }
        return newThread(start, isDaemon, contextClassLoader, name, priority, block);
    }
}
