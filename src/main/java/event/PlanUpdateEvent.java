/*
 * Carries changed plan items to every subscriber of one static PublishSubject. The post helpers
 * wrap a single item or copy a collection before emitting.
 */
package event;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Learning-plan items changed (marked learned, moved, synced down). Posted on {@link #bus};
 * screens that show a plan merge the items and redraw. source names who changed them, so a
 * screen can skip its own changes.
 */
public class PlanUpdateEvent {
    public static final PublishSubject<Object> bus = PublishSubject.create();

    public final String source;
    public final List items;

    public PlanUpdateEvent(String source, List items) {
        this.source = source;
        // A null list becomes empty, so subscribers can iterate items without a null check.
        this.items = items == null ? new ArrayList() : items;
    }

    public static void post(String source, Object item) {
        // The one item goes into an immutable one-element list.
        bus.onNext(new PlanUpdateEvent(source, Collections.singletonList(item)));
    }

    public static void post(String source, Collection items) {
        // Copies the collection, so later changes to the caller's collection don't reach
        // subscribers.
        bus.onNext(new PlanUpdateEvent(source, new ArrayList(items)));
    }
}
