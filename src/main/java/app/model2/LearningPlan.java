/*
 * Models a learning plan that persists through BaseModel's TypedWriter/TypedReader hooks,
 * serializes to a Gson JsonObject, and owns a lazily loaded list of LearningPlanItem objects. The
 * items come from loadItems, from setItems, or from the empty list that getItems creates; the
 * counting, grouping and display methods all read that list, so one of these must run first. The
 * counting code compares each item's scheduledDate with a date string formatted by
 * LearningPlanHelper's isoDateFormat, defaulting to today. It either counts items directly or
 * first groups them by groupKey and counts the groups. buildSpannableLines turns those counts into
 * three styled text lines.
 */
package app.model2;

import R.AppUtils;
import R.CollectionUtils;
import R.StyledTextBuilder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.dormedex.digitallibrary.R;
import com.dormedex.digitallibrary.db.DB_Bnh;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.zenrirex.util.CustomTypefaceSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import app.data.AppState;
import app.data.LearningPlanHelper;
import app.db.BaseModel;
import app.db.ModelDbHelper;
import app.db.ModelIdHelper;
import app.db.TypedReader;
import app.db.TypedWriter;

public class LearningPlan extends BaseModel implements ModelDbHelper.Persistable {
    @SerializedName("_id")
    public Integer rowId;
    @SerializedName("learning_plan_id")
    public String learningPlanId;
    @SerializedName("type")
    public String type;
    @SerializedName("schedule_type")
    public String scheduleType;
    @SerializedName("pace_type")
    public String paceType;
    @SerializedName("title")
    public String title;
    @SerializedName("dedication")
    public String dedication;
    /**
     * The public constructor and saveAndSync set this to true before saving; otherwise it defaults
     * to false.
     */
    @SerializedName("sync_status")
    public Boolean syncStatus = false;
    @SerializedName("is_deleted")
    public Boolean deleted = false;
    @SerializedName("is_archived")
    public Boolean archived = false;
    @SerializedName("date_modified")
    public String dateModified;
    @SerializedName("cycle_type")
    public String cycleType;
    @SerializedName("description")
    public String description;
    @SerializedName("master_plan_name")
    public String masterPlanName;
    @SerializedName("master_plan_link")
    public String masterPlanLink;
    /**
     * transient keeps the items out of Gson serialization. The CopyOnWriteArrayList lets readers
     * iterate while mergeUpdatedItems replaces entries. The field stays null until loadItems,
     * setItems or getItems runs.
     */
    private transient CopyOnWriteArrayList<LearningPlanItem> items;

    /**
     * Each predicate below compares an item's scheduledDate with a date key using
     * AppUtils.compareNullable or nullSafeEquals; several of them have identical bodies.
     */
    private static boolean isBeforeStart(String key, LearningPlanItem item) {
        return AppUtils.compareNullable(item.scheduledDate, key) < 0;
    }

    private static boolean matchesSection(String item, LearningPlanItem plan) {
        return AppUtils.nullSafeEquals(plan.scheduledDate, item);
    }

    private static boolean isAfterStart(String item, LearningPlanItem plan) {
        return AppUtils.compareNullable(plan.scheduledDate, item) > 0;
    }

    private static boolean isBeforeEnd(String item, LearningPlanItem plan) {
        return AppUtils.compareNullable(plan.scheduledDate, item) < 0;
    }

    private static boolean matchesEndKey(String item, LearningPlanItem plan) {
        return AppUtils.nullSafeEquals(plan.scheduledDate, item);
    }

    private static boolean isAfterEnd(String item, LearningPlanItem plan) {
        return AppUtils.compareNullable(plan.scheduledDate, item) > 0;
    }

    private static boolean isAfterAndIncomplete(String item, LearningPlanItem plan) {
        return AppUtils.compareNullable(plan.scheduledDate, item) > 0 && !plan.isCompleted();
    }

    private static boolean matchesDate(String item, LearningPlanItem plan) {
        return AppUtils.nullSafeEquals(plan.scheduledDate, item);
    }

    private static boolean isNotCompleted(LearningPlanItem plan) {
        return !plan.isCompleted();
    }

    private static boolean isBeforeAndIncomplete(String item, LearningPlanItem plan) {
        return AppUtils.compareNullable(plan.scheduledDate, item) < 0 && !plan.isCompleted();
    }

