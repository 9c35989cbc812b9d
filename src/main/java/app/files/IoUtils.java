package app.files;

import java.io.Closeable;

import kotlin.ExceptionsKt;

/**
 * General-purpose IO utility methods.
 */
public abstract class IoUtils {
    /**
     * Closes 'closeable' if it is not null. Without a cause, a failure to close is thrown;
     * with one, the failure is added to the cause as suppressed.
     */
    public static final void closeWithCause(Closeable closeable, Throwable cause) {
        // Null closeables are ignored. With a cause, a close failure never replaces it.
        try {
            if (closeable != null) {
                if (cause == null) {
                    closeable.close();
                } else {
                    try {
                        closeable.close();
                    } catch (Throwable closeError) {
                        ExceptionsKt.addSuppressed(cause, closeError);
                    }
                }
            }
        } catch (Throwable thrown) {
            // Rethrows checked exceptions unchanged, without wrapping them.
            throw rethrow(thrown);
        }
    }

    // Throws the given throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked throwable escape; it always throws and never returns.
        throw (T) thrown;
    }

}
