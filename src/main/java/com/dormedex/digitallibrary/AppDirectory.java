/*
 * Keeps track of the directory the app stores its files in, and saves the chosen path in the
 * default shared preferences under PREF_KEY_SELECTED_STORAGE so that later launches reuse it. init
 * runs once and either reads the saved path or resolves a new one. getStorageDir resolves and
 * saves again whenever the cached directory is null or missing. showStorageChooser lists the
 * non-null external files directories, and a choice goes to changeStorage, which saves it and
 * moves the other directories' contents into it behind a progress dialog. The static storageDir,
 * subDir and initialized fields hold the state shared by all of these.
 */
package com.dormedex.digitallibrary;

import R.AppLog;
import R.IoUtils;
import R.ThreadPoolTask;
import R.AlertHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

//create application-specific directories for files we write
@SuppressWarnings("WeakerAccess")
public abstract class AppDirectory {
    private static final String TAG = "AppDir";

    /**
     * Set on the first init call so later calls return at once; nothing here resets it.
     */
    private static boolean initialized;
    /**
     * Null until init or getStorageDir assigns it; changeStorage replaces it with the user's pick.
     */
    private static File storageDir; //directory we are using for storage
    /**
     * Assigned only in init, so getSubDir returns null before init has run.
     */
    private static String subDir;   //relative subdirectory for xsl files

    /**
     * Tries, in order, the first entry of getExternalFilesDirs, then getExternalFilesDir(null),
     * then internal getFilesDir.
     */
    @NonNull private static File resolveStorageDir(@NonNull Context context) {
        File[] extDirs = ContextCompat.getExternalFilesDirs(context, null);
        File storageDir = (extDirs != null && extDirs.length > 0 && extDirs[0] != null) ?
                extDirs[0] :
                context.getExternalFilesDir(null);
        //fall back on internal storage if we don't have external
        if (storageDir == null)
            storageDir = context.getFilesDir();

        // The result of mkdirs is ignored, so the returned directory may still not exist.
        if (storageDir != null && !storageDir.exists())
            //noinspection ResultOfMethodCallIgnored
            storageDir.mkdirs();
        return storageDir;
    }

