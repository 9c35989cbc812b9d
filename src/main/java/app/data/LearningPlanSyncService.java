/*
 * Two-way sync of learning plans and their items between the local tables and the web API. runSync
 * handles items first, then plans. For each type, syncEntity uploads rows flagged sync_status = 1
 * and saves the upload results. It then fetches rows changed since the newest local date_modified
 * and merges them into a SyncBatch, which the next save step stores. After both types, rows that
 * are deleted and synced are purged. triggerSync and requestSync start this work through
 * MainActivity's download service, and the syncing and pendingSync flags let a forced request made
 * during a run queue a background check once the run ends.
 */
package app.data;

import app.db.BaseModel;
import app.db.JsonObjectSource;
import app.db2.WhereClause;
import app.model2.BookRecord;
import app.model2.LearningPlan;
import app.model2.LearningPlanItem;
import app.style.GsonHolder;
import app.style.RegistrationResult;
import app.style.WebApi;

import com.dormedex.digitallibrary.AppUtil;
import com.dormedex.digitallibrary.MainActivity;
import com.dormedex.digitallibrary.PreferenceUtils;
import com.dormedex.digitallibrary.db.DB_Bnh;
import com.dormedex.digitallibrary.service.DownloadService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import R.AppLog;
import R.AppUtils;
import R.CollectionUtils;
import R.CursorJsonUtils;

