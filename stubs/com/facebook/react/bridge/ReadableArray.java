/* Stand-in for React Native (not served here, and its JS engine cannot run on the JVM): an array from JS. */
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
  int size();

  String getString(int index);

  ReadableMap getMap(int index);

  ArrayList<Object> toArrayList();
}
