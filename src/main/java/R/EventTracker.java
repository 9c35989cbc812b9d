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

    /**
     * Timed sections: begin and end bracket a named piece of work, log marks a step inside it.
     * Like the other calls here they record nothing.
     */
    public static void begin(String sectionName) {
        //no-op;
    }

    public static void end(String sectionName) {
        //no-op;
    }

    public static void log(String sectionName, String step) {
        //no-op;
    }
}
