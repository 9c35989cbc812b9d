/*
 * Abstract task with start and stop hooks for subclasses to implement; it has no behavior of its
 * own.
 */
package app.location;

public abstract class LocationTask {
    public abstract void onStart();

    public abstract void onStop();
}
