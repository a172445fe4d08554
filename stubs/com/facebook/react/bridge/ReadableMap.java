/* Stand-in for React Native (not served here, and its JS engine cannot run on the JVM): a map from JS. */
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
  boolean hasKey(String name);

  boolean isNull(String name);

  String getString(String name);

  boolean getBoolean(String name);

  int getInt(String name);

  double getDouble(String name);

  ReadableMap getMap(String name);

  ReadableArray getArray(String name);

  HashMap<String, Object> toHashMap();
}
