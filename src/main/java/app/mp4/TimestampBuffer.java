/*
 * Holds a 128-slot array of long timestamps and a fill count that starts at zero.
 */
package app.mp4;

public final class TimestampBuffer {
  public long[] timestamps = new long[128];
  public int count = 0;

  public TimestampBuffer() {
    this(0);
  }

  public TimestampBuffer(int size) {
  }
}
