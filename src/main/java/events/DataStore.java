/*
 * Wraps a serialized PublishSubject as an Observable. post pushes a value into the subject and
 * each subscriber is attached straight to it, so a subscriber receives only what is posted after
 * it subscribes.
 */
package events;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

/**
 * The app's event bus. Each owner keeps its own bus (DownloadService's progress updates, the
 * learning-plan items' clicks), so every getInstance() call makes a new one; observers subscribe
 * to it as to any Observable.
 */
public class DataStore extends Observable<Object> {
    /**
     * toSerialized lets post be called from several threads without overlapping onNext calls.
     */
    private final Subject<Object> subject = PublishSubject.create().toSerialized();

    public static DataStore getInstance() {
        // Each call builds a separate bus, so sharing one needs an instance held in a field, as
        // NavigationEvent.bus does.
        return new DataStore();
    }

    public void post(Object event) {
        subject.onNext(event);
    }

    /** Tells the observers that the item with this id was opened. */
    public void markOpened(String id) {
        post(id);
    }

    @Override
    protected void subscribeActual(Observer<? super Object> observer) {
        subject.subscribe(observer);
    }
}