    private static boolean isPending(LearningPlanItem plan) {
        return !plan.isCompleted();
    }

    private static boolean matchesKeyAndIncomplete(String item, LearningPlanItem plan) {
        return AppUtils.nullSafeEquals(plan.scheduledDate, item) && !plan.isCompleted();
    }

    /**
     * Counts individual items rather than groups, walking the whole list on each call.
     */
    private int countCompleted() {
        return CollectionUtils.filter(this.items, plan -> plan.isCompleted()).size();
    }

    private int countNotCompleted() {
        return CollectionUtils.filter(this.items, item -> isPending(item)).size();
    }

    /**
     * A null pStr means today, formatted by the helper chosen with isDailyType. The method counts
     * incomplete items scheduled strictly before that date.
     */
    private int countBeforeIncomplete(Context context, String pStr) {
        String dateStr = pStr == null ? LearningPlanHelper.getInstance(context, isDailyType()).isoDateFormat.format(new Date()) : pStr;
        return CollectionUtils.filter(this.items, item -> isBeforeAndIncomplete(dateStr, item)).size();
    }

    private int countBeforeDate(Context context, String pStr) {
        String dateStr = pStr == null ? LearningPlanHelper.getInstance(context, isDailyType()).isoDateFormat.format(new Date()) : pStr;
        // Counts incomplete items scheduled strictly after the date, using today when pStr is
        // null.
        return CollectionUtils.filter(this.items, item -> isAfterAndIncomplete(dateStr, item)).size();
    }

    private int countMatchingIncomplete(Context context, String pStr) {
        String dateStr = pStr == null ? LearningPlanHelper.getInstance(context, isDailyType()).isoDateFormat.format(new Date()) : pStr;
        // Counts incomplete items scheduled exactly on the date, using today when pStr is null.
        return CollectionUtils.filter(this.items, item -> matchesKeyAndIncomplete(dateStr, item)).size();
    }

    /**
     * Starts from the amud label and replaces it for each known paceType; an unknown or null
     * paceType keeps amud. For an amud plan whose first item has totalPage 2, isAmudMultiPage
     * holds and the result is "1/2 " followed by the amud string.
     */
    private String getTypeLabel(final Context ctx) {
        String label;
        label = ctx.getString(R.string.amud);
        if ("daf".equals(paceType)) {
            label = ctx.getString(R.string.daf);
        } else if ("chapter".equals(paceType)) {
            label = ctx.getString(R.string.chapter);
        } else if ("mishnah".equals(paceType)) {
            label = ctx.getString(R.string.mishnah);
        } else if ("seif".equals(paceType)) {
            label = ctx.getString(R.string.seif);
        } else if ("siman".equals(paceType)) {
            label = ctx.getString(R.string.siman);
        }
        if (isAmudMultiPage()) {
            int startingPage = getStartingPage();
            label = "1" + "/" + startingPage + " " + label;
        }
        return label;
    }

    private boolean isAmudMultiPage() {
        int startingPage = getStartingPage();
        return startingPage > 1 && "amud".equals(paceType);
    }

    private int getStartingPage() {
        // Reads only the first item's totalPage. An empty list or a null totalPage gives 1, which
        // keeps isAmudMultiPage false. items must already be non-null.
        Integer startingPage = (items.size() > 0) ? items.get(0).totalPage : null;
        return startingPage == null ? 1 : startingPage;
    }


    private HashMap groupByDate() {
        // Items that share a groupKey land in one list, in list order; a null groupKey forms its
        // own group, because HashMap accepts a null key.
        HashMap<String, ArrayList<LearningPlanItem>> dates = new HashMap<>();
        ArrayList<LearningPlanItem> dateList;
        for (LearningPlanItem i : this.items) {
            String dateKey = i.groupKey;
            dateList = dates.get(dateKey);
            if (dateList == null) {
                dateList = new ArrayList<>();
            }
            dateList.add(i);
            dates.put(dateKey, dateList);
        }
        return dates;
    }

