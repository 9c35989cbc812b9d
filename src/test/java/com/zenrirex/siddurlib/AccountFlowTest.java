package com.zenrirex.siddurlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.sync.CloudSync;
import app.sync.HttpRequest;
import stubs.server.StandInServer;

/**
 * The account flow against the stand-in server: sign in from the account screen, signed-in state,
 * sign out; create an account; the screens' messages for a wrong password and an empty field;
 * forgot password.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountFlowTest {
    private StandInServer server;
    private SiddurTestHost host;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start();
        host = SiddurTesting.startHost(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void register(String email, String password) {
        final boolean[] done = {false};
        CloudSync.register(host, email, password, r -> done[0] = true);
        SiddurTesting.waitFor("register", () -> done[0]);
    }

    private <T extends BaseScreenFragment> T shown(Class<T> type) {
        ShadowLooper.idleMainLooper();
        Object fragment = host.getContainerFragment();
        assertTrue("showing " + fragment, type.isInstance(fragment));
        return type.cast(fragment);
    }

    private static void type(BaseScreenFragment screen, int id, String text) {
        ((EditText) screen.getView().findViewById(id)).setText(text);
    }

    private static void click(BaseScreenFragment screen, int id) {
        screen.getView().findViewById(id).performClick();
    }

    @Test
    public void accountScreenSignsInShowsSignedInAndSignsOut() {
        register("reader@example.org", "secret");
        CloudSync.setToken(host, null);

        host.openFragmentClass(SiddurTestHost.CONTAINER_ID, AccountFragment.class, new Bundle());
        AccountFragment account = shown(AccountFragment.class);
        assertEquals(View.VISIBLE, account.getView().findViewById(R.id.btn_loginOrRegister).getVisibility());
        assertEquals(View.GONE, account.getView().findViewById(R.id.btn_logout).getVisibility());

        click(account, R.id.btn_loginOrRegister);
        SignInFragment signIn = shown(SignInFragment.class);
        type(signIn, R.id.editTextEmail, "reader@example.org");
        type(signIn, R.id.editTextPassword, "secret");
        click(signIn, R.id.btn_login);

        SiddurTesting.waitFor("login", () -> CloudSync.getToken(host) != null);
        assertTrue(DramebexSettings.isUserLoggedIn(host));
        account = shown(AccountFragment.class);
        assertEquals(View.VISIBLE, account.getView().findViewById(R.id.btn_logout).getVisibility());
        assertEquals(View.GONE, account.getView().findViewById(R.id.btn_loginOrRegister).getVisibility());

        click(account, R.id.btn_logout);
        assertFalse(DramebexSettings.isUserLoggedIn(host));
        assertNull(CloudSync.getToken(host));
        assertEquals(View.VISIBLE, account.getView().findViewById(R.id.btn_loginOrRegister).getVisibility());
    }

    @Test
    public void createAccountRegistersAndSignsIn() {
        Bundle args = new Bundle();
        args.putString("ARG_KEY_BASE_FRAGMENT", AccountFragment.class.getName());
        host.openFragmentClass(SiddurTestHost.CONTAINER_ID, CreateAccountFragment.class, args);
        CreateAccountFragment create = shown(CreateAccountFragment.class);
        type(create, R.id.editTextEmail, "new@example.org");
        type(create, R.id.editTextPassword, "pw1");
        type(create, R.id.editTextVerifyPassword, "pw1");
        click(create, R.id.btn_finish);

        SiddurTesting.waitFor("register", () -> CloudSync.getToken(host) != null);
        assertTrue(DramebexSettings.isUserLoggedIn(host));
        assertTrue(host.errors.isEmpty());
    }

    @Test
    public void wrongPasswordAndEmptyFieldGetTheirMessages() {
        register("reader@example.org", "secret");
        CloudSync.setToken(host, null);
        DramebexSettings.setUserLoggedIn(host, false);

        host.openFragmentClass(SiddurTestHost.CONTAINER_ID, SignInFragment.class, new Bundle());
        SignInFragment signIn = shown(SignInFragment.class);

        // Empty e-mail: the screen's own message, no request.
        type(signIn, R.id.editTextPassword, "secret");
        click(signIn, R.id.btn_login);
        assertEquals(host.getString(R.string.please_enter_email), ShadowToast.getTextOfLatestToast());

        // Wrong password: the server's refusal goes to the host's error display.
        type(signIn, R.id.editTextEmail, "reader@example.org");
        type(signIn, R.id.editTextPassword, "wrong");
        click(signIn, R.id.btn_login);
        SiddurTesting.waitFor("login refusal", () -> !host.errors.isEmpty());
        HttpRequest.ApiResponse refusal = (HttpRequest.ApiResponse) host.errors.get(0);
        assertTrue(refusal.isError());
        assertEquals("Wrong email or password", refusal.getMessage());
        assertNull(CloudSync.getToken(host));
        assertFalse(DramebexSettings.isUserLoggedIn(host));
    }

    @Test
    public void forgotPasswordSendsItsRequest() {
        host.openFragmentClass(SiddurTestHost.CONTAINER_ID, ForgotPasswordFragment.class, new Bundle());
        ForgotPasswordFragment forgot = shown(ForgotPasswordFragment.class);
        type(forgot, R.id.editTextEmail, "reader@example.org");
        type(forgot, R.id.editTextConfirmEmail, "reader@example.org");
        click(forgot, R.id.btn_resetMyPassword);

        SiddurTesting.waitFor("forgot reply", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        android.widget.TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("reset link was sent"));
        assertTrue(host.errors.isEmpty());
    }
}
