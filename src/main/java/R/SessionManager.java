/*
 * Keeps a database id, an identifier and a token encrypted in the "secure" SharedPreferences file,
 * with a decrypted in-memory cache in front of them. init must run first: it loads the Android ID
 * and the preferences and creates the cache. Reads go through getOrCreateValue, which answers from
 * the cache or calls generateValue under a lock. generateValue builds an AesCipher from random
 * per-slot key bytes and the Android ID. It then either decrypts a stored value or creates,
 * verifies and commits a new one.
 */
package R;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public abstract class SessionManager {

    private static boolean ready;
    private static String androidId;
    private static HashMap cache;
    private static SharedPreferences prefs;
    private static final Object lock = new Object() {
    };

    /**
     * Wipes every stored entry, including the key bytes from getSecureBytes, so values created
     * afterwards use fresh key bytes. Requires init.
     */
    public static void clearPrefs() {
        prefs.edit().clear().apply();
        cache.clear();
    }

    public static String getDatabaseId() {
        // Slot 5 selects the key bytes. secure=true means a missing id is created as a random hex
        // string.
        return getOrCreateValue("db", 5, true, null);
    }

    public static String getIdentifier() {
        return getOrCreateValue("identifier", 4, true, null);
    }

    /**
     * Returns the 20 random bytes stored as Base64 under a per-index key. On first use it creates
     * them and saves them with apply. Each slot index gets its own key bytes.
     */
    private static byte[] getSecureBytes(int index) {
        String key = "secureid_s_" + index;
        String obfuscated = prefs.getString(key, null);
        if (obfuscated != null) {
            return Base64.decode(obfuscated, Base64.NO_WRAP);
        }
        SecureRandom r = new SecureRandom();
        byte[] bytes = new byte[20];
        r.nextBytes(bytes);
        obfuscated = Base64.encodeToString(bytes, Base64.NO_WRAP);
        prefs.edit().putString(key, obfuscated).apply();
        return bytes;
    }

    public static String getToken() {
        // With secure=false a missing token is not created, so this returns null until getTokenFor
        // stores one.
        return getOrCreateValue("token", 7, false, null);
    }

    public static void init(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        SharedPreferences store = ctx.getSharedPreferences("secure", Context.MODE_PRIVATE);
        SessionManager.androidId = id;
        SessionManager.prefs = store;
        cache = new HashMap();
        ready = true;
    }

    public static boolean isReady() {
        return ready;
    }

    /**
     * True when a "db" string is stored but getDatabaseId returns null, for instance when
     * decrypting it throws one of the exceptions that getOrCreateValue catches and reports.
     */
    public static boolean hasOrphanedDb() {
        return prefs.contains("db") && prefs.getString("db", null) != null && getDatabaseId() == null;
    }

    public static void clearToken() {
        putNull("token");
    }

    /**
     * A cached non-null value is returned without locking, but only when no value is supplied; a
     * supplied value always goes to generateValue to be stored. Checked encryption errors are
     * reported and give null, which is not cached. The RuntimeExceptions from generateValue
     * propagate to the caller. Returns null before init.
     */
    public static String getOrCreateValue(String key, int secretId, boolean secure, String value) {
        if (cache == null) {
            return null;
        }
        String value2 = null;
        if (value == null && cache.containsKey(key)) {
            value2 = (String) cache.get(key);
            if (value2 != null) {
                return value2;
            }
        }
        synchronized (lock) {
            try {
                value2 = generateValue(key, secretId, secure, value);
            } catch (UnsupportedEncodingException ex) {
                AppLog.reportException(ex, true);
            } catch (GeneralSecurityException ex) {
                AppLog.reportException(ex, true);
            }
            if (value2 != null) {
                cache.put(key, value2);
            }
        }
        return value2;
    }

    /**
     * Without a supplied value, an existing stored entry is decrypted and returned. Otherwise,
     * secure mode creates a 32-character value from a random UUID with its hyphens removed, or
     * else the supplied value is used. That value is encrypted, checked by decrypting it back, and
     * written with commit so the write finishes before this returns.
     */
    private static String generateValue(String key, int secretId, boolean secure, String value) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] k1 = getSecureBytes(secretId);
        AesCipher cipher = new AesCipher(k1, "com.example.reader", androidId);
        String result = null;

        if (value == null && prefs.contains(key)) {
            value = prefs.getString(key, null);
            if (value != null) {
                return cipher.decrypt(value);
            }
        }
        if (secure || value != null) {
            if (secure) {
                value = UUID.randomUUID().toString().replace("-", "");
            }
            String obfuscatedValue = cipher.encrypt(value);
            if (!value.equals(cipher.decrypt(obfuscatedValue))) {
                throw new RuntimeException("Error: obfuscatedValue != identifier");
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(key, obfuscatedValue);
                boolean success = editor.commit();
                if (!success) {
                    throw new RuntimeException("Error: editor.commit failed");
                }
                result = value;
            }
        }
        return result;
    }

    /**
     * SharedPreferences treats a null string as removal. The cached null sends the next
     * getOrCreateValue on to generateValue, which finds no entry and, for the token, returns null.
     */
    private static void putNull(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, null);
        editor.apply();
        cache.put(key, null);
    }

    /**
     * Stores ident as the token, replacing any previous one, and returns it.
     */
    public static String getTokenFor(String ident) {
        return getOrCreateValue("token", 7, false, ident);
    }
}
