/*
 * Carries a JSON result and a success flag to any screen listening on the shared static bus, which
 * relays each posted event to its current subscribers.
 */
package app.event;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import org.json.JSONObject;

/**
 * The outcome of a server-side step (a verified purchase: {"sku", "type"}), posted on BUS for
 * whichever screen waits for it.
 */
public class ResultEvent {
    public static final Bus BUS = new Bus();

    public final JSONObject result;
    public final boolean success;

    public ResultEvent(JSONObject result, boolean success) {
        this.result = result;
        this.success = success;
    }

    public static final class Bus {
        /**
         * A PublishSubject keeps no history, so an event posted before a screen subscribes never
         * reaches that screen.
         */
        private final PublishSubject<ResultEvent> subject = PublishSubject.create();

        public void post(ResultEvent event) {
            subject.onNext(event);
        }

        public Observable<ResultEvent> observe() {
            return subject;
        }
    }
}
