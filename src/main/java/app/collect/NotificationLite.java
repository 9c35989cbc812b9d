/*
 * Encodes a stream signal as one Object: completion is the enum constant, an error is wrapped, and
 * an ordinary value is stored as itself. accept decodes such an object and forwards it to an
 * Observer.
 */
package app.collect;

import io.reactivex.rxjava3.core.Observer;

import java.io.Serializable;
import java.util.Objects;

public enum NotificationLite {
    COMPLETE;

    /**
     * Returns true for completion or error, which end the stream, and false after delivering a
     * plain value.
     */
    public static boolean accept(Object obj, Observer pageMetadata) {
        if (obj == COMPLETE) {
            pageMetadata.onComplete();
            return true;
        } else if (obj instanceof ErrorNotification) {
            pageMetadata.onError(((ErrorNotification) obj).throwable);
            return true;
        } else {
            pageMetadata.onNext(obj);
            return false;
        }
    }

    public static Object complete() {
        return COMPLETE;
    }

    public static Object error(Throwable th) {
        return new ErrorNotification(th);
    }

    public static Object next(Object obj) {
        return obj;
    }

    @Override
    public String toString() {
        return "NotificationLite.Complete";
    }

    /**
     * Wrapping keeps a Throwable apart from ordinary values, so accept can tell a failure from a
     * value.
     */
    static final class ErrorNotification implements Serializable {
        final Throwable throwable;

        ErrorNotification(Throwable th) {
            this.throwable = th;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ErrorNotification) {
                return Objects.equals(this.throwable, ((ErrorNotification) obj).throwable);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return this.throwable.hashCode();
        }

        @Override
        public String toString() {
            return "NotificationLite.Error[" + this.throwable + "]";
        }
    }
}
