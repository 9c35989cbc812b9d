/*
 * Runs the WebApi client against a local StandInServer that is started once for the class. Before
 * each test, the base-URL preference points the client at that server and the device info and
 * session are set up. Most tests first register the device to get a token, because requests
 * without one are refused. Asynchronous calls are awaited by idling the main looper until a
 * callback sets a flag. Results are then checked in DB_Main, in the encrypted file store and on
 * the disk, and the purchase check also looks at the server's own records.
 */
package app.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import R.SessionManager;

import app.data.LibraryDataStore;
import app.navigation.DeviceInfo;

import com.dormedex.digitallibrary.AppDirectory;
import com.dormedex.digitallibrary.db.DB_Main;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

/** The library API client (WebApi, RegistrationResult) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WebApiTest {
    /**
     * Static because it is started once before all tests and stopped after them.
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
        DeviceInfo.initialize(context);
        SessionManager.init(context);
        // Committed before every test so that each WebApi call builds its URLs from this server.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(WebApi.PREF_BASE_URL, server.libraryUrl()).commit();
    }

    /**
     * Polls the condition for up to 3000 rounds of 20 ms, idling the main looper each round,
     * because WebApi delivers its callbacks there.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) { // a minute of waits
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** What DownloadCallback does with the result: keep the token. */
    private String registerDevice() throws InterruptedException {
        AtomicReference<WebApi.RegisterResult> result = new AtomicReference<>();
        // The callback stores the result, and await waits until a result has been stored.
        WebApi.registerDevice(context, 1, (code, r) -> result.set(r));
        await(() -> result.get() != null);
        assertNotNull(result.get().token);
        // The returned token is handed to SessionManager, which the next test checks through
        // SessionManager.getToken().
        SessionManager.getTokenFor(result.get().token);
        return result.get().token;
    }

    /** A count query's answer from DB_Main. */
    public static int count(String sql, String... args) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DB_Main.RAW_QUERY_URI, null, sql, args, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void newDeviceRegistersAndReceivesItsToken() throws Exception {
        // Clearing the token first makes the next request go out with no token, which the server
        // refuses.
        SessionManager.clearToken();
        RegistrationResult.AppApiResponse refused = WebApi.fetchModifiedEntities(context, null, "LearningPlans");
        assertTrue(refused.hasError());
        assertEquals("ERROR_INVALID_TOKEN", refused.error2);

        String token = registerDevice();
        // The server issues a token 32 characters long.
        assertEquals(32, token.length());
        assertEquals(token, SessionManager.getToken());
        RegistrationResult.AppApiResponse accepted = WebApi.fetchModifiedEntities(context, null, "LearningPlans");
        assertFalse(accepted.hasError());
        // With a valid token, the response is decrypted and its data parses as JSON with a
        // learning_plans entry.
        assertTrue(accepted.isDecrypted());
        assertTrue(new JSONObject(accepted.data).has("learning_plans"));
    }

    @Test
    public void catalogSyncsIntoDbMain() throws Exception {
        registerDevice();
        AtomicBoolean done = new AtomicBoolean();
        // The sync ends when the progress callback reports current equal to target. The callback
        // returns true on every report.
        WebApi.fetchVolumes(context, null, null, 0, 1, false, true, (current, target, detail) -> {
            if (current == target) {
                done.set(true);
            }
            return true;
        });
        await(done::get);
        // The catalog holds three volumes and three volume_cat rows, and SBR1 is stored with its
        // tractate name.
        assertEquals(3, count("SELECT count(*) FROM volumes"));
        assertEquals(1, count("SELECT count(*) FROM volumes WHERE id = ? AND tractate_name = ?", "SBR1", "Berachos"));
        assertEquals(3, count("SELECT count(*) FROM volume_cat"));

        // three pages fetched two at a time, marked as purchased (download type 0)
        assertTrue(WebApi.fetchPagesSync(context, null, "SBR1", 0, 2, 0, null));
        assertEquals(3, count("SELECT count(*) FROM pages WHERE sku = ? AND ispurchase = 1", "SBR1"));
    }

    @Test
    public void pageFileDownloadsIsStoredEncryptedAndReadsBack() throws Exception {
        registerDevice();
        // Only a file the server has is downloaded, and an unknown name returns false.
        assertTrue(WebApi.downloadFileSync(context, "tal-bav-eng-berachos-002a.xml", true, false));
        assertFalse(WebApi.downloadFileSync(context, "no-such-file.xml", true, true));

        LibraryDataStore.FileRecord record = LibraryDataStore.loadFileRecord(context, "tal-bav-eng-berachos-002a.xml", false, true, true, false);
        assertNotNull(record);
        assertTrue(record.fileText.contains("time for reading the Shema"));
        assertEquals("app_xml", record.fileRow.getAsString("filetype"));

        // The stored file is named by the record's id inside the storage directory.
        File stored = new File(AppDirectory.getStorageDir(), record.fileRow.getAsString("id"));
        // ISO-8859-1 maps every byte to one character, so the encrypted bytes can be read as a
        // string without a decoding failure.
        String onDisk = new String(Files.readAllBytes(stored.toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(onDisk.contains("Shema"));
    }

    @Test
    public void verifyRecordsOnlyAPaidReceipt() throws Exception {
        registerDevice();
        ArrayList<FormParam> unpaid = new ArrayList<>();
        // A receipt whose purchaseState is 1 is refused with ERROR_NOT_PAID, and nothing is
        // recorded for this device's identifier.
        unpaid.add(new FormParam("receiptdata", "{\"productId\":\"SBR1\",\"purchaseState\":1}"));
        RegistrationResult.AppApiResponse refused = WebApi.createRequest(context, "verify", unpaid).performRequest();
        assertTrue(refused.isError());
        assertEquals("ERROR_NOT_PAID", refused.error2);
        assertTrue(server.purchasesOf(SessionManager.getIdentifier()).isEmpty());

        ArrayList<FormParam> paid = new ArrayList<>();
        // With purchaseState 0 the request succeeds, the response names the product, and the
        // server records the purchase for the device.
        paid.add(new FormParam("receiptdata", "{\"productId\":\"SBR1\",\"purchaseState\":0}"));
        RegistrationResult.AppApiResponse verified = WebApi.createRequest(context, "verify", paid).performRequest();
        assertTrue(verified.isSuccess());
        assertEquals("SBR1", new JSONObject(verified.body).getString("product_id"));
        assertTrue(server.purchasesOf(SessionManager.getIdentifier()).contains("SBR1"));
    }
}
