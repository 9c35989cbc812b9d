/*
 * Fixes the search filter setup as constants: three parallel arrays index the categories, two more
 * index the extra toggles, and two switches report category search always on and full search
 * always off. Nothing is built at run time, and the private constructor keeps the class from being
 * instantiated.
 */
package app.data;

import com.dormedex.digitallibrary.R;

/**
 * The search filter categories, as parallel arrays over the search_phrases rows that
 * PageXmlParser.buildSearchIndex writes. Entry i matches rows whose section is types[i] and whose
 * contenttype is sections[i]; resIds[i] is the preference that switches it on (-1: always on).
 * Entries 0-1 are the translation ("T" rows: text and footnotes), entries 2 to the end the
 * original ("O" rows: Gemara, Mishnah, commentaries, annotations); LibraryDataStore.getSearchFilterLists
 * relies on that order.
 */
public final class SearchCategories {
    /**
     * All three arrays must keep the same length (eight) and order; adding a category means
     * appending to each array at the same index.
     */
    public static final String[] types = {"T", "F", "T", "T", "C", "C", "C", "A"};
    public static final String[] sections = {"english", "english", "Gemara", "Mishnah", "Rashi", "Tosafot", "Commentary", "Notes"};
    public static final int[] resIds = {-1, R.string.search_cat_footnotes, -1, R.string.search_cat_mishnah,
            R.string.search_cat_rashi, R.string.search_cat_tosafot, R.string.search_cat_commentary, R.string.search_cat_notes};

    /** The extra filters the search screen lists when their preference is on, with their names. */
    public static final int[] toggleResIds = {R.string.filter_ni_text, R.string.filter_footnotes_text};
    /**
     * Indexed alongside toggleResIds: entry 0 pairs with filter_ni_text, entry 1 with
     * filter_footnotes_text.
     */
    public static final String[] toggleNames = {"ni", "footnotes"};

    private SearchCategories() {
    }

    /** Whether searches run over every category (then the no-internet text filter is not offered). */
    public static boolean isFullSearch() {
        return false;
    }

    /**
     * Whether category search is on: the categories above replace the search screen's default
     * category, root, whole-phrase, soundex, case and partial-match options.
     */
    public static boolean isEnabled() {
        return true;
    }
}
