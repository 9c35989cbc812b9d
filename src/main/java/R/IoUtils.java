/*
 * Close, copy and delete helpers that report failure through logs or return values instead of
 * exceptions. The exception is copyStream, which passes IOException on to its caller. copyFile is
 * built on copyStream and closeQuietly. deleteRecursively works depth first, so each directory is
 * emptied before its own delete.
 */
package R;

import android.database.Cursor;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream, cursor and file helpers. Every close method accepts null and never throws.
 */
public abstract class IoUtils {

    /**
     * Used when the caller passes no buffer or an empty one.
     */
    private static final int BUFFER_SIZE = 8192;

    public static void closeCursor(Cursor cursor) {
        // Cursors that are already closed are skipped, so closing twice is harmless.
        if (cursor != null && !cursor.isClosed()) {
            try {
                cursor.close();
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // ignored: closing is best effort
            }
        }
    }

    public static void closeQuietly(Cursor cursor) {
        closeCursor(cursor);
    }

    public static void closeSilently(Closeable closeable) {
        closeQuietly(closeable);
    }

    /**
     * Copies everything from in to out. Neither stream is closed. A null buffer means a fresh
     * 8 KiB one. Returns the number of bytes copied.
     */
    public static long copyStream(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        // An empty buffer is replaced as well, because read into a zero-length array returns 0 and
        // the loop below would never end.
        if (buffer == null || buffer.length == 0) {
            buffer = new byte[BUFFER_SIZE];
        }
        long total = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            total += n;
        }
        // Flushed so that the bytes are passed on even though out stays open.
        out.flush();
        return total;
    }

    /**
     * Copies one file; false when anything fails (the partly written target is then removed).
     */
    public static boolean copyFile(File from, File to, byte[] buffer) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            copyStream(in, out, buffer);
            return true;
        } catch (IOException e) {
            AppLog.logException(e);
            // out is closed before the delete and then set to null so the finally block does not
            // close it again. out is still null when opening the target failed, and nothing is
            // deleted then.
            if (out != null) {
                closeQuietly(out);
                out = null;
                to.delete();
            }
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Deletes a file, or a directory with everything under it. True when nothing is left.
     */
    public static boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            // listFiles returns null on an I/O error, and such children are not visited.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // A child's result is not checked here. A failure shows up when the
                    // directory's own delete fails because it is not empty.
                    deleteRecursively(child);
                }
            }
        }
        return file.delete();
    }
}
