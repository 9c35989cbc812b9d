package net.sqlcipher;

/**
 * Stand-in for net.zetetic:android-database-sqlcipher's net.sqlcipher.SQLException (the served
 * library's native code is built for Android devices only). It extends the platform's
 * SQLException, so code that catches either type sees the errors of the stand-in database.
 */
public class SQLException extends android.database.SQLException {

    public SQLException() {
    }

    public SQLException(String error) {
        super(error);
    }

    public SQLException(String error, Throwable cause) {
        super(error, cause);
    }
}
