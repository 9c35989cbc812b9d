/*
 * Drives learning-plan sync end to end against one StandInServer that is started and stopped once
 * for the whole class. Before each test, WebApi is pointed at that server through the default
 * shared preferences, the device is registered if SessionManager holds no token, and a new DB_Bnh
 * provider is installed. The first test calls LearningPlanSyncService.runSync directly and reads
 * what the server holds through fetchModifiedEntities. The second goes through MainActivity, the
 * plan screen's button and DownloadService, polling until both directions have landed. Changes
 * from another device are written straight to the server with uploadLearningPlans and
 * uploadLearningPlanItems before the next sync.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dormedex.digitallibrary.LearningPlanShowFragment;
import com.dormedex.digitallibrary.MainActivity;
import com.dormedex.digitallibrary.MyApplication;
import com.dormedex.digitallibrary.R;
import com.dormedex.digitallibrary.db.DB_Bnh;
import com.dormedex.digitallibrary.service.DownloadService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import R.SessionManager;
import app.model2.LearningPlan;
import app.model2.LearningPlanItem;
import app.navigation.DeviceInfo;
import app.style.RegistrationResult;
import app.style.WebApi;
import stubs.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Learning-plan sync through LearningPlanSyncService and the server stand-in: a new
 * plan goes up with its items, and a plan changed or made on another device comes back down.
 */
@RunWith(RobolectricTestRunner.class)
public class LearningPlanSyncTest {
    private static StandInServer server;
    private Application app;
    private LearningPlanHelper helper;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server lives for the whole class, so rows uploaded by one test stay there for the
        // next. This is why onServer filters by plan id instead of counting everything.
        server = new StandInServer().start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DeviceInfo.initialize(app);
        SessionManager.init(app);
        // commit writes the base URL synchronously, so WebApi already sees the server address on
        // its next call.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(WebApi.PREF_BASE_URL, server.libraryUrl()).commit();
        // Registration only happens when no token exists. The loop idles the main looper between
        // sleeps so that a result posted there can be delivered, for up to 3000 rounds of 20 ms.
        if (SessionManager.getToken() == null) {
            AtomicReference<WebApi.RegisterResult> registered = new AtomicReference<>();
            WebApi.registerDevice(app, "phone", (code, result) -> registered.set(result));
            for (int i = 0; i < 3000 && registered.get() == null; i++) { // a minute of waits
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertNotNull("registration timed out", registered.get());
            SessionManager.getTokenFor(registered.get().token);
        }
        Robolectric.setupContentProvider(DB_Bnh.class, DB_Bnh.CONTENT_URI.getAuthority());
        // a new process: no sync service has installed itself yet
        LearningPlanHelper.syncRequester = null;
        // The helper is taken from MyApplication instead of being constructed here, so the test
        // works on the application's own instance.
        helper = MyApplication.fromContext(app).getDataHelper();
    }

    /** Berachos at one daf a day from Sunday 4 January 2026: 126 amudim, sync_status 1. */
    private LearningPlan berachosPlan() {
        LearningPlanHelper.PlanRange range = LearningPlanHelper.PlanRange.buildRange(app, "1");
        ArrayList units = helper.buildKeyItems(new ArrayList<>(Arrays.asList(range)));
        return helper.createFixedPlan("Berachos", "1", units, new GregorianCalendar(2026, 0, 4).getTime(), null,
                new LearningPlanHelper.PlanUnit("1", "daf"), "[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\"]", false, "");
    }

    /** What the server holds of one kind ("LearningPlans" or "LearningPlansItems") for this plan. */
    private ArrayList<JsonObject> onServer(String type, String learningPlanId) {
        // The since-timestamp lies before any real date, so the reply holds every row of that
        // kind, and the rows are then narrowed to the one plan id.
        RegistrationResult.AppApiResponse response = WebApi.fetchModifiedEntities(app, "0001-00-00 00:00:00", type);
        assertFalse(response.hasError());
        // response.data is only parsed after decrypt reports success.
        assertTrue(response.decrypt());
        JsonObject reply = JsonParser.parseString(response.data).getAsJsonObject();
        // The reply's array key depends on the kind asked for: "learning_plans" for plans,
        // "learning_plan_items" for anything else.
        JsonArray rows = reply.getAsJsonArray("LearningPlans".equals(type) ? "learning_plans" : "learning_plan_items");
        ArrayList<JsonObject> found = new ArrayList<>();
        for (JsonElement row : rows) {
            // Rows of other plans, including those left by the other test, are dropped here.
            if (learningPlanId.equals(row.getAsJsonObject().get("learning_plan_id").getAsString())) {
                found.add(row.getAsJsonObject());
            }
        }
        return found;
    }

    private static JsonArray arrayOf(JsonObject row) {
        // The upload calls take a JSON array, so a single edited row is wrapped in one.
        JsonArray array = new JsonArray();
        array.add(row);
        return array;
    }

