/*
 * Maps one learning-plan item between its database row, its in-memory fields and the JSON sent to
 * the web API. readFields and writeFields mirror each other over the same column names, and
 * readFields also fills the in-memory match and group keys. toJsonObject writes the same keys but
 * leaves out _id, sync_status and dirty. The filename drives the labels: getBookTitle and
 * getSectionLabel split it on dashes after dropping ".xml".
 */
package app.model2;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import app.db.BaseModel;
import app.db.ModelDbHelper;
import app.db.ModelIdHelper;
import app.db.TypedReader;
import app.db.TypedWriter;

/**
 * One scheduled section of a learning plan (a LEARNING_PLAN_ITEM row, or an item of the server's
 * learning_plan_items list: both use the same keys). scheduledDate is the ISO day (yyyy-MM-dd)
 * the section is set for; completeDate is set once it was learned.
 */
public class LearningPlanItem extends BaseModel implements ModelDbHelper.Persistable {
    /**
     * The local _id, reached through getId and setId. learningPlanItemId is the id that also goes
     * to the server in toJsonObject.
     */
    public Integer rowId;
    public String learningPlanItemId;
    public String learningPlanId;
    public String scheduledDate;
    public String completeDate;
    public String filename;
    public String dateModified;
    /**
     * Boxed types: null stands for a missing or null column, so these must be checked before
     * unboxing.
     */
    public Boolean deleted;
    public Integer perPage;
    public Integer totalPage;
    public String rangeType;
    public String learningType;
    public Integer sortOrder;
    public Boolean syncStatus;
    /** Changed here and not yet saved. */
    public Boolean dirty;
    /**
     * In memory only: the id items are matched by (learningPlanItemId) and the key they are grouped
     * by, the filename: LearningPlan groups a daf's amudim by it less its last character and a
     * Mishnah chapter by its first 13 characters ("mis-org-01-02").
     */
    public String itemId;
    public String groupKey;

    public LearningPlanItem() {
    }

    @Override
    protected void readFields(TypedReader reader) {
        super.readFields(reader);
        rowId = reader.readInteger("_id");
        learningPlanItemId = reader.readString("learning_plan_item_id");
        learningPlanId = reader.readString("learning_plan_id");
        scheduledDate = reader.readString("date");
        completeDate = reader.readString("complete_date");
        filename = reader.readString("filename");
        dateModified = reader.readString("date_modified");
        deleted = reader.readBoolean("is_deleted");
        perPage = reader.readInteger("per_page");
        totalPage = reader.readInteger("total_page");
        rangeType = reader.readString("range_type");
        learningType = reader.readString("learning_type");
        sortOrder = reader.readInteger("sort_order");
        syncStatus = reader.readBoolean("sync_status");
        dirty = reader.readBoolean("dirty");
        // Copied at read time only. Later changes to learningPlanItemId or filename do not update
        // these keys, and writeFields does not store them.
        itemId = learningPlanItemId;
        groupKey = filename;
    }

    @Override
    protected void writeFields(TypedWriter writer) {
        super.writeFields(writer);
        writer.putInteger("_id", rowId);
        writer.putString("learning_plan_item_id", learningPlanItemId);
        writer.putString("learning_plan_id", learningPlanId);
        writer.putString("date", scheduledDate);
        writer.writeString("complete_date", completeDate);
        writer.putString("filename", filename);
        writer.putString("date_modified", dateModified);
        writer.putBoolean("is_deleted", deleted);
        writer.putInteger("per_page", perPage);
        writer.putInteger("total_page", totalPage);
        writer.putString("range_type", rangeType);
        writer.putString("learning_type", learningType);
        writer.putInteger("sort_order", sortOrder);
        writer.putBoolean("sync_status", syncStatus);
        writer.putBoolean("dirty", dirty);
    }

    @Override
    public Integer getId() {
        return rowId;
    }

    @Override
    public void setId(Integer id) {
        rowId = id;
    }

    @Override
    public void setRowId(Long id) {
        // Converting the Long id is left to ModelIdHelper.
        ModelIdHelper.setRowId(this, id);
    }

    public String getDate() {
        return scheduledDate;
    }

    /** The scheduled date as a Date, or null when it can't be parsed. */
    public java.util.Date getDate(Context context) {
        try {
            // Strict day pattern with Locale.US, so the digits parse the same under any device
            // locale. A new formatter is made on each call.
            return scheduledDate == null ? null : new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).parse(scheduledDate);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    public boolean isCompleted() {
        // An empty completeDate counts as not completed, the same as null.
        return !TextUtils.isEmpty(completeDate);
    }

    /** A whole section: not one part of a section split over several days. */
    public boolean isUnique() {
        // Example: perPage 2 with totalPage 5 is one part of a split section, so false. perPage 5
        // with totalPage 5, or either value unknown, gives true.
        return perPage == null || totalPage == null || perPage >= totalPage;
    }

    /**
     * The book part of the filename ("tal-bav-eng-berachos-002a" gives "berachos"), or the
     * whole filename. plan is the LearningPlan asking (not needed for the label).
     */
    public String getBookTitle(Context context, Object plan) {
        // Example: "tal-bav-eng-bava_kamma-002a.xml" splits into five parts and gives "bava
        // kamma". A name with fewer than five parts is returned whole, ".xml" included.
        String[] parts = filename == null ? new String[0] : filename.replace(".xml", "").split("-");
        if (parts.length >= 5) {
            return parts[3].replace('_', ' ');
        }
        return filename == null ? "" : filename;
    }

    /** The section part of the filename ("002a"), or the whole filename. */
    public String getSectionLabel(Context context, Object plan) {
        if (filename == null) {
            return "";
        }
        String base = filename.replace(".xml", "");
        // A name without a dash is returned whole, less ".xml".
        int dash = base.lastIndexOf('-');
        return dash >= 0 ? base.substring(dash + 1) : base;
    }

    /** The item as the learning-plan web API takes it. */
    public JsonObject toJsonObject() {
        JsonObject json = new JsonObject();
        // Gson's addProperty stores a null field as JSON null rather than leaving the key out.
        json.addProperty("learning_plan_item_id", learningPlanItemId);
        json.addProperty("learning_plan_id", learningPlanId);
        json.addProperty("date", scheduledDate);
        json.addProperty("complete_date", completeDate);
        json.addProperty("filename", filename);
        json.addProperty("date_modified", dateModified);
        // "1"/"0" as LearningPlan sends it: the sync creates a server item locally only when is_deleted is "0"
        json.addProperty("is_deleted", deleted != null && deleted ? "1" : "0");
        json.addProperty("per_page", perPage);
        json.addProperty("total_page", totalPage);
        json.addProperty("range_type", rangeType);
        json.addProperty("learning_type", learningType);
        json.addProperty("sort_order", sortOrder);
        return json;
    }
}
