/*
 * Wraps a volume SKU in an event and pushes it onto a shared static subject; post builds the event
 * itself.
 */
package app.events;

import io.reactivex.rxjava3.subjects.PublishSubject;

/**
 * Posted when the volume (SKU) being read changes; the sidebar contents list reloads for a new
 * volume and only redraws for the same one.
 */
public class SkuChangedEvent {
    /** The bus the events go out on; subscribers get the events posted after they subscribe. */
    public static final PublishSubject<SkuChangedEvent> observable = PublishSubject.create();

    public final String sku;

    public SkuChangedEvent(String sku) {
        this.sku = sku;
    }

    public static void post(String sku) {
        // onNext delivers to subscribers on the posting thread.
        observable.onNext(new SkuChangedEvent(sku));
    }
}
