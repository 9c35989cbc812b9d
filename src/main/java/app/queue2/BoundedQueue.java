/*
 * Combines an indexed queue with Disposable, so holders can also dispose of it.
 */
package app.queue2;

import io.reactivex.rxjava3.disposables.Disposable;

public interface BoundedQueue<T> extends IndexedQueue<T>, Disposable {
}
