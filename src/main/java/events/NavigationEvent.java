/*
 * Wraps a sender name in an event and posts it on one static DataStore. That bus is created once
 * when the class loads, so every poster and subscriber uses it.
 */
package events;

/**
 * Tells the open screens that the reader moved or a bookmark changed; sender names the screen that
 * posted it, so that screen can ignore its own event. Sent on the shared bus below.
 */
public class NavigationEvent {
    public static final DataStore bus = DataStore.getInstance();

    public final String sender;

    public NavigationEvent(String sender) {
        this.sender = sender;
    }

    public static void post(String sender) {
        bus.post(new NavigationEvent(sender));
    }
}
