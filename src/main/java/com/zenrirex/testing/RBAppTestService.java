/*
 * Runs a foreground service that keeps a low-priority notification up while the app is under test
 * and turns a tap or an uncaught exception into an e-mail issue report. sendReport picks a context
 * for a toast, switches the notification to its "generating" text and starts a ReportTask. The
 * task's doInBackground writes app, device, storage, network, context, fragment, preference and
 * logcat details into a text file, and its onPostExecute adds PNG screenshots of the collected
 * activities and fragments. onPostExecute then opens a share chooser with all attachments and
 * restores the notification. The static instance, running and reportContexts fields are the state
 * shared between the service's lifecycle methods and the static report entry points.
 */
package com.zenrirex.testing;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.os.BuildCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenrirex.rblibv2.R;

import j0.ReportAdder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import k0.AsyncTask;
import R.DateFormats;
import R.IoUtils;
import R.AppLog;
import R.CollectionUtils;

import u.ChildFragmentHost;
import com.zenrirex.app.modular.ModularFragment;
import u.RBApplication;

import R.IntentUtils;

public class RBAppTestService extends Service {
    /**
     * Default recipient list that sendDefaultReport passes on; it becomes the EXTRA_EMAIL extra of
     * the share intent.
     */
    public static final String[] recipients = new String[]{"reports@studio.example"};
    /**
     * Most recently created service, set in onCreate; sendReport and ReportTask.onPostExecute read
     * it to update the notification, and it is null until the service has been created.
     */
    private static RBAppTestService instance;
    /**
     * True from onCreate until onDestroy.
     */
    public static boolean running = false;
    /**
     * Extra contexts to describe in a report; sendReport copies them into a new list for each
     * task.
     */
    private static ArrayList<Context> reportContexts = new ArrayList();
    /**
     * Set once startForeground has run; stopNotification and onDestroy use it to choose between
     * stopForeground and a plain cancel of the same notification id.
     */
    private boolean isForeground;
    private NotificationManager notificationManager;
    /**
     * Set by stopNotification, and nothing in this class sets it back, so once the user hides the
     * notification, showNotification does nothing more for this instance.
     */
    private boolean stopped;
    /**
     * Guards the crash handler so repeated show actions wrap the default handler only once.
     */
    private boolean uncaughtHandlerSet;

    public RBAppTestService() {
    }

    /**
     * Returns null before the first onCreate; callers must check.
     */
    public static RBAppTestService getInstance() {
        return instance;
    }

    /**
     * Free space at the given path in whole mebibytes, found as available blocks times block size;
     * integer division rounds down, so a result below 1 MB reads as 0.
     */
    private static long getFreeSpaceMb(String path) {
        StatFs stat = new StatFs(path);
        long sizeMb = 1048576L;
        // Example: 1000 available blocks of 4096 bytes give 4,096,000 bytes, and 4,096,000 /
        // 1,048,576 truncates to 3.
        long bytesAvailable = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();

        return bytesAvailable / sizeMb;
    }

    /**
     * Reports the type name of the active network, or "none" when there is no connectivity
     * manager, no active network, or the network is not connected.
     */
    private static String getNetworkType(Context context) {
        // "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
        NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        return isConnected ? activeNetwork.getTypeName() : "none";
    }

    /**
     * Same calculation as getFreeSpaceMb but with the total block count, so it gives the volume
     * size rather than the free space.
     */
    private static long getTotalSpaceMb(String path) {
        StatFs stat = new StatFs(path);
        long sizeMb = 1048576L;
        long bytesAvailable = stat.getBlockCountLong() * stat.getBlockSizeLong();

        return bytesAvailable / sizeMb;
    }

    /**
     * Handles the notification's hide action: marks the instance stopped so showNotification will
     * not repost, then removes the notification by whichever route matches how it was posted.
     */
    private void stopNotification() {
        this.stopped = true;
        if(this.isForeground) {
            // Passing true also removes the notification that startForeground posted.
            this.stopForeground(true);
        } else {
            // 818 is the notification id used by every notify, startForeground and cancel call in
            // this class.
            this.notificationManager.cancel(818);
        }
    }

