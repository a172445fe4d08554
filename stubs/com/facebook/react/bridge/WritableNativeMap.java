/* Stand-in for React Native (not served here, and its JS engine cannot run on the JVM): a JS map as a plain Java map. */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unlike React Native's WritableNativeMap, which wraps a native map and is not a java.util.Map,
 * this is a LinkedHashMap, so every Map method, equals and hashCode work on its entries directly.
 */
public class WritableNativeMap extends LinkedHashMap<String, Object> implements WritableMap {
  @Override
  public boolean hasKey(String name) {
    return containsKey(name);
  }

  @Override
  public boolean isNull(String name) {
    return get(name) == null;
  }

  @Override
  public String getString(String name) {
    return (String) get(name);
  }

  @Override
  public boolean getBoolean(String name) {
    return (Boolean) get(name);
  }

  @Override
  public int getInt(String name) {
    return ((Number) get(name)).intValue();
  }

  @Override
  public double getDouble(String name) {
    return ((Number) get(name)).doubleValue();
  }

  @Override
  public ReadableMap getMap(String name) {
    return (ReadableMap) get(name);
  }

  @Override
  public ReadableArray getArray(String name) {
    return (ReadableArray) get(name);
  }

  /** Nested maps and arrays become Java maps and lists, as in React Native. */
  @Override
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> result = new HashMap<>();
    for (Map.Entry<String, Object> entry : entrySet()) {
      Object value = entry.getValue();
      if (value instanceof ReadableMap) {
        value = ((ReadableMap) value).toHashMap();
      } else if (value instanceof ReadableArray) {
        value = ((ReadableArray) value).toArrayList();
      }
      result.put(entry.getKey(), value);
    }
    return result;
  }

  @Override
  public void putNull(String key) {
    put(key, null);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    put(key, value);
  }

  @Override
  public void putDouble(String key, double value) {
    put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    put(key, value);
  }

  @Override
  public void putString(String key, String value) {
    put(key, value);
  }

  @Override
  public void putArray(String key, ReadableArray value) {
    put(key, value);
  }

  @Override
  public void putMap(String key, ReadableMap value) {
    put(key, value);
  }
}
