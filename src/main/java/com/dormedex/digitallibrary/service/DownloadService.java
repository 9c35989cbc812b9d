/*
 * Runs queued library work as an Android started service. Start intents become messages on a
 * HandlerThread, and DownloadHandler turns each action code into BookRecord tasks in the static
 * downloadQueue. startNextTask hands one chosen task to a single-thread RxJava scheduler and
 * removes it from the queue once its runTask call returns, even though most workers keep reporting
 * from asynchronous web callbacks afterwards. Every worker reports through updateTaskProgress,
 * which updates the notification and counts finished tasks against queuedCount, stopping the
 * service when the two meet. postProgress both publishes a ProgressUpdate on the event bus and
 * starts the next task, so progress reports are also what move the queue forward.
 */
package com.dormedex.digitallibrary.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.os.BuildCompat;

import app.data.AppState;
import app.data.LearningPlanSyncService;
import app.data.LibraryDataStore;
import io.reactivex.rxjava3.disposables.Disposable;
import events.DataStore;
import app.rx.RxUtil;
import app.model2.BookRecord;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;
import R.AppLog;
import R.AppUtils;
import R.BundleJsonUtils;
import R.CollectionUtils;
import R.OptionalCompat;
import app.style.ProgressListener;
import app.style.RegistrationResult;
import app.style.WebApi;

