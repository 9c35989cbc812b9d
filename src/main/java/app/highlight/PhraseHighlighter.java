/*
 * Marks a selected phrase and everything tied to it across the reader's content, translation and
 * footnote web views. highlightPhraseAndFootnotes follows the phrase's references to gather
 * related commentary phrases into a set and footnote ids into a list. It also adds phrases that
 * point back at the phrase and, in auto-select mode, its collapse-group siblings. It then clears
 * the views, draws each phrase through highlightPhraseOnViews and sends one highlight_footnote
 * script. Every list, view and flag is read from the ReaderFragment at call time.
 */
package app.highlight;

import R.AppLog;
import R.AppUtils;
import R.CollectionUtils;

import android.text.TextUtils;

import androidx.core.util.Pair;

import app.data.AppState;
import app.data.ChumashVersions;
import app.data.ContentHelper;
import app.model2.FootnoteRef;
import app.model2.Phrase;

import com.dormedex.digitallibrary.AppUtil;
import com.dormedex.digitallibrary.PreferenceUtils;
import com.dormedex.digitallibrary.R;
import com.dormedex.digitallibrary.ReaderFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class PhraseHighlighter {

    /**
     * Source of every list, view and flag this class uses; nothing is cached, so each call sees
     * the reader's current phrases and views.
     */
    private final ReaderFragment reader;

    public PhraseHighlighter(ReaderFragment reader) {
        this.reader = reader;
    }

    /**
     * Concatenates allPhrases then footnotesList into a new list and skips a null list, so callers
     * get an empty list rather than null when neither is loaded.
     */
    private ArrayList<Phrase> getAllPhrases() {
        ArrayList<Phrase> phrases = new ArrayList();
        if (reader.allPhrases != null)
            phrases.addAll(reader.allPhrases);
        if (reader.footnotesList != null)
            phrases.addAll(reader.footnotesList);
        return phrases;
    }

    /**
     * Linear scan of both lists in the same order as getAllPhrases, so allPhrases matches come
     * before footnotesList matches; the result may be empty but is never null.
     */
    private ArrayList<Phrase> findPhrasesById(String id) {
        ArrayList<Phrase> phrasesLocal = new ArrayList<>();
        if (reader.allPhrases != null) {
            for (Phrase phrase : (ArrayList<Phrase>) reader.allPhrases) {
                if (AppUtils.nullSafeEquals(phrase.id, id))
                    phrasesLocal.add(phrase);
            }
        }
        if (reader.footnotesList != null) {
            for (Phrase phrase : (ArrayList<Phrase>) reader.footnotesList) {
                if (AppUtils.nullSafeEquals(phrase.id, id))
                    phrasesLocal.add(phrase);
            }
        }
        return phrasesLocal;
    }

    /**
     * Same as the id search but matches the collapse group, which is what auto-select uses as the
     * phrase key.
     */
    private ArrayList<Phrase> findPhrasesByKey(String key) {
        ArrayList<Phrase> phrasesLocal = new ArrayList<>();
        if (reader.allPhrases != null) {
            for (Phrase phrase : (ArrayList<Phrase>) reader.allPhrases) {
                if (AppUtils.nullSafeEquals(phrase.collapseGroup, key))
                    phrasesLocal.add(phrase);
            }
        }
        if (reader.footnotesList != null) {
            for (Phrase phrase : (ArrayList<Phrase>) reader.footnotesList) {
                if (AppUtils.nullSafeEquals(phrase.collapseGroup, key))
                    phrasesLocal.add(phrase);
            }
        }
        return phrasesLocal;
    }

    /**
     * Draws only this phrase on all three views, without clearing them or gathering related
     * phrases.
     */
    public void highlightPhrase(Phrase phrase) {
        highlightPhraseOnViews(phrase, false);
    }


    /**
     * Only commentary phrases count, and one ref with the same target is enough; a phrase with no
     * refs list does not match.
     */
    private static boolean isLinkedPhrase(FootnoteRef ref, Phrase phrase) {
        if ("com-phrase".equals(phrase.type) && phrase.refs != null) {
            for (FootnoteRef ref2 : (ArrayList<FootnoteRef>) phrase.refs) {
                if (AppUtils.nullSafeEquals(ref2.targetId, ref.targetId))
                    return true;
            }
        }
        return false;
    }
    /**
     * Reads the color and color id preferences on every call, then asks each view's JSInterface to
     * highlight phrase.id, silently skipping a null view or interface. The footnote view is always
     * drawn; the content and translation views only when skipContentViews is false.
     */
    public void highlightPhraseOnViews(Phrase phrase, boolean skipContentViews) {
        String color = AppUtil.toHexColor(PreferenceUtils.getPrefInt(reader.getContext(), R.string.phraseColor));
        String id = PreferenceUtils.getPrefString(reader.getContext(), R.string.phraseColorId);
        if (!skipContentViews) {
            if (reader.contentView2 != null) {
                if (reader.contentView2.getJSInterface() != null) {
                    reader.contentView2.getJSInterface().callHighlightPhraseMultiple(phrase.id, color, id, false);
                }
            }
            if (reader.translationWebView != null) {
                if (reader.translationWebView.getJSInterface() != null) {
                    reader.translationWebView.getJSInterface().callHighlightPhraseMultiple(phrase.id, color, id, false);
                }
            }
        }
        if (reader.footnoteWebView != null) {
            if (reader.footnoteWebView.getJSInterface() != null) {
                reader.footnoteWebView.getJSInterface().callHighlightPhraseMultiple(phrase.id, color, id, false);
            }
        }
    }
    /**
     * Only resets the views; the highlighted flag that highlightPhraseAndFootnotes sets on phrases
     * is left as it is.
     */
    public void clearHighlights() {
        if (reader.contentView2 != null) {
            reader.contentView2.clearView2();
        }
        if (reader.translationWebView != null) {
            reader.translationWebView.clearView2();
        }
        if (reader.footnoteWebView != null) {
            reader.footnoteWebView.clearView2();
        }
    }

    /**
     * Delegates the lookup to the reader and returns null when no pair is found.
     */
    public Phrase findPhrase (String id) {
        Pair<String, Phrase> result = reader.findPhrasePair(id);
        if (result != null)
            return result.second;
        return null;
    }

    /**
     * Shortcut chain: blue false, content views included, no extra footnote; all three overloads
     * end in highlightPhraseAndFootnotes.
     */
    public void highlightPhraseDefault(Phrase phrase) {
        highlightPhraseFlag(phrase, false);
    }

    public void highlightPhraseFlag(Phrase phrase, boolean blue) {
        highlightPhraseOptions(phrase, blue, false);
    }

    public void highlightPhraseOptions(Phrase phrase, boolean blue, boolean skipContentViews) {
        highlightPhraseAndFootnotes(phrase, blue, skipContentViews, null);
    }

    /**
     * Phrases go into a set, so the same Phrase object reached by several routes is drawn once,
     * while footnote target ids go into a list that keeps repeats and order. A null phrase skips
     * all collecting and draws nothing, but it still clears the views unless skipping and still
     * handles footnoteToHighlight.
     */
    public void highlightPhraseAndFootnotes(Phrase phrase, boolean bluePhrase, boolean skipContentViews, String footnoteToHighlight) {
        // Used only to map '-eng-' target ids into the current language further down.
        String languageCode = AppState.getLanguageCode(reader.mainActivity);

        ArrayList<String> footnotes = new ArrayList<>();
        Set<Phrase> phrases = new HashSet<>();
        if (phrase != null) {
            if (phrase.refs != null) {
                for (FootnoteRef ref : (ArrayList<FootnoteRef>) phrase.refs) {
                    if (ref == null) continue;
                    // markers in a reference's text that point to commentary
                    String[] targets = {"-rsh-", "-bht-", "-pirush-", "-isch-"};
                    for (String target : targets) {
                        if (ref.text != null && ref.text.contains(target)) {
                            Phrase comm = findPhrase(ref.targetId);
                            if (comm != null && !TextUtils.isEmpty(comm.id)) {
                                if (!"com-phrase".equals(phrase.type)) { // don't highlight commentary with commentary
                                    phrases.add(comm);
                                }
                            }
                        }
                    }


                    // highlight commentary at location
                    Phrase phrs = findPhrase(ref.targetId);
                    // The ref's own target is added whether or not its text carries a marker,
                    // unless the selected phrase is itself commentary.
                    if (phrs != null) {
                        if (!"com-phrase".equals(phrase.type)) { // don't highlight commentary with commentary
                            phrases.add(phrs);
                        }


                        // One level of nesting: when the target has type "rsh", its refs that
                        // carry a marker pull in their targets too. This step has no
                        // commentary-type check, so it also runs when the selected phrase is
                        // commentary.
                        if ("rsh".equals(phrs.type))
                            for (FootnoteRef ref2 : (ArrayList<FootnoteRef>) phrs.refs) {

                                for (String target : targets) {
                                    if (ref2.text != null && ref2.text.contains(target)) {
                                        // This looks up the inner ref's target, and the break
                                        // stops after the first matching marker.
                                        Phrase comm = findPhrase(ref2.targetId);
                                        if (comm != null && !TextUtils.isEmpty(comm.id)) {
                                            phrases.add(comm);
                                        }
                                        break;
                                    }
                                }
                            }
                    }

                    // Both spellings of the footnote kind are accepted, and the target id is
                    // collected for the footnote script.
                    if ("footnote".equals(ref.kind) || "footnotes".equals(ref.kind)) {
                        footnotes.add(ref.targetId);
                    }
                    // Example: with language code "he", target "gen-eng-1" becomes "gen-he-1".
                    // Only the first phrase found with that id contributes its footnote refs, and
                    // allPhrases is searched before footnotesList.
                    if ("eng-sep".equals(ref.linkType) || "com-phrase".equals(ref.linkType)) {
                        String targetId = ref.targetId.replace("-eng-", String.format("-%s-", languageCode));
                        ArrayList<Phrase> foundPhrases = findPhrasesById(targetId);
                        if (foundPhrases.size() > 0 && foundPhrases.get(0).refs != null) {
                            for (FootnoteRef footnoteRef : (ArrayList<FootnoteRef>) foundPhrases.get(0).refs) {
                                if ("footnote".equals(footnoteRef.kind) || "footnotes".equals(footnoteRef.kind)) {
                                    footnotes.add(footnoteRef.targetId);
                                }
                            }
                        }
                    }

                    // For "rsh" refs, when the current commentary check passes, the code finds
                    // commentary phrases that share this ref's target. isLinkedPhrase accepts only
                    // phrases with a refs list, so phrase2.refs is non-null here. Each of their
                    // "com-phrase" refs adds its target and that target's footnotes.
                    if ("rsh" .equals(ref.kind)) {
                        if (ChumashVersions.hasCurrentCommentary(reader.mainActivity)) {
                            ArrayList<Phrase> all = getAllPhrases();
                            ArrayList<Phrase> found = CollectionUtils.filter(all, phrase1 -> isLinkedPhrase(ref, phrase1));
                            for (Phrase phrase2: found) {
                                for (FootnoteRef footnoteRef : (ArrayList<FootnoteRef>) phrase2.refs) {
                                    if ("com-phrase".equals(footnoteRef.linkType)) {
                                        Phrase phrs2 = findPhrase(footnoteRef.targetId);
                                        if (phrs2 != null) {
                                            phrases.add(phrs2);
                                            for (FootnoteRef footnoteRef2 : (ArrayList<FootnoteRef>) phrs2.refs) { // add footnote reference inside Commentary phrase
                                                if ("footnote".equals(footnoteRef2.kind) || "footnotes".equals(footnoteRef2.kind)) {
                                                    footnotes.add(footnoteRef2.targetId);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        boolean highlightLinked = PreferenceUtils.getPrefBoolean(reader.mainActivity, R.string.highlightHebrewPhrase);
                        boolean highlightLinked2 = PreferenceUtils.getPrefBoolean(reader.mainActivity, R.string.highlightCommInsideCommentary);
                        // With the inside-commentary preference on, each phrase whose id equals
                        // the ref target adds the target of every one of its refs that carries a
                        // marker; the break limits each ref to one lookup.
                        if (highlightLinked || highlightLinked2) {
                            ArrayList<Phrase> foundPhrases = findPhrasesById(ref.targetId);
                            for (Phrase phrase2 : foundPhrases) {
                                if (highlightLinked2) {
                                    for (FootnoteRef ref2 : (ArrayList<FootnoteRef>) phrase2.refs) {
                                        for (String target : targets) {
                                            if (ref2.text != null && ref2.text.contains(target)) {
                                                Phrase comm = findPhrase(ref2.targetId);
                                                if (comm != null && !TextUtils.isEmpty(comm.id)) {
                                                    phrases.add(comm);
                                                }
                                                break;
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reverse links: any phrase in either list that has a ref pointing at the selected
        // phrase's id is added, so every ref of every phrase is scanned on each call.
        for (Phrase phrase2 : getAllPhrases()) {
            if (phrase != null && phrase2.refs != null) {
                for (FootnoteRef ref : (ArrayList<FootnoteRef>) phrase2.refs) {
                    if (AppUtils.nullSafeEquals(ref.targetId, phrase.id)) {
                        phrases.add(phrase2);
                    }
                }
            }
        }

        if (phrase != null) {
            // In auto-select mode, every phrase sharing the collapse group is added; a null group
            // adds nothing.
            if (reader.autoSelect) {
                String phraseKey = phrase.collapseGroup;
                if (phraseKey != null) {
                    ArrayList<Phrase> phrasesByKey = findPhrasesByKey(phraseKey);
                    phrases.addAll(phrasesByKey);
                }
            }
        }
        // Clearing comes before any drawing so marks from an earlier selection do not remain; when
        // skipContentViews is true nothing is cleared, including the footnote view.
        if (!skipContentViews) {
            if (reader.contentView2 != null) {
                reader.contentView2.clearView2();
            }
            if (reader.translationWebView != null) {
                reader.translationWebView.clearView2();
            }
            if (reader.footnoteWebView != null) {
                reader.footnoteWebView.clearView2();
            }
        }

        // The selected phrase is drawn first, and unlike the phrases in the set it is not flagged
        // highlighted here.
        if (phrase != null)
            highlightPhraseOnViews(phrase,skipContentViews);

        if (phrases.size() == 0) {
            AppLog.debug("RBSyncedHighlighter", "no phrases");
        }
        for (Phrase phrs : phrases) {
            // The flag stays true on the shared Phrase object, since nothing in this class sets it
            // back.
            phrs.highlighted = true;
            highlightPhraseOnViews(phrs, skipContentViews);
        }
        // One script is built for all footnotes and sent unchanged to each view; for example, ids
        // f1 and f2 give highlight_footnote('f1;f2','<color>','<id>');.
        if (footnotes.size() > 0) {
            String phraseIds = AppUtils.joinIterable(footnotes, ";");
            String color = AppUtil.toHexColor(PreferenceUtils.getPrefInt(reader.getContext(), R.string.phraseColor));
            String id = PreferenceUtils.getPrefString(reader.getContext(), R.string.phraseColorId);

            String js = String.format("highlight_footnote('%s','%s','%s');", phraseIds, color, id);


            // In footnote mode, the whole footnote script depends on
            // ContentHelper.shouldShowTagWarning for the first footnote id only; outside footnote
            // mode it always runs.
            boolean mayShowToast = reader.footnoteMode ? ContentHelper.shouldShowTagWarning(reader.mainActivity, footnotes.get(0), "notes") : true;

            if (mayShowToast) {

                // Same view rule as highlightPhraseOnViews: content and translation only when not
                // skipping, the footnote view always; views that are not a JsHighlightView are
                // passed over.
                if (!skipContentViews) {
                    if (reader.contentView2 != null)
                        if (reader.contentView2 instanceof JsHighlightView) {
                            ((JsHighlightView) reader.contentView2).runJavascript(js, false);
                        }
                    if (reader.translationWebView != null)
                        if (reader.translationWebView instanceof JsHighlightView)
                            ((JsHighlightView) reader.translationWebView).runJavascript(js, false);
                }
                if (reader.footnoteWebView != null)
                    if (reader.footnoteWebView instanceof JsHighlightView)
                        ((JsHighlightView) reader.footnoteWebView).runJavascript(js, false);
            }
        }

        // Builds a bare footnote Phrase from the id and draws it via highlightPhrase, which passes
        // skipContentViews as false, so it reaches all three views whatever this call's flag.
        if (footnoteToHighlight != null) {
            Phrase phraseF = new Phrase();
            phraseF.id = footnoteToHighlight;
            phraseF.category = "footnote";
            highlightPhrase(phraseF);
        }
    }

}