import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class LearningPlanSyncService
{
  private final android.content.Context application;
  private final LearningPlanHelper syncContext; 
  /**
   * True from the start of runSync until its deletes finish or it throws; triggerSync reads it to
   * decide whether a forced request may start at once.
   */
  public final AtomicBoolean syncing;
  /**
   * Set by triggerSync when a forced request arrives while syncing is true; runSync clears it as
   * it starts and, if it is set again by the end, asks the download service for a background
   * check.
   */
  public final AtomicBoolean pendingSync;
  
  public LearningPlanSyncService(LearningPlanHelper helper)
  {
    this.application = helper.context;
    this.syncContext = helper;
    this.syncing = new AtomicBoolean(false);
    this.pendingSync = new AtomicBoolean(false);
    // the helper's syncHandler and planRefresher ask through this
    LearningPlanHelper.syncRequester = (activity, force) -> requestFrom(activity, force);
  }

  /**
   * Held for the process; a replacement from getInstance also re-points the helper's static
   * syncRequester at the new object, since the constructor assigns it.
   */
  private static LearningPlanSyncService instance;

  /**
   * The process's sync service (DownloadService runs runSync on it for tasks 10 and 11), made
   * again only for another helper (another application object, as in tests).
   */
  public static synchronized LearningPlanSyncService getInstance(LearningPlanHelper helper)
  {
    if (instance == null || instance.syncContext != helper)
      instance = new LearningPlanSyncService(helper);
    return instance;
  }

  /**
   * Uses the given activity when it is a MainActivity and otherwise MainActivity.getInstance();
   * with neither, the request is dropped.
   */
  private void requestFrom(android.app.Activity activity, boolean force)
  {
    MainActivity main = activity instanceof MainActivity ? (MainActivity) activity : MainActivity.getInstance();
    if (main != null)
      triggerSync(main, force);
  }
  
  /**
   * Every local row of the given type, used by the merge to find matches by id; a type other than
   * the two known strings yields an empty list.
   */
  private ArrayList loadAllRecords(String type)
  {
    ArrayList allRecords = new ArrayList();
    if ("LearningPlans".equals(type))
      allRecords.addAll(DB_Bnh.tableSource(DB_Bnh.BnhTable.LEARNING_PLAN).queryAll(LearningPlan.class, this.application, null));
    if ("LearningPlansItems".equals(type))
      allRecords.addAll(DB_Bnh.tableSource(DB_Bnh.BnhTable.LEARNING_PLAN_ITEM).queryAll(LearningPlanItem.class, this.application, null));
    return allRecords;
  }
  
  /**
   * Rows with sync_status = 1 are the local changes still to be uploaded; a successful upload sets
   * syncStatus to false on the rows it hands back for saving, so they drop out of this query on
   * the next run.
   */
  private ArrayList loadUnsyncedRecords(String type)
  {
    ArrayList unsyncedRecords = new ArrayList();
    WhereClause where = new WhereClause("sync_status = 1");
    if ("LearningPlans".equals(type))
      unsyncedRecords.addAll(DB_Bnh.tableSource(DB_Bnh.BnhTable.LEARNING_PLAN).query(LearningPlan.class, this.application, where.getSelection(), where.getSelectionArgs(), null));
    if ("LearningPlansItems".equals(type))
      unsyncedRecords.addAll(DB_Bnh.tableSource(DB_Bnh.BnhTable.LEARNING_PLAN_ITEM).query(LearningPlanItem.class, this.application, where.getSelection(), where.getSelectionArgs(), null));
    return unsyncedRecords;
  }
  
  /**
   * Splits records into consecutive copies of at most n elements: 2500 records with n = 1000 give
   * chunks of 1000, 1000 and 500, and an empty list gives no chunks. n must be positive, since at
   * 0 i never advances. Each chunk is copied so it does not stay a view of records.
   */
  static ArrayList partition(ArrayList records, int n)
  {
    ArrayList chunks = new ArrayList();
    int size = records.size();
    int next;
    for (int i = 0; i < size; i = next)
    {
      next = i + n;
      chunks.add(new ArrayList(records.subList(i, Math.min(size, next))));
    }
    return chunks;
  }
  
  /**
   * Returns the newest non-null date_modified among local rows of the type, which is sent to the
   * server as the point to fetch changes from. The fixed fallback string is used when no row has a
   * date or the type is unknown.
   */
  private String getLastSyncDate(String type)
  {
    String lastSyncDate = "0001-00-00 00:00:00";
    if ("LearningPlans".equals(type))
    {
      ArrayList latestRecords = DB_Bnh.tableSource(DB_Bnh.BnhTable.LEARNING_PLAN).query(LearningPlan.class, this.application, "date_modified IS NOT NULL", null, "date_modified DESC LIMIT 1");
      if ((latestRecords != null) && (latestRecords.size() > 0))
        lastSyncDate = ((LearningPlan)latestRecords.get(0)).dateModified;
    }
    if ("LearningPlansItems".equals(type))
    {
      ArrayList latestRecords = DB_Bnh.tableSource(DB_Bnh.BnhTable.LEARNING_PLAN_ITEM).query(LearningPlanItem.class, this.application, "date_modified IS NOT NULL", null, "date_modified DESC LIMIT 1");
      if ((latestRecords != null) && (latestRecords.size() > 0))
        lastSyncDate = ((LearningPlanItem)latestRecords.get(0)).dateModified;
    }
    return lastSyncDate;
  }
  
  /**
   * Casts without a type check, so the list must hold only LearningPlanItem, as
   * loadAllRecords("LearningPlansItems") returns.
   */
  private static boolean matchesItemId(String id,BaseModel model) {
	    return AppUtils.nullSafeEquals(((LearningPlanItem)model).learningPlanItemId,id);
	  }

  /**
   * Merges server item objects into the local list and replaces syncBatch.items with the rows to
   * save. Empty strings are stripped first, so blank and absent fields are treated alike.
   */
  private void mergeLearningPlanItems(JsonArray jsonArray, ArrayList list, SyncBatch syncBatch)
  {
    ArrayList cachedItems = new ArrayList();
    
    LearningPlanItem localItem;
    JsonObject jsonObject;
    for (int i = 0; i < jsonArray.size(); i++)
    {
      jsonObject = jsonArray.get(i).getAsJsonObject();
      if (jsonObject != null)
      {
        AppUtil.removeEmptyStrings(jsonObject);
        final String id = CursorJsonUtils.getStringOrNull(jsonObject, "learning_plan_item_id");
        localItem = (LearningPlanItem)CollectionUtils.findFirst(list, (k)-> matchesItemId(id, (BaseModel)k));
        if (localItem != null)
        {
          String dateModified = CursorJsonUtils.getStringOrNull(jsonObject, "date_modified");
          // A known item is updated only when its date_modified differs from the server's. Equal
          // dates, including null on both sides, mean there is nothing new, and this also skips
          // copies of rows this run just uploaded.
          if (!AppUtils.nullSafeEquals(localItem.dateModified, dateModified))
          {
            // Each field is overwritten only by a non-empty server value, so fields the server
            // omits keep their local value.
            String value = CursorJsonUtils.getStringOrNull(jsonObject, "learning_plan_id");
            if (!TextUtils.isEmpty(value))
              localItem.learningPlanId = value;
            value = CursorJsonUtils.getStringOrNull(jsonObject, "date");
            if (!TextUtils.isEmpty(value))
              localItem.scheduledDate = value;
            value = CursorJsonUtils.getStringOrNull(jsonObject, "complete_date");
            if (!TextUtils.isEmpty(value))
              localItem.completeDate = value;
            value = CursorJsonUtils.getStringOrNull(jsonObject, "filename");
            if (!TextUtils.isEmpty(value))
              localItem.filename = value;
            value = CursorJsonUtils.getStringOrNull(jsonObject, "date_modified");
             if (!TextUtils.isEmpty(value))
              localItem.dateModified = value;
            // Any non-empty is_deleted other than "1" clears the deleted flag.
            value = CursorJsonUtils.getStringOrNull(jsonObject, "is_deleted");
             if (!TextUtils.isEmpty(value))
            	 localItem.deleted = AppUtils.nullSafeEquals(value, "1");
            // An integer that is absent or does not parse leaves the local number unchanged.
            Integer intValue = AppUtil.parseIntegerOr(CursorJsonUtils.getStringOrNull(jsonObject, "per_page"), null);
            if (intValue != null)
              localItem.perPage = intValue;
            intValue = AppUtil.parseIntegerOr(CursorJsonUtils.getStringOrNull(jsonObject, "total_page"), null);
            if (intValue != null)
              localItem.totalPage = intValue;
            value = CursorJsonUtils.getStringOrNull(jsonObject, "range_type");
            if (!TextUtils.isEmpty(value))
              localItem.rangeType = value;
            value = CursorJsonUtils.getStringOrNull(jsonObject, "learning_type");
            if (!TextUtils.isEmpty(value))
              localItem.learningType = value;
            intValue = AppUtil.parseIntegerOr(CursorJsonUtils.getStringOrNull(jsonObject, "sort_order"), null);
            if (intValue != null)
              localItem.sortOrder = intValue;
            // Marked as synced so loadUnsyncedRecords does not send the server's own data back.
            localItem.syncStatus = Boolean.valueOf(false);
            cachedItems.add(localItem);
          }
        }
        else
        {
          // An unknown item is created only when is_deleted is exactly "0"; server rows that are
          // deleted, or that lack the field, are never added locally.
          String value = CursorJsonUtils.getStringOrNull(jsonObject, "is_deleted");
          if ("0".equals(value))
          {
            localItem = (LearningPlanItem)BaseModel.create(LearningPlanItem.class, new JsonObjectSource(jsonObject));
            if (localItem != null)
            {
              localItem.syncStatus = Boolean.valueOf(false);
              cachedItems.add(localItem);
            }
          }
        }
      }
    }
    // Replaces rather than appends, so earlier contents of the batch are dropped; syncEntity saves
    // the batch before calling this.
    syncBatch.items = cachedItems;
  }
  /**
   * Type-checked match used when looking up ids from the upload response in a chunk.
   */
  private static boolean isItemOfId(String id, BaseModel k)
  {
    return ((k instanceof LearningPlanItem)) && (AppUtils.nullSafeEquals(id, ((LearningPlanItem)k).learningPlanItemId));
  }
  private static boolean isPlanOfId(String id, BaseModel k)
  {
    return ((k instanceof LearningPlan)) && (AppUtils.nullSafeEquals(id, ((LearningPlan)k).learningPlanId));
  }
  /**
   * Casts without a type check, so the list must hold only LearningPlan.
   */
  private static boolean matchesPlanId(String id, BaseModel model) {
	    return AppUtils.nullSafeEquals(((LearningPlan)model).learningPlanId, id);
	  }
  /**
   * Applies the same merge rules as mergeLearningPlanItems to plan fields and fills
   * syncResult.plans.
   */
  private void mergeLearningPlans(JsonArray plans, ArrayList list, SyncBatch syncResult)
  {
	    ArrayList cachedPlans  = new ArrayList();
	    LearningPlan localPlan;JsonObject jsonObject1;
		for(int i = 0; i < plans.size(); i++) 
		{
			jsonObject1 = plans.get(i).getAsJsonObject();
			if(jsonObject1 != null)
			{
				AppUtil.removeEmptyStrings(jsonObject1);
				String id = CursorJsonUtils.getStringOrNull(jsonObject1, "learning_plan_id");
				localPlan = (LearningPlan)CollectionUtils.findFirst(list, (k)-> matchesPlanId(id, (BaseModel)k));
				if(localPlan != null)
				{
					String dateModified = CursorJsonUtils.getStringOrNull(jsonObject1, "date_modified");
					// Equal dates mean the local plan is current, so it is not re-saved.
					if(AppUtils.nullSafeEquals(localPlan.dateModified, dateModified))
						continue;
					String value = CursorJsonUtils.getStringOrNull(jsonObject1, "title");
					if(!TextUtils.isEmpty(value))
						localPlan.title = value;
					value = CursorJsonUtils.getStringOrNull(jsonObject1, "dedication");
					if(!TextUtils.isEmpty(value))
						localPlan.dedication = value;
					
					value = CursorJsonUtils.getStringOrNull(jsonObject1, "pace_type");
					if(!TextUtils.isEmpty(value))
						localPlan.paceType = value;
					
					value = CursorJsonUtils.getStringOrNull(jsonObject1, "date_modified");
					if(!TextUtils.isEmpty(value))
						localPlan.dateModified = value;
					
					value = CursorJsonUtils.getStringOrNull(jsonObject1, "is_deleted");
					if(!TextUtils.isEmpty(value))
						localPlan.deleted = AppUtils.nullSafeEquals(value, "1");
					
					// is_archived follows the same "1" rule as is_deleted.
					value = CursorJsonUtils.getStringOrNull(jsonObject1, "is_archived");
					if(!TextUtils.isEmpty(value))
						localPlan.archived  = AppUtils.nullSafeEquals(value, "1");
					
					value = CursorJsonUtils.getStringOrNull(jsonObject1, "type");
					if(!TextUtils.isEmpty(value))
						localPlan.type = value;
					
					value = CursorJsonUtils.getStringOrNull(jsonObject1, "schedule_type");
					if(!TextUtils.isEmpty(value))
						localPlan.scheduleType = value;
					
					value = CursorJsonUtils.getStringOrNull(jsonObject1, "cycle_type");
					if(!TextUtils.isEmpty(value))
						localPlan.cycleType = value;
					
					value = CursorJsonUtils.getStringOrNull(jsonObject1, "description");
					if(!TextUtils.isEmpty(value))
						localPlan.description = value;
					
					value = CursorJsonUtils.getStringOrNull(jsonObject1, "master_plan_name");
					if(!TextUtils.isEmpty(value))
						localPlan.masterPlanName = value ;
					
					value = CursorJsonUtils.getStringOrNull(jsonObject1, "master_plan_link");
					if(!TextUtils.isEmpty(value))
						localPlan.masterPlanLink = value ;
					localPlan.syncStatus = Boolean.valueOf(false);
					cachedPlans.add(localPlan);
					
				}else
				{
					 String value = CursorJsonUtils.getStringOrNull(jsonObject1, "is_deleted");
					 if ("0".equals(value))
				        {
					          localPlan = (LearningPlan)BaseModel.create(LearningPlan.class, new JsonObjectSource(jsonObject1));
					          if (localPlan != null)
					          {
					            localPlan.syncStatus = Boolean.valueOf(false);
					            cachedPlans.add(localPlan);
					          }
				        }
				}
			}	
		}	    
		// As with items, the list is replaced; runSync's final saveAndClearBatch stores it.
		syncResult.plans = cachedPlans;
  }
  /**
   * Persists both lists through the helper in one call, then gives the batch new lists so nothing
   * is saved twice and the lists passed to saveAll are not changed afterwards.
   */
  private void saveAndClearBatch(SyncBatch syncBatch)
  {
    this.syncContext.saveAll("RBLearningPlanSyncService", syncBatch.plans, syncBatch.items);
    syncBatch.plans = new ArrayList();
    syncBatch.items = new ArrayList();
  }
  
  /**
   * Runs upload, save, fetch and merge for one type. The last sync date is read before the upload
   * results are saved, so dates the server assigns to this upload do not move the fetch point
   * forward.
   */
  private void syncEntity(String itemType,SyncBatch syncBatch)
  {
	  ArrayList localItems = loadUnsyncedRecords(itemType);
	  String lastItemSyncDate  = getLastSyncDate(itemType);
	  AppLog.debug("RBLearningPlanSyncService", "Last " + itemType + " sync date: " +lastItemSyncDate);
	  
	  if(localItems.size() > 0)
	  {
		  if("LearningPlans".equals(itemType))
	      {
			  uploadLearningPlans(localItems, syncBatch);
			  
	      }else if ("LearningPlansItems".equals(itemType))
		     {
				  uploadLearningPlanItems(localItems, syncBatch);
		     }
		  }
	  
	  // Saving the upload results before loadAllRecords lets the merge compare against the
	  // server's new dates, so echoed copies of these rows are skipped.
	  saveAndClearBatch(syncBatch);
	  ArrayList allItems = loadAllRecords(itemType);
	  // Merged rows stay in syncBatch until the next syncEntity's save or runSync's final one
	  // stores them. A failed or undecryptable response leaves the batch empty.
	  RegistrationResult.AppApiResponse response = WebApi.fetchModifiedEntities(this.application, lastItemSyncDate, itemType);
	  if (!response.hasError())
	  {
	      boolean decrypted = response.decrypt();
	      if (decrypted)
	      {
	        JsonObject jsonObject = GsonHolder.getGson().fromJson(response.data, JsonObject.class);
	        if ("LearningPlans".equals(itemType))
	        {
	        	// A response without this key throws here, which ends the run in runSync's catch.
	        	JsonArray plans = jsonObject.get("learning_plans").getAsJsonArray();
	        	mergeLearningPlans(plans, allItems, syncBatch);
	        }
	        else if ("LearningPlansItems".equals(itemType))
	        {
	        	JsonArray items = jsonObject.get("learning_plan_items").getAsJsonArray();
	        	mergeLearningPlanItems(items, allItems, syncBatch);
	        }
	      }
	  }
  }
  /**
   * Uploads pending items in requests of at most 1000. Only items the response echoes by
   * learning_plan_item_id are marked synced, taking the server's date_modified when one is given;
   * the rest keep sync_status 1 and are sent again on the next run.
   */
  private void uploadLearningPlanItems(ArrayList localItems, SyncBatch result)
  {
	    int i =0;
	    RegistrationResult.AppApiResponse response;
	    String respStr;
	    ArrayList chunks = partition(localItems, 1000);
	    for (i = 0; i < chunks.size(); i++)
	    {
	      ArrayList chunk = (ArrayList)chunks.get(i);
	      JsonArray itemsJsonArray = new JsonArray();
	      for (int j = 0; j < chunk.size(); j++) {
	        LearningPlanItem item = (LearningPlanItem)chunk.get(j);
	        if(item.learningPlanItemId.equals("19b384b9-5414-415a-8b80-a5cace7ffe4e"))
	          {
	        	AppLog.debug("RBLearningPlanSyncService","here");
	          }
	        itemsJsonArray.add(item.toJsonObject());
	      }
	      response = WebApi.uploadLearningPlanItems(this.application, itemsJsonArray);
	      if ((!response.hasError()) && (response.decrypt()))
	      {
	          respStr = response.data;
	          JsonArray respArray = GsonHolder.getGson().fromJson(respStr, JsonArray.class);
	          if (respArray != null) {
	            for (int j = 0; j < respArray.size(); j++)
	            {
	              JsonObject o = respArray.get(j).getAsJsonObject();
	              String id = CursorJsonUtils.getStringOrNull(o, "learning_plan_item_id");
	              if (!TextUtils.isEmpty(id))
	              {
	                LearningPlanItem item = (LearningPlanItem)CollectionUtils.findFirst(chunk, (k)-> isItemOfId(id, (BaseModel)k));
	                if (item != null)
	                {
	                  String dateModified = CursorJsonUtils.getStringOrNull(o, "date_modified");
	                  if (!TextUtils.isEmpty(dateModified))
	                    item.dateModified = dateModified;
	                  item.syncStatus = Boolean.valueOf(false);
	                  result.items.add(item);
	                }
	              }
	            }
	          }
	      } else if (AppUtils.nullSafeEquals(response.error2, "ERROR_UNMODIFIED_SYNC_OBJECT"))
	      {
	        // The server reports the chunk as unchanged, so every item in it is marked synced
	        // without new dates.
	        for (int j = 0; j < chunk.size(); j++)
	        {
	          LearningPlanItem item = (LearningPlanItem)chunk.get(j);
	          item.syncStatus = Boolean.valueOf(false);
	          result.items.add(item);
	        }
	      }
	      else
	      {
	        // Any other error leaves this chunk pending, and later chunks are still sent.
	        AppLog.error("RBLearningPlanSyncService", "upload learning plan item error");
	      }
	    } 
  }
  /**
   * Follows the same flow as uploadLearningPlanItems, but sends all plans in one request without
   * partitioning.
   */
  private void uploadLearningPlans(ArrayList localPlans,SyncBatch syncBatch)
  {
	  JsonArray plansJsonArray  = new JsonArray();
	  for(int i =0; i < localPlans.size(); i++)
	  {
		  LearningPlan plan = (LearningPlan)localPlans.get(i);
		  plansJsonArray.add(plan.toJsonObject());
	  }
	  
	  RegistrationResult.AppApiResponse response = WebApi.uploadLearningPlans(this.application, plansJsonArray); 
	  if((!response.hasError()) && (response.decrypt()))
	  {
			String responseString = response.data;
			JsonArray responseJsonArray  = GsonHolder.getGson().fromJson(responseString, JsonArray.class);
			
			if(responseJsonArray != null)
			for(int i = 0; i < responseJsonArray.size(); i++)
			{
				JsonObject object = responseJsonArray.get(i).getAsJsonObject();
				String id =  CursorJsonUtils.getStringOrNull(object, "learning_plan_id");
				
				if (!TextUtils.isEmpty(id))
				{
					LearningPlan plan = (LearningPlan)CollectionUtils.findFirst(localPlans, (k)-> isPlanOfId(id, (BaseModel)k));
					if(plan != null)
					{
						String dateModified = CursorJsonUtils.getStringOrNull(object, "date_modified");
						if(!TextUtils.isEmpty(dateModified))
						{
							plan.dateModified = dateModified;
						}
						plan.syncStatus = Boolean.valueOf(false);
						syncBatch.plans.add(plan);
					}
				}
			}
	}else if (AppUtils.nullSafeEquals(response.error2, "ERROR_UNMODIFIED_SYNC_OBJECT"))
    {
      for (int i = 0; i < localPlans.size(); i++)
      {
        LearningPlan plan = (LearningPlan)localPlans.get(i);
        plan.syncStatus = Boolean.valueOf(false);
        syncBatch.plans.add(plan);
      }
    }
    else
    {
      AppLog.error("RBLearningPlanSyncService", "upload learning plan error");
    }  	                     
  }
  
  /**
   * Runs the whole sync, items before plans, reporting steps 0 to 3 of 3. downloadService may be
   * null, in which case no progress is reported and no check is queued.
   */
  public void runSync(DownloadService downloadService, BookRecord bookRecord)
  {
	    try
	    {
	      SyncBatch syncBatch = new SyncBatch();
	      // pendingSync is cleared before syncing is set, so a forced request made at any point
	      // while syncing is true stays flagged for the check at the end.
	      this.pendingSync.set(false);
	      this.syncing.set(true);
	      if (downloadService != null)
	        downloadService.updateTaskProgress(bookRecord, 0.0F, 3.0F, null);
	      syncEntity("LearningPlansItems",syncBatch);
	      if (downloadService != null)
	        downloadService.updateTaskProgress(bookRecord, 1.0F, 3.0F, null);
	      syncEntity("LearningPlans",syncBatch);
	      if (downloadService != null)
	        downloadService.updateTaskProgress(bookRecord, 2.0F, 3.0F, null);
	      // Stores the plans merged by the second syncEntity.
	      saveAndClearBatch(syncBatch);
	      
	      // Deleted rows are removed only once sync_status is 0, that is, after the server
	      // accepted the deletion or sent it.
	      WhereClause where = new WhereClause("is_deleted = 1 AND sync_status = 0");
	      this.application.getContentResolver().delete(DB_Bnh.tableUri(DB_Bnh.BnhTable.LEARNING_PLAN), where.getSelection(), where.getSelectionArgs());
	      this.application.getContentResolver().delete(DB_Bnh.tableUri(DB_Bnh.BnhTable.LEARNING_PLAN_ITEM), where.getSelection(), where.getSelectionArgs());
	      this.syncing.set(false);
	      AppLog.debug("RBLearningPlanSyncService","done lp sync");
	      if (downloadService != null)
	        downloadService.updateTaskProgress(bookRecord, 3.0F, 3.0F, null);
	      if ((this.pendingSync.get()) && (downloadService != null))
	        downloadService.queueBackgroundCheck(false);
	    }
	    catch (Exception ex)
	    {
	      // On failure the flag is reset and progress is reported as 1 of 1. Rows still in the
	      // batch are not saved, and pendingSync is not acted on.
	      AppLog.exception("RBLearningPlanSyncService", "Learning Plan Sync Error", ex);
	      this.syncing.set(false);
	      if (downloadService != null)
	        downloadService.updateTaskProgress(bookRecord, 1.0F, 1.0F, null);
	    }
  }
  
  /**
   * Rows collected from uploads and merges that wait for one saveAll call.
   */
  static class SyncBatch
  {
    ArrayList plans;
    ArrayList items;
    
    SyncBatch()
    {
      this.plans = new ArrayList();
      this.items = new ArrayList();
    }
  }

  /**
   * Non-forced request: a null activity falls back to MainActivity.getInstance(), and nothing
   * happens if that is null too.
   */
  public void requestSync(MainActivity mainActivity)
  {
    if (mainActivity == null)
      mainActivity = MainActivity.getInstance();
    if (mainActivity != null)
      triggerSync(mainActivity, false);
  }
  
  /**
   * A non-forced request needs the preference read by resource id to be on, and it starts task 10
   * whether or not a sync is running. A forced request skips the preference, and starts task 11
   * and shows a toast only when no sync is running.
   */
  public void triggerSync(MainActivity mainActivity,boolean always)
  {
  	if ((always) || (PreferenceUtils.getPrefBoolean(this.application, 2131887186)))
  	{
  	  if ((!always) || (!this.syncing.get()))
  	  {
  		  mainActivity.startDownloadService(always ? 11 : 10, null);
  		  if (always)
  			  Toast.makeText(mainActivity, this.application.getString(2131888091), Toast.LENGTH_SHORT).show();
  	  }
  	  else
  	  {
  		  // a forced sync while one is running is rerun once the current one finishes
  		  pendingSync.set(true);
  	  }
  	}
    
  }
}
