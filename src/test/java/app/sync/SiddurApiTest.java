/*
 * Drives HttpRequest directly against a StandInServer shared by the class. It checks how
 * ApiResponse reports success, errors, localized error messages and data for the register and
 * login actions, and for a server that cannot be reached. Every request builds its own
 * OkHttpClient through ApiClientBuilder and blocks in executeSync, so no looper handling is
 * needed.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.zenrirex.web.ApiClientBuilder;
import com.zenrirex.web.RequestParams;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import okhttp3.OkHttpClient;
import stubs.server.StandInServer;

/** The siddur API's request/reply handling (HttpRequest.ApiResponse) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SiddurApiTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer().start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Posts params to the siddur URL with the action appended, for example siddurUrl() +
     * "register", and blocks until the reply arrives.
     */
    private static HttpRequest.ApiResponse post(String action, RequestParams params) {
        Context context = RuntimeEnvironment.getApplication();
        OkHttpClient client = new ApiClientBuilder("test").build2(context);
        return new HttpRequest(context, client, server.siddurUrl() + action, params).executeSync();
    }

    private static RequestParams account(String email, String password) {
        RequestParams params = new RequestParams();
        params.putString("email", email);
        params.putString("password", password);
        return params;
    }

    @Test
    public void registerThenLoginGivesATokenAndWrongPasswordIsAnError() {
        HttpRequest.ApiResponse registered = post("register", account("a@example.org", "secret"));
        // The failure message joins the raw message and the localized error message, so a failing
        // run shows why the server refused.
        assertFalse(registered.getMessage() + " / " + registered.getErrorMessage(RuntimeEnvironment.getApplication()), registered.isError());
        assertNotNull(registered.getJsonObject().optString("token", null));

        // An email that is already registered is refused, even with a different password.
        HttpRequest.ApiResponse again = post("register", account("a@example.org", "other"));
        assertTrue(again.isError());

        HttpRequest.ApiResponse login = post("login", account("a@example.org", "secret"));
        assertFalse(login.isError());
        assertEquals(36, login.getJsonObject().optString("token").length());

        HttpRequest.ApiResponse wrong = post("login", account("a@example.org", "nope"));
        assertTrue(wrong.isError());
        // getErrorMessage takes a Context, and for a wrong password it must give exactly this
        // text.
        assertEquals("Wrong email or password", wrong.getErrorMessage(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void unreachableServerIsAnErrorWithoutData() {
        Context context = RuntimeEnvironment.getApplication();
        OkHttpClient client = new ApiClientBuilder("test").build2(context);
        // Port 1 on the loopback address makes the connection fail. The result is still a response
        // object, reporting an error, and its getJsonArray gives an empty array rather than null.
        HttpRequest.ApiResponse response = new HttpRequest(context, client, "http://127.0.0.1:1/siddur/login", account("x", "y")).executeSync();
        assertTrue(response.isError());
        assertEquals(0, response.getJsonArray().length());
    }
}
