package R;

public abstract class EventTracker {

    /**
     * All recording methods are empty, so these calls have no effect.
     */
    public static void recordEvent(String eventName) {
        recordEventValue(eventName, null);
    }

    public static void recordEventValue(String eventName, Integer value) {
        //no-op;
    }

    public static void recordProperty(String key, String value) {
        //no-op;
    }

    public static void recordFlagEvent(String eventName) {
        recordFlag(eventName, false);
    }

    public static void recordFlag(String flagName, boolean enabled) {
        //no-op;
    }
}
