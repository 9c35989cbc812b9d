package app.queue2;

import app.disposables.Disposable;

public interface BoundedQueue<T> extends IndexedQueue<T>, Disposable {
}
