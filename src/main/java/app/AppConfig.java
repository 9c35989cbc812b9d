/*
 * Compile-time constants that identify this build. The private constructor keeps the class from
 * being instantiated.
 */
package app;

/**
 * Build-time identity of the app, read by the siddur screens for their brand switches (privacy
 * page, Yerushalmi daf yomi rows).
 */
public final class AppConfig {
    /** The application id (package name) of this build. */
    public static final String APPLICATION_ID = "com.dormedex.digitallibrary";
    /** The brand set this build belongs to. */
    public static final String BrandSet = "dormedex";

    private AppConfig() {
    }
}