    // Type "4" groups by the full key, all other types by its first 13 characters
    private HashMap groupByTrimmedDate() {
        HashMap<String, ArrayList<LearningPlanItem>> dates = new HashMap<>();
        ArrayList<LearningPlanItem> dateList;
        for (LearningPlanItem i : this.items) {
            String dateKey;
            if ("4".equals(type)) {
                dateKey = i.groupKey;
            } else {
                // Types other than "4" need a groupKey of at least 13 characters, or substring
                // throws. Two keys that differ only after the 13th character fall into the same
                // group.
                dateKey = i.groupKey.substring(0, 13);
            }
            dateList = dates.get(dateKey);
            if (dateList == null) {
                dateList = new ArrayList<>();
            }
            dateList.add(i);
            dates.put(dateKey, dateList);
        }
        return dates;
    }

    private HashMap groupByDateWithoutSuffix() {
        HashMap<String, ArrayList<LearningPlanItem>> groupedMap = new HashMap<>();
        ArrayList<LearningPlanItem> groupedItems;
        for (LearningPlanItem item : this.items) {
            String fullKey = item.groupKey;
            // Drops the last character, so keys such as "ab1" and "ab2" share the group "ab"; an
            // empty groupKey throws here.
            String withoutSuffix = fullKey.substring(0, fullKey.length() - 1);
            groupedItems = groupedMap.get(withoutSuffix);
            if (groupedItems == null) {
                groupedItems = new ArrayList<>();
            }
            groupedItems.add(item);
            groupedMap.put(withoutSuffix, groupedItems);
        }
        return groupedMap;
    }

    /**
     * Counts groups, not items. A group whose items are all completed adds to total. Any other
     * group adds to remaining, then to each of beforeCount, matchingCount and extraCount for which
     * at least one of its items, completed or not, is scheduled before, on or after the date. One
     * incomplete group with items both before and on the date adds 1 to remaining, beforeCount and
     * matchingCount, so the three date counts can sum to more than remaining.
     */
    public Summary computeSummary(Context context, String dateKey) {
        Boolean isDaily = isDailyType();
        if (dateKey == null) {
            dateKey = LearningPlanHelper.getInstance(context, isDaily).isoDateFormat.format(new Date());
        }
        final String isoDate = dateKey;
        int totalCount = 0;
        int remaining = 0;
        int beforeCount = 0;
        int matchingCount = 0;
        int afterCount = 0;
        HashMap<String, ArrayList<LearningPlanItem>> datesMap = new HashMap();
        // Types "1" and "3" group by the full groupKey; every other type, including unknown ones,
        // goes through groupByTrimmedDate.
        if ("1".equals(type) || "3".equals(type)) {
            datesMap = this.groupByDate();
        } else {
            datesMap = this.groupByTrimmedDate();
        }
        for (String datesMapKey : datesMap.keySet()) {
            ArrayList<LearningPlanItem> keyItems = datesMap.get(datesMapKey);
            ArrayList<LearningPlanItem> completedItems = CollectionUtils.filter(keyItems, item -> item.isCompleted());
            if (keyItems != null && keyItems.size() == completedItems.size()) {
                ++totalCount;
                continue;
            }

            ++remaining;
            ArrayList<LearningPlanItem> beforeItems = CollectionUtils.filter(keyItems, item -> isBeforeStart(isoDate, item));
            ArrayList<LearningPlanItem> equalSectionItems = CollectionUtils.filter(keyItems, item -> matchesSection(isoDate, item));
            ArrayList<LearningPlanItem> greaterSectionItems = CollectionUtils.filter(keyItems, item -> isAfterStart(isoDate, item));
            if (!beforeItems.isEmpty()) {
                ++beforeCount;
            }
            if (!equalSectionItems.isEmpty()) {
                ++matchingCount;
            }
            if (!greaterSectionItems.isEmpty()) {
                ++afterCount;
            }
        }
        return new Summary(totalCount, remaining, beforeCount, matchingCount, afterCount);
    }

