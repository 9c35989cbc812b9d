/*
 * A simple queue that also offers roundCapacity, taking and returning an int.
 */
package app.queue2;

public interface IndexedQueue<T> extends SimpleQueue<T> {
    int roundCapacity(int i);
}
