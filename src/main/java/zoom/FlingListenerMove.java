/*
 * Receives per-frame movement deltas, then a single completion signal.
 */
package zoom;

public interface FlingListenerMove {

    void onMove(float x, float y);

    void onComplete();

}
