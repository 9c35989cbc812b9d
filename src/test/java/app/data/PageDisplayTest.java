/*
 * Checks the two steps that turn stored page XML into what the reader shows.
 * ContentHelper.buildPageXml writes attributes taken from the default shared preferences onto the
 * opening page tag, and it can rewrite the original text. ContentHelper.applyRules fills in a
 * prayer page from the day's enabled rules and from files in the encrypted store. Each test
 * commits its preferences before calling the method under test, because both methods read them at
 * call time. setUp resets the session, the provider, the preferences and the ContentHelper state
 * that would otherwise carry over between tests.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.dormedex.digitallibrary.MainActivity;
import com.dormedex.digitallibrary.R;
import com.dormedex.digitallibrary.ReaderFragment;
import com.dormedex.digitallibrary.db.DB_Main;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import R.SessionManager;

/**
 * Page XML prepared for display: the reader's settings written onto the page element
 * (buildPageXml) and the day's rules applied to a prayer page (applyRules).
 */
@RunWith(RobolectricTestRunner.class)
public class PageDisplayTest {

    /**
     * The Robolectric application. It resolves preference keys from string resources and backs the
     * encrypted file store.
     */
    private Context context;
    /**
     * Built with get() only, so the activity is never created or resumed. It is only handed to
     * ContentHelper as its activity argument.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SessionManager.init(context);
        // Registers DB_Main under the app's authority, so content-resolver calls made by the file
        // store and by ContentHelper reach a working provider.
        Robolectric.setupContentProvider(DB_Main.class, "com.dormedex.digitallibrary_dormedex");
        AppState.initPreferences(context);
        // Reset before every test, so output or state from one test cannot leak into the next and
        // the results do not depend on test order.
        ContentHelper.clearCaches();
        ContentHelper.clearSeenKeys(); // the day's rules are built once per process otherwise
        activity = Robolectric.buildActivity(MainActivity.class).get();
    }

    /**
     * The key is a string resource id, resolved through the context to the real preference key.
     * commit() writes synchronously, so the value is visible to the very next buildPageXml or
     * applyRules call.
     */
    private void setPref(int key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(key), value).commit();
    }

    /**
     * Boolean form of setPref, with the same synchronous commit.
     */
    private void setPref(int key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(key), value).commit();
    }

    @Test
    public void pageXmlCarriesTheReaderSettings() throws Exception {
        // Each of the three settings below maps to one or more attributes that are asserted on the
        // page tag.
        setPref(R.string.pref_highlight_onkelos, true);
        setPref(R.string.pref_interlinear_view, context.getString(R.string.view_interlinear));
        // the "full" tikun view: cantillation and vowels are stripped from the original text
        setPref(R.string.pref_chumash_view, context.getString(R.string.chumash_view_5));

        String page = "<page id=\"tan-1-1\"><translation><phrase id=\"p1\">In the beginning</phrase></translation>"
                + "<originaltext><orig-phrase id=\"o1\">בְּרֵאשִׁ֖ית בָּרָ֣א</orig-phrase></originaltext></page>";
        // The page is passed in as a string together with the "vilna" argument, and a fresh
        // ReaderFragment is used for the call.
        String xml = ContentHelper.buildPageXml(activity, new ReaderFragment(), "vilna", page);

        // Everything before the first '>' is the opening page tag. Asserting on it alone proves
        // that the attributes land on the page element and not on a child.
        String pageTag = xml.substring(0, xml.indexOf('>'));
        assertTrue(pageTag, pageTag.contains("chumashview=\"chumashmain\""));
        assertTrue(pageTag, pageTag.contains("onk_highlight_differences=\"yes\""));
        assertTrue(pageTag, pageTag.contains("onk_interlinear=\"yes\""));
        assertTrue(pageTag, pageTag.contains("display_format=\"interlinear\""));
        assertTrue(pageTag, pageTag.contains("tikun_mode=\"full\""));
        // With the full tikun view, the orig-phrase keeps its id but its text comes back without
        // the vowel and cantillation marks.
        assertTrue(xml, xml.contains("<orig-phrase id=\"o1\">בראשית ברא</orig-phrase>"));
        assertTrue(xml.contains("In the beginning"));

        // another setting: no interlinear view, so the display format falls back to "default"
        setPref(R.string.pref_interlinear_view, "off");
        // "off" matches neither view resource, and the tag below then reports tikun_mode none.
        setPref(R.string.pref_chumash_view, "off");
        xml = ContentHelper.buildPageXml(activity, new ReaderFragment(), "vilna", page);
        pageTag = xml.substring(0, xml.indexOf('>'));
        assertTrue(pageTag, pageTag.contains("onk_interlinear=\"no\""));
        assertTrue(pageTag, pageTag.contains("display_format=\"default\""));
        assertTrue(pageTag, pageTag.contains("tikun_mode=\"none\""));
        // With no tikun mode, the original text keeps its marks unchanged.
        assertTrue(xml.contains("בְּרֵאשִׁ֖ית"));
    }

    @Test
    public void daysRulesAreAppliedToAPrayerPage() throws Exception {
        // These three settings are what applyRules reads here: smart mode, the chosen form of the
        // name, and the instructions rule.
        setPref(R.string.pref_smart_dramebex, true);
        setPref(R.string.pref_language_hashem, "God");
        setPref(R.string.prayer_instructions_key, true);
        // The rule in the page names this file without its .xml ending, and it is found all the
        // same.
        storeFile("f900", "siddur-instructions.xml", "<doc><instruction>Stand for the Amidah</instruction></doc>");

        // The page holds a Hashem element, a rule instruction for the enabled instructions rule,
        // and one for a rule that no setting turns on.
        String page = "<page type=\"dramebex\" id=\"sid-1\"><p><Hashem>HASHEM</Hashem> is one."
                + " <?rule instructions siddur-instructions //instruction ?></p>"
                + "<p><?rule no-such-rule siddur-instructions //instruction ?></p></page>";
        String xml = ContentHelper.applyRules(activity, page);

        // The smart-dramebex attribute is written directly after type on the page tag.
        assertTrue(xml, xml.contains("type=\"dramebex\" smart-dramebex=\"on\""));
        // the day's rules are listed on the page; the instructions setting adds its rule
        assertTrue(xml, xml.contains("<enabled-rules><rule name=\""));
        assertTrue(xml, xml.contains("<rule name=\"instructions\"/>"));
        // the name of Hashem in the chosen form
        assertTrue(xml, xml.contains("<Hashem>God</Hashem>"));
        // an enabled rule pulls in the text its page and XPath select; a rule that is off stays out
        assertTrue(xml, xml.contains("is one. Stand for the Amidah</p>"));
        // The enabled rule's processing instruction is replaced by the selected text.
        assertFalse(xml.contains("<?rule instructions"));
        // The instruction for a rule that is not enabled stays in the XML untouched.
        assertTrue(xml.contains("<?rule no-such-rule"));
    }

    /**
     * Saves text the way a downloaded file is saved: gzip it, base64 it into a JSON record, and
     * pass that to saveEncryptedFile under the given id.
     */
    private void storeFile(String id, String filename, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the gzip stream in the try block writes its trailer. Only after that is the byte
        // array complete for base64.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("filename", filename);
        json.put("path", "");
        json.put("filetype", "app_xml");
        json.put("date_added", "2024-01-01 00:00:00");
        json.put("date_modified", "2024-01-01 00:00:00");
        json.put("base64", Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));
        // The record carries id, filename, path, filetype and dates as well as the content, which
        // is what saveEncryptedFile is given for every stored file.
        LibraryDataStore.saveEncryptedFile(context, json);
    }
}
