/* Stand-in for React Native (not served here, and its JS engine cannot run on the JVM): the new-architecture flags, off: no Fabric renderer runs. */
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
  private DefaultNewArchitectureEntryPoint() {}

  public static boolean getFabricEnabled() {
    return false;
  }
}
