/*
 * Supplies the current elapsed real time as a long.
 */
package time;

public interface TimeSource {
    long elapsedRealtime();
}
