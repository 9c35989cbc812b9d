package app.rx;

import app.reactive.disposables.Disposable;
import app.util.AppLog;

/**
 * Static helpers only; abstract so it is not instantiated.
 */
public abstract class RxUtil {
    /**
     * Null-tolerant; any exception from dispose is logged and swallowed.
     */
    public static void dispose(Disposable disposable) {
        if (disposable != null) {
            try {
                disposable.dispose();
            } catch (Exception e) {
                AppLog.logError("RxUtil", "Error disposing", e);
            }
        }
    }
}
