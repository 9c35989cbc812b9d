/*
 * Static logger that tags each message with the caller's file and line and filters output by a
 * numeric verbosity level. When reporting is on, it also mirrors each message and chosen
 * exceptions to CrashReporter. The message methods funnel into the private log(tag, text, level).
 * Before init runs, messages are buffered in pendingLogs rather than printed, and init replays
 * that buffer once a positive level is set. The level and reporting settings are process-wide
 * static state, so filtering and reporting take effect only after init. MessageException lets
 * callers report a plain message as an exception that carries a stack trace.
 */
package R;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class AppLog {

    /**
     * The highest level number that gets printed. Higher numbers mean more verbose output. It is 0
     * until init sets it.
     */
    private static int level;
    private static String tag;
    /**
     * Set only by init, and checked before every CrashReporter call.
     */
    private static boolean reporting;
    /**
     * False until init. While false, log skips level filtering and buffers entries instead of
     * printing them.
     */
    private static boolean debugEnabled;

    /**
     * One buffered message, already prefixed and tagged with its caller location, waiting for init
     * to replay it.
     */
    private static class LogEntry {
        private final int level;
        private final String text;
        private final String tag;

        public LogEntry(int level, String tag, String text) {
            this.level = level;
            this.tag = tag;
            this.text = text;
        }
    }

    /**
     * Raw list of LogEntry, created by the first message logged before init.
     */
    private static ArrayList pendingLogs;

    public static void debug(String text) {
        log("", text, 3);
    }

    public static void debug(String tag, String text) {
        log(tag, text, 3);
    }

    public static void error(String text) {
        log("", text, 1);
    }

    /**
     * Records to CrashReporter only when reporting was enabled at init and save is true. The
     * message is logged either way. The exception's message is set to text first, and its stack
     * trace points to where the caller created it.
     */
    public static void reportError(String text, MessageException me, boolean save) {
        if (reporting && save) {
            me.setMessage(text);
            CrashReporter.recordException(null, me);
        }
        log("", text, 1);
    }

    public static void error(String tag, String text) {
        log(tag, text, 1);
    }

    public static void reportErrorWith(String tag, String text, MessageException me, boolean save) {
        if (reporting && save) {
            me.setMessage(text);
            CrashReporter.recordException(null, me);
        }
        log(tag, text, 1);
    }

    /**
     * The stack trace goes to standard error only when init set a level of at least 1.
     */
    public static void error(String tag, String text, Throwable t) {
        log(tag, text, 1);
        if (level >= 1 && t != null) {
            t.printStackTrace();
        }
    }

    /**
     * Steps run in order: log the text, optionally record the throwable, then print its stack
     * trace.
     */
    public static void logError(String tag, String text, Throwable t, boolean save) {
        log(tag, text, 1);
        if (reporting && save) {
            CrashReporter.recordException(null, t);
        }
        if (level >= 1 && t != null) {
            t.printStackTrace();
        }
    }

    /**
     * The new MessageException's stack trace is captured inside this method.
     */
    public static void reportErrorQuiet(String tag, String text, boolean save) {
        reportErrorWith(tag, text, new MessageException(), save);
    }

    public static void error(String text, Throwable t) {
        log("", text, 1);
        if (level >= 1 && t != null) {
            t.printStackTrace();
        }
    }

    public static void logError(String text, Throwable t, boolean save) {
        log("", text, 1);
        if (reporting && save) {
            CrashReporter.recordException(null, t);
        }
        if (level >= 1 && t != null) {
            t.printStackTrace();
        }
    }

    public static void reportErrorQuiet(String text, boolean save) {
        reportError(text, new MessageException(), save);
    }

    /**
     * Does not go through log, so nothing reaches CrashReporter's log and no caller location is
     * added.
     */
    public static void logException(Throwable t) {
        if (level >= 1 && t != null) {
            t.printStackTrace();
        }
    }

    /**
     * Unlike reportError, no text is logged: the throwable is only recorded and printed.
     */
    public static void reportException(Throwable t, boolean save) {
        if (reporting && save) {
            CrashReporter.recordException(null, t);
        }
        if (level >= 1 && t != null) {
            t.printStackTrace();
        }
    }

    // Short and alternative names used around the app. Each calls log() directly, so the caller
    // location (a fixed stack depth, see getCallerLocation) stays right.

    public static void log(String text) {
        log("", text, 3);
    }

    public static void log(String tag, String text) {
        log(tag, text, 3);
    }

    public static void d(String tag, String text) {
        log(tag, text, 3);
    }

    public static void logDebug(String tag, String text) {
        log(tag, text, 3);
    }

    public static void e(String tag, String text) {
        log(tag, text, 1);
    }

    public static void errorMessage(String text) {
        log("", text, 1);
    }

    public static void logErrorMessage(String text) {
        log("", text, 1);
    }

    /**
     * The logged text is the throwable's toString, or "null" when t is null, via String.valueOf.
     */
    public static void exception(String tag, Throwable t) {
        log(tag, String.valueOf(t), 1);
        printStackTrace(t);
    }

    public static void exception(String tag, String text, Throwable t) {
        log(tag, text, 1);
        printStackTrace(t);
    }

    public static void logException(String tag, Throwable t) {
        log(tag, String.valueOf(t), 1);
        printStackTrace(t);
    }

    public static void logTaggedException(String tag, Throwable t) {
        log(tag, String.valueOf(t), 1);
        printStackTrace(t);
    }

    public static void logError(String text, Throwable t) {
        log("", text, 1);
        printStackTrace(t);
    }

    public static void logError(String tag, String text, Throwable t) {
        log(tag, text, 1);
        printStackTrace(t);
    }

    private static void printStackTrace(Throwable t) {
        if (level >= 1 && t != null) {
            t.printStackTrace();
        }
    }

    public static int getLevel() {
        return level;
    }

    public static void info(String text) {
        log("", text, 4);
    }

    public static void info(String tag, String text) {
        log(tag, text, 4);
    }

    /**
     * Reporting is set and CrashReporter started before anything else. Setting debugEnabled
     * switches log from buffering to printing, and flushPending replays the buffer against the new
     * level. Example: init(ctx, "App", 3, false) prints buffered error, warn and debug entries and
     * drops info and verbose ones. A level of 0 skips the replay entirely.
     */
    public static void init(Context ctx, String tag, int level, boolean reporting) {
        AppLog.reporting = reporting;
        if (AppLog.reporting) {
            CrashReporter.init(ctx);
        }

        AppLog.tag = tag;
        AppLog.level = level;
        AppLog.debugEnabled = true;

        if (AppLog.level > 0) {
            flushPending(AppLog.pendingLogs);
        }
    }

    // Levels: 1 = error, 2 = warn, 3 = debug, 4 = info, 5 = verbose
    private static void log(String tag, String text, int level) {
        // The prefix, such as "RBLog-E", is used only for the CrashReporter copy. Unknown levels
        // get "-NONE".
        String s = "RBLog";
        switch (level) {
            case 5:
                s += "-V";
                break;
            case 4:
                s += "-I";
                break;
            case 3:
                s += "-D";
                break;
            case 2:
                s += "-W";
                break;
            case 1:
                s += "-E";
                break;
            default:
                s += "-NONE";
                break;
        }
        // This copy is sent before filtering, so CrashReporter sees messages that the level hides
        // from logcat.
        if (reporting) {
            CrashReporter.log(s + " : " + tag + " : " + text);
        }

        // Filtering applies only after init. Before init, every level is buffered and filtered
        // later at replay. Example: with level 3, debug (3) passes and info (4) returns here.
        if (debugEnabled && AppLog.level < level) {
            return;
        }

        // Before init, the class-wide tag is replaced by a marker, so each buffered entry stores
        // that marker in its tag.
        if (!debugEnabled) {
            AppLog.tag = "[PENDING_LOG]";
        }
        tag = tag + getCallerLocation();
        if (TextUtils.isEmpty(text)) {
            text = "[NULL]";
        }
        if (TextUtils.isEmpty(tag)) {
            tag = "[NULL]";
        }
        // The final tag reads "<class tag>: <tag>[File: line]".
        tag = AppLog.tag + ": " + tag;
        if (debugEnabled) {
            switch (level) {
                case 3:
                    Log.d(tag, text);
                    break;
                case 1:
                    Log.e(tag, text);
                    break;
                case 4:
                    Log.i(tag, text);
                    break;
                case 5:
                    Log.v(tag, text);
                    break;
                case 2:
                    Log.w(tag, text);
                    break;
            }
        } else {
            // The buffered entry keeps its level so flushPending can filter it later.
            if (pendingLogs == null) {
                pendingLogs = new ArrayList();
            }
            pendingLogs.add(new LogEntry(level, tag, text));
        }
    }

    /**
     * Skips entries above the current level and prepends the init tag again. A replayed tag
     * therefore reads "<init tag>: [PENDING_LOG]: <tag>[File: line]".
     */
    private static void flushPending(ArrayList pending) {
        if (pending != null) {
            Iterator i = pending.iterator();
            while (i.hasNext()) {
                LogEntry le = (LogEntry) i.next();
                if (level < le.level) {
                    continue;
                }
                switch (le.level) {
                    case 3:
                        Log.d(tag + ": " + le.tag, le.text);
                        break;
                    case 1:
                        Log.e(tag + ": " + le.tag, le.text);
                        break;
                    case 4:
                        Log.i(tag + ": " + le.tag, le.text);
                        break;
                    case 5:
                        Log.v(tag + ": " + le.tag, le.text);
                        break;
                    case 2:
                        Log.w(tag + ": " + le.tag, le.text);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Index 5 is taken as the frame that called the public logging method. That holds when exactly
     * one public method sits between the caller and the private log. Shorter stacks fall back to
     * the outermost frame. Any exception returns a marker string instead of failing the log call.
     */
    private static String getCallerLocation() {
        try {
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            StackTraceElement caller = null;
            if (AppUtils.lengthOf(ste) > 5) {
                caller = ste[5];
            } else if (AppUtils.lengthOf(ste) > 0) {
                caller = ste[AppUtils.lengthOf(ste) - 1];
            }
            if (caller != null) {
                return "[" + caller.getFileName() + ": " + caller.getLineNumber() + "]";
            } else {
                return "[error evaluating stack length]";
            }
        } catch (Exception e) {
            return "[error evaluating stack]";
        }
    }

    public static void verbose(String text) {
        log("", text, 5);
    }

    public static void verbose(String tag, String text) {
        log(tag, text, 5);
    }

    /**
     * When check is false nothing is logged at all, not even to CrashReporter.
     */
    public static void verboseIf(boolean check, String text) {
        if (!check) {
            return;
        }
        log("", text, 5);
    }

    public static void warn(String text) {
        log("", text, 2);
    }

    public static void warn(String tag, String text) {
        log(tag, text, 2);
    }

    /**
     * Exception whose message is filled in after construction. Its stack trace records where it
     * was created, while the text is set at report time. Both message getters return that text,
     * which is null until setMessage runs.
     */
    public static class MessageException extends Exception {
        private String msg;

        void setMessage(String msg) {
            this.msg = msg;
        }

        @Override
        public String getLocalizedMessage() {
            return msg;
        }

        @Override
        public String getMessage() {
            return msg;
        }
    }
}
