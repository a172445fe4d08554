/*
 * Declares a getter and setter for one stored last-location time value.
 */
package location;

public interface LocationTimeStore {
    long getLastLocationTime();
    void setLastLocationTime(long time);
}
