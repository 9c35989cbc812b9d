/*
 * Drives the account screens by typing into their fields and clicking their buttons, while
 * CloudSync talks to a StandInServer started fresh for each test. Most tests run inside
 * SiddurTestHost, whose errors list collects what is sent to its error display. The last two start
 * MainActivity under MyApplication to reach the account and name-verse screens from the app
 * itself. Server answers arrive asynchronously, so tests block in SiddurTesting.waitFor until a
 * token, callback or dialog appears. They also idle the main looper before reading which fragment
 * is shown.
 */
package com.zenrirex.siddurlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dormedex.digitallibrary.MainActivity;
import com.dormedex.digitallibrary.MyApplication;
import com.dormedex.digitallibrary.SidebarPreferenceFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import app.data.ContentHelper;
import app.sync.CloudSync;
import hebrew.calendar.PhraseTable;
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
        // The host is set up against this server, so CloudSync's requests from it reach this
        // instance.
        host = SiddurTesting.startHost(server);
    }

    @After
    public void tearDown() {
        // Ends any MainActivity a test started, before the server it talks to is stopped.
        SiddurTesting.endMain();
        server.stop();
    }

    private void register(String email, String password) {
        // A one-element array is the flag the callback can set; waitFor holds the test until the
        // server has answered.
        final boolean[] done = {false};
        CloudSync.register(host, email, password, r -> done[0] = true);
        SiddurTesting.waitFor("register", () -> done[0]);
    }

    private <T extends BaseScreenFragment> T shown(Class<T> type) {
        // Idling first lets a pending fragment change finish, so the check sees the screen the
        // last click led to; on failure the message names whatever is shown instead.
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
        // Registering leaves a token behind, so it is cleared to start signed out with an account
        // that exists on the server.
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

        // Sign-in counts as done once CloudSync stores a token; the flow is then expected to
        // return to the account screen in its signed-in layout.
        SiddurTesting.waitFor("login", () -> CloudSync.getToken(host) != null);
        assertTrue(DramebexSettings.isUserLoggedIn(host));
        account = shown(AccountFragment.class);
        assertEquals(View.VISIBLE, account.getView().findViewById(R.id.btn_logout).getVisibility());
        assertEquals(View.GONE, account.getView().findViewById(R.id.btn_loginOrRegister).getVisibility());

        // Sign-out takes effect at once, so the flag, token and buttons are checked with no wait.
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
        // An empty errors list shows that nothing reached the host's error display during
        // registration.
        assertTrue(host.errors.isEmpty());
    }

    @Test
    public void wrongPasswordAndEmptyFieldGetTheirMessages() {
        register("reader@example.org", "secret");
        CloudSync.setToken(host, null);
        // Both the token and the logged-in flag are cleared, so the failed sign-in below cannot be
        // mistaken for a leftover session.
        DramebexSettings.setUserLoggedIn(host, false);

        host.openFragmentClass(SiddurTestHost.CONTAINER_ID, SignInFragment.class, new Bundle());
        SignInFragment signIn = shown(SignInFragment.class);

        // Empty e-mail: the screen's own message, no request.
        type(signIn, R.id.editTextPassword, "secret");
        click(signIn, R.id.btn_login);
        // The empty-email check runs in the screen before any request is made and shows a toast
        // with the app's string.
        assertEquals(host.getString(R.string.please_enter_email), ShadowToast.getTextOfLatestToast());

        // Wrong password: the server's refusal goes to the host's error display.
        type(signIn, R.id.editTextEmail, "reader@example.org");
        type(signIn, R.id.editTextPassword, "wrong");
        click(signIn, R.id.btn_login);
        // The refusal arrives asynchronously, so the wait ends once the host records an error;
        // index 0 is that first error.
        SiddurTesting.waitFor("login refusal", () -> !host.errors.isEmpty());
        HttpRequest.ApiResponse refusal = (HttpRequest.ApiResponse) host.errors.get(0);
        assertTrue(refusal.isError());
        // The text is the server's own refusal, carried in the ApiResponse handed to the host.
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

        // Success shows an AppCompat AlertDialog; the wait ends when the latest dialog is one, and
        // its text is read through the platform's message id.
        SiddurTesting.waitFor("forgot reply", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        android.widget.TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("reset link was sent"));
        assertTrue(host.errors.isEmpty());
    }

    @Test
    @Config(application = MyApplication.class)
    public void settingsOpenTheAccountScreenWhichSignsIn() {
        register("reader@example.org", "secret");
        CloudSync.setToken(host, null);
        // The account exists on the server and no token is set, so MainActivity starts signed out.
        MainActivity app = SiddurTesting.startMain(server);

        openAccountFromSettings(app);
        AccountFragment screen = (AccountFragment) app.getContainerFragment();
        click(screen, R.id.btn_loginOrRegister);
        ShadowLooper.idleMainLooper();
        SignInFragment signIn = (SignInFragment) app.getContainerFragment();
        type(signIn, R.id.editTextEmail, "reader@example.org");
        type(signIn, R.id.editTextPassword, "secret");
        click(signIn, R.id.btn_login);
        SiddurTesting.waitFor("login", () -> CloudSync.getToken(app) != null);
        assertTrue(DramebexSettings.isUserLoggedIn(app));

        // signed in: the flow went back to where the account screen was opened from; the account
        // screen shows the signed-in state
        SiddurTesting.waitFor("back from sign-in", () -> !(app.getContainerFragment() instanceof SignInFragment));
        // The account screen is opened again from settings, and this fresh instance must show the
        // signed-in layout.
        openAccountFromSettings(app);
        View shown = ((AccountFragment) app.getContainerFragment()).getView();
        assertEquals(View.VISIBLE, shown.findViewById(R.id.btn_logout).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.btn_loginOrRegister).getVisibility());
    }

    /** Settings (the sidebar's preference page), then its Account entry. */
    private static void openAccountFromSettings(MainActivity app) {
        Bundle args = new Bundle();
        // Opens SidebarPreferenceFragment with its inner BaseSidebarPreferenceFragment named under
        // the fragment key.
        args.putString("fragment", SidebarPreferenceFragment.BaseSidebarPreferenceFragment.class.getName());
        app.openFragmentByClass(SidebarPreferenceFragment.class, args);
        // The preference page is held by the platform FragmentManager, not the support one, so the
        // loop polls that manager until a fragment fills contentContainer.
        SiddurTesting.runUntil("settings", () -> app.getFragmentManager().findFragmentById(com.dormedex.digitallibrary.R.id.contentContainer) != null);
        PreferenceFragment settings = (PreferenceFragment) app.getFragmentManager().findFragmentById(com.dormedex.digitallibrary.R.id.contentContainer);
        Preference account = settings.findPreference(app.getString(com.dormedex.digitallibrary.R.string.pref_prefsAccount));
        // The account preference is clicked by calling its performClick through ReflectionHelpers,
        // with the settings screen's PreferenceScreen as argument.
        ReflectionHelpers.callInstanceMethod(account, "performClick",
                ReflectionHelpers.ClassParameter.from(PreferenceScreen.class, settings.getPreferenceScreen()));
        ShadowLooper.idleMainLooper();
        assertTrue(app.getContainerFragment() instanceof AccountFragment);
    }

    @Test
    @Config(application = MyApplication.class)
    public void nameVersesSetInVersesForNamesAppearInThePrayerText() {
        MainActivity app = SiddurTesting.startMain(server);
        // Sets the logged-in flag here and the smart setting below, the state in which the test
        // expects the rules to insert verses.
        DramebexSettings.setUserLoggedIn(app, true);
        // the prayer rules run with the smart siddur setting on
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(com.dormedex.digitallibrary.R.string.pref_smart_dramebex), true).commit();
        PhraseTable.put("nameמה", "מִי כָמֹכָה בָּאֵלִם ה'");   // the verse for a name from mem to heh (test data)
        PhraseTable.put("nameדד", "דּוֹדִי לִי וַאֲנִי לוֹ");

        app.openFragmentByClass(VersesForNamesFragment.class, null);
        ShadowLooper.idleMainLooper();
        VersesForNamesFragment verses = (VersesForNamesFragment) app.getContainerFragment();
        type(verses, R.id.editText1, "משה דוד");
        ((CheckBox) verses.getView().findViewById(R.id.checkBox1)).setChecked(true);
        // Choosing the done item saves the typed names and the checkbox state that applyRules
        // reads below.
        verses.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));

        // applyRules replaces the name_verses processing instruction with a name_verses element
        // holding one verse element per typed name, here the two table entries in the order they
        // were put.
        String text = ContentHelper.applyRules(app, "<amidah><?name_verses ?></amidah>");
        assertEquals("<amidah><name_verses><verse>מִי כָמֹכָה בָּאֵלִם ה'</verse><verse>דּוֹדִי לִי וַאֲנִי לוֹ</verse></name_verses></amidah>", text);

        // turned off: no verses in the text
        app.openFragmentByClass(VersesForNamesFragment.class, null);
        ShadowLooper.idleMainLooper();
        verses = (VersesForNamesFragment) app.getContainerFragment();
        ((CheckBox) verses.getView().findViewById(R.id.checkBox1)).setChecked(false);
        // Saving with the box cleared turns the insertion off, so the same input yields no verse
        // elements.
        verses.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        assertFalse(ContentHelper.applyRules(app, "<amidah><?name_verses ?></amidah>").contains("<verse>"));
    }
}
