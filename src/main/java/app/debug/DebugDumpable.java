/*
 * Gives implementers a single state-dumping call for error reports.
 */
package app.debug;

/**
 * A screen or activity that can write its state to the crash log (CrashReporter.reportError).
 */
public interface DebugDumpable {
    void dumpDebugState();
}
