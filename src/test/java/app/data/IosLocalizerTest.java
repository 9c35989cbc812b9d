/*
 * Checks IosLocalizer lookups for Hebrew and French, and the ContentHelper label helpers that
 * build on them, after initialize is given the application. The expected strings cover a plain
 * key, an explicit language code, short codes such as "fre" and "he", an unknown key returned as
 * it came in, and the singular and plural forms of one key.
 */
package app.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * English keys translated through the ios_assets Localizable.strings tables, directly and as the
 * content-type labels ContentHelper puts on notes.
 */
@RunWith(RobolectricTestRunner.class)
public class IosLocalizerTest {

    @Test
    public void englishKeyIsLocalizedToHebrewAndFrench() {
        IosLocalizer.initialize(RuntimeEnvironment.getApplication());

        assertEquals("הערות", IosLocalizer.translateHebrew("notesLbl"));
        assertEquals("Notes", IosLocalizer.translateFrench("notesLbl"));
        // For this key the French and default texts are the same, so the assertions only show that
        // translate and translateFrench agree on it.
        assertEquals("Notes", IosLocalizer.translate("notesLbl"));
        assertEquals("Commentaire", IosLocalizer.translateForLanguage("notesChumashLbl", "fr"));

        // content-type labels by volume language; a key no table has comes back unchanged
        assertEquals("תוספות", ContentHelper.stringByReplacingContentTypesWithHebrew("Tosafot"));
        assertEquals("Rachi", ContentHelper.getLocalizedString("Rashi", "fre"));
        assertEquals("פירוש", ContentHelper.getNoteLabel("noteChumashLbl", "he"));
        assertEquals("Unknown label", ContentHelper.stringByReplacingContentTypesWithFrench("Unknown label"));
        // several notes take the plural entry when the table has one
        assertEquals("Chapitres", ContentHelper.stringByLocalizingContentTypesForLanguage("fr", "Chapter", true));
        assertEquals("Chapitre", ContentHelper.stringByLocalizingContentTypesForLanguage("fr", "Chapter", false));
    }
}
