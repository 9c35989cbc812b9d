/*
 * Keeps the reader's persistent UI and navigation state in a private SharedPreferences file named
 * "appstate". It exposes that state as static getters and setters keyed by fixed strings,
 * alongside an in-memory library index and cache. Either initialize or initPreferences must run
 * before any accessor, because all of them read the static preferences field, and the layout, note
 * and note-height accessors also dereference activityRef. The current SKU ties the parts together:
 * getCurrentVolumeValues loads and caches that volume's row, and the volume-type checks, dramebex
 * key prefixing and language lookups all read from it. The remaining helpers classify SKUs by
 * their first one or two characters.
 */
package app.data;

import R.AppUtils;
import R.CrashReporter;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dormedex.digitallibrary.AppConstants;
import com.dormedex.digitallibrary.MainActivity;
import com.dormedex.digitallibrary.MyApplication;
import com.dormedex.digitallibrary.PreferenceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class AppState {
    /**
     * Context kept by initialize or initPreferences, held weakly. When its referent has been
     * collected, get() yields null, isDramebexOrTehillim then returns false, and the prefixed-key
     * accessors fall back to the plain keys.
     */
    private static WeakReference activityRef;
    /**
     * Row of the most recently loaded volume, reused by getCurrentVolumeValues only while its "id"
     * still equals the current SKU.
     */
    private static ContentValues cachedVolumeValues;
    /**
     * Set together with libraryData by setLibraryData; both stay null until that call.
     */
    private static HashMap cache;
    private static LibraryIndex libraryData;
    /**
     * Read by every accessor without a null check, so it must be filled by initialize or
     * initPreferences first.
     */
    private static SharedPreferences preferences;

    /**
     * Falls back to 5 when the position was never stored.
     */
    public static int getQuickSettingsPos() {
        return preferences.getInt("APP_STATE_QUICKSETTINGS_POS", 5);
    }

    public static void setVolumeLastCheckedDate(String str) {
        preferences.edit().putString("appState_volumeLastCheckedDate", str).apply();
    }

    /**
     * Reads as open (true) until a closed state has been stored under the matching key.
     */
    public static boolean isNoteOpen() {
        String str = "appState_noteOpen";
        // The note, note height and main layout values are kept apart for dramebex and tehillim
        // volumes by adding a "dramebex_" prefix to the key. This dereferences activityRef, so it
        // needs one of the init methods to have stored it.
        if (isDramebexOrTehillim(((Context) activityRef.get()))) {
            str = "dramebex_" + "appState_noteOpen";
        }
        return preferences.getBoolean(str, true);
    }

    public static void setVolumeLastCheckedDbVersion(int i) {
        preferences.edit().putInt("APP_STATE_VOLUME_LAST_CHECKED_DB_VERSION", i).apply();
    }

    public static int getVolumeLastCheckedDbVersion() {
        return preferences.getInt("APP_STATE_VOLUME_LAST_CHECKED_DB_VERSION", 0);
    }

    /**
     * Counts as the default option when the stored language preference equals any of three
     * resource strings; a missing preference is compared null-safely rather than throwing.
     */
    public static boolean isDefaultLanguageOption(Context context) {
        String prefString = PreferenceUtils.getPrefString(context, 2131887325);
        return AppUtils.nullSafeEquals(prefString, context.getString(2131887129)) || AppUtils.nullSafeEquals(prefString, context.getString(2131887130)) || AppUtils.nullSafeEquals(prefString, context.getString(2131887127));
    }

    /**
     * Only the first two characters are tested, e.g. "VM12" gives true, while "V", an empty string
     * or null give false because they are shorter than two.
     */
    public static boolean isVmVolume(String str) {
        if (!TextUtils.isEmpty(str) && str.length() >= 2) {
            return AppUtils.nullSafeEquals(str.substring(0, 2), "VM");
        }
        return false;
    }

    /**
     * Constant false, so the dramebex branch of getAvailableSkus is skipped.
     */
    public static boolean isDramebexFeatureEnabled() {
        return false;
    }

    // Dramebex and tehillim volumes keep their own layout state under a "dramebex_" prefixed key
    public static void setMainFragmentLayout(int i) {
        String str = "appState_mainFragmentLayout";
        if (isDramebexOrTehillim(((Context) activityRef.get()))) {
            str = "dramebex_" + "appState_mainFragmentLayout";
        }
        preferences.edit().putInt(str, i).apply();
    }

    /**
     * Integer.MIN_VALUE marks "never stored", so the caller gets null instead of a height. Storing
     * MIN_VALUE itself would also read back as null.
     */
    public static Integer getNoteHeight() {
        String str = "appState_noteHeight";
        if (isDramebexOrTehillim(((Context) activityRef.get()))) {
            str = "dramebex_" + "appState_noteHeight";
        }
        int i = preferences.getInt(str, Integer.MIN_VALUE);
        Integer integer = i;
        if (i == Integer.MIN_VALUE) {
            integer = null;
        }
        return integer;
    }

    public static void setNoteOpen(boolean open) {
        String str = "appState_noteOpen";
        if (isDramebexOrTehillim(((Context) activityRef.get()))) {
            str = "dramebex_" + "appState_noteOpen";
        }
        preferences.edit().putBoolean(str, open).apply();
    }

    /**
     * Each field is filled only while it is still null, so repeated calls change nothing, only the
     * first MainActivity seen is kept, and a context stored by initialize is not replaced. A null
     * context does nothing.
     */
    public static void initPreferences(Context context) {
        if (context != null) {
            if (activityRef == null && (context instanceof MainActivity)) {
                activityRef = new WeakReference(context);
            }
            if (preferences == null) {
                preferences = context.getSharedPreferences("appstate", Context.MODE_PRIVATE);
            }
        }
    }

    public static void setSelectedTranslationPhraseId(String str) {
        preferences.edit().putString("appState_selectedTranslationPhraseId", str).apply();
    }

    public static void setShiurLastCheckedDate(String str) {
        preferences.edit().putString("appState_shiurLastCheckedDate", str).apply();
    }

    public static void setChumashVerseId(String str) {
        preferences.edit().putString("appState_CHUMASH_VERSE_ID", str).apply();
    }

    public static String getChumashVerseId() {
        return preferences.getString("appState_CHUMASH_VERSE_ID", null);
    }

    public static void setGoogleId(String str) {
        preferences.edit().putString("APP_STATE_GOOGLE_ID", str).apply();
    }

    public static boolean isPart3Open() {
        return preferences.getBoolean("APP_STATE_3PART_OPEN", true);
    }

    public static String getVolumeLastCheckedDate() {
        return preferences.getString("appState_volumeLastCheckedDate", null);
    }

    public static void setPopupLocked(boolean locked) {
        preferences.edit().putBoolean("APP_STATE_POPUPLOCKED", locked).apply();
    }

    public static boolean isPopupLocked() {
        return preferences.getBoolean("APP_STATE_POPUPLOCKED", false);
    }

    // Returns the row of the current volume, reloading it only when the current SKU changed
    public static ContentValues getCurrentVolumeValues(Context context) {
        ContentValues volumeById;
        String str = getCurrentSku();
        // A null load result is cached as well, which leaves nothing to match, so the next call
        // queries LibraryDataStore again.
        if (cachedVolumeValues != null && AppUtils.nullSafeEquals(cachedVolumeValues.getAsString("id"), str)) {
            volumeById = cachedVolumeValues;
        } else {
            volumeById = LibraryDataStore.getVolumeById(context, str);
            cachedVolumeValues = volumeById;
        }
        return volumeById;
    }

    public static HashMap getCache() {
        return cache;
    }

    public static LibraryIndex getLibraryData() {
        return libraryData;
    }

    public static void setCurrentVilnaPhraseId(String str) {
        preferences.edit().putString("appState_currentVilnaPhraseId", str).apply();
    }

    public static int getLibraryMode() {
        return preferences.getInt("APP_STATE_LIBRARY_MODE", 0);
    }

    /**
     * The index and cache replace the previous pair together and are stored as the same objects
     * the caller passed.
     */
    public static void setLibraryData(LibraryIndex obj, HashMap hashMap) {
        libraryData = obj;
        cache = hashMap;
    }

    public static void setCurrentPageId(String str) {
        // The page ID is attached to crash reports as a custom key before being persisted.
        CrashReporter.setCustomKey("currentPageID", str);
        preferences.edit().putString("appState_currentPageID", str).apply();
    }

    public static void setCurrentSku(String str) {
        // apply() updates the in-memory preferences immediately, so listeners of the posted
        // SkuChangedEvent already see the new SKU through getCurrentSku. The cached volume row is
        // not cleared here, but the id check in getCurrentVolumeValues forces a reload.
        CrashReporter.setCustomKey("currentSKU", str);
        preferences.edit().putString("appState_currentSKU", str).apply();
        app.events.SkuChangedEvent.post(str);
    }

    public static void setPrefixLastCheckedDate(String str) {
        preferences.edit().putString("appState_prefixLastCheckedDate", str).apply();
    }

    /**
     * Sets up preferences from the given context first, so it can be called before anything else
     * has initialized this class.
     */
    public static String getCurrentSkuWithInit(Context context) {
        initPreferences(context);
        return getCurrentSku();
    }

    public static int getMainFragmentLayout() {
        String str = "appState_mainFragmentLayout";
        if (isDramebexOrTehillim(((Context) activityRef.get()))) {
            str = "dramebex_" + "appState_mainFragmentLayout";
        }
        // Layout 0 is the default when nothing was stored under the chosen key.
        return preferences.getInt(str, 0);
    }

    public static void setQuickSettingsPos(int i) {
        preferences.edit().putInt("APP_STATE_QUICKSETTINGS_POS", i).apply();
    }

    public static String getCurrentPageId() {
        return preferences.getString("appState_currentPageID", null);
    }

    public static void setDafYomiLastCheckedDate(String str) {
        preferences.edit().putString("appState_dafyomiLastCheckedDate", str).apply();
    }

    public static void setCurrentTranslationPhraseId(String str) {
        preferences.edit().putString("appState_currentTranslationPhraseId", str).apply();
    }

    public static void setLibraryMode(int i) {
        preferences.edit().putInt("APP_STATE_LIBRARY_MODE", i).apply();
    }

    /**
     * When one preference holds a particular resource value, swaps it to another value and sets a
     * companion "_temp" flag so that restoreDefaultSku knows to swap it back. When the preference
     * holds any other value, nothing is written.
     */
    public static void applyDefaultSku(Context context) {
        if (PreferenceUtils.isPrefEqualTo(context, 2131886932, 2131887060)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(2131886932), context.getString(2131887059)).putBoolean(context.getString(2131886932) + "_temp", true).apply();
        }
    }

    public static String getCurrentTranslationPhraseId() {
        return preferences.getString("appState_currentTranslationPhraseId", null);
    }

    public static String getPrefixLastCheckedDate() {
        return preferences.getString("appState_prefixLastCheckedDate", null);
    }

    public static void setLastInternetWarning(String str) {
        preferences.edit().putString("appState_lastInternetWarning", str).apply();
    }

    public static int getQuickScrollPos() {
        // Falls back to position 3 when never stored.
        return preferences.getInt("appState_quickScrollPos", 3);
    }

    public static void setQuickScrollPos(int i) {
        preferences.edit().putInt("appState_quickScrollPos", i).apply();
    }

    public static void setSelectedVilnaPhraseId(String str) {
        preferences.edit().putString("appState_selectedVilnaPhraseId", str).apply();
    }

    public static String getSelectedVilnaPhraseId() {
        return preferences.getString("appState_selectedVilnaPhraseId", null);
    }

    public static ArrayList getAvailableSkus(Context context) {
        ArrayList arrayList = new ArrayList();
        // isDramebexFeatureEnabled always returns false, so this branch never runs. The result is
        // either empty or holds only AppConstants.NO_VALUE.
        if (isDramebexFeatureEnabled()) {
            ArrayList activeDramebexIds = LibraryDataStore.getActiveDramebexIds(context);
            if (activeDramebexIds.size() > 0) {
                return activeDramebexIds;
            }
        }
        // The constant is added only when it is non-empty, so the list can come back empty.
        String defaultSku = AppConstants.NO_VALUE;
        if (!TextUtils.isEmpty(defaultSku)) {
            arrayList.add(defaultSku);
        }
        return arrayList;
    }

    public static void restoreDefaultSku(Context context) {
        // Undoes applyDefaultSku only when its "_temp" flag is set, writing back the original
        // value and clearing the flag. Without a prior swap, the preference is left untouched.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(2131886932) + "_temp", false)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(2131886932), context.getString(2131887060)).putBoolean(context.getString(2131886932) + "_temp", false).apply();
        }
    }

    public static String getCurrentSku() {
        return preferences.getString("appState_currentSKU", null);
    }

    public static String getCurrentVilnaPhraseId() {
        return preferences.getString("appState_currentVilnaPhraseId", null);
    }

    public static void setQuickScrollType(String str) {
        preferences.edit().putString("APP_STATE_QUICK_SCROLL_TYPE", str).apply();
    }

    /**
     * Returns true only when the current volume's row exists and its volume_type is "dramebex" or
     * "tehillim". A null context or a missing row gives false, so the accessors then use the
     * unprefixed keys.
     */
    public static boolean isDramebexOrTehillim(Context context) {
        boolean z = false;
        if (context == null) {
            return false;
        }
        ContentValues currentVolumeValues = getCurrentVolumeValues(context);
        if (currentVolumeValues != null && (AppUtils.nullSafeEquals(currentVolumeValues.getAsString("volume_type"), "dramebex") || AppUtils.nullSafeEquals(currentVolumeValues.getAsString("volume_type"), "tehillim"))) {
            z = true;
        }
        return z;
    }

    public static String getQuickScrollType() {
        // Falls back to "talmud" when no type was stored.
        return preferences.getString("APP_STATE_QUICK_SCROLL_TYPE", "talmud");
    }

    public static boolean isSearchIdUpdateNeeded() {
        // Defaults to true when the key was never written.
        return preferences.getBoolean("appState_searchNeedsUpdateId", true);
    }

    public static void setDownloadedSampleNew(boolean z) {
        preferences.edit().putBoolean("appState_downloadedSample_new", z).apply();
    }

    public static boolean isDownloadedSampleNew() {
        return preferences.getBoolean("appState_downloadedSample_new", false);
    }

    /**
     * Matches SKUs starting with "HC" or "HS", e.g. "HS04" is true and "HM04" is false.
     */
    public static boolean isHcOrHsVolume(String str) {
        boolean z = false;
        if (!TextUtils.isEmpty(str) && str.length() >= 2) {
            String substring = str.substring(0, 2);
            if (AppUtils.nullSafeEquals(substring, "HC") || AppUtils.nullSafeEquals(substring, "HS")) {
                z = true;
            }
        }
        return z;
    }

    public static String getSelectedTranslationPhraseId() {
        return preferences.getString("appState_selectedTranslationPhraseId", null);
    }

    public static void setPart3Open(boolean open) {
        preferences.edit().putBoolean("APP_STATE_3PART_OPEN", open).apply();
    }

    public static void setSampleSku(String str) {
        preferences.edit().putString("appState_sampleSku", str).apply();
    }

    public static String getSampleSku() {
        return preferences.getString("appState_sampleSku", null);
    }

    public static String getLastInternetWarning() {
        return preferences.getString("appState_lastInternetWarning", null);
    }

    /**
     * First picks a gating boolean preference according to whether one preference equals a given
     * resource value, and returns false when that gate is off. Otherwise the result starts as the
     * negation of one more boolean preference. It becomes true as soon as any of the nine listed
     * preferences is set: seven are read as booleans and two are compared against resource
     * strings.
     */
    public static boolean isSampleUpdateNeeded(Context context) {
        if (PreferenceUtils.isPrefEqualTo(context, 2131886932, 2131887060)) {
            if (!PreferenceUtils.getPrefBoolean(context, 2131886900)) {
                return false;
            }
        } else if (!PreferenceUtils.getPrefBoolean(context, 2131886899)) {
            return false;
        }
        // The one-element array only yields its single id.
        boolean z = !PreferenceUtils.getPrefBoolean(context, (new int[]{2131886852})[0]);
        for (int i : new int[]{2131886902, 2131886854, 2131886853, 2131886857, 2131886855, 2131886856, 2131886850, 2131886849, 2131886901}) {
            if (i == 2131886902) {
                if (PreferenceUtils.isPrefEqualTo(context, 2131886902, 2131887060)) {
                    return true;
                }
            } else if (i == 2131886901) {
                if (PreferenceUtils.isPrefEqualTo(context, 2131886901, 2131887058)) {
                    return true;
                }
            } else if (PreferenceUtils.getPrefBoolean(context, i)) {
                return true;
            }
        }
        return z;
    }

    public static String getGoogleId() {
        return preferences.getString("APP_STATE_GOOGLE_ID", null);
    }

    public static void setLibrarySort(int i) {
        preferences.edit().putInt("APP_STATE_LIBRARY_SORT", i).apply();
    }

    public static int getLibrarySort() {
        return preferences.getInt("APP_STATE_LIBRARY_SORT", 0);
    }

    public static int getColorCodeMode() {
        return preferences.getInt("APP_STATE_COLORCODEMODE", 0);
    }

    public static void setColorCodeMode(int i) {
        preferences.edit().putInt("APP_STATE_COLORCODEMODE", i).apply();
    }

    /**
     * Uses the same Integer.MIN_VALUE marker as getNoteHeight, so a height that was never stored
     * comes back as null.
     */
    public static Integer getPart3Height() {
        int i = preferences.getInt("APP_STATE_3PART_HEIGHT", Integer.MIN_VALUE);
        Integer integer = i;
        if (i == Integer.MIN_VALUE) {
            integer = null;
        }
        return integer;
    }

    public static String getDafYomiLastCheckedDate() {
        return preferences.getString("appState_dafyomiLastCheckedDate", null);
    }

    public static void setNoteHeight(int i) {
        String str = "appState_noteHeight";
        if (isDramebexOrTehillim(((Context) activityRef.get()))) {
            str = "dramebex_" + "appState_noteHeight";
        }
        preferences.edit().putInt(str, i).apply();
    }

    public static void setPart3Height(int i) {
        preferences.edit().putInt("APP_STATE_3PART_HEIGHT", i).apply();
    }

    /**
     * Unlike initPreferences, overwrites both fields unconditionally with the application object.
     * The volume checks that read activityRef therefore receive the application context rather
     * than an activity.
     */
    public static void initialize(MyApplication obj) {
        activityRef = new WeakReference(obj);
        preferences = obj.getSharedPreferences("appstate", Context.MODE_PRIVATE);
    }

    /**
     * Uses MainActivity's own flag when the context is one. Otherwise it compares the
     * configuration locale's language with "iw", the code Java's Locale reports for Hebrew.
     */
    public static boolean isHebrewLanguage(Context context) {
        if (context == null) {
            return false;
        }
        if (context instanceof MainActivity)
            return ((MainActivity) context).isHebrew();
        else {
            return context.getResources().getConfiguration().locale.getLanguage().equals("iw");
        }
    }

    /**
     * Prefers the cached row's volume_language. Only when no row exists but a SKU is set does it
     * ask LibraryDataStore directly, and with neither it returns false.
     */
    public static boolean isHebrewVolume(MainActivity context) {
        if (context == null) {
            return false;
        }
        ContentValues contentValues = getCurrentVolumeValues(context);
        boolean hebrew;
        if (contentValues != null)
            hebrew = AppUtils.nullSafeEquals(contentValues.getAsString("volume_language"), "hebrew");
        else if (getCurrentSku() != null)
            hebrew = LibraryDataStore.isHebrewVolume(context, getCurrentSku());
        else
            hebrew = false;
        return hebrew;
    }

    public static boolean isTanachVolume(MainActivity context) {
        if (context == null) return false;
        ContentValues context1 = getCurrentVolumeValues(context);
        return context1 == null ? false : AppUtils.nullSafeEquals(context1.getAsString("volume_type"), "tanach");
    }

    public static boolean isTehillimVolume(MainActivity context) {
        if (context == null) {
            return false;
        }
        ContentValues context1 = getCurrentVolumeValues(context);
        return context1 == null ? false : AppUtils.nullSafeEquals(context1.getAsString("volume_type"), "tehillim");
    }

    public static boolean isDramebexVolume(MainActivity mainActivity) {
        if (mainActivity == null) {
            return false;
        }
        ContentValues currentVolumeValues = getCurrentVolumeValues(mainActivity);
        if (currentVolumeValues != null) {
            return AppUtils.nullSafeEquals(currentVolumeValues.getAsString("volume_type"), "dramebex");
        }
        return false;
    }

    /**
     * Only the first character matters, so VC and VM SKUs count as Vilna as well, e.g. "VC03" is
     * true both here and in isVcVolume.
     */
    public static boolean isVilnaVolume(String volumeSku) {
        boolean b = false;
        if (!TextUtils.isEmpty(volumeSku) && volumeSku.length() >= 1) {
            b = AppUtils.nullSafeEquals(volumeSku.substring(0, 1), "V");
        }
        return b;
    }

    public static boolean isVcVolume(String volumeSku) {
        boolean b = false;
        if (!TextUtils.isEmpty(volumeSku) && volumeSku.length() >= 2) {
            b = AppUtils.nullSafeEquals(volumeSku.substring(0, 2), "VC");
        }
        return b;
    }

    public static boolean isHmVolume(String volumeSku) {
        boolean b = false;
        if (!TextUtils.isEmpty(volumeSku) && volumeSku.length() >= 2) {
            b = AppUtils.nullSafeEquals(volumeSku.substring(0, 2), "HM");
        }
        return b;
    }

    /**
     * The standard Vilna location (such as "tal-bav-vil-ber-StandardVilnaLocation-002a") that
     * QuickNav asks the reader to open at.
     */
    public static void setStdVilnaLocation(String str) {
        preferences.edit().putString("appState_stdVilnaLocation", str).apply();
    }

    public static String getStdVilnaLocation() {
        return preferences.getString("appState_stdVilnaLocation", null);
    }

    /**
     * Whether the current volume shows its English apart from the original, that is, it is not an
     * interlinear volume.
     */
    public static boolean isEnglishSeparate(MainActivity activity) {
        // With no activity or no current SKU, the volume is treated as separate.
        if (activity == null || getCurrentSku() == null) {
            return true;
        }
        return !LibraryDataStore.isInterlinearVolume(activity, getCurrentSku());
    }

    /** Whether the current volume is a source-materials volume (volume_type "sourcematerials"). */
    public static boolean isSourcematerials(MainActivity activity) {
        if (activity == null) {
            return false;
        }
        ContentValues values = getCurrentVolumeValues(activity);
        return values != null && AppUtils.nullSafeEquals(values.getAsString("volume_type"), "sourcematerials");
    }

    /**
     * Takes the first three characters of the row's volume_language, e.g. "french" becomes "fre",
     * the form resolveLanguageTag compares against. Without a row it asks LibraryDataStore for the
     * current SKU, and any missing result becomes "eng".
     */
    public static String getLanguageCode(MainActivity activity) {
        String s = null;
        if (activity != null) {
            ContentValues contentValues = getCurrentVolumeValues(activity);
            if (contentValues != null) {
                String asString = contentValues.getAsString("volume_language");
                if (asString != null) {
                    s = asString.substring(0, 3);
                }
            } else if (getCurrentSku() != null) {
                s = LibraryDataStore.getVolumeLanguage(activity, getCurrentSku());
            } else {
                s = null;
            }
        }
        return (s == null) ? "eng" : s;
    }
}
