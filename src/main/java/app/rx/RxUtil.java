/*
 * Disposes a possibly null Disposable, logging and swallowing any Exception thrown by dispose so
 * callers need no try block.
 */
package app.rx;

import io.reactivex.rxjava3.disposables.Disposable;
import R.AppLog;

public abstract class RxUtil {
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
