/*
 * createProxy builds a dynamic proxy for one interface with the given handler, or returns null for
 * a null handler. containsOrDebugVariant also accepts key + ":dev" on eng or userdebug builds.
 */
package reflect;

import android.os.Build;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Collection;

public abstract class ProxyUtils {
    public static Object createProxy(Class classType, InvocationHandler handler) {
        if (handler == null) {
            return null;
        }
        // classType must be an interface, or newProxyInstance throws IllegalArgumentException.
        return classType.cast(Proxy.newProxyInstance(ProxyUtils.class.getClassLoader(), new Class[]{classType}, handler));
    }

    public static boolean containsOrDebugVariant(Collection collection, String key) {
        return collection.contains(key) || (isDebugBuild() && collection.contains(key + ":dev"));
    }

    private static boolean isDebugBuild() {
        return "eng".equals(Build.TYPE) || "userdebug".equals(Build.TYPE);
    }
}
