/*
 * A minimal queue contract: offer adds, poll removes, and there are clear and isEmpty.
 */
package app.queue2;

public interface SimpleQueue<T> {
    void clear();

    boolean isEmpty();

    boolean offer(Object obj);

    Object poll();
}
