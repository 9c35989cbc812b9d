/*
 * Helpers that reject nulls with a shared message suffix and rethrow any Throwable as an unchecked
 * exception.
 */
package app.collect;

public abstract class NullChecks {
    /**
     * One shared instance whose fillInStackTrace returns without capturing a trace, so creating it
     * is cheap.
     */
    public static final Throwable sentinel;

    static {
        sentinel = new SentinelThrowable();
    }

    public static NullPointerException nullPointer(String str) {
        return new NullPointerException(withNullMessage(str));
    }

    public static Object checkNotNull(Object obj, String str) {
        if (obj != null) {
            return obj;
        }
        throw nullPointer(str);
    }

    public static String withNullMessage(String str) {
        return str + " Null values are generally not allowed in 3.x operators and sources.";
    }

    /**
     * Errors are thrown here directly, RuntimeExceptions come back unchanged and checked ones come
     * back wrapped, so callers write throw propagate(th).
     */
    public static RuntimeException propagate(Throwable th) {
        if (th instanceof Error) {
            throw ((Error) th);
        } else if (th instanceof RuntimeException) {
            return (RuntimeException) th;
        } else {
            return new RuntimeException(th);
        }
    }

    static final class SentinelThrowable extends Throwable {
        SentinelThrowable() {
            super("No further exceptions");
        }

        @Override
        public Throwable fillInStackTrace() {
            return this;
        }
    }
}