    /**
     * Counts the same way as computeSummary, but builds groups per type and applies the date tests
     * only to items whose isUnique() holds. An incomplete group with no unique items adds to
     * remaining but to none of the date counts. A type outside "1" to "4" leaves the map empty and
     * returns all zeros.
     */
    public Summary computeGroupedSummary(Context context, String dateKey) {
        Boolean isDaily = isDailyType();
        if (dateKey == null) {
            dateKey = LearningPlanHelper.getInstance(context, isDaily).isoDateFormat.format(new Date());
        }
        final String isoDate = dateKey;
        int totalCount = 0;
        int remaining = 0;
        int beforeCount = 0;
        int matchingCount = 0;
        int afterCount = 0;
        HashMap<String, ArrayList<LearningPlanItem>> datesMap = new HashMap();
        if ("1".equals(type) || "3".equals(type)) {
            datesMap = this.groupByDateWithoutSuffix();
        } else if ("2".equals(type)) {
            datesMap = this.groupByTrimmedDate();
        } else if ("4".equals(type)) {
            datesMap = this.groupByTrimmedDate();
        }
        for (String datesMapKey : datesMap.keySet()) {
            ArrayList<LearningPlanItem> keyItems = datesMap.get(datesMapKey);
            ArrayList<LearningPlanItem> completedItems = CollectionUtils.filter(keyItems, item -> item.isCompleted());
            ArrayList<LearningPlanItem> uniqueItems = CollectionUtils.filter(keyItems, item -> item.isUnique());

            if (keyItems.size() == completedItems.size()) {
                ++totalCount;
                continue;
            }

            ++remaining;
            ArrayList<LearningPlanItem> beforeItems = CollectionUtils.filter(uniqueItems, item -> isBeforeEnd(isoDate, item));
            ArrayList<LearningPlanItem> equalSectionItems = CollectionUtils.filter(uniqueItems, item -> matchesEndKey(isoDate, item));
            ArrayList<LearningPlanItem> greaterSectionItems = CollectionUtils.filter(uniqueItems, item -> isAfterEnd(isoDate, item));
            if (beforeItems.size() > 0) {
                ++beforeCount;
            }
            if (equalSectionItems.size() > 0) {
                ++matchingCount;
            }
            if (greaterSectionItems.size() > 0) {
                ++afterCount;
            }
        }
        return new Summary(totalCount, remaining, beforeCount, matchingCount, afterCount);
    }

    /**
     * Booleans are sent as "1"/"0" strings, and rowId and syncStatus are left out. "exists" is "1"
     * only when dateModified is non-empty, so a plan built by the public constructor, whose
     * dateModified is "", sends "0".
     */
    public JsonObject toJsonObject() {
        JsonObject obj = new JsonObject();
        obj.addProperty("learning_plan_id", this.learningPlanId);
        obj.addProperty("type", this.type);
        obj.addProperty("schedule_type", this.scheduleType);
        obj.addProperty("pace_type", this.paceType);
        obj.addProperty("title", this.title);
        obj.addProperty("dedication", this.dedication);
        obj.addProperty("is_deleted", AppUtils.toBoolean(this.deleted) ? "1" : "0");
        obj.addProperty("is_archived", AppUtils.toBoolean(this.archived) ? "1" : "0");
        obj.addProperty("cycle_type", this.cycleType);
        obj.addProperty("description", this.description);
        obj.addProperty("master_plan_name", this.masterPlanName);
        obj.addProperty("master_plan_link", this.masterPlanLink);
        if (!TextUtils.isEmpty(this.dateModified)) {
            obj.addProperty("exists", "1");
        } else {
            obj.addProperty("exists", "0");
        }
        return obj;
    }

    /**
     * Returns a new ArrayList copy, so callers can change the returned list without touching the
     * plan, though the item objects themselves are shared. Creating the empty list here also makes
     * any later loadItems call skip its query.
     */
    public ArrayList<LearningPlanItem> getItems() {
        if (items == null) {
            this.items = new CopyOnWriteArrayList<>();
        }
        return new ArrayList<>(this.items);
    }

    public boolean isArchived() {
        return this.archived;
    }

    public boolean isDailyType() {
        return "3".equals(this.type);
    }