    @Test
    public void planSyncsUpAndAChangedPlanComesBackDown() {
        LearningPlan plan = berachosPlan();
        LearningPlanSyncService sync = LearningPlanSyncService.getInstance(helper);

        // The assertions that follow read the server straight away, so the whole upload must be
        // done by the time runSync returns.
        sync.runSync(null, null);

        // up: the plan and all its items are on the server, and nothing waits locally any more
        ArrayList<JsonObject> plans = onServer("LearningPlans", plan.learningPlanId);
        assertEquals(1, plans.size());
        assertEquals("Berachos", plans.get(0).get("title").getAsString());
        ArrayList<JsonObject> items = onServer("LearningPlansItems", plan.learningPlanId);
        assertEquals(126, items.size());
        LearningPlan stored = helper.findPlan(plan.learningPlanId).loadItems(app);
        // After the upload, the plan and every item have syncStatus cleared and a dateModified
        // set.
        assertFalse(stored.syncStatus);
        for (LearningPlanItem item : stored.getItems()) {
            assertFalse(item.syncStatus);
            assertNotNull(item.dateModified);
        }

        // another device renames the plan and marks its first amud learned
        JsonObject renamed = plans.get(0);
        renamed.addProperty("title", "Berachos with Reuven");
        renamed.addProperty("date_modified", "2026-02-01 10:00:00");
        assertFalse(WebApi.uploadLearningPlans(app, arrayOf(renamed)).hasError());
        JsonObject first = null;
        for (JsonObject item : items) {
            // The item with sort_order "0" is taken as the plan's first amud.
            if ("0".equals(item.get("sort_order").getAsString())) first = item;
        }
        assertNotNull(first);
        first.addProperty("complete_date", "2026-01-04 20:00:00");
        first.addProperty("date_modified", "2026-02-01 10:00:00");
        assertFalse(WebApi.uploadLearningPlanItems(app, arrayOf(first)).hasError());

        sync.runSync(null, null);

        // down: the change replaces the local rows instead of adding new ones
        int copies = 0;
        for (LearningPlan listed : helper.getPlans()) {
            if (plan.learningPlanId.equals(listed.learningPlanId)) copies++;
        }
        assertEquals(1, copies);
        LearningPlan back = helper.findPlan(plan.learningPlanId).loadItems(app);
        assertEquals("Berachos with Reuven", back.title);
        assertEquals(126, back.getItems().size());
        int completed = 0;
        for (LearningPlanItem item : back.getItems()) {
            if (item.isCompleted()) {
                completed++;
                // Exactly one item may be complete, and it has to be the one edited on the server.
                assertEquals(first.get("learning_plan_item_id").getAsString(), item.learningPlanItemId);
            }
        }
        assertEquals(1, completed);
    }

    /**
     * From the start as a user has it: MainActivity starts the sync service, the plan screen's
     * sync button asks for DownloadService task 11 (the test plays the system starting the
     * service), and the run sends the device's new plan up and brings down one made elsewhere.
     */
    @Test
    public void syncButtonSendsTheDevicesPlanAndBringsTheServersPlan() throws Exception {
        // The plan from elsewhere is a single plan row with no items. It is uploaded before the
        // activity starts, so only a download can bring it to this device.
        JsonObject elsewhere = new JsonObject();
        elsewhere.addProperty("learning_plan_id", UUID.randomUUID().toString());
        elsewhere.addProperty("title", "Shabbos with Reuven");
        elsewhere.addProperty("type", "1");
        elsewhere.addProperty("schedule_type", "1");
        elsewhere.addProperty("cycle_type", "1");
        elsewhere.addProperty("is_deleted", "0");
        elsewhere.addProperty("is_archived", "0");
        elsewhere.addProperty("date_modified", "2026-02-01 10:00:00");
        assertFalse(WebApi.uploadLearningPlans(app, arrayOf(elsewhere)).hasError());
        // setup takes the activity through its start-up lifecycle, and idling the looper lets the
        // work it posted run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LearningPlan plan = berachosPlan();
        activity.openFragmentByClass(LearningPlanShowFragment.class, LearningPlanShowFragment.buildArguments(activity, plan.loadItems(app)));
        shadowOf(Looper.getMainLooper()).idle();
        // Services started while the screen opened are cleared, so the next started service can
        // only come from the button.
        shadowOf(app).clearStartedServices();

        // underlineButton3 is the button on the plan screen that asks for the sync.
        activity.getContainerFragment().getView().findViewById(R.id.underlineButton3).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("the sync button started no service", started);
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        assertEquals(11, started.getIntExtra("action", -1));
        // Robolectric records started services without running them, so the service is built from
        // the captured intent and its command is invoked by hand.
        Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        String id = elsewhere.get("learning_plan_id").getAsString();
        // Nothing signals the end of the run, so the loop polls until the server's plan is stored
        // locally and all 126 items are on the server, for up to 3000 rounds of 20 ms.
        for (int i = 0; i < 3000 && (helper.findPlan(id) == null || onServer("LearningPlansItems", plan.learningPlanId).size() < 126); i++) { // a minute of waits
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("Shabbos with Reuven", helper.findPlan(id).title);
        assertEquals(1, onServer("LearningPlans", plan.learningPlanId).size());
        assertEquals(126, onServer("LearningPlansItems", plan.learningPlanId).size());
    }
}
