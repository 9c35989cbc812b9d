/*
 * Holds one book of the library list, built from a ContentValues row or copied from another
 * record. It also serves as a DownloadService task through the state, pageId, flag and task-type
 * fields. progress and status are private and reached only through their getters and setters,
 * which getDebugString also uses. getStatusLabel turns a status number into a localized string,
 * and formatStatus simply forwards to it.
 */
package app.model2;

import android.content.ContentValues;
import android.content.Context;

import R.AppUtils;

public class BookRecord {
    public String title;
    public String sku;
    public String description;
    /**
     * Read and written only through getProgress and setProgress; getDebugString prints it next to
     * the status.
     */
    private float progress;
    private int status;
    public Integer lastPage;
    public String type;
    public String image;
    public boolean hidden;
    public boolean downloaded;
    public boolean locked;
    public boolean selected;
    public boolean paused;
    public int fileUpdates;
    public int sortOrder;
    public int priority;
    public boolean complete;
    public boolean available;
    public boolean favorite;
    public String subtitle;
    public Boolean isSubscription;
    /** The volume id, which is the book's sku. */
    public String id;
    // As a DownloadService task: its state (2 queued, 3 running), page and flags.
    public int state;
    public String pageId;
    public boolean force;
    public boolean background;
    public boolean preempted;
    public boolean prioritized;
    public boolean refresh;
    private int taskType;

    public BookRecord() {
    }

    /**
     * Maps a status number to a string resource. Statuses 3 and 5 share one label, and 6 and 9
     * share another. 10, 11, 12 and any number outside 1 to 13 fall to the default label, so
     * status 9 shows the same text as status 6, and status 0 shows the default.
     */
    public static CharSequence getStatusLabel(Context context, int status) {
        switch (status) {
            case 1:
                return context.getString(2131886325);
            case 2:
                return context.getString(2131886308);
            case 3:
                return context.getString(2131886326);
            case 4:
                return context.getString(2131886322);
            case 5:
                return context.getString(2131886326);
            case 6:
                return context.getString(2131886232);
            case 7:
                return context.getString(2131886324);
            case 8:
                return context.getString(2131886233);
            case 9:
                return context.getString(2131886232);
            case 10:
            case 11:
            case 12:
            default:
                return context.getString(2131886323);
            case 13:
                return context.getString(2131888091);
        }
    }

    /** The name the library list uses for getStatusLabel. */
    public static CharSequence formatStatus(Context context, int status) {
        return getStatusLabel(context, status);
    }

    public String getDebugString() {
        return "status:" + this.getStatus() + " sku:" + this.sku + " bookTitle:" + this.title + " progress:" + this.progress;
    }

    /** The DownloadService action this task runs (1 to 11). */
    public int getType() {
        return this.taskType;
    }

    public void setType(int taskType) {
        this.taskType = taskType;
    }

    public float getProgress() {
        return this.progress;
    }

    public int getStatus() {
        return this.status;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Reads a ContentValues row. sort_order must be present, because its Integer is unboxed into
     * the int field. last_page, is_subscription and file_updates may be absent.
     */
    public BookRecord(ContentValues values) {
        this.lastPage = values.getAsInteger("last_page");
        this.title = values.getAsString("title");
        this.sku = values.getAsString("sku");
        // id mirrors the sku, so a lookup by either one finds the same book.
        this.id = this.sku;
        this.type = values.getAsString("type");
        this.image = values.getAsString("image");
        this.sortOrder = values.getAsInteger("sort_order");
        this.subtitle = values.getAsString("subtitle");
        // Without the is_subscription key the flag is set to false, not left null.
        boolean hasSubscriptionKey = values.containsKey("is_subscription");
        boolean subscription = false;
        if (hasSubscriptionKey) {
            // the flag may be stored either as the integer 1 or as a boolean
            subscription = AppUtils.nullSafeEquals(1, values.getAsInteger("is_subscription")) || AppUtils.toBoolean(values.getAsBoolean("is_subscription"));
        }

        this.isSubscription = subscription;
        if (values.containsKey("file_updates")) {
            try {
                this.fileUpdates = values.getAsInteger("file_updates");
            } catch (Exception e) {
                // a missing or unreadable value leaves fileUpdates at its default
            }
        }

        // A missing last_page becomes -1, so lastPage is never null after this constructor.
        if (this.lastPage == null) {
            this.lastPage = -1;
        }

    }

    /**
     * Copies the listing fields, progress and status from another record. The task fields (state,
     * pageId, force, background, preempted, prioritized, refresh and the task type) are not copied
     * and keep their defaults of 0, null and false.
     */
    public BookRecord(BookRecord cursor) {
        this.title = cursor.title;
        this.sku = cursor.sku;
        this.id = cursor.id;
        this.description = cursor.description;
        this.progress = cursor.progress;
        this.lastPage = cursor.lastPage;
        this.status = cursor.status;
        this.type = cursor.type;
        this.image = cursor.image;
        this.hidden = cursor.hidden;
        this.downloaded = cursor.downloaded;
        this.locked = cursor.locked;
        this.selected = cursor.selected;
        this.paused = cursor.paused;
        this.fileUpdates = cursor.fileUpdates;
        this.sortOrder = cursor.sortOrder;
        this.priority = cursor.priority;
        this.complete = cursor.complete;
        this.available = cursor.available;
        this.favorite = cursor.favorite;
        this.subtitle = cursor.subtitle;
        this.isSubscription = cursor.isSubscription;
    }
}