    /**
     * Starts an issue or crash report. Any argument may be null; the report still runs as long as
     * some context can be found, and otherwise it is logged and dropped.
     */
    public static void sendReport(Context context, boolean fromCrash, String[] recipients, String contactName) {
        RBAppTestService instance = getInstance();
        // A fresh copy, so the task holds its own list and later changes to reportContexts do not
        // reach it.
        ArrayList<Context> contexts = new ArrayList();
        contexts.addAll(reportContexts);
        // The passed context is only added when there are no stored report contexts, so it is not
        // described twice; with a null context and an empty store the list stays empty.
        if(reportContexts.size() == 0 && context != null) {
            contexts.add(context);
        }

        Context toastContext;
        // Context choice in order: the running service, then the caller's context, then the first
        // stored context. From the crash handler, context is null, so the service instance is used
        // when it exists. The chosen context is also the one the task builds the report from.
        if (instance != null) {
            toastContext = instance;
            // Replaces the notification body with the generating text and drops its tap and hide
            // actions while the report is built.
            instance.showNotification(true);
        } else if (context != null) {
            toastContext = context;
        } else if (contexts.size() > 0) {
            Log.d("RBAppTestService", "No Context or Instance, falling back to reportContexts");
            toastContext = contexts.get(0);
        } else {
            Log.e("RBAppTestService", "No context for report");
            return;
        }

        // Toast.makeText throws on a thread without a Looper, which is possible when this runs
        // from the uncaught-exception handler, so a toast failure is ignored and the report still
        // starts.
        try {
            Toast.makeText(toastContext, "Generating report, please wait...", Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
        }

        (new RBAppTestService.ReportTask(fromCrash, toastContext, recipients, contactName, contexts)).execute(new Void[]{null});
    }

    /**
     * Builds and posts the status notification. With generating false it shows a tap action that
     * sends a report and a hide action; with generating true it shows the generating text only.
     * The first call also puts the service in the foreground.
     */
    private void showNotification(boolean generating) {
        // Does nothing once the user has hidden the notification.
        if(this.stopped) {
            return;
        }

        NotificationManager notificationManager = this.notificationManager;
        // Notification channels exist from API 26; the channel must exist before a notification
        // that names "app_test_service" is posted there.
        if(Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("app_test_service", "App Test Service", NotificationManager.IMPORTANCE_MIN);
            // -1 is Notification.VISIBILITY_SECRET, so the channel's notifications are not shown
            // on the lock screen.
            channel.setLockscreenVisibility(-1);
            channel.setShowBadge(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        int icon = R.drawable.rb_logo_white;
        String versionName = "";
        String versionCode = "";

        CharSequence labelSeq;
        // Failure to read package info leaves the version strings empty and the label empty, so
        // the notification still posts, with a version of "v()".
        try {
            PackageManager pm = this.getPackageManager();
            PackageInfo pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionCode = Integer.toString(pinfo.versionCode);
            versionName = pinfo.versionName;
            labelSeq = pinfo.applicationInfo.loadLabel(pm);
        } catch (Exception e) {
            labelSeq = "";
            AppLog.logException("RBAppTestService", e);
        }

        // Title comes from the testing_x format string with the app label as its argument.
        String title = this.getString(R.string.testing_x, new Object[]{labelSeq});
        String version = versionCode + "(" + versionName + ")";
        // Example: versionCode 42 and versionName "1.3" give "v42(1.3)", which is then followed by
        // the body string resource.
        String appString = "v" + version;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "app_test_service");

        String body;
        PendingIntent pendingIntent;
        // Only the idle notification gets a content intent; tapping it restarts this service with
        // action code 2, which sends the default report.
        if(!generating) {
            body = appString + this.getString(R.string._click_to_report_issue);
            Intent intent = new Intent(this.getBaseContext(), RBAppTestService.class);
            // The action code here must match the values switched on in onStartCommand.
            intent.putExtra("EXTRA_ACTION_CODE", 2);
            int flags = PendingIntent.FLAG_CANCEL_CURRENT;
            if (BuildCompat.isAtLeastS()) {
                flags |= 33554432; // PendingIntent.FLAG_MUTABLE
            } else {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }

            // Request codes 2 and 3 keep the report and hide PendingIntents apart; both target
            // this service and differ only in extras, which PendingIntent matching ignores, so
            // with equal request codes FLAG_CANCEL_CURRENT would make one replace the other.
            pendingIntent = PendingIntent.getService(this, 2, intent, flags);
            builder.setContentIntent(pendingIntent);
        } else {
            body = appString + this.getString(R.string._generating_report);
        }

        builder.setContentTitle(title);
        builder.setContentText(body);
        builder.setStyle((new NotificationCompat.BigTextStyle()).bigText(body));
        builder.setSmallIcon(icon);
        builder.setColor(ContextCompat.getColor(this, R.color.zenrirex_orange));
        // -2 is NotificationCompat.PRIORITY_MIN, matching the minimal importance of the channel
        // for older versions.
        builder.setPriority(-2);
        builder.setCategory("status");

        // A fixed when of 0 keeps the notification from showing a changing timestamp on each
        // repost.
        builder.setWhen(0L);
        // Ongoing and not auto-cancel, so the user cannot swipe it away; the hide action is the
        // way to remove it.
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        // The hide action reaches onStartCommand with code 3, which calls stopNotification.
        if(!generating) {
            Intent hideIntent = new Intent(this.getBaseContext(), RBAppTestService.class);
            hideIntent.putExtra("EXTRA_ACTION_CODE", 3);
            int flags = PendingIntent.FLAG_CANCEL_CURRENT;
            if (BuildCompat.isAtLeastS()) {
                flags |= 33554432; // PendingIntent.FLAG_MUTABLE
            } else {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }

            pendingIntent = PendingIntent.getService(this, 3, hideIntent, flags);
            String stopTitle = this.getString(R.string.hide);
            builder.addAction(R.drawable.rblib_ic_cancel, stopTitle, pendingIntent);
        }

        Notification notification = builder.build();

        // startForeground runs only for the first notification; later calls just update it by id
        // through notify below.
        if(!this.isForeground) {
            this.startForeground(818, notification);
            this.isForeground = true;
        }

        // Reposting under the same id replaces the content, which is how the body switches between
        // idle and generating.
        notificationManager.notify(818, notification);

    }

    /**
     * Publishes this instance for the static report entry points and fetches the notification
     * manager that every notification method depends on, so nothing may post before this runs.
     */
    @Override
    public void onCreate() {
        AppLog.warn("RBAppTestService", "onCreate");
        instance = this;
        running = true;
        this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Takes the service out of the foreground and removes the notification if it was posted, then
     * clears the running flag.
     */
    @Override
    public void onDestroy() {
        AppLog.debug("RBAppTestService", "DESTORY");
        if(this.isForeground) {
            this.isForeground = false;
            this.stopForeground(true);
            this.notificationManager.cancel(818);
        }

        running = false;
    }

    /**
     * Dispatches on the EXTRA_ACTION_CODE extra: 1 installs the crash handler and shows the
     * notification, 2 sends a report, 3 hides the notification; a missing or unknown code does
     * nothing. START_STICKY asks the system to restart the service after it is killed.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted sticky service receives a null intent; it is ignored and the service stays
        // sticky.
        if (intent == null) {
            return Service.START_STICKY;

        }

        final int ACTION_SHOW_NOTIFICATION = 1;
        final int ACTION_SEND_DEFAULT_REPORT = 2;
        final int ACTION_STOP_NOTIFICATION = 3;



        // -1 is the default when the extra is missing and matches no case.
        int actionCode = intent.getIntExtra("EXTRA_ACTION_CODE", -1);
        switch(actionCode) {
            case ACTION_SHOW_NOTIFICATION: {
                // The handler is installed once per service instance, together with the first idle
                // notification.
                if(!this.uncaughtHandlerSet) {
                    // The previous default handler is captured so the crash still reaches it after
                    // the report has been started.
                    final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
                    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                        @Override
                        public void uncaughtException(Thread t, Throwable e) {
                            try {
                                e.printStackTrace();
                                RBAppTestService.sendDefaultReport(true);
                            } catch (java.lang.Exception er) {
                                er.printStackTrace();
                            }

                            // Delegating after starting the report keeps whatever crash handling
                            // existed before this service was installed.
                            previousHandler.uncaughtException(t, e);
                        }
                    });
                    this.showNotification(false);
                    this.uncaughtHandlerSet = true;
                }

                break;
            }
            // Sent by the idle notification's content intent.
            case ACTION_SEND_DEFAULT_REPORT: {
                RBAppTestService.sendDefaultReport(false);
                break;
            }
            // Sent by the notification's hide action; it is the last case, so there is nothing to
            // fall through to.
            case ACTION_STOP_NOTIFICATION: {
                this.stopNotification();
            }
        }

        return Service.START_STICKY;
    }

    /**
     * Package-level wrapper that ReportTask uses for the "Server Connection" line; it returns the
     * network type name or "none".
     */
    static String getServerConnection(Context context) {
        return getNetworkType(context);
    }

    /**
     * Used by the crash handler and the notification tap; with a null context the report relies on
     * the running service or the stored contexts.
     */
    private static void sendDefaultReport(boolean fromCrash) {
        sendReport(null, fromCrash, recipients, "Example Studio");
    }

    /**
     * Not a bound service; all requests arrive through onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds one report from snapshot data taken at construction. doInBackground fills the
     * attachment list, the activity and fragment lists, the report directory, subject and body;
     * onPostExecute adds screenshots from those lists and launches the share chooser.
     */
    private static class ReportTask extends AsyncTask<Void, Void, Void> {
        private final String[] recipients;
        private final String contactName;
        private final boolean fromCrash;
        /**
         * The report context and the described contexts are held through weak references so the
         * pending task does not keep them alive; a context that has been collected is skipped or
         * ends the task.
         */
        private final WeakReference<Context> contextRef;
        private final ArrayList<WeakReference<Context>> contextRefs;
        /**
         * Content URIs of the text report and screenshots, in the order they are added;
         * ReportAdder implementations may also add to it.
         */
        ArrayList<Uri> attachments;
        /**
         * Activities found among the contexts, kept for screenshots in onPostExecute.
         */
        ArrayList<Activity> activities;
        /**
         * Fragments chosen by appendFragments for screenshots in onPostExecute.
         */
        ArrayList<Fragment> fragments;
        /**
         * Directory that receives the text report and the screenshots.
         */
        File reportDir;
        String packageName;
        String subject;
        /**
         * Body text for the share intent: the prompt line, preceded by the full diagnostics only
         * when writing the file failed.
         */
        StringBuilder reportBuilder;

        ReportTask(boolean fromCrash, Context context, String[] recipients, String contactName, ArrayList<Context> contexts) {
            this.fromCrash = fromCrash;
            this.recipients = recipients;
            this.contactName = contactName;

            // Example: for a crash report with a stored list of two activities, contextRef holds
            // the service or caller context and contextRefs holds the two activities.
            this.contextRef = new WeakReference(context);
            this.contextRefs = new ArrayList(CollectionUtils.size(contexts));
            Iterator iterator = contexts.iterator();

            while(iterator.hasNext()) {
                Context rcContext = (Context)iterator.next();
                this.contextRefs.add(new WeakReference(rcContext));
            }

        }

        /**
         * Appends a block for each non-null fragment in the manager. A fragment that implements
         * ChildFragmentHost gets no block of its own; its child fragments are described instead,
         * recursively. A failure in one fragment's block adds a failure line and moves on to the
         * next fragment.
         */
        private void appendFragments(Context context, StringBuilder sb, String newline, FragmentManager fragmentManager) {
            // Counted at this level only; a child manager's fragments are counted when the
            // recursion reaches it.
            int numFragments = CollectionUtils.size(fragmentManager.getFragments());
            for(Fragment fragment : fragmentManager.getFragments()) {
                if(fragment != null) {
                    if(fragment instanceof ChildFragmentHost) {
                        this.appendFragments(context, sb, newline, fragment.getChildFragmentManager());
                    } else {
                        try {
                            sb.append(newline);
                            sb.append(newline);
                            sb.append("Fragment: ");
                            sb.append(fragment.getClass().getName());
                            // ModularFragment adds a title line, resolved with the context passed
                            // in.
                            if (fragment instanceof ModularFragment) {
                                sb.append(newline);
                                sb.append("Title: ");
                                sb.append(((ModularFragment) fragment).getTitle(context));
                            }

                            sb.append(newline);
                            sb.append("Added: ");
                            sb.append(fragment.isAdded());
                            sb.append(newline);
                            sb.append("Detached: ");
                            sb.append(fragment.isDetached());
                            if (fragment.getArguments() != null) {
                                Bundle args = fragment.getArguments();
                                sb.append(newline);
                                sb.append("args: ");
                                sb.append(args.toString());
                            } else {
                                sb.append(newline);
                                sb.append("args: null");
                            }

                            // A fragment that implements ReportAdder writes its own section and
                            // may append attachments; its failure is caught here so the rest of
                            // the fragment's block survives.
                            if (fragment instanceof ReportAdder) {
                                sb.append("* Fragment ReportAdder *");

                                try {
                                    sb.append(newline);
                                    sb.append(newline);
                                    ((ReportAdder) fragment).addToReport(sb, newline, this.attachments);
                                    sb.append(newline);
                                    sb.append(newline);
                                    sb.append("* END Fragment ReportAdder *");
                                } catch (Exception e) {
                                    sb.append(newline);
                                    sb.append("FRAGMENT REPORT ADDER FAILED");
                                    sb.append(newline);
                                    Log.e("RBAppTestService", "FRAGMENT REPORT ADDER FAILED", e);
                                }
                            }

                            // Only attached fragments from a manager holding more than one
                            // fragment are queued for a screenshot; for example a single visible
                            // fragment in an activity is not screenshotted separately.
                            if (fragment.isAdded() && !fragment.isDetached() && numFragments > 1) {
                                this.fragments.add(fragment);
                            }
                        } catch (Exception e) {
                            sb.append(newline);
                            sb.append("FRAGMENT REPORT FAILED");
                            sb.append(newline);
                            Log.e("RBAppTestService", "FRAGMENT REPORT FAILED", e);
                        }
                    }
                }
            }

        }

        /**
         * On API 24 and up the file is shared through this app's FileProvider authority, package
         * name plus ".app_test_service_fileprovider"; that authority must match the provider
         * declared in the manifest. Older versions use a plain file URI.
         */
        private Uri getReportUri(Context context, String packageName, File file) {
            Uri uri;
            if (Build.VERSION.SDK_INT >= 24) {
                uri = FileProvider.getUriForFile(context, packageName + ".app_test_service_fileprovider", file);
            } else {
                uri = Uri.fromFile(file);
            }

            return uri;
        }

        /**
         * Fills the report fields and writes "Diagnostic Info.txt". Each section has its own try
         * block, so a failing section leaves a failure line in the text and the next section still
         * runs; the outer catch only logs.
         */
        @Override
        protected Void doInBackground(Void... args) {
            Log.d("RBAppTestService", "SENDING REPORT, fromCrash: " + this.fromCrash);
            // The lists are created before the null-context check so onPostExecute can iterate
            // them even when this returns early.
            this.attachments = new ArrayList();
            this.activities = new ArrayList();
            this.fragments = new ArrayList();
            Context context = this.contextRef.get();
            // The report context has been collected; no fields beyond the lists are set, and
            // onPostExecute will find the reference empty and stop too.
            if(context == null) {
                return null;
            } else {
                try {
                    try {
                        // Application-specific external directory named "diagnostics"; if the call
                        // throws, the report falls back to the root of shared external storage.
                        this.reportDir = context.getExternalFilesDir("diagnostics");
                    } catch (Exception e) {
                        this.reportDir = Environment.getExternalStorageDirectory();
                        Log.e("RBAppTestService", "No Directory Documents falling back to " + this.reportDir, e);
                    }

                    StringBuilder sb = new StringBuilder();
                    // The platform line separator is passed to every helper and ReportAdder so the
                    // whole report uses one line ending.
                    String newline = System.getProperty("line.separator");
                    sb.append(newline);
                    this.packageName = context.getPackageName();
                    CharSequence appLabel = "";
                    String version = "";
                    String buildNumber = "";

                    // If package info cannot be read, the version strings stay empty and the label
                    // stays empty, so the subject falls back to the package name.
                    try {
                        PackageManager pm = context.getPackageManager();
                        PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        buildNumber = Integer.toString(pinfo.versionCode);
                        version = pinfo.versionName;
                        appLabel = pinfo.applicationInfo.loadLabel(pm);
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.e("RBAppTestService", "pm failed", e);
                    }

                    // Example: a crash in an app labelled "Foo" with versionCode 7 and versionName
                    // "2.0" gives the subject "Crash Report: Foo v7(2.0)".
                    this.subject = this.fromCrash ? "Crash Report: " : "Issue Report: ";
                    if(appLabel != null && appLabel.length() > 0) {
                        this.subject = this.subject + appLabel;
                    } else {
                        this.subject = this.subject + context.getPackageName();
                    }

                    // Same layout as the notification's version, code followed by name in
                    // brackets.
                    String vString = buildNumber + "(" + version + ")";
                    this.subject = this.subject + " v" + vString;
                    sb.append("Subject:   ");
                    sb.append(this.subject);
                    sb.append(newline);
                    sb.append(newline);
                    sb.append("********* APP *********");
                    sb.append(newline);
                    sb.append(newline);
                    sb.append("Package:   ");
                    sb.append(this.packageName);
                    sb.append(newline);
                    sb.append("Version Code:   ");
                    sb.append(buildNumber);
                    sb.append(newline);
                    sb.append("Version Name:   ");
                    sb.append(version);
                    sb.append(newline);
                    sb.append("App Label:   ");
                    sb.append(appLabel);
                    sb.append(newline);
                    sb.append(newline);
                    sb.append("********* DEVICE *********");
                    sb.append(newline);
                    sb.append(newline);
                    String os = "Android";
                    String osVersionCode = Integer.toString(Build.VERSION.SDK_INT);
                    String osVersionString = Build.VERSION.RELEASE;
                    sb.append("OS:   ");
                    sb.append(os);
                    sb.append(newline);
                    sb.append("OS Version Code:   ");
                    sb.append(osVersionCode);
                    sb.append(newline);
                    sb.append("OS Version String:   ");
                    sb.append(osVersionString);
                    sb.append(newline);
                    sb.append(newline);
                    String BOARD = Build.MANUFACTURER;
                    String MODEL = Build.MODEL;
                    String BRAND = Build.BRAND;
                    String DEVICE = Build.DEVICE;
                    String PRODUCT = Build.PRODUCT;
                    String DISPLAY = Build.DISPLAY;
                    String TAGS = Build.TAGS;
                    sb.append("Build MANUFACTURER:   ");
                    sb.append(BOARD);
                    sb.append(newline);
                    sb.append("Build MODEL:   ");
                    sb.append(MODEL);
                    sb.append(newline);
                    sb.append("Build BRAND:   ");
                    sb.append(BRAND);
                    sb.append(newline);
                    sb.append("Build DEVICE:   ");
                    sb.append(DEVICE);
                    sb.append(newline);
                    sb.append("Build PRODUCT:   ");
                    sb.append(PRODUCT);
                    sb.append(newline);
                    sb.append("Build DISPLAY:   ");
                    sb.append(DISPLAY);
                    sb.append(newline);
                    sb.append("Build TAGS:   ");
                    sb.append(TAGS);


                    // Display metrics of the context's resources, each value on its own labelled
                    // line.
                    try {
                        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                        sb.append(newline);
                        sb.append(newline);
                        if (metrics != null) {
                            sb.append("DisplayMetrics density:   ");
                            sb.append(metrics.density);
                            sb.append(newline);
                            sb.append("DisplayMetrics densityDpi:   ");
                            sb.append(metrics.densityDpi);
                            sb.append(newline);
                            sb.append("DisplayMetrics scaledDensity:   ");
                            sb.append(metrics.scaledDensity);
                            sb.append(newline);
                            sb.append("DisplayMetrics widthPixels:   ");
                            sb.append(metrics.widthPixels);
                            sb.append(newline);
                            sb.append("DisplayMetrics heightPixels:   ");
                            sb.append(metrics.heightPixels);
                            sb.append(newline);
                            sb.append("DisplayMetrics xdpi:   ");
                            sb.append(metrics.xdpi);
                            sb.append(newline);
                            sb.append("DisplayMetrics ydpi:   ");
                            sb.append(metrics.ydpi);
                            sb.append(newline);
                        } else {
                            sb.append("DisplayMetrics Null");
                            sb.append(newline);
                        }
                    } catch (Exception e) {
                        sb.append(newline);
                        sb.append("DISPLAY METRICS REPORT FAILED");
                        sb.append(newline);
                        Log.e("RBAppTestService", "DISPLAY METRICS REPORT FAILED", e);
                    }

                    // Clock time formatted by DateFormats.DATE_TIME_FORMAT, plus the display names
                    // of the default time zone and locale.
                    try {
                        sb.append(newline);
                        sb.append(newline);
                        Date date = new Date();
                        String time = DateFormats.DATE_TIME_FORMAT.format(date);
                        String defaultTimeZone = TimeZone.getDefault().getDisplayName();
                        String defaultLocale = Locale.getDefault().getDisplayName();
                        sb.append("Device Clock:   ");
                        sb.append(time);
                        sb.append(newline);
                        sb.append("Time Zone:   ");
                        sb.append(defaultTimeZone);
                        sb.append(newline);
                        sb.append("Current Locale:   ");
                        sb.append(defaultLocale);
                    } catch (Exception e) {
                        sb.append(newline);
                        sb.append("TIME AND LOCALE REPORT FAILED");
                        sb.append(newline);
                        Log.e("RBAppTestService", "TIME AND LOCALE REPORT FAILED", e);
                    }

                    // Storage sections in order: internal files directory, then each external
                    // files directory, then each external media directory; null entries, such as a
                    // volume that is not mounted, are skipped.
                    File filesDir = context.getFilesDir();
                    if(filesDir != null) {
                        String privatePath = filesDir.getAbsolutePath();
                        try {
                            sb.append(newline);
                            sb.append(newline);
                            // Both values come from StatFs on the same path and are rounded down
                            // to whole MB.
                            String totalSpace = Long.toString(getTotalSpaceMb(privatePath)) + " MB";
                            String freeSpace = Long.toString(getFreeSpaceMb(privatePath)) + " MB";
                            sb.append("Private Path: ");
                            sb.append(filesDir);
                            sb.append(newline);
                            sb.append("Total Disk Space:   ");
                            sb.append(totalSpace);
                            sb.append(newline);
                            sb.append("Free Disk Space:   ");
                            sb.append(freeSpace);
                        } catch (Exception e) {
                            sb.append(newline);
                            sb.append("DISK SPACE REPORT FAILED");
                            sb.append(newline);
                            Log.e("RBAppTestService", "DISK SPACE REPORT FAILED", e);
                        }
                    }

                    // An empty type string asks for the root external files directory on each
                    // volume, so a device with removable storage lists one entry per volume.
                    File[] externalFilesDirs = context.getExternalFilesDirs("");
                    if(externalFilesDirs != null) {
                        File[] dirs = externalFilesDirs;
                        int dirCount = externalFilesDirs.length;

                        for(int index = 0; index < dirCount; ++index) {
                            File extDir = dirs[index];
                            if(extDir != null) {
                                String extPrivatePath = extDir.getAbsolutePath();
                                try {
                                    sb.append(newline);
                                    sb.append(newline);
                                    String extTotalSpace = Long.toString(getTotalSpaceMb(extPrivatePath)) + " MB";
                                    String extFreeSpace = Long.toString(getFreeSpaceMb(extPrivatePath)) + " MB";
                                    sb.append("Path: ");
                                    sb.append(extDir);
                                    sb.append(newline);
                                    sb.append("Total Disk Space:   ");
                                    sb.append(extTotalSpace);
                                    sb.append(newline);
                                    sb.append("Free Disk Space:   ");
                                    sb.append(extFreeSpace);
                                } catch (Exception e) {
                                    sb.append(newline);
                                    sb.append("DISK SPACE REPORT FAILED");
                                    sb.append(newline);
                                    Log.e("RBAppTestService", "DISK SPACE REPORT FAILED", e);
                                }
                            }
                        }
                    }

                    File[] externalMediaDirs = context.getExternalMediaDirs();
                    if(externalMediaDirs != null) {
                        File[] mediaDirs = externalMediaDirs;
                        int mediaDirCount = externalMediaDirs.length;

                        for(int mediaIndex = 0; mediaIndex < mediaDirCount; ++mediaIndex) {
                            File extMediaDir = mediaDirs[mediaIndex];
                            if(extMediaDir != null) {
                                String extMediaPath = extMediaDir.getAbsolutePath();
                                try {
                                    sb.append(newline);
                                    sb.append(newline);
                                    String mediaTotalSpace = Long.toString(getTotalSpaceMb(extMediaPath)) + " MB";
                                    String mediaFreeSpace = Long.toString(getFreeSpaceMb(extMediaPath)) + " MB";
                                    sb.append("Media Path: ");
                                    sb.append(extMediaDir);
                                    sb.append(newline);
                                    sb.append("Total Disk Space:   ");
                                    sb.append(mediaTotalSpace);
                                    sb.append(newline);
                                    sb.append("Free Disk Space:   ");
                                    sb.append(mediaFreeSpace);
                                } catch (Exception e) {
                                    sb.append(newline);
                                    sb.append("DISK SPACE REPORT FAILED");
                                    sb.append(newline);
                                    Log.e("RBAppTestService", "DISK SPACE REPORT FAILED", e);
                                }
                            }
                        }
                    }

                    // Active network type name from getServerConnection, or "none" when
                    // disconnected.
                    try {
                        sb.append(newline);
                        sb.append(newline);
                        String serverConnection = RBAppTestService.getServerConnection(context);
                        sb.append("Server Connection:   ");
                        sb.append(serverConnection);
                    } catch (Exception e) {
                        sb.append(newline);
                        sb.append("NETWORK INFO REPORT FAILED");
                        sb.append(newline);
                        Log.e("RBAppTestService", "NETWORK INFO REPORT FAILED", e);
                    }

                    sb.append(newline);
                    sb.append(newline);
                    sb.append("********* INSTALLED APPS AND SERVICES *********");

                    // Reused by the two package lookups that follow; a package that is not
                    // installed throws, and the report records a failure line for that package
                    // only.
                    String packageVersionName;
                    try {
                        PackageManager pm = context.getPackageManager();
                        // The version and label of this installed system package are added because
                        // many app features depend on it.
                        PackageInfo pinfo = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
                        String versionCode = Integer.toString(pinfo.versionCode);
                        packageVersionName = pinfo.versionName;
                        CharSequence gmsLabel = pinfo.applicationInfo.loadLabel(pm);
                        sb.append(newline);
                        sb.append(newline);
                        sb.append("Google Play Services Package:   ");
                        sb.append("com.google.android.gms");
                        sb.append(newline);
                        sb.append("Google Play Services Version Code:   ");
                        sb.append(versionCode);
                        sb.append(newline);
                        sb.append("Google Play Services Version Name:   ");
                        sb.append(packageVersionName);
                        sb.append(newline);
                        sb.append("Google Play Services App Label:   ");
                        sb.append(gmsLabel);
                    } catch (Exception e) {
                        sb.append(newline);
                        sb.append("GOOGLE PLAY SERVICES REPORT FAILED");
                        sb.append(newline);
                        Log.e("RBAppTestService", "GOOGLE PLAY SERVICES REPORT FAILED", e);
                    }

                    // Same lookup for the system WebView package.
                    try {
                        PackageManager pm = context.getPackageManager();
                        PackageInfo pinfo = context.getPackageManager().getPackageInfo("com.google.android.webview", 0);
                        String versionCode = Integer.toString(pinfo.versionCode);
                        packageVersionName = pinfo.versionName;
                        CharSequence webViewLabel = pinfo.applicationInfo.loadLabel(pm);
                        sb.append(newline);
                        sb.append(newline);
                        sb.append("System WebView Package:   ");
                        sb.append("com.google.android.webview");
                        sb.append(newline);
                        sb.append("System WebView Version Code:   ");
                        sb.append(versionCode);
                        sb.append(newline);
                        sb.append("System WebView Version Name:   ");
                        sb.append(packageVersionName);
                        sb.append(newline);
                        sb.append("System WebView App Label:   ");
                        sb.append(webViewLabel);
                    } catch (Exception e) {
                        sb.append(newline);
                        sb.append("SYSTEM WEB VIEW REPORT FAILED");
                        sb.append(newline);
                        Log.e("RBAppTestService", "SYSTEM WEB VIEW REPORT FAILED", e);
                    }

                    sb.append(newline);
                    sb.append(newline);
                    sb.append("********* CONTEXTS *********");
                    // The application object gets its own entry when it is an RBApplication, and
                    // contributes a custom section when it also implements ReportAdder.
                    if (context.getApplicationContext() != null && context.getApplicationContext() instanceof RBApplication) {
                        sb.append(newline);
                        sb.append(newline);
                        RBApplication app = (RBApplication) context.getApplicationContext();
                        sb.append("RBApp: ");
                        sb.append(app.getClass().getName());
                        if(app instanceof ReportAdder) {
                            sb.append(newline);
                            sb.append(newline);
                            sb.append("* Context ReportAdder *");

                            try {
                                sb.append(newline);
                                sb.append(newline);
                                ((ReportAdder)app).addToReport(sb, newline, this.attachments);
                                sb.append(newline);
                                sb.append(newline);
                                sb.append("* END Context ReportAdder *");
                            } catch (Exception e) {
                                sb.append(newline);
                                sb.append("CONTEXT REPORT ADDER FAILED");
                                sb.append(newline);
                                Log.e("RBAppTestService", "CONTEXT REPORT ADDER FAILED", e);
                            }
                        }
                    }

                    // Describes each stored context that is still reachable; one context's failure
                    // produces a failure line without stopping the loop.
                    Iterator refIterator = this.contextRefs.iterator();

                    while(refIterator.hasNext()) {
                        WeakReference<Context> ref = (WeakReference)refIterator.next();
                        Context c = ref.get();
                        if(c != null) {
                            try {
                                sb.append(newline);
                                sb.append(newline);
                                sb.append("Context: ");
                                sb.append(c.getClass().getName());
                                // Activities are also queued for a screenshot in onPostExecute, in
                                // the order they appear in the list.
                                if(c instanceof Activity) {
                                    sb.append(newline);
                                    sb.append("Type: Activity");
                                    sb.append(newline);
                                    sb.append("Title: ");
                                    sb.append(((Activity)c).getTitle());
                                    this.activities.add((Activity)c);
                                } else if(c instanceof Service) {
                                    sb.append(newline);
                                    sb.append("Type: Service");
                                }

                                int numFragments;
                                // For a FragmentActivity the support fragment manager is walked;
                                // "NO FRAGMENTS" is written when it has none or the manager is
                                // null.
                                if(c instanceof FragmentActivity) {
                                    FragmentActivity activity = (FragmentActivity)c;
                                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                                    numFragments = fragmentManager == null?0:CollectionUtils.size(fragmentManager.getFragments());
                                    if(numFragments > 0) {
                                        sb.append(newline);
                                        sb.append(newline);
                                        sb.append("*** Fragments ****");
                                        this.appendFragments(c, sb, newline, fragmentManager);
                                    } else {
                                        sb.append(newline);
                                        sb.append("NO FRAGMENTS");
                                    }
                                }

                                // A context that implements ReportAdder writes its own section
                                // after the fragment blocks and may add attachments.
                                if(c instanceof ReportAdder) {
                                    sb.append(newline);
                                    sb.append(newline);
                                    sb.append("* Context ReportAdder *");

                                    try {
                                        sb.append(newline);
                                        sb.append(newline);
                                        ((ReportAdder)c).addToReport(sb, newline, this.attachments);
                                        sb.append(newline);
                                        sb.append(newline);
                                        sb.append("* END Context ReportAdder *");
                                    } catch (Exception e) {
                                        sb.append(newline);
                                        sb.append("CONTEXT REPORT ADDER FAILED");
                                        sb.append(newline);
                                        Log.e("RBAppTestService", "CONTEXT REPORT ADDER FAILED", e);
                                    }
                                }
                            } catch (Exception e) {
                                sb.append(newline);
                                sb.append("CONTEXT REPORT FAILED");
                                sb.append(newline);
                                Log.e("RBAppTestService", "CONTEXT REPORT FAILED", e);
                            }
                        }
                    }

                    sb.append(newline);
                    sb.append(newline);
                    sb.append("********* PREFERENCES *********");

                    // Lists every entry of the default shared preferences in the form "key:
                    // [value] - (class)", for example "volume: [5] - (java.lang.Integer)"; a null
                    // value shows "[null] - (null)".
                    try {
                        sb.append(newline);
                        sb.append(newline);
                        Map<?, ?> prefs = PreferenceManager.getDefaultSharedPreferences(context).getAll();
                        Iterator prefIterator = prefs.entrySet().iterator();

                        while(prefIterator.hasNext()) {
                            Map.Entry<?, ?> entry = (Map.Entry)prefIterator.next();
                            // The cast assumes string keys, which is what SharedPreferences.getAll
                            // returns.
                            String key = (String)entry.getKey();
                            Object value = entry.getValue();
                            String clsName = value == null?"null":entry.getValue().getClass().getName();
                            sb.append(key);
                            sb.append(": [");
                            sb.append(value);
                            sb.append("] - (");
                            sb.append(clsName);
                            sb.append(")");
                            sb.append(newline);
                        }
                    } catch (Exception e) {
                        sb.append(newline);
                        sb.append("PREFERENCES REPORT FAILED");
                        sb.append(newline);
                        Log.e("RBAppTestService", "PREFERENCES REPORT FAILED", e);
                    }

                    sb.append(newline);
                    sb.append(newline);
                    sb.append("********* LOGCAT *********");

                    // Declared outside the try so the finally block can close it whether or not
                    // reading succeeded.
                    BufferedReader buf = null;

                    try {
                        sb.append(newline);
                        sb.append(newline);
                        // Plain logcat with no -d flag keeps streaming new lines, so the loop
                        // below needs a marker to know where to stop.
                        String[] cmd = new String[]{"logcat"};
                        Process process = Runtime.getRuntime().exec(cmd);
                        buf = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        Log.d("RBAppTestService", "REPORT TRYING TO READ LOGS");
                        // A random marker is written to the log after the logcat process starts,
                        // so the first line containing it marks where reading ends.
                        String readToTxt = UUID.randomUUID().toString();
                        Log.w("RBAppTestService", "READ LOG " + readToTxt);

                        // read the log up to the marker line written just above
                        String line;
                        // Reading also ends if the stream closes, so a log that never shows the
                        // marker still terminates once logcat exits.
                        do {
                            if((line = buf.readLine()) == null) {
                                break;
                            }

                            sb.append(line);
                            sb.append(newline);
                        } while(!line.contains(readToTxt));
                    } catch (Exception e) {
                        sb.append(newline);
                        sb.append("LOGCAT REPORT FAILED");
                        sb.append(newline);
                        Log.e("RBAppTestService", "LOGCAT REPORT FAILED", e);
                    } finally {
                        // Closes the reader in both the success and the failure case.
                        IoUtils.closeQuietly(buf);
                    }

                    // Decides whether the diagnostics go into the e-mail body instead of the
                    // attachment.
                    boolean logWriteFailed = false;

                    try {
                        // The same file name is reused for every report, so each report overwrites
                        // the previous text file.
                        File reportFile = new File(this.reportDir + File.separator + "Diagnostic Info.txt");
                        reportFile.getParentFile().mkdirs();
                        FileOutputStream fos = new FileOutputStream(reportFile);
                        // Encodes with the platform default charset.
                        fos.write(sb.toString().getBytes());
                        fos.close();
                        // Added to the attachments only after the file has been closed, so a
                        // failed write never leaves a URI to an incomplete file.
                        Uri reportUri = this.getReportUri(context, this.packageName, reportFile);
                        this.attachments.add(reportUri);
                    } catch (Exception e) {
                        logWriteFailed = true;
                        sb.append(newline);
                        sb.append("WRITE REPORT TO FILE FAILED");
                        sb.append(newline);
                        Log.e("RBAppTestService", "WRITE REPORT TO FILE FAILED", e);
                    }

                    // Created on every run that reaches this point; if the outer catch fires
                    // earlier it stays null and onPostExecute leaves out the body text.
                    this.reportBuilder = new StringBuilder();
                    // Without an attachment the whole diagnostic text is placed in the body, so
                    // the information is still sent.
                    if(logWriteFailed) {
                        try {
                            this.reportBuilder.append(newline);
                            this.reportBuilder.append(newline);
                            this.reportBuilder.append("-----DIAGNOSTIC INFO-----");
                            this.reportBuilder.append(newline);
                            this.reportBuilder.append(newline);
                            this.reportBuilder.append(sb.toString());
                            this.reportBuilder.append(newline);
                            this.reportBuilder.append(newline);
                            this.reportBuilder.append(newline);
                            this.reportBuilder.append(newline);
                        } catch (Exception e) {
                            this.reportBuilder.append("WRITE REPORT TO EMAIL FAILED");
                            Log.e("RBAppTestService", "WRITE REPORT TO EMAIL FAILED", e);
                        }
                    }

                    // Always the last part of the body, giving the user a place to type a
                    // description.
                    this.reportBuilder.append("Describe your problem here:  ");
                    this.reportBuilder.append(newline);
                    this.reportBuilder.append(newline);
                    Log.d("RBAppTestService", "REPORT DONE");

                } catch (Exception e) {
                    // Anything not caught by a section is logged here; the fields set so far
                    // remain, and onPostExecute sends whatever is available.
                    AppLog.logError("RBAppTestService", "REPORT HIT UNCAUGHT EXCEPTION", e, true);
                }

                // The result type is Void; all results are passed to onPostExecute through the
                // fields.
                return null;
            }
        }

        /**
         * Adds screenshots, builds the share intent from the fields that doInBackground filled,
         * starts a chooser, and returns the notification to its idle state. It depends on the
         * lists created at the top of doInBackground.
         */
        @Override
        protected void onPostExecute(Void notUsed) {
            // If the report context has been collected, nothing is sent and the notification keeps
            // its generating text.
            Context context = this.contextRef.get();
            if(context == null) {
                return;
            }

            // One counter numbers activity and fragment screenshots together, so two activities
            // and one fragment give screenshot1.png, screenshot2.png and screenshot3.png.
            int i = 1;
            Iterator activityIterator = this.activities.iterator();

            while(activityIterator.hasNext()) {
                Activity activity = (Activity)activityIterator.next();

                try {
                    // The number is taken before any skip, so a skipped view leaves a gap in the
                    // numbering.
                    String fileName = "screenshot" + i++ + ".png";
                    View decorView = null;
                    if(activity.getWindow() != null) {
                        decorView = activity.getWindow().getDecorView();
                    }

                    // An activity without a window or decor view is skipped.
                    if(decorView == null) {
                        continue;
                    }

                    // The old cache is discarded first so the bitmap shows the view as it is now,
                    // not an earlier capture.
                    decorView.destroyDrawingCache();
                    decorView.buildDrawingCache();
                    Bitmap reportBitmap = decorView.getDrawingCache();
                    if(reportBitmap == null) {
                        continue;
                    }

                    // Written into the same directory as the text report and shared through the
                    // same provider URI scheme.
                    File f = new File(this.reportDir + File.separator + fileName);
                    f.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(f);
                    reportBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                    Uri reportUri = this.getReportUri(context, this.packageName, f);
                    this.attachments.add(reportUri);
                } catch (Exception e) {
                    Log.e("RBAppTestService", "Activity Screenshots failed", e);
                }
            }

            // Cleared after use so the task no longer holds the activities.
            this.activities.clear();
            Iterator fragmentIterator = this.fragments.iterator();

            while(fragmentIterator.hasNext()) {
                Fragment fragment = (Fragment)fragmentIterator.next();
                // The name is fixed before the try, so a fragment without a view still uses up a
                // number.
                String fileName = "screenshot" + i++ + ".png";

                try {
                    // A fragment whose view is null is skipped.
                    View view1 = fragment.getView();
                    if(view1 == null) {
                        continue;
                    }

                    view1.destroyDrawingCache();
                    view1.buildDrawingCache();
                    Bitmap bitmap = view1.getDrawingCache();
                    if(bitmap == null) {
                        continue;
                    }

                    File fileBitmap = new File(this.reportDir + File.separator + fileName);
                    fileBitmap.getParentFile().mkdirs();
                    FileOutputStream fos1 = new FileOutputStream(fileBitmap);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos1);
                    fos1.close();
                    Uri reportUri2 = this.getReportUri(context, this.packageName, fileBitmap);
                    this.attachments.add(reportUri2);
                } catch (Exception e) {
                    Log.e("RBAppTestService", "Fragment Screenshots failed", e);
                }
            }

            // Cleared after use so the task no longer holds the fragments.
            this.fragments.clear();
            Log.d("RBAppTestService", "SENDING ISSUE REPORT");
            // SEND_MULTIPLE carries the list of attachment URIs in EXTRA_STREAM; each extra is
            // only added when its field is set.
            Intent sendIntent = new Intent("android.intent.action.SEND_MULTIPLE");
            sendIntent.setType("plain/text");
            // Null when sendReport was called without recipients; the user then fills in the
            // address in the chosen app.
            if(this.recipients != null) {
                sendIntent.putExtra("android.intent.extra.EMAIL", this.recipients);
            }

            if(this.subject != null) {
                sendIntent.putExtra("android.intent.extra.SUBJECT", this.subject);
            }

            // Null when doInBackground stopped before building the body.
            if(this.reportBuilder != null) {
                sendIntent.putExtra("android.intent.extra.TEXT", this.reportBuilder.toString());
            }

            if(this.attachments != null) {
                sendIntent.putParcelableArrayListExtra("android.intent.extra.STREAM", this.attachments);
            }

            // NEW_TASK is set on both intents because the context may be a service or application
            // rather than an activity, and starting an activity from such a context requires it.
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Chooser title is "Contact" followed by the contact name when one is given.
            Intent chooser = Intent.createChooser(sendIntent, this.contactName == null ? "Contact" : "Contact " + this.contactName);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The no_apps_email string is handed to startActivitySafely together with the chooser.
            IntentUtils.startActivitySafely(context, chooser, context.getResources().getString(R.string.no_apps_email));
            // Restores the idle notification with its tap and hide actions; after the user has
            // hidden it, showNotification does nothing.
            RBAppTestService rbt = RBAppTestService.getInstance();
            if(rbt != null) {
                rbt.showNotification(false);
            }

        }
    }

    /**
     * Adds nothing to FileProvider; it only gives the provider its own class name.
     */
    public static class AppTestFileProvider extends FileProvider {
    }
}
