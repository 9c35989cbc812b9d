/*
 * Exercises CloudSync's account, misheberach and app-setting calls against one StandInServer that
 * is started once for the class and shared by both tests. Before every test the siddur URL
 * preference is pointed at that server. Each test then builds an Activity and signs a new account
 * in through signIn. After that it either drives callback-style calls, which call and await turn
 * into blocking ones, or uses CloudSync's synchronous calls directly. The order setup, signIn,
 * then API calls is required, because signIn is what stores the token the later calls rely on.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.db.BaseModel;
import app.model.PersonRecord;
import app.navigation.DeviceInfo;

import com.zenrirex.web.ApiClient;
import com.zenrirex.web.RequestParams;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.StandInServer;

/** The siddur account and sync calls of CloudSync against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudSyncTest {
    /**
     * Shared by every test in the class, so an account registered by one test still exists in the
     * next; each test therefore signs in with an email of its own.
     */
    private static StandInServer server;
    private Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer().start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtStandIn() {
        context = RuntimeEnvironment.getApplication();
        DeviceInfo.initialize(context); // as BaseApplication does at start
        // commit() writes synchronously, unlike apply(), so the URL is already stored when the
        // test's first CloudSync call reads preferences.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("siddur_api_url", server.siddurUrl()).commit();
        CloudSync.setBaseUrl(null);
    }

    /**
     * Polls done up to 3000 times, idling the Robolectric main looper before each 20 ms sleep so
     * that callbacks posted to the main thread get to run. 3000 × 20 ms is where the minute comes
     * from, plus idle time. The check after the loop fails the test with "timed out" if done is
     * still false.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) { // a minute of waits
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Turns a callback-style call into a blocking one: the request gets a callback that stores its
     * reply, and await polls until the reply is set. The AtomicReference makes a write from
     * whatever thread runs the callback visible to the polling thread. The reply is cast to
     * HttpRequest.ApiResponse, so any other response type fails with ClassCastException.
     */
    private HttpRequest.ApiResponse call(java.util.function.Consumer<ApiClient.ResponseCallback> request) throws InterruptedException {
        AtomicReference<HttpRequest.ApiResponse> reply = new AtomicReference<>();
        request.accept(r -> reply.set((HttpRequest.ApiResponse) r));
        await(() -> reply.get() != null);
        return reply.get();
    }

    /**
     * Registers and then logs in with a fixed password, asserting that neither reply is an error
     * and that login returns a non-empty token. Registering an email twice is an error, as
     * SiddurApiTest shows, so every caller must pass an email not yet used in this class.
     */
    private void signIn(Activity activity, String email) throws InterruptedException {
        HttpRequest.ApiResponse registered = call(cb -> CloudSync.register(activity, email, "pw-1", cb));
        assertFalse(registered.isError());
        HttpRequest.ApiResponse login = call(cb -> CloudSync.login(activity, email, "pw-1", cb));
        assertFalse(login.isError());
        // optString gives an empty string when the reply has no token, and the next assertion
        // catches that case.
        String token = login.getJsonObject().optString("token");
        assertFalse(token.isEmpty());
        // what setToken stores, without the full background sync it starts
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PREF_KEY_TOKEN", token).commit();
    }

    /**
     * Covers sign-in, a refused wrong password, a synchronous push and fetch of one misheberach
     * record, and the public list returning it.
     */
    @Test
    public void accountRegistersLogsInAndMisheberachNameComesBack() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        signIn(activity, "reuven@example.org");
        // The same email with a different password must come back as an error.
        assertTrue(call(cb -> CloudSync.login(activity, "reuven@example.org", "wrong", cb)).isError());

        PersonRecord person = new PersonRecord();
        person.firstName = "Avraham";
        person.motherName = "Sarah";
        person.gender = "M";
        person.isPublic = true;
        person.isDeleted = false;
        person.dateModified = "2024-05-01 10:00:00";
        ArrayList<PersonRecord> list = new ArrayList<>();
        list.add(person);
        // pushMisheberachs returns its reply directly instead of through a callback, so no await
        // is needed here.
        HttpRequest.ApiResponse pushed = CloudSync.pushMisheberachs(context, list, null);
        assertFalse(pushed.isError());

        HttpRequest.ApiResponse fetched = CloudSync.callApiSync(context, "get_misheberachs", new RequestParams());
        // listFromJson turns the fetched JSON array back into PersonRecord objects. Exactly one is
        // expected because this account pushed one record.
        ArrayList<PersonRecord> back = BaseModel.listFromJson(PersonRecord.class, fetched.getJsonArray());
        assertEquals(1, back.size());
        assertEquals("Avraham", back.get(0).firstName);
        assertEquals("Sarah", back.get(0).motherName);
        // guid was never set on the record that was pushed, so a non-null guid shows that one was
        // assigned on the round trip.
        assertNotNull(back.get(0).guid);

        // isPublic was set to true above, so the raw data of the public list is expected to
        // contain the first name.
        HttpRequest.ApiResponse publicOnes = call(cb -> CloudSync.getPublicMisheberachs(activity, 10, cb));
        assertTrue(publicOnes.getData().contains("Avraham"));
    }

    /**
     * Checks how settings are translated on the way to the server and back. Local
     * pref_zmanim_formula "2" is expected on the server as zmanim_formula "3". Boolean.TRUE for
     * pref_minyan_now is expected as minyan_now "Y". A fetch on a device with no local values must
     * then map both back.
     */
    @Test
    public void offsetSettingGoesUpOnTheServerAndComesBackAsSaved() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        signIn(activity, "shimon@example.org");

        // saveUserAppSetting takes both strings and Booleans, and its result is not used here, so
        // the upload is awaited by polling below.
        CloudSync.saveUserAppSetting(context, "pref_zmanim_formula", "2");
        CloudSync.saveUserAppSetting(context, "pref_minyan_now", Boolean.TRUE);
        String[] data = new String[1];
        // Each poll fetches the settings synchronously and keeps the raw data in data[0]. It is a
        // one-element array because the lambda cannot assign a local variable. If the assertions
        // below fail, they print the last reply seen. The exact substrings expect name before
        // value with no spaces in the JSON.
        await(() -> (data[0] = String.valueOf(CloudSync.callApiSync(context, "get_user_app_settings", new RequestParams()).getData()))
                .contains("\"name\":\"zmanim_formula\",\"value\":\"3\"") && data[0].contains("\"name\":\"minyan_now\",\"value\":\"Y\""));
        assertTrue(data[0], data[0].contains("\"name\":\"zmanim_formula\",\"value\":\"3\""));
        assertTrue(data[0], data[0].contains("\"name\":\"minyan_now\",\"value\":\"Y\""));

        // a fresh device: nothing local, so the server's values win and map back
        context.getSharedPreferences("date_modified", Context.MODE_PRIVATE).edit().clear().commit();
        // With both keys removed, their presence afterwards can only come from the fetch below.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("pref_zmanim_formula").remove("pref_minyan_now").commit();
        // fetchUserAppSettings works in the background, so the test waits until both keys reappear
        // instead of reading at once.
        CloudSync.fetchUserAppSettings(context);
        await(() -> PreferenceManager.getDefaultSharedPreferences(context).contains("pref_minyan_now")
                && PreferenceManager.getDefaultSharedPreferences(context).contains("pref_zmanim_formula"));
        // The server's "3" must come back as the local "2", and "Y" as the Boolean true.
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(context).getString("pref_zmanim_formula", null));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_minyan_now", false));
    }
}
