/*
 * Declares an empty abstract class with no members or behavior.
 */
package app.webbridge;

public abstract class BridgeBase {}
