/* Stand-in for React Native (not served here, and its JS engine cannot run on the JVM): a JS array as a plain Java list. */
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray extends ArrayList<Object> implements WritableArray {
  @Override
  public String getString(int index) {
    return (String) get(index);
  }

  @Override
  public ReadableMap getMap(int index) {
    return (ReadableMap) get(index);
  }

  /** Nested maps and arrays become Java maps and lists, as in React Native. */
  @Override
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> result = new ArrayList<>();
    for (Object value : this) {
      if (value instanceof ReadableMap) {
        value = ((ReadableMap) value).toHashMap();
      } else if (value instanceof ReadableArray) {
        value = ((ReadableArray) value).toArrayList();
      }
      result.add(value);
    }
    return result;
  }

  @Override
  public void pushNull() {
    add(null);
  }

  @Override
  public void pushBoolean(boolean value) {
    add(value);
  }

  @Override
  public void pushDouble(double value) {
    add(value);
  }

  @Override
  public void pushInt(int value) {
    add(value);
  }

  @Override
  public void pushString(String value) {
    add(value);
  }

  @Override
  public void pushArray(ReadableArray array) {
    add(array);
  }

  @Override
  public void pushMap(ReadableMap map) {
    add(map);
  }
}
