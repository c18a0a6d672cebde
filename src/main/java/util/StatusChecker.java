package util;

/**
 * Tells the heartbeat whether the query packet may carry its retry action. Nothing marks it
 * unavailable yet, so it stays available.
 */
public class StatusChecker {

    public static StatusChecker instance;

    private boolean available = true;

    public boolean isAvailable() {
        return available;
    }
}
