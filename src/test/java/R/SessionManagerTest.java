/*
 * Runs SessionManager under Robolectric against the real "secure" SharedPreferences. Calling init
 * again stands for a process restart, so a value read afterwards must have come from storage
 * rather than from the cache.
 */
package R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The device identity and the server token are kept encrypted in the "secure" preferences:
 * stored, read back after a restart, and cleared.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionManagerTest {

    private Context context;
    private SharedPreferences securePrefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        securePrefs = context.getSharedPreferences("secure", Context.MODE_PRIVATE);
        // commit clears the preferences synchronously, so every test starts with no identity and
        // no token before init runs.
        securePrefs.edit().clear().commit();
        SessionManager.init(context);
    }

    @Test
    public void identityIsStoredEncryptedAndSurvivesRestart() {
        String id = SessionManager.getIdentifier();
        assertNotNull(id);
        // The identifier must be 32 lowercase hex digits, which is 128 bits.
        assertTrue("32 hex digits: " + id, id.matches("[0-9a-f]{32}"));

        String stored = securePrefs.getString("identifier", null);
        assertNotNull(stored);
        // The stored value is checked only for not containing the plain id, so any encoding that
        // hides the id passes.
        assertFalse("the plain id must not be in the preferences", stored.contains(id));

        // A new process: the cache is gone, the id is decrypted from the preferences.
        SessionManager.init(context);
        assertEquals(id, SessionManager.getIdentifier());
        // The database id is a separate identity.
        assertNotEquals(id, SessionManager.getDatabaseId());
    }

    @Test
    public void tokenIsStoredReadBackAndCleared() {
        // The token starts out null because setUp cleared the preferences.
        assertNull("no token before sign-in", SessionManager.getToken());

        // getTokenFor returns the token it was given, and the stored form must not contain that
        // token either.
        assertEquals("tok-123", SessionManager.getTokenFor("tok-123"));
        assertFalse(securePrefs.getString("token", "").contains("tok-123"));

        SessionManager.init(context);
        // The token is read back after init, so it was saved and not only cached.
        assertEquals("tok-123", SessionManager.getToken());

        SessionManager.clearToken();
        assertNull(SessionManager.getToken());
        // A second init after clearToken shows the removal reached storage, not just the cache.
        SessionManager.init(context);
        assertNull(SessionManager.getToken());
    }

    @Test
    public void clearingThePreferencesGivesANewIdentity() {
        String id = SessionManager.getIdentifier();
        // clearPrefs wipes the stored identity, so the next init makes a new one, which must
        // differ from the old.
        SessionManager.clearPrefs();
        SessionManager.init(context);
        String next = SessionManager.getIdentifier();
        assertNotNull(next);
        assertNotEquals(id, next);
    }
}