import R.DateFormats;
import com.dormedex.digitallibrary.MainActivity;
import com.dormedex.digitallibrary.MyApplication;
import com.dormedex.digitallibrary.PreferenceUtils;
import com.dormedex.digitallibrary.R;
import com.dormedex.digitallibrary.ecosystem.fcm.NotificationHelper;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends Service {
    private NotificationManager notificationManager;

    /**
     * Created in onCreate on the thread that runs it; passed to WebApi.fetchVolumes by
     * syncUpdates.
     */
    private Handler mainHandler;
    /**
     * Receives one message per start intent, handled on the HandlerThread created in onCreate.
     */
    private DownloadHandler workerHandler;

    /**
     * Static, so findTask, isQueued and getQueueSize work without a service instance; the
     * copy-on-write list lets the worker thread, the handler thread and web callbacks iterate
     * while others add or remove.
     */
    private static final CopyOnWriteArrayList<BookRecord> downloadQueue = new CopyOnWriteArrayList<>();
    /**
     * Set by the retry dialog classes while the connection prompt is up; read through
     * isDialogShowing.
     */
    final static AtomicBoolean dialogShowing = new AtomicBoolean(false);
    public static DataStore eventBus = DataStore.getInstance();

    /**
     * Incremented once per record that enqueueTask adds and never lowered in this class; with
     * finishedCount it gives the n/m shown in the notification and decides when the service stops.
     */
    private int queuedCount;
    /**
     * Incremented each time updateTaskProgress gets a current value at or above its target.
     */
    private int finishedCount;

    /**
     * Last notification text, compared with the new one so identical updates can be skipped.
     */
    private String lastMessage;
    /**
     * Last notification percent, used with lastMessage to skip redraws.
     */
    private int lastPercent;
    /**
     * Single-thread scheduler created lazily by startNextTask and shut down in onDestroy.
     */
    private Scheduler downloadDisposable;
    /**
     * Subscription of the task last started by startNextTask; null or disposed means postProgress
     * may start another task on a plain progress report.
     */
    private Disposable currentDisposable;
    /**
     * True once the dismissable finished notice was posted, so onDestroy leaves notification 9 in
     * place instead of cancelling it.
     */
    private boolean foregroundShown;
    /**
     * Keeps updateProgressNotification from calling startForeground again after the first
     * successful attempt.
     */
    private boolean foregroundStarted;
    /**
     * Set in onDestroy; postProgress then stops starting tasks but still posts updates.
     */
    private boolean destroyed;
    /**
     * Set when every queued task was counted finished; blocks further notification updates and
     * task starts.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);

    /**
     * Static flag other components can read; true from onCreate until onDestroy.
     */
    public static boolean running;

    /**
     * Rows handled so far by syncProducts; its per-row listeners read and increment it from
     * callbacks.
     */
    int batchProgress;
    /**
     * Row count of the current syncProducts run, used as the target of its reports.
     */
    int batchSize;

    /**
     * Set by DownloadCompleteListener when the connection prompt is posted.
     */
    boolean retryPrompted;
    /**
     * Set by RetryClickListener when the user chooses resume; together with retryPrompted it lets
     * later completions queue volumes without Wi-Fi.
     */
    boolean retryConfirmed;
    /**
     * Queues a type 13 task, which runTask sends to notifyTaskUi, only when forced or the
     * background preference is on; at most one such task is queued at a time.
     */
    public void queueBackgroundCheck(boolean force) {
        boolean prefBackground = PreferenceUtils.getPrefBoolean(this, R.string.pref_background_selected);

        if (!force && !prefBackground) {
            return;
        }

        // A null sku matches any queued record, so this looks for any type 13 task.
        if (isQueued(null, 13)) {
            return;
        }

        BookRecord record = new BookRecord();
        record.state = 2;
        record.setType(13);
        enqueueTask(record);
    }

    /**
     * Queues one type 11 task, which refreshLocalIcons runs, unless one is already queued.
     */
    private void queueIconSync() {
        if (isQueued(null, 11)) {
            return;
        }

        BookRecord record = new BookRecord();
        record.state = 2;
        record.setType(11);
        enqueueTask(record);
    }

    /**
     * Without force, a type 4 task is queued only if the stored check date is missing, unparseable
     * or older than 12 hours. Example: last checked 08:00, now 21:00, the cutoff is 09:00 and
     * 08:00 is before it, so the task is queued; at 19:00 the cutoff is 07:00 and nothing is
     * queued.
     */
    private void queueSubscriptionRefresh(boolean force) {
        if (isQueued(null, 4)) {
            return;
        }

        if (!force) {
            Date currentDate = new Date();
            String lastDateString = AppState.getDafYomiLastCheckedDate();

            if (lastDateString != null) {
                try {
                    Date lastDate = DateFormats.dateTimeFormat.parse(lastDateString);
                    Calendar previousTime = Calendar.getInstance();
                    previousTime.setTime(currentDate);
                    previousTime.add(Calendar.HOUR, -12);
                    Date previousDate = previousTime.getTime();

                    if (lastDate.before(previousDate)) {
                        force = true;
                    }
                } catch (ParseException e) {
                    force = true;
                }
            } else {
                force = true;
            }
        }

        if (force) {
            BookRecord record = new BookRecord();
            record.state = 2;
            record.setType(4);
            enqueueTask(record);
        }
    }

    /**
     * Prepares the handlers that onStartCommand needs; it runs before the first start command is
     * delivered.
     */
    @Override public void onCreate() {
        super.onCreate();

        AppLog.verboseIf(false, "onCreate");
        stopped.set(false);

        mainHandler = new Handler();

        // let other components know the service is running
        running = true;

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // create a worker thread
        HandlerThread thread = new HandlerThread("ServiceStartArguments", 1);
        thread.start();

        // Spawn the handler on the queue's thread
        workerHandler = new DownloadHandler(thread.getLooper(), this);
    }

    /**
     * Passes each start request to DownloadHandler as a message carrying the extras; startId goes
     * into arg1, which handleMessage does not read. An intent without extras is a stop request,
     * which stops the service only when this instance has queued no task. START_STICKY is returned
     * on every path, including when an exception is caught.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent == null || intent.getExtras() == null) {
                // received command to stop, see if the task queue is complete
                synchronized (this) {
                    if (queuedCount == 0) {
                        stopSelf();
                    }
                }

                return START_STICKY;
            }

            // received command to start a download task
            AppLog.verboseIf(false, "ON START COMMAND: " + startId);

            Bundle extras = intent.getExtras();

            if (extras == null) {
                return START_STICKY;
            }

            Message msg = workerHandler.obtainMessage();
            msg.setData(extras);
            msg.arg1 = startId;
            workerHandler.sendMessage(msg);
        } catch (Exception e) {
            return START_STICKY;
        }

        return START_STICKY;
    }

    /**
     * Clears the shared static queue, so records from this instance do not carry over to the next
     * one, then disposes the running subscription and shuts down the worker scheduler.
     */
    @Override public void onDestroy() {
        AppLog.verboseIf(false, "DESTORY");
        destroyed = true;

        // clear queue
        CopyOnWriteArrayList queue = downloadQueue;

        if (queue.size() > 0) {
            queue.clear();
        }

        // cancel the notification
        if (!foregroundShown) {
            // Notification id 9 is the one every notification method in this class posts.
            notificationManager.cancel(9);
        }

        if (currentDisposable != null && !currentDisposable.isDisposed()) {
            RxUtil.dispose(currentDisposable);
        }

        if (downloadDisposable != null) {
            downloadDisposable.shutdown();
            downloadDisposable = null;
        }

        // Reset before super.onDestroy so other components no longer see the service as running.
        running = false;
        super.onDestroy();
    }

    // dispatch on the task type
    private OptionalCompat<Boolean> runTask(BookRecord task) {
        if (task.getType() == 1) {
            downloadVolume(task);
        } else if (task.getType() == 2) {
            downloadBookPages(task);
        } else if (task.getType() == 3) {
            downloadVolumeInfo(task);
        } else if (task.getType() == 4) {
            fetchSubscriptions(task);
        } else if (task.getType() == 5) {
            downloadSample(task);
        } else if (task.getType() == 6) {
            syncProducts(task, false);
        } else if (task.getType() == 7) {
            syncProducts(task, true);
        } else if (task.getType() == 8) {
            syncUpdates(task);
        } else if (task.getType() == 9) {
            fetchNewEntries(task);
        } else if (task.getType() == 10) {
            downloadFile(task);
        } else if (task.getType() == 11) {
            refreshLocalIcons(task);
        } else if (task.getType() == 12) {
            checkServerStatus(task);
        } else if (task.getType() == 13) {
            notifyTaskUi(task);
        }

        return OptionalCompat.ofNullable(Boolean.TRUE);
    }

    /**
     * Picks the first prioritized record, else the first background one, else the queue head.
     * Example: for the queue [A, B background, C prioritized] it picks C. Both observer outcomes
     * remove the record and post an update with refresh true, which calls back into startNextTask
     * for the next record.
     */
    private void startNextTask() {
        BookRecord task = null;

        // process prioritized downloads first
        if (downloadQueue.size() > 0) {
            for (int i = 0; i < downloadQueue.size(); i++) {
                BookRecord queuedTask = (BookRecord) downloadQueue.get(i);

                if (queuedTask.prioritized) {
                    task = queuedTask;
                    break;
                }
            }

            // next process downloads kicked off by other downloads
            if (task == null) {
                for (int i = 0; i < downloadQueue.size(); i++) {
                    BookRecord queuedTask = (BookRecord) downloadQueue.get(i);

                    if (queuedTask.background) {
                        task = queuedTask;
                        break;
                    }
                }
            }

            // otherwise just process later whatever
            if (task == null) {
                task = (BookRecord) downloadQueue.get(0);
            }
        }

        // Empty queue: nothing to run, and the scheduler is not created.
        if (task == null) {
            return;
        }

        if (downloadDisposable == null) {
            // One worker thread from newWorkerThread serves every task for the life of this
            // instance.
            downloadDisposable = Schedulers.from(Executors.newSingleThreadScheduledExecutor(runnable -> newWorkerThread(runnable)));
        }

        // run the task on the worker scheduler
        final BookRecord current = task;

        // Subscribing and observing on the same scheduler runs runTask and the observer callbacks
        // on the worker thread.
        Single.fromCallable(() -> runTask(current))
                .subscribeOn(downloadDisposable)
                .observeOn(downloadDisposable)
                .subscribe(new SingleObserver<OptionalCompat<Boolean>>() {
                    @Override public void onSubscribe(Disposable disposable) {
                        // Recorded so that postProgress with refresh false does not start a second
                        // task while this one is running.
                        currentDisposable = disposable;
                    }

                    @Override public void onSuccess(OptionalCompat<Boolean> complete) {
                        currentDisposable = null;

                        // The record leaves the queue here, while its asynchronous work may still
                        // be reporting through updateTaskProgress.
                        downloadQueue.remove(current);

                        postProgress(current.sku, 1.0f, current.getType(), true, null);
                    }

                    @Override public void onError(final Throwable error) {
                        currentDisposable = null;

                        AppLog.error("DownloadService", error);

                        // something failed, drop the task and continue with the rest
                        downloadQueue.remove(current);

                        // An error is handled exactly like success, so one failing task does not
                        // halt the queue.
                        postProgress(current.sku, 1.0f, current.getType(), true, null);
                    }
                });
    }

    /**
     * Counts every queued record, including the one currently running.
     */
    public static int getQueueSize() {
        return downloadQueue.size();
    }

    /**
     * Central progress sink for all tasks. It posts a progress update, which may start the next
     * task, then refreshes the notification. When currentValue reaches targetValue it counts one
     * task finished, and if finishedCount then equals queuedCount it shows or cancels the
     * notification, posts queueFinished and stops the service. Callers mark completion by passing
     * equal values, usually 1 and 1.
     */
    public void updateTaskProgress(BookRecord task, float currentValue, float targetValue, ProgressListener.ProgressDetail detail) {
        // 0 of 0 is treated as 1 of 1, so it counts as finished and avoids dividing zero by zero
        // below.
        if (currentValue == 0 && targetValue == 0) {
            currentValue = 1.0f;
            targetValue = 1.0f;
        }

        // update the progress state
        postProgress(task.sku, task.getProgress(), task.getType(), false, detail);

        // Overall progress measured in tasks: 2 finished with the current task at 3 of 4 gives
        // 2.75.
        float totalProgress = (float) finishedCount + ((float) currentValue / (float) targetValue);
        // Shows the task's label and its position; with 2 finished of 5 queued it reads 3/5.
        String message = BookRecord.getStatusLabel(this, task.getType()) + getString(R.string.download_queue_separator) + (finishedCount + 1) + "/" + queuedCount;
        boolean downloading = false;
        boolean showFinished = false;

        // look at the first queued task in state 2 or 3
        for (BookRecord queuedTask : downloadQueue) {
            if (queuedTask.state == 2) {
                downloading = true;
                break;
            }

            // A state 3 record also asks for the dismissable finished notice once the queue is
            // done.
            if (queuedTask.state == 3) {
                downloading = true;
                showFinished = true;
                break;
            }
        }

        // update the notification
        if (downloading && !stopped.get()) {
            updateProgressNotification(message, R.string.download, true, totalProgress, queuedCount);
        }

        // if the current work item is complete, update the flag
        if (currentValue >= targetValue) {
            finishedCount++;

            AppLog.verboseIf(false, "DONE: " + finishedCount + "/" + queuedCount);
            // Equality is checked again under the lock because queuedCount may grow between the
            // two checks while DownloadHandler queues a command's tasks.
            if (queuedCount <= finishedCount) {
                AppLog.verboseIf(false, "ABOUT TO START SYNC STOP");
                synchronized(this) {
                    if (queuedCount == finishedCount) {
                        // mark as stopped
                        AppLog.verboseIf(false, "SYNC STOP");
                        stopped.set(true);

                        // finished with all downloads, create a dismissable notification or cancel it
                        if (showFinished) {
                            showForegroundNotification(getString(R.string.download_finished), R.string.download, false);
                            foregroundShown = true;
                        } else {
                            notificationManager.cancel(9);
                        }

                        // update the ui
                        ProgressUpdate update = new ProgressUpdate();
                        update.queueFinished = true;
                        eventBus.post(update);

                        // stop the service
                        stopSelf();
                    }
                }
            }
        }
    }

    /**
     * Posts notification 9 on the download_status_2 channel, opening MainActivity on tap; ongoing
     * makes it non-dismissable and, below Android Q, also promotes the service to the foreground.
     */
    private void showForegroundNotification(String message, int title, boolean ongoing) {
        // create the pending intent
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // From Android S on the pending intent is mutable and below it immutable; both update an
        // existing intent with request code 0.
        int flag = BuildCompat.isAtLeastS() ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent, flag);

        // make sure the channel exists
        NotificationHelper.createChannel("download_status_2", notificationManager);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "download_status_2");
        builder.setContentTitle(getString(title))
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setContentIntent(contentIntent)
                .setWhen(0);

        // set the dismissability
        if (ongoing) {
            builder.setOngoing(true);
            builder.setAutoCancel(false);
        } else {
            builder.setOngoing(false);
            builder.setAutoCancel(true);
        }

        // build the notification
        Notification notification = builder.build();

        // update the notification
        notificationManager.notify(9, notification);

        // only start in the foreground below Android Q
        if (ongoing && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            startForeground(9, notification);
        }
    }

    /**
     * Converts progress in tasks into a percent of the batch: 2.75 of 5 tasks gives 55. The redraw
     * is skipped when percent and message match the last ones, except at 0 percent. The progress
     * bar counts hundredths of a task, so the same example sets max 500 and value 275.
     */
    private void updateProgressNotification(String message, int title, boolean ongoing, float complete, int downloadCount) {
        int currentPercent = (int) ((double) complete / (double) downloadCount * 100);

        if (currentPercent != 0 && currentPercent == lastPercent && AppUtils.nullSafeEquals(message, lastMessage)) {
            return;
        }

        lastMessage = message;

        lastPercent = currentPercent;

        // create the pending intent
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flag = BuildCompat.isAtLeastS() ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent, flag);

        // make sure the channel exists
        NotificationHelper.createChannel("download_status_2", notificationManager);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "download_status_2");
        builder.setContentTitle(getString(title))
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setContentIntent(contentIntent)
                .setWhen(0);

        // set the dismissability
        if (ongoing) {
            builder.setOngoing(true);
            builder.setAutoCancel(false);
        } else {
            builder.setOngoing(false);
            builder.setAutoCancel(true);
        }

        // set the progress meter
        builder.setProgress(
                downloadCount * 100,
                (int) (complete * 100), false);

        // build the notification
        Notification notification = builder.build();

        // update the notification
        notificationManager.notify(9, notification);

        // startForeground is tried until one attempt succeeds; a failure is logged and the flag
        // stays false, so the next update tries again.
        if (!foregroundStarted) {
            try {
                // only start in the foreground below Android Q
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                    startForeground(9, notification);
                }
                foregroundStarted = true;
            } catch (Exception e) {
                AppLog.error("DownloadService", e);
            }
        }

    }

    /**
     * Returns the first queued record matching both filters; a null sku or type matches anything,
     * and a record with a null sku never matches a non-null sku. Example: findTask(null, 4)
     * returns any type 4 task.
     */
    public static BookRecord findTask(String sku, Integer type) {
        for (BookRecord record : downloadQueue) {
            if (sku != null && (record.sku == null || !record.sku.equals(sku))) {
                continue;
            }

            if (type != null && record.getType() != type) {
                continue;
            }

            return record;
        }

        return null;
    }

    public static boolean isQueued(String sku, Integer type) {
        return findTask(sku, type) != null;
    }

    /**
     * Type 2: runs LibraryDataStore.deleteVolumeData and mirrors its reports into the record and
     * updateTaskProgress; the task counts finished on the report where current equals total.
     */
    private void downloadBookPages(BookRecord book) {
        LibraryDataStore.deleteVolumeData(this, book.sku, new ProgressListener() {
            @Override
            public boolean onProgress(float current, float total, ProgressListener.ProgressDetail detail) {
                book.setProgress((float) current / (float) total);
                updateTaskProgress(book, current, total, detail);

                return true;
            }
        });
    }

    /**
     * Type 1: reports 0 of 1 first so the notification shows, then refreshes stale files. On
     * completion it queues the type 10 follow-up before counting this task finished, so
     * queuedCount grows first and the service cannot stop in between.
     */
    private void downloadVolume(BookRecord book) {
        book.state = 3;
        updateTaskProgress(book, 0, 1, null);

        ProgressListener listener = new ProgressListener() {
            @Override
            public boolean onProgress(float currentValue, float targetValue, ProgressListener.ProgressDetail detail) {
                book.setProgress((float) currentValue / (float) targetValue);

                if (currentValue == targetValue) {
                    requeueDownload(book);
                }

                updateTaskProgress(book, currentValue, targetValue, detail);

                return true;
            }
        };

        LibraryDataStore.refreshStaleFiles(this, book, listener);
    }

    /**
     * Copies the record as a type 10 file download at zero progress, whose prioritized flag
     * follows the original's force flag; skipped if a type 10 task for that sku is queued.
     */
    private void requeueDownload(BookRecord original) {
        if (isQueued(original.sku, 10)) {
            return;
        }

        BookRecord requeuedRecord = new BookRecord(original);
        requeuedRecord.setProgress(0);
        requeuedRecord.setType(10);
        requeuedRecord.prioritized = requeuedRecord.force;

        enqueueTask(requeuedRecord);
    }

    /**
     * Builds a type 1 volume record at zero progress in state 3; prioritized also sets force and
     * refresh. Skipped if a type 1 task for the sku is queued.
     */
    final void queueVolumeDownload(String sku, String volumeName, boolean prioritized) {
        if (isQueued(sku, 1)) {
            AppLog.verboseIf(false, "Skipping already downloading: " + sku);
            return;
        }

        BookRecord record = new BookRecord();
        record.sku = sku;
        record.title = volumeName;
        record.setType(1);
        record.image = "book.png";
        record.type = "volume";
        record.lastPage = -1;
        record.setProgress(0);
        record.prioritized = prioritized;
        record.force = prioritized;
        record.refresh = prioritized;
        record.state = 3;
        enqueueTask(record);
    }

    /**
     * Type 12: fetches rentals, replaces the stored active subscriptions and rentals, and saves
     * server_time as serverCheckDate. A failed response and bad JSON both report 1 of 1, so the
     * task counts finished either way.
     */
    private void checkServerStatus(BookRecord task) {
        task.state = 2;
        updateTaskProgress(task, 0, 1, null);

        final BookRecord book = task;

        WebApi.fetchRentals(this, new WebApi.Callback() {
            @Override public void onComplete(int responseCode, Object responseData) {
                RegistrationResult.AppApiResponse response = (RegistrationResult.AppApiResponse) responseData;

                if (response.isError() || !response.isSuccess()) {
                    updateTaskProgress(book, 1, 1, null);
                    return;
                }

                try {
                    JSONObject object = new JSONObject(response.body);
                    JSONArray activeSubscriptions = object.optJSONArray("active_subscriptions");
                    JSONArray rentals = object.optJSONArray("rentals");
                    String serverTime = BundleJsonUtils.optString(object, "server_time");

                    LibraryDataStore.replaceActiveSubscriptions(DownloadService.this, activeSubscriptions);
                    LibraryDataStore.replaceRentals(DownloadService.this, rentals);
                    LibraryDataStore.saveUserInfo(DownloadService.this, "serverCheckDate", serverTime);

                    updateTaskProgress(book, 1, 1, null);
                } catch (JSONException e) {
                    updateTaskProgress(book, 1, 1, null);
                    AppLog.errorMessage(e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Type 11: for each stored graphic name other than an empty one and book.png, downloads
     * name.png synchronously when there is no local file record, no stored cover date, or the two
     * dates differ. Every name reports, skipped ones included: 4 names report 1/4 up to 4/4, and
     * the last report finishes the task.
     */
    private void refreshLocalIcons(BookRecord task) {
        task.setProgress(0);
        ArrayList<String> iconNames = LibraryDataStore.getGraphics(this);
        int totalIcons = iconNames.size();

        // An empty list reports 1 of 1 at once, since the loop would never produce a final report.
        if (totalIcons == 0) {
            // no data to process
            task.setProgress(1);
            updateTaskProgress(task, 1, 1, null);
            return;
        }

        int checkedCount = 0;

        for (String iconBase : iconNames) {
            // download the icon again if its stored date is missing or differs
            if (iconBase.length() > 0 && !AppUtils.nullSafeEquals(iconBase, "book.png")) {
                String filename = iconBase + ".png";
                LibraryDataStore.FileRecord fileRecord = LibraryDataStore.loadFileRecord(this, filename, false, false, false, false);
                String localServerDate = LibraryDataStore.getCoverDateModified(this, iconBase);

                if (fileRecord == null || localServerDate == null || !AppUtils.nullSafeEquals(localServerDate, fileRecord.fileRow.getAsString("date_modified"))) {
                    WebApi.downloadFileSync(this, filename, true, false);
                }
            }

            checkedCount++;
            task.setProgress((float) checkedCount / (float) totalIcons);
            updateTaskProgress(task, (float) checkedCount, iconNames.size(), null);
        }
    }

    /**
     * Type 9: only the report where current equals target reaches updateTaskProgress, and only
     * then is the stored prefix check date moved to now.
     */
    private void fetchNewEntries(BookRecord task) {
        // fetch availability dates from the webapi
        WebApi.fetchAvailablePrefixes(this, AppState.getPrefixLastCheckedDate(), 0, 10, new ProgressListener() {
            @Override
            public boolean onProgress(float currentValue, float targetValue, ProgressDetail detail) {
                if (currentValue == targetValue) {
                    updateTaskProgress(task, 1, 1, detail);

                    // all work complete, save the new checked date
                    AppState.setPrefixLastCheckedDate(DateFormats.dateTimeFormat.format(new Date()));
                }

                return true;
            }
        });
    }

    /**
     * Type 7 (downloadUpdates true) walks every book and queues a volume download for each with
     * file_updates above 0; type 6 fetches page updates per volume from its max_date. The task
     * counts finished on the report where batchProgress equals batchSize. With no rows the first
     * report is 0 of 0, which updateTaskProgress treats as finished.
     */
    private void syncProducts(final BookRecord task, boolean downloadUpdates) {
        ArrayList<ContentValues> localProducts;
        int localProductCount;

        final BookRecord book = task;

        if (downloadUpdates) {
            localProducts = LibraryDataStore.getBookList(this, null, null);
        } else {
            localProducts = LibraryDataStore.getVolumeMaxDates(this, book.sku);
        }

        localProductCount = localProducts.size();
        batchSize = localProductCount;
        batchProgress = 0;
        task.state = 2;
        updateTaskProgress(book, 0, batchSize, null);

        // sync product details and download any new product updates
        for (final ContentValues row : localProducts) {
            // A row whose sku already has a type 3 task queued is counted without a report of its
            // own, so a later row's report carries the total forward.
            if (!downloadUpdates && isQueued(row.getAsString("sku"), 3)) {
                batchProgress++;
                continue;
            }

            if (downloadUpdates) {
                if (row.getAsInteger("file_updates") > 0) {
                    String volumeName = LibraryDataStore.refreshVolumeTitles(this, row.getAsString("sku"));
                    queueVolumeDownload(row.getAsString("sku"), volumeName, false);
                    batchProgress++;
                    updateTaskProgress(book, (float) batchProgress, (float) batchSize, null);
                } else {
                    batchProgress++;
                    updateTaskProgress(book, (float) batchProgress, (float) batchSize, null);
                }
            } else {
                // fetch page updates for the volume
                ProgressListener listener = new ProgressListener() {
                    @Override
                    public boolean onProgress(float currentValue, float targetValue, ProgressListener.ProgressDetail detail) {
                        // Per-volume progress is posted with refresh false, which can also start
                        // the next queued task.
                        postProgress(row.getAsString("sku"), 1, task.getType(), false, detail);

                        if (currentValue == targetValue) {
                            batchProgress++;
                            updateTaskProgress(book, (float) batchProgress, (float) batchSize, detail);
                        }

                        return true;
                    }
                };

                WebApi.fetchPages(this, row.getAsString("max_date"), row.getAsString("sku"), 0, 20, -1, listener);
            }
        }
    }

    /**
     * Type 8: forwards every report of the volume fetch since the stored check date. On the final
     * report, if no sample was downloaded before and the network is up, each comma-separated
     * sample sku is queued as a purchased volume with purchase type 1; the flag is set only when a
     * sample list exists.
     */
    private void syncUpdates(BookRecord book) {
        book.state = 2;

        final BookRecord task = book;
        final String last_checked_date = AppState.getVolumeLastCheckedDate();

        WebApi.fetchVolumes(this, mainHandler, last_checked_date, 0, 10, true, true, new ProgressListener() {
            @Override
            public boolean onProgress(float currentValue, float targetValue, ProgressDetail detail) {
                updateTaskProgress(task, currentValue, targetValue, detail);

                if (currentValue == targetValue) {
                    if (!AppState.isDownloadedSampleNew() && AppUtils.isNetworkConnected(DownloadService.this)) {
                        String skus = AppState.getSampleSku();

                        if (skus != null) {
                            String[] skuArray = skus.split(",");

                            for (String sku : skuArray) {
                                String title = LibraryDataStore.refreshVolumeTitles(DownloadService.this, sku);
                                queuePurchasedVolume(sku, title, 1, false, false);
                            }

                            AppState.setDownloadedSampleNew(true);
                        }
                    }
                }

                return true;
            }
        });
    }

    /**
     * Queues one type 8 task. Without downloadNow, a stored database version other than 16 clears
     * the saved date, which forces the check, and 16 is then stored; otherwise the same 12-hour
     * rule as queueSubscriptionRefresh applies.
     */
    private void queueSubscriptionDates(boolean downloadNow) {
        if (isQueued(null, 8)) {
            return;
        }

        if (!downloadNow) {
            Date currentDate = new Date();
            String lastDateString = AppState.getVolumeLastCheckedDate();
            int lastDbVersion = AppState.getVolumeLastCheckedDbVersion();

            if (lastDbVersion != 16) {
                lastDateString = null;
                AppState.setVolumeLastCheckedDate(null);
            }

            AppState.setVolumeLastCheckedDbVersion(16);

            if (lastDateString != null) {
                try {
                    Date lastDate = DateFormats.dateTimeFormat.parse(lastDateString);
                    Calendar previousTime = Calendar.getInstance();
                    previousTime.setTime(currentDate);
                    previousTime.add(Calendar.HOUR, -12);
                    Date previousDate = previousTime.getTime();

                    if (lastDate.before(previousDate)) {
                        downloadNow = true;
                    }
                } catch (ParseException e) {
                    downloadNow = true;
                }
            } else {
                downloadNow = true;
            }
        }

        if (downloadNow) {
            BookRecord record = new BookRecord();
            record.state = 2;
            record.setType(8);
            enqueueTask(record);
        }
    }

    /**
     * Type 4: fetches subscription data page by page, saves the task record under the returned
     * title and sku, and hands each page to processSubscriptionPage. While start plus limit is
     * below total, the same callback requests the next page at start plus the items received; the
     * last page reports 1 of 1 and saves the check date. Example: total 70 and limit 30 fetch
     * pages at 0, 30 and 60.
     */
    private void fetchSubscriptions(BookRecord book) {
        book.state = 2;
        updateTaskProgress(book, 0, 1, null);

        final BookRecord task = book;

        WebApi.fetchDafYomi(this, 0, 30, new WebApi.Callback() {
            @Override public void onComplete(int responseCode, final Object responseData) {
                RegistrationResult.AppApiResponse response = (RegistrationResult.AppApiResponse) responseData;

                if (response.isError() || !response.isSuccess()) {
                    updateTaskProgress(task, 1, 1, null);
                    return;
                }

                try {
                    JSONObject object = new JSONObject(response.body);
                    int total = object.getInt("total");

                    if (total == 0) {
                        // no data to process
                        updateTaskProgress(task, 1, 1, null);
                        return;
                    }


                    String title = object.getString("title");
                    String sku = object.getString("product_id");
                    String ownershipType = object.getString("ownership_type");
                    // Only "rental" maps to 2; every other ownership type maps to 0.
                    int purchaseType = ownershipType.equals("rental") ? 2 : 0;

                    task.title = title;
                    task.sku = sku;
                    task.type = "subscription";
                    task.image = "subscription.png";

                    // Posted with refresh false, which can start the next queued task.
                    postProgress(sku, task.getProgress(), task.getType(), false, null);
                    LibraryDataStore.saveBookRecord(DownloadService.this, task, new Date(), -1);

                    JSONObject dafs = object.getJSONObject("dafs");
                    JSONArray extraFiles = object.getJSONArray("extra_files");
                    JSONArray completedVolumes = object.getJSONArray("completed_volumes");
                    int start = object.getInt("start");
                    int limit = object.getInt("limit");
                    int pageCount = dafs.length();
                    processSubscriptionPage(DownloadService.this, dafs, extraFiles, completedVolumes,
                            purchaseType, task, start, total);

                    if (start + limit < total) {
                        WebApi.fetchDafYomi(DownloadService.this, start + pageCount, limit, this);
                    } else {
                        updateTaskProgress(task, 1, 1, null);
                        AppState.setDafYomiLastCheckedDate(DateFormats.dateTimeFormat.format(new Date()));
                    }
                } catch (JSONException e) {
                    updateTaskProgress(task, 1, 1, null);
                    AppLog.errorMessage(e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Syncs one page of dafs, brings each listed file up to date, downloads the extra files, then
     * saves and queues completed volumes whose skus are orphans locally. Progress counts from
     * start over total plus 2: with start 0, total 10 and 10 dafs it reports 1/12 up to 10/12,
     * then 11/12 after the volume step, so these reports do not finish the task. An exception
     * reports 1 of 1.
     */
    private void processSubscriptionPage(Context context, JSONObject dafs, JSONArray extraFiles, JSONArray completedVolumes,
                                         int purchaseType, BookRecord task, int start, int total) {
        try {
            // dafs is an object keyed by name; its values are listed in the order of names().
            JSONArray dafList = dafs.toJSONArray(dafs.names());

            LibraryDataStore.syncPages(context, dafList, purchaseType);

            // update the files
            int count = start;
            float totalCount = total + 2;

            for (int i = 0; i < dafList.length(); i++) {
                JSONObject data = dafList.getJSONObject(i);

                LibraryDataStore.ensureFileUpToDate(context, data.getString("filename"), data.getString("file_date_modified"));

                count++;
                float progress = (float) count / (float) totalCount;
                task.setProgress(progress);
                updateTaskProgress(task, count, totalCount, null);
            }

            // download additional files saved in metadata
            if (extraFiles != null && extraFiles.length() > 0) {
                for (int i = 0; i < extraFiles.length(); i++) {
                    String filename = extraFiles.getString(i);

                    // fetch the file
                    WebApi.downloadFileSync(context, filename, false, false);
                }
            }

            // load the list of orphan skus
            ArrayList orphanSkus = LibraryDataStore.getOrphanSkus(context);
            ArrayList<BookRecord> prioritizedBooks = new ArrayList<BookRecord>();

            // collect completed volumes that are orphaned locally
            for (int i = 0; i < completedVolumes.length(); i++) {
                String sku = completedVolumes.getString(i);

                if (orphanSkus.contains(sku)) {
                    String title = LibraryDataStore.refreshVolumeTitles(context, sku);
                    // State 3 on the subscription task can make updateTaskProgress show the
                    // finished notice when the queue ends.
                    task.state = 3;

                    BookRecord record = new BookRecord();
                    record.setProgress(1);
                    record.title = title;
                    record.sku = sku;
                    record.setType(1);
                    record.type = "volume";
                    record.image = "book.png";
                    record.lastPage = LibraryDataStore.getLastPage(context, sku);

                    prioritizedBooks.add(record);
                }
            }

            // save the records
            for (BookRecord savedRecord : prioritizedBooks) {
                LibraryDataStore.saveBookRecord(context, savedRecord, new Date(), -1);
            }

            // queue the volumes for download
            for (BookRecord savedRecord : prioritizedBooks) {
                // Purchase type 0 and not prioritized, so each volume is queued as a background
                // type 3 task.
                queuePurchasedVolume(savedRecord.sku, savedRecord.title, 0, false, false);
            }

            count++;
            float progress = (float) count / (float) totalCount;
            task.setProgress(progress);
            updateTaskProgress(task, count, totalCount, null);
        } catch (Exception e) {
            AppLog.logException(e);

            updateTaskProgress(task, 1, 1, null);
        }
    }

    /**
     * Type 5: fetches the page named by pageId, which queuePartialDownload filled;
     * PageListCallback handles the result and turns this record into a type 1 volume.
     */
    private void downloadSample(BookRecord book) {
        book.state = 3;
        updateTaskProgress(book, 0, 1, null);

        // fetch the page data
        WebApi.fetchPage(this, book.pageId, new PageListCallback(this, book));
    }

    /**
     * Type 10: downloads the extra files for the sku, mirroring every report into the record and
     * updateTaskProgress.
     */
    private void downloadFile(BookRecord book) {
        book.setProgress(0);

        // fetch the file
        WebApi.downloadExtraFiles(this, book.sku, new ProgressListener() {
            @Override
            public boolean onProgress(float currentValue, float targetValue, ProgressDetail detail) {
                book.setProgress((float) currentValue / (float) targetValue);
                updateTaskProgress(book, currentValue, targetValue, detail);

                return true;
            }
        });
    }

    /**
     * Type 3: fetches the volume's pages; DownloadCompleteListener handles the progress and the
     * follow-up on completion.
     */
    private void downloadVolumeInfo(BookRecord record) {
        record.state = 3;
        updateTaskProgress(record, 0, 1, null);

        // fetch the page data
        WebApi.fetchPages(this, null, record.sku, 0, 20, 0, new DownloadCompleteListener(this, record));
    }

    @Override public IBinder onBind(Intent intent) {
        // binding is not supported
        return null;
    }

    public static boolean isDialogShowing() {
        return dialogShowing.get();
    }

    /**
     * Moves the queue and publishes a ProgressUpdate. With refresh false, a progress report, a
     * task starts only when none is running; with refresh true, sent after runTask returned, one
     * starts regardless. Nothing starts after onDestroy or after the queue was counted finished.
     * The title parameter carries a sku.
     */
    private void postProgress(String title, float progress, int type, boolean refresh, ProgressListener.ProgressDetail detail) {
        // start the next task unless the service is stopping or a task is still running
        if (!destroyed && !stopped.get()) {
            if (!refresh) {
                if (currentDisposable == null || currentDisposable.isDisposed()) {
                    startNextTask();
                }
            } else {
                startNextTask();
            }
        }

        ProgressUpdate update = new ProgressUpdate();
        update.sku = title;
        update.progress = progress;
        update.status = type;
        update.completed = refresh;
        // Read after any removal by the caller, so a completed update already excludes the
        // finished record.
        update.queueSize = downloadQueue.size();
        update.downloadSize = (detail == null) ? null : detail.remaining;

        eventBus.post(update);
    }

    /**
     * Type 13: hands the record to the learning-plan sync; this method reports no progress for the
     * task itself.
     */
    private void notifyTaskUi(final BookRecord book) {
        MyApplication app = MyApplication.fromContext(this);
        LearningPlanSyncService.getInstance(app.getDataHelper()).runSync(this, book);
    }

    /**
     * Event posted on eventBus: status holds the task type, completed is true once the record left
     * the queue, queueFinished marks the final event after every task was counted, and
     * downloadSize is null when no detail was given.
     */
    public static class ProgressUpdate {
        public Integer downloadSize;
        public String sku;
        public int status;
        public float progress;
        public int queueSize;
        public boolean queueFinished;
        public boolean completed;
    }

    /**
     * Stores the given value in pageId for downloadSample; the record's sku is left unset.
     */
    private void queuePartialDownload(String sku) {
        if (isQueued(sku, 5)) {
            return;
        }

        BookRecord record = new BookRecord();
        record.state = 3;
        record.pageId = sku;
        record.title = "";
        record.type = "partial";
        record.setType(5);
        record.image = "book.png";
        enqueueTask(record);
    }

    /**
     * Queues one type 7 task, which syncProducts runs with downloadUpdates true.
     */
    private void queueLibrarySync() {
        if (isQueued(null, 7)) {
            return;
        }

        BookRecord record = new BookRecord();
        record.state = 2;
        record.setType(7);
        enqueueTask(record);
    }

    /**
     * Queues a type 2 task for the sku unless one for that sku is queued.
     */
    private void queueBookPages(String sku) {
        if (isQueued(sku, 2)) {
            return;
        }

        BookRecord record = new BookRecord();
        record.state = 2;
        record.sku = sku;
        record.image = "book.png";
        record.setType(2);
        enqueueTask(record);
    }

    /**
     * Saves the book record stamped with the current time; a preempted record passes 3 as the
     * previous type, any other passes -1.
     */
    private OptionalCompat<Boolean> runPurchaseDownload(BookRecord book) {
        Date purchaseDate = new Date();
        Boolean preempted = book.preempted;
        int previousType = (preempted != null && preempted.booleanValue()) ? 3 : -1;
        LibraryDataStore.saveBookRecord(DownloadService.this, book, purchaseDate, previousType);

        return OptionalCompat.ofNullable(true);
    }

    /**
     * If any task for the sku is already queued, nothing new is added; a prioritized request
     * instead marks the first type 3 task for that sku prioritized, so startNextTask picks it
     * first. Otherwise a type 3 record is built in state 3, purchase type 3 marks it preempted,
     * and a request that is not prioritized becomes a background task.
     */
    private void queuePurchasedVolume(final String sku, final String title, final int purchaseType, final boolean prioritized, final boolean force) {
        if (isQueued(sku, null)) {
            if (prioritized) {
                // already queued, elevate its priority
                for (final BookRecord record : downloadQueue) {
                    // Same sku filter as findTask.
                    if (sku != null && (record.sku == null || !record.sku.equals(sku))) {
                        continue;
                    }

                    if (record.getType() == 3) {
                        record.prioritized = true;
                        break;
                    }
                }
            }

            AppLog.verboseIf(false, "Skipping already downloading");
            return;
        }

        final BookRecord book = new BookRecord();
        book.sku = sku;
        book.title = title;
        book.type = "volume";
        book.setType(3);
        book.lastPage = -1;
        book.setProgress(0);
        book.state = 3;

        if (purchaseType == 3) {
            book.preempted = Boolean.TRUE;
        }

        book.prioritized = prioritized;
        book.background = !prioritized;
        book.force = force;

        // save the record
        Single
                .fromCallable(() -> runPurchaseDownload(book))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<OptionalCompat<Boolean>>() {
                    @Override public void onSubscribe(Disposable disposable) {}

                    @Override public void onSuccess(OptionalCompat<Boolean> value) {}

                    @Override public void onError(Throwable error) {
                        AppLog.error("DownloadService", error);
                    }
                });

        enqueueTask(book);

        AppLog.verboseIf(false, book.getDebugString());
    }

    /**
     * Queues one type 6 task with no sku, which syncProducts runs with downloadUpdates false.
     */
    private void queueCatalogSync() {
        if (isQueued(null, 6)) {
            return;
        }

        BookRecord record = new BookRecord();
        record.state = 2;
        record.setType(6);
        enqueueTask(record);
    }

    /**
     * Queues a type 6 task for one sku unless one for that sku is queued.
     */
    private void queueProductSync(String sku) {
        if (isQueued(sku, 6)) {
            return;
        }

        BookRecord record = new BookRecord();
        record.setType(6);
        record.sku = sku;
        record.state = 2;
        enqueueTask(record);
    }

    /**
     * Queues one type 9 task; without downloadNow it uses the same 12-hour rule as
     * queueSubscriptionRefresh, applied to the stored prefix check date.
     */
    private void queueDateSync(boolean downloadNow) {
        if (isQueued(null, 9)) {
            return;
        }

        if (!downloadNow) {
            Date currentDate = new Date();
            String lastDateString = AppState.getPrefixLastCheckedDate();

            if (lastDateString != null) {
                try {
                    Date lastDate = DateFormats.dateTimeFormat.parse(lastDateString);
                    Calendar previousTime = Calendar.getInstance();
                    previousTime.setTime(currentDate);
                    previousTime.add(Calendar.HOUR, -12);
                    Date previousDate = previousTime.getTime();

                    if (lastDate.before(previousDate)) {
                        downloadNow = true;
                    }
                } catch (ParseException e) {
                    downloadNow = true;
                }
            } else {
                downloadNow = true;
            }
        }

        if (downloadNow) {
            BookRecord record = new BookRecord();
            record.state = 2;
            record.setType(9);
            enqueueTask(record);
        }
    }

    /**
     * Adds the record unless isSameTask finds one with the same sku and type, counts it in
     * queuedCount, and posts an update, which starts it when nothing is running.
     */
    private void enqueueTask(BookRecord record) {
        // skip re-queuing if an equal task is already in the queue
        CopyOnWriteArrayList queue = downloadQueue;
        BookRecord sameTask = (BookRecord) CollectionUtils.findFirst(queue, task -> isSameTask(record, (BookRecord) task));

        if (sameTask != null) {
            return;
        }

        queue.add(record);
        queuedCount++;

        postProgress(record.sku, record.getProgress(), record.getType(), false, null);
    }

    /**
     * Compares sku and then type through AppUtils.nullSafeEqualsOrDefault, passing true as its
     * last argument.
     */
    private static boolean isSameTask(BookRecord a, BookRecord b) {
        return AppUtils.nullSafeEqualsOrDefault(b.sku, a.sku, true)
                && AppUtils.nullSafeEqualsOrDefault(a.getType(), b.getType(), true);
    }

    /**
     * Non-daemon worker thread; max(MIN_PRIORITY, 3) gives priority 3.
     */
    private static Thread newWorkerThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "DownloadServiceThraed");
        thread.setDaemon(false);
        thread.setPriority(Math.max(Thread.MIN_PRIORITY, 3));
        return thread;
    }

    /**
     * Holds the service weakly, so a message handled after the service was collected is dropped.
     */
    private static class DownloadHandler extends Handler {
        private WeakReference<DownloadService> serviceRef;

        public DownloadHandler(Looper looper, DownloadService service) {
            super(looper);
            serviceRef = new WeakReference<DownloadService>(service);
        }

        @Override public void handleMessage(Message message) {
            Bundle bundle = message.getData();
            // action selects what to queue; data carries the sku or id that action needs.
            int action = bundle.getInt("action");
            String data = bundle.getString("data");

            // process the download
            AppLog.verboseIf(false, "handleMessage: " + action + ": " + data);

            DownloadService service = serviceRef.get();

            if (service == null) {
                return;
            }

            // A command's tasks are all queued before the stop check (updateTaskProgress, under the
            // same lock) can count the first one finished and stop the service in between.
            synchronized (service) {
                handleAction(service, action, data, bundle);
            }
        }

        /**
         * Action 2 with data syncs one product; action 2 without data, and action 7, queue the
         * full set of periodic syncs, with 7 forcing each. Actions 1 and 8 queue a purchased
         * volume, 8 as prioritized and forced. Any other code queues nothing.
         */
        private static void handleAction(DownloadService service, int action, String data, Bundle bundle) {
            switch (action) {
                case 1:
                    String name = LibraryDataStore.refreshVolumeTitles(service, data);
                    int purchaseType = bundle.getInt("purchaseType", -1);
                    service.queuePurchasedVolume(data, name, purchaseType, false, false);
                    break;
                case 2:
                    if (!TextUtils.isEmpty(data)) {
                        service.queueProductSync(data);
                    } else {
                        service.queueCatalogSync();
                        service.queueIconSync();
                        service.queueSubscriptionDates(false);
                        service.queueDateSync(false);
                        service.queueSubscriptionRefresh(false);
                        service.queueServerStatusCheck(false);
                    }
                    break;
                case 3:
                    service.queueSubscriptionRefresh(true);
                    break;
                case 4:
                    service.queuePartialDownload(data);
                    break;
                case 5:
                    service.queueLibrarySync();
                    break;
                case 6:
                    service.queueBookPages(data);
                    break;
                case 7:
                    service.queueCatalogSync();
                    service.queueIconSync();
                    service.queueSubscriptionDates(true);
                    service.queueDateSync(true);
                    service.queueSubscriptionRefresh(true);
                    service.queueServerStatusCheck(true);
                    break;
                case 8:
                    String title = LibraryDataStore.refreshVolumeTitles(service, data);
                    int specificType = bundle.getInt("purchaseType", -1);
                    service.queuePurchasedVolume(data, title, specificType, true, true);
                    break;
                case 9:
                    service.queueServerStatusCheck(true);
                    break;
                case 10:
                    service.queueBackgroundCheck(false);
                    break;
                case 11:
                    service.queueBackgroundCheck(true);
                    break;
            }
        }
    }

    /**
     * Queues a type 12 task if none is queued, whatever downloadNow is.
     */
    private void queueServerStatusCheck(boolean downloadNow) {
        if (isQueued(null, 12)) {
            return;
        }

        BookRecord record = new BookRecord();
        record.state = 2;
        record.setType(12);
        enqueueTask(record);
    }
}