    /**
     * Re-resolves when the cached directory is null or no longer exists, for example after init
     * restored a saved path that has since gone away.
     */
    @NonNull public static File getStorageDir() {
        //if storageDir is not available right now, resolve it again
        if (storageDir == null || !storageDir.exists()) {
            Context context = MyApplication.getInstance();
            // Resolution needs an application context, so with no MyApplication instance this
            // throws IllegalStateException.
            if (context == null)
                throw new IllegalStateException();

            AppLog.d(TAG, "File Dir missing:" + storageDir);
            storageDir = resolveStorageDir(context);
            String path = storageDir.getPath();
            // Saves the new resolution so the next init starts from it instead of the missing
            // path.
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString("PREF_KEY_SELECTED_STORAGE", path)
                    .apply();
            final Activity activity = MainActivity.getInstance();
            if (activity != null) {
                // Posted through runOnUiThread so the dialog is shown on the UI thread whichever
                // thread called getStorageDir.
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        AlertHelper.showDialog(activity, R.string.error,
                                        R.string.storage_changing_in_main, android.R.string.ok);
                    }
                });
            }
        }
        return storageDir;
    }

    /**
     * Goes through getStorageDir, so calling it can also trigger re-resolution, a preference write
     * and the dialog.
     */
    @NonNull public static String getStoragePath() {
        return getStorageDir().getAbsolutePath();
    }

    @Nullable public static String getSubDir() {
        return subDir;
    }

    public static void init(@NonNull MainActivity activity) {
        if (initialized)
            return;

        AppLog.d(TAG, "AppDir Init");
        initialized = true;
        String storagePath = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("PREF_KEY_SELECTED_STORAGE", null);
        // A saved path is used as it stands without checking that it exists; getStorageDir handles
        // a missing one later.
        if (storagePath != null) {
            //user has previously picked storage area
            //use it again
            AppLog.d(TAG, "storageDir: " + storagePath);
            storageDir = new File(storagePath);
        } else {
            //resolve it
            storageDir = resolveStorageDir(activity);
            //and store the resolution
            String path = storageDir.getPath();
            PreferenceManager.getDefaultSharedPreferences(activity)
                    .edit()
                    .putString("PREF_KEY_SELECTED_STORAGE", path)
                    .apply();
        }
        // The separator is appended, so callers can join the subdirectory and a file name without
        // adding one.
        subDir = "xsl" + File.separator;
    }

    //copies the contents of fromDir into toDir, deleting each original after it is copied;
    //returns false on the first failure
    private static boolean moveDirContents(@NonNull File fromDir, @NonNull File toDir) {
        if (!toDir.exists()) {
            if (!toDir.mkdirs())
                return false;
        }
        // Subdirectories are moved by recursion and then deleted, and File.delete only removes a
        // directory once it is empty. Any entries after a failure stay in fromDir.
        for (File f : fromDir.listFiles()) {
            boolean deleteFile = true;
            if (f.isDirectory())
                deleteFile = moveDirContents(f, new File(toDir, f.getName()));
            else
                if (!IoUtils.copyFile(f, new File(toDir, f.getName()), null))
                    deleteFile = false;

            // An original is deleted only after its copy or recursive move succeeded.
            if (deleteFile)
                deleteFile = f.delete();
            if (!deleteFile)
                return false;
        }
        return true;
    }

    /**
     * Backs the single-choice list in showStorageChooser with a fixed array of directories, and
     * each item id is its position.
     */
    public static class StorageAdapter extends BaseAdapter {
        private final File[] files;
        public StorageAdapter(@NonNull File[] files) {
            this.files = files;
        }

        @Override public int getCount() {
            // A null array gives an empty list instead of failing.
            return files == null ? 0 : files.length;
        }

        @Override public File getItem(int position) {
            return files[position];
        }

        @Override public long getItemId(int position) {
            return position;
        }

        @Override
        @NonNull public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View row;
            if (convertView == null)
                row = LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_single_choice, parent, false);
            else
                row = convertView;
            TextView rowLabel = row.findViewById(android.R.id.text1);
            String path = getItem(position).getPath();
            // Strips the mount prefix and the app-specific suffix so the row shows just the volume
            // name, e.g. "/storage/ABCD-1234/Android/data/com.dormedex.digitallibrary/files"
            // becomes "ABCD-1234".
            path = path.replace("/storage/", "")
                   .replace("/Android/data/com.dormedex.digitallibrary/files", "");
            // Any remaining path containing "emulated/" is labelled "Internal", for example
            // "/storage/emulated/0/Android/data/com.dormedex.digitallibrary/files" reduces to
            // "emulated/0".
            rowLabel.setText(path.contains("emulated/") ? "Internal" : path);
            return row;
        }
    }

    /**
     * The choice is cached and saved before anything is moved, so it stays in effect even when the
     * move reports failures.
     */
    private static void changeStorage(@NonNull MainActivity activity, @NonNull File picked) {
        AppLog.d(TAG, "Storage changed:" + picked);

        storageDir = picked;
        String path = storageDir.getPath();
        PreferenceManager.getDefaultSharedPreferences(activity)
                .edit()
                .putString("PREF_KEY_SELECTED_STORAGE", path)
                .apply();

        // Non-cancelable, so the user cannot dismiss it while the move is running; onMoved
        // dismisses it.
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);
        dialog.setMessage(activity.getString(R.string.moving_book));
        dialog.show();

        new ThreadPoolTask() {
                // Volatile because moveFiles writes it and onMoved reads it.
                private volatile boolean moveFailed;

                // Moves every non-null external files directory other than the picked one into it;
                // a failure sets moveFailed but the loop still goes on to the remaining
                // directories.
                protected Void moveFiles(Void... voids) {
                    //move the data
                    for (File f : ContextCompat.getExternalFilesDirs(activity, null))
                        if (f != null && !f.equals(picked) && !moveDirContents(f, picked))
                            moveFailed = true;
                    return null;
                }

                protected void onMoved(Void aVoid) {
                    dialog.dismiss();
                    // A single generic alert covers every failure, so it does not say which files
                    // were left behind.
                    if (moveFailed)
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.error)
                                .setMessage("Some files could not be moved to the selected storage.")
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                }

            // These overrides only cast the arguments and delegate, doInBackground to moveFiles
            // and onPostExecute to onMoved.
            @Override protected Object
                                doInBackground(Object[] objects) { return moveFiles((Void[]) objects); }
            @Override protected void
                              onPostExecute(Object o) { onMoved((Void) o); }

        }.runOnThreadPool(new Void[]{null});
    }

    /**
     * Only non-null entries from getExternalFilesDirs are offered.
     */
    public static void showStorageChooser(@NonNull final MainActivity activity) {
        List<File> available = new ArrayList<>();
        for (File f : ContextCompat.getExternalFilesDirs(activity, null))
            if (f != null)
                available.add(f);
        final File[] files = available.toArray(new File[0]);
        // With fewer than two directories there is nothing to choose, so an informational dialog
        // is shown and storage stays as it is.
        if (files.length < 2)
            AlertHelper.showDialog(activity, -1, R.string.one_storage, android.R.string.ok);
        else {
            // The list opens with the first directory checked, and a null listener means clicking
            // a row only moves the check.
            final StorageAdapter adapter = new StorageAdapter(files);
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.choose_storage)
                    .setSingleChoiceItems(adapter, 0, null)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialogInterface, int i) {
                                // The checked row is read when OK is pressed, so the last row the
                                // user checked is the one used.
                                int pos = ((AlertDialog)dialogInterface).getListView()
                                           .getCheckedItemPosition();
                                File picked = adapter.getItem(pos);
                                changeStorage(activity, picked);
                            }
                        })
                    .setCancelable(true)
                    .create()
                    .show();
        }
    }
}