    /**
     * Builds three lines. The first is the title, with a suffix when archived. The second is the
     * today count followed by the next incomplete item for today, or a no-more-items message. The
     * third is the type label with the late and today counts, left empty when both counts are
     * zero. In Hebrew the book title is left out of the next-section text.
     */
    public ArrayList<StyledTextBuilder> buildSpannableLines(Context context) {

        String title = this.title;
        if (this.isArchived()) {
            title = title + " - " + context.getString(R.string.archived);
        }

        String firstLineResidue = context.getString(R.string.no_more_incomplete_items);
        ArrayList<LearningPlanItem> learningPlanItems = getItemsOnDate(context, new Date());
        ArrayList<LearningPlanItem> incompleteItems = CollectionUtils.filter(learningPlanItems, item -> isNotCompleted(item));
        if (AppUtils.sizeOf(incompleteItems) > 0) {
            // The first incomplete item in list order is taken as the next one; when the list came
            // from loadItems, that order is sort_order.
            LearningPlanItem item = incompleteItems.get(0);
            firstLineResidue = AppState.isHebrewLanguage(context) ? " " + context.getString(R.string.next_section) + " " + item.getSectionLabel(context, this) : " " + context.getString(R.string.next_section) + " " + item.getBookTitle(context, this) + " - " + item.getSectionLabel(context, this);
        }

        Pair<Integer, Integer> countPair = getCountPair(context);
        Integer countLate = countPair.first;
        Integer countToday = countPair.second;
        // A zero or null count becomes an empty string, so the third line is dropped only when
        // both strings are empty.
        String lateCount = (countLate != null && countLate > 0) ? countLate + " " + context.getString(R.string.item_hyphen_side) : "";
        String todayCount = (countToday != null && countToday > 0) ? countToday + " " + context.getString(R.string.today_hyphen_side) : "";
        String firstLine = todayCount + firstLineResidue;
        String thirdLine = getTypeLabel(context) + ": " + lateCount + " " + todayCount;
        String emptyCounterString = "";
        if (!lateCount.isEmpty() || !todayCount.isEmpty()) {
            emptyCounterString = thirdLine;
        }
        StyledTextBuilder styledTextFirstLine = new StyledTextBuilder();
        styledTextFirstLine.append(title);
        StyledTextBuilder styledTextSecondLine = new StyledTextBuilder();
        styledTextSecondLine.append(firstLine);
        StyledTextBuilder styledTextThirdLine = new StyledTextBuilder();
        styledTextThirdLine.append(emptyCounterString);

        // Fonts come from the typeface cache; a missing asset yields null.
        CustomTypefaceSpan tfSpan = new CustomTypefaceSpan("", typeface(context, "htdocs/font/SHEAHN__.ttf"));
        CustomTypefaceSpan tfSpanBold = new CustomTypefaceSpan("", typeface(context, "htdocs/font/SHEAHB__.ttf"));
        RelativeSizeSpan large = new RelativeSizeSpan(1.33f);
        ForegroundColorSpan color = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.rbRed));
        ForegroundColorSpan color2 = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.rbLighterRed));

        styledTextFirstLine.applySpan(tfSpan);
        styledTextFirstLine.applySpan(large);
        styledTextSecondLine.applySpan(tfSpan);
        styledTextThirdLine.applySpan(tfSpan);

        // The count strings and the archived label are passed to setSpanForText as the text to
        // style, with rbRed for late counts and rbLighterRed for today counts.
        styledTextSecondLine.setSpanForText(lateCount, color);
        styledTextThirdLine.setSpanForText(lateCount, color);
        styledTextSecondLine.setSpanForText(todayCount, color2);
        styledTextThirdLine.setSpanForText(todayCount, color2);

        String archivedLabel = context.getString(R.string.archived);
        styledTextSecondLine.setSpanForText(archivedLabel, large);
        styledTextSecondLine.setSpanForText(archivedLabel, tfSpanBold);
        styledTextThirdLine.setSpanForText(archivedLabel, large);
        styledTextThirdLine.setSpanForText(archivedLabel, tfSpanBold);

        ArrayList<StyledTextBuilder> fullRecord = new ArrayList<>();
        fullRecord.add(styledTextFirstLine);
        fullRecord.add(styledTextSecondLine);
        fullRecord.add(styledTextThirdLine);
        return fullRecord;
    }

    public ArrayList<LearningPlanItem> getItemsForDate(Context context, String dateStr) {
        // A null date returns an empty list rather than all items. Otherwise the method returns
        // the items scheduled exactly on dateStr, taken from a copy of the list.
        if (dateStr == null) {
            return new ArrayList<>();
        }
        return CollectionUtils.filter(getItems(), item -> matchesDate(dateStr, item));
    }

    public ArrayList<LearningPlanItem> getItemsOnDate(Context context, Date date) {
        // Formats the Date with the isoDateFormat of the helper for this plan's daily flag before
        // matching.
        String dateStr = date == null ? null : LearningPlanHelper.getInstance(context, isDailyType()).isoDateFormat.format(date);
        return getItemsForDate(context, dateStr);
    }

    @Override
    public void setRowId(Long id) {
        // Delegates to ModelIdHelper, which receives a Long; getId and setId work on the Integer
        // rowId directly.
        ModelIdHelper.setRowId(this, id);
    }

    @Override
    public Integer getId() {
        return rowId;
    }

    @Override
    public void setId(Integer id) {
        this.rowId = id;
    }

    /**
     * Fills Summary by position with item counts: total gets completed items, remaining gets
     * incomplete items, beforeCount gets incomplete items before the date, matchingCount gets
     * those on the date, and extraCount gets those after it. totalWithRemaining is then the number
     * of items.
     */
    public Summary getSummaryCounts(Context context, String dateStr) {
        int beforeStartNotComplete = countCompleted();
        int beforeSectionNotComplete = countNotCompleted();
        int afterEndNotComplete = countBeforeIncomplete(context, dateStr);
        int afterStartNotComplete = countMatchingIncomplete(context, dateStr);
        int completedCount = countBeforeDate(context, dateStr);
        return new Summary(beforeStartNotComplete, beforeSectionNotComplete, afterEndNotComplete, afterStartNotComplete, completedCount);
    }

    public Pair getCountPair(Context context) {
        // Always uses today's date, and returns a raw Pair of Integer counts as (late, today).
        String dateStr = LearningPlanHelper.getInstance(context, isDailyType()).isoDateFormat.format(new Date());
        int beforeToday = 0;
        int todayCount = 0;
        // Plans paced by whole units are counted per group, all others per item
        if ("1".equals(type) && "daf".equals(paceType) || "3".equals(type) && "daf".equals(paceType) || "2".equals(type) && "chapter".equals(paceType) || "4".equals(type) && "siman".equals(paceType)) {
            // Grouped counting yields group counts, with beforeCount used as late and
            // matchingCount as today.
            Summary summaryCounts = computeGroupedSummary(context, dateStr);
            beforeToday = summaryCounts.beforeCount;
            todayCount = summaryCounts.matchingCount;
        } else {
            // Other plans count individual incomplete items scheduled before and on today.
            beforeToday = countBeforeIncomplete(context, dateStr);
            todayCount = countMatchingIncomplete(context, dateStr);
        }
        return new Pair<>(beforeToday, todayCount);
    }

    /**
     * Replaces only entries already in the list, matched by itemId. Items of another plan, or with
     * no matching itemId, are ignored rather than added. If the input repeats an itemId, the last
     * one wins. The list must already be loaded.
     */
    public void mergeUpdatedItems(List<LearningPlanItem> items) {
        if (items != null) {
            for (LearningPlanItem item : items) {
                if (AppUtils.nullSafeEquals(item.learningPlanId, this.learningPlanId)) {
                    for (int i = 0; i < this.items.size(); i++) {
                        if (AppUtils.nullSafeEquals(item.itemId, this.items.get(i).itemId)) {
                            // set on a CopyOnWriteArrayList copies the backing array, so
                            // iterations already under way keep seeing the old items.
                            this.items.set(i, item);
                        }
                    }
                }
            }
        }
    }

    public void setItems(ArrayList<LearningPlanItem> parsedLearningPlan) {
        this.items = new CopyOnWriteArrayList<>(parsedLearningPlan);
    }

    /**
     * syncStatus is set before saveAll so the stored row carries it; the refresh runs only when
     * requested.
     */
    public void saveAndSync(Activity activity, LearningPlanHelper learningPlanHelper, boolean refresh) {
        this.syncStatus = true;
        learningPlanHelper.saveAll("RBLearningPlan", Collections.singletonList(this), null);
        if (refresh) {
            learningPlanHelper.syncHandler.refresh(activity);
        }
    }

    @Override
    protected void writeFields(TypedWriter writer) {
        // Keys match the @SerializedName names, so stored columns and JSON use the same names; the
        // superclass fields are written first.
        super.writeFields(writer);
        writer.putInteger("_id", this.rowId);
        writer.putString("learning_plan_id", this.learningPlanId);
        writer.putString("type", this.type);
        writer.putString("schedule_type", this.scheduleType);
        writer.putString("pace_type", this.paceType);
        writer.putString("title", this.title);
        writer.putString("dedication", this.dedication);
        writer.putBoolean("sync_status", this.syncStatus);
        writer.putBoolean("is_deleted", this.deleted);
        writer.putBoolean("is_archived", this.archived);
        writer.putString("date_modified", this.dateModified);
        writer.putString("cycle_type", this.cycleType);
        writer.putString("description", this.description);
        writer.putString("master_plan_name", this.masterPlanName);
        writer.putString("master_plan_link", this.masterPlanLink);
    }

    public LearningPlan loadItems(Context ctx) {
        // Queries only when items is null. Once the list has been loaded, set, or created empty by
        // getItems, this method never refreshes it from the database. Returns this for chaining.
        if (this.items == null) {
            String refId = this.learningPlanId;
            ArrayList<LearningPlanItem> itemsFound = DB_Bnh.tableSource(DB_Bnh.BnhTable.LEARNING_PLAN_ITEM).queryWhereOrdered(
                    LearningPlanItem.class, ctx, "learning_plan_id", refId, "sort_order");
            this.setItems(itemsFound);
        }
        return this;
    }

    @Override
    protected void readFields(TypedReader reader) {
        // Reads back the same keys that writeFields writes, after the superclass fields.
        super.readFields(reader);
        this.rowId = reader.readInteger("_id");
        this.learningPlanId = reader.readString("learning_plan_id");
        this.type = reader.readString("type");
        this.scheduleType = reader.readString("schedule_type");
        this.paceType = reader.readString("pace_type");
        this.title = reader.readString("title");
        this.dedication = reader.readString("dedication");
        this.syncStatus = reader.readBoolean("sync_status");
        this.deleted = reader.readBoolean("is_deleted");
        this.archived = reader.readBoolean("is_archived");
        this.dateModified = reader.readString("date_modified");
        this.cycleType = reader.readString("cycle_type");
        this.description = reader.readString("description");
        this.masterPlanName = reader.readString("master_plan_name");
        this.masterPlanLink = reader.readString("master_plan_link");
    }

    public LearningPlan() {
    }

    private static final HashMap<String, Typeface> typefaces = new HashMap<>();

    /** The asset font, cached by path; null when the asset is missing. */
    private static synchronized Typeface typeface(Context context, String path) {
        // A failed load is not cached, so the next call for the same path tries again; the method
        // is synchronized because typefaces is a shared static map.
        Typeface face = typefaces.get(path);
        if (face == null) {
            try {
                face = Typeface.createFromAsset(context.getAssets(), path);
                typefaces.put(path, face);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return face;
    }

    public LearningPlan(String type,  String title, String learningPlanId, String dedication, String scheduleType, String paceType) {
        this.type = type;
        this.title = title;
        // A null or empty id gets a random UUID, so every plan built here has an id.
        this.learningPlanId = TextUtils.isEmpty(learningPlanId) ? UUID.randomUUID().toString() : learningPlanId;
        this.dedication = dedication;
        this.scheduleType = scheduleType;
        this.paceType = paceType;
        // Text fields start as "" rather than null, which makes toJsonObject report exists "0";
        // syncStatus starts as true.
        this.dateModified = "";
        this.syncStatus = true;
        this.cycleType = "";
        this.description = "";
        this.masterPlanName = "";
        this.masterPlanLink = "";
    }

    /**
     * Holds five counts plus totalWithRemaining, which is total + remaining: the number of groups
     * for computeSummary and the number of items for getSummaryCounts. For example, 3 groups with
     * 2 fully completed give total 2, remaining 1 and totalWithRemaining 3.
     */
    public static class Summary {
        public final int total;
        public final int remaining;
        public final int beforeCount;
        public final int matchingCount;
        /**
         * Filled by the after-the-date counts in computeSummary, computeGroupedSummary and
         * getSummaryCounts.
         */
        public final int extraCount;
        public final int totalWithRemaining;

        public Summary(int total, int remaining, int beforeCount, int matchingCount, int extraCount) {
            this.total = total;
            this.remaining = remaining;
            this.beforeCount = beforeCount;
            this.matchingCount = matchingCount;
            this.extraCount = extraCount;
            this.totalWithRemaining = total + remaining;
        }
    }
}
