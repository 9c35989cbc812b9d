/*
 * Shows a floating popup WebView with either the related content of a tapped phrase or an external
 * cross-reference. showPhraseView first checks hasRelatedContent, then a background AsyncTask
 * turns the reader's page XML into a document carrying an inline XSL whose placeholders are filled
 * from preferences. showExtRef sends link parameters through loadExtRef, which fetches text over
 * HTTP for sefaria links or loads a local file and cuts out the referenced elements through
 * buildExtRefPage and its queryXmlPage fallback chains. A collapsed popup waits to load: the page
 * listener positions the view, then the PositionListener built in init executes the task once.
 * Each non-simple show pushes a HistoryEntry so back navigation can replay it, and init must run
 * before any show method because it creates the WebViewClient and listeners those methods attach.
 */
package com.dormedex.digitallibrary;

import R.AppLog;
import R.AppUtils;
import R.BundleJsonUtils;
import R.CollectionUtils;
import R.AlertHelper;
import app.collections.DefaultedMap;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.data.AppState;
import app.data.ChumashVersions;
import app.data.ContentHelper;
import app.data.LibraryDataStore;
import app.data.PageXmlParser;
import app.data.XPathQuery;
import app.model2.FootnoteRef;
import app.model2.Phrase;
import app.style.FormParam;
import app.ui.ViewClickListener;

import com.dormedex.digitallibrary.leaf.LeafVerticalWebView;
import com.zenrirex.widget.AutoImageButton;
import com.zenrirex.widget.CustomWebView;

import hebrew.calendar.DafYomiCalculator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopUpHTMLView extends AbstractPopUpView {
    /**
     * Log tag for this class, also used by the back-button handler through the outer class name.
     */
    public static String TAG = "PopUpHTMLView";

    // Preference ids, index-aligned with commentaryNames
    public static int[] sectionVisibilityIds = {2131886982, 2131887024, 2131886974, 2131886972, 2131886962, 2131886965, 2131886966,
            2131886964, 2131886975, 2131887023, 2131887027, 2131886968, 2131886967, 2131886988, 2131887025, 2131886981,
            2131886977, 2131886983, 2131886984, 2131886986, 2131886979, 2131887022, 2131886971, 2131886973, 2131886985,
            2131886976, 2131886978, 2131887026, 2131886980, 2131887008, 2131886878, 2131886880, 2131886874, 2131886879,
            2131886875, 2131886989, 2131886990, 2131886991, 2131886992, 2131886993, 2131886994, 2131886995, 2131886996,
            2131886997, 2131886999, 2131887000, 2131887001, 2131887002, 2131887003, 2131887004, 2131887005, 2131887006,
            2131887007, 2131887009, 2131887010, 2131887012, 2131887013, 2131887014, 2131887016, 2131887017};
    /**
     * Commentary and reference type names, matched against FootnoteRef.type; a name's position is
     * the index into sectionVisibilityIds holding its visibility preference, so both arrays must
     * keep the same order when entries change. Several names appear twice (for example "gaon",
     * "EinMishpat", "TaklinChadtin", "TorahOhr"), and indexOf returns the first position, so the
     * preference at a later duplicate index is read only by the loop in the phrase build task that
     * walks every index.
     */
    private static List commentaryNames = Arrays.asList(new String[]{"rashi", "tosefos", "musaf_rashi", "MesoresHashas",
            "EinMishpat", "bach", "gaon", "gilion", "musaf_tosefos", "TorahOhr", "TosefosYeshanim", "Ransberg", "Lando",
            "Shita", "TosafosHaRosh", "Rashbam", "RabbeinuGershom", "RashiKsavYad", "Rivan", "Rosh", "Ran",
            "TaklinChadtin", "KorbanHaEida", "MishnasEliyahu", "Rivvan", "Raavid", "Rambam", "TosafosShantz", "Rash",
            "rav", "onkelos", "rsh", "bht", "pirush", "isch", "BiurHagraKY1", "BiurHagraKY2", "Chareidim", "EinMishpat",
            "gaon", "GilionHashas", "HagahosUbiureiHaGra", "HagahosVtziyunim", "HearosMaharaf", "KorbanHaEida",
            "LikutMiShnosEliyahu", "MaharaFulda", "MaharaFuldaMK", "MarehHaPanim", "MesoresHashas", "PneiMoshe",
            "RashSirilio", "RashSirilioHashlama", "Ridvaz", "Rivvan", "ShinuiNusachot", "ShiyareiKorban",
            "StandardVilnaLocation", "TaklinChadtin", "TorahOhr"});

    /**
     * Recreated from a freshly inflated layout on every showExtRef and showPhraseView call, after
     * the previous instance is destroyed, so no reference to it should be kept across shows.
     */
    private LeafVerticalWebView webView;

    /**
     * Built in init; every navigation inside the popup is blocked and routed to handleUrl, and a
     * page that finishes at "#close" or about:blank hides the popup.
     */
    private WebViewClient pageClient;
    /**
     * Attached by showPhraseView; reacts to the first render of phrase content, then detaches
     * itself so later re-renders do not reposition the popup.
     */
    private ViewClickListener phraseRenderListener;
    /**
     * Raw popover stylesheet text, read from assets once on a background thread; each build fills
     * its placeholders on a local copy, so this cached text keeps them intact.
     */
    private String translationXsl;
    /**
     * Attached by showExtRef; same first-render handling as phraseRenderListener, without the
     * anchored-phrase check.
     */
    private ViewClickListener extRefRenderListener;
    private View topBar;
    private TextView titleView;
    private AutoImageButton closeButton;
    private AutoImageButton helpButton;
    /**
     * Link parameters of the cross-reference on screen, keyed by strings such as "rid",
     * "rxmlpage", "content-type", "idformat", "book", "lid" and "link-type". queryXmlPage and
     * loadExtRef write "idformat" and "book" into it, so those values persist into reloads and
     * history replays.
     */
    private HashMap params;
    /**
     * History of shown entries whose top is the entry currently displayed. showPhraseView and a
     * non-history showExtRef replace it with a new stack; history replays and simple popups keep
     * it.
     */
    private Stack historyStack;
    private AutoImageButton arrowButton;
    private Button backButton;
    private AutoImageButton reportButton;
    /**
     * The single pending build task; every show call cancels the previous one before creating its
     * own, and release cancels it as well.
     */
    private AsyncTask loadTask;
    /**
     * Parent phrase given to showPhraseView; handleUrl reads its type to pick the settings page
     * opened by "#gear".
     */
    private Phrase anchorPhrase;
    /**
     * Footnote id waiting to be shown: handleUrl sets it from a footnote link, queryXmlPage
     * injects that footnote into simple popups, and the render listeners scroll to it and then
     * clear it.
     */
    private String pendingAnchor;
    /**
     * True for popups opened to show one footnote; such shows are not recorded in history, force
     * the footnote section visible and scroll to pendingAnchor after rendering.
     */
    private boolean isPopupSimple;
    private AutoImageButton reloadButton;
    private AutoImageButton settingsButton;
    /**
     * Phrase the popup is anchored to; handleUrl can re-show it as a simple popup, and
     * phraseRenderListener does nothing while it is null.
     */
    private Phrase phraseToAnchor;
    /**
     * Anchor rectangle of a cross-reference, taken only from non-history showExtRef calls so
     * replays keep the original anchor.
     */
    private RectF rectToAnchor;
    /**
     * True after showExtRef and false after showPhraseView; it selects the extra height, the
     * minimum width, the footnote-link behavior in handleUrl and which text-zoom setter applies.
     */
    public boolean isExtRef;
    /**
     * id attribute of the first element matched by the latest queryXmlPage call, or the first
     * requested id on Vilna pages; reset to null on each show and handed on by reopenParams.
     */
    private String lastId;
    /**
     * Guard so the position listener executes loadTask only once per show, since one AsyncTask
     * instance can be executed only once.
     */
    private boolean loadedOnce;

    public PopUpHTMLView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PopUpHTMLView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sends a problem report whose subject names the link id; for web and sefaria links the uri
     * takes its place, because those links are identified by their address.
     */
    private void reportProblem() {
        String lid = (String) params.get("lid");

        if (AppUtils.nullSafeEquals(params.get("link-type"), "web") ||
                AppUtils.nullSafeEquals(params.get("link-type"), "sefaria"))
        {
            lid = (String) params.get("uri");
        }
        String subject = "Problem Link ID #" + lid;
        AppUtil.sendDiagnosticsReport(activity, "applinks@publisher.example", subject, "Please indicate the problem with the link (i.e. broken, incorrect, other) : ");
    }

    private String queryXmlPage(XPathQuery.XmlDocument wdoc, HashMap paramsLocal, String xslFile, String contentType, String tag,
                                String returnFormat, String parentPath)
    {
        return queryXmlPageWithKey(wdoc, paramsLocal, xslFile, contentType, tag, returnFormat, parentPath, null);
    }

    /**
     * Turns the link id in paramsLocal into an XPath over wdoc according to "idformat", joins the
     * serialized XML of every match, and fills returnFormat: its first %s gets the stylesheet path
     * (AppDirectory.getSubDir() plus xslFile), its second the joined XML. Returns null when there
     * is no activity, the content-type filter rejects the request, nothing matches, or anything
     * throws. buildExtRefPage relies on that null to try its next candidate element, so the order
     * of those calls decides which element a given id shows.
     */
    private String queryXmlPageWithKey(XPathQuery.XmlDocument wdoc, HashMap paramsLocal, String xslFile, String contentType, String tag,
                                String returnFormat, String parentPath, String attrKey)
    {
        // The highlight preferences below are read through the activity, so nothing can be built
        // without one.
        if (this.activity == null) {
            return null;
        }

        try {
            // Highlight color from a stored int, masked to its low 24 bits and printed as six hex
            // digits: 0xFF336699 gives "#336699".
            String color = String.format("#%06X", Integer.valueOf(PreferenceUtils.getPrefInt(this.activity, 2131887171) & 0xFFFFFF));
            String backgroundColorStyle = "background-color:" + color;

            // The "RBVilnaUnderline" setting replaces the background color with a bottom border in
            // the same color.
            if (AppUtils.nullSafeEquals(PreferenceUtils.getPrefString(this.activity, 2131887179), "RBVilnaUnderline"))
            {
                backgroundColorStyle = "text-decoration:none; border-bottom: 1px solid " + color;
            }

            // Vilna pages carry "-vil-" in their page id; for them the reported id comes from the
            // request instead of the first matched node.
            boolean isVilna = paramsLocal.containsKey("rxmlpage") && ((String) paramsLocal.get("rxmlpage")).contains("-vil-");

            // contentType is the caller's filter: the request passes only when its "content-type"
            // equals it, and null accepts any type. A request of type "fn" makes every "sec"
            // candidate return null at once, without querying.
            if (contentType != null && (paramsLocal.get("content-type") == null || !((String) paramsLocal.get("content-type")).equals(contentType))) {
                return null;
            }

            String rid = (String) paramsLocal.get("rid");
            String elemId = null;

            // A missing format is stored as the string "null" so the equals calls below never
            // dereference null; it lands in the caller's map and stays set for later calls and
            // history replays.
            if (paramsLocal.get("idformat") == null) {
                paramsLocal.put("idformat", "null");
            }

            String xpathrid;

            // A "*" anywhere in rid makes a prefix query: "ab-3* ab-4*" loses its stars, splits on
            // spaces and becomes starts-with(@id,'ab-3') or starts-with(@id,'ab-4').
            if (rid.contains("*"))
            {
                // this is a start with query
                String[] idarr = rid.replace("*", "").split(" ");
                String idstr = AppUtils.joinArray(idarr, "') or starts-with(@id,'");

                // With attrKey the same prefix list is also tested against that attribute;
                // replacing "id" in the joined text turns the glue's @id into the other attribute
                // name.
                if (attrKey != null) {
                    // Check both field @id and field attrKey
                    xpathrid = String.format("//%s[starts-with(@id,'%s') or starts-with(@%s,'%s')]", tag, idstr, attrKey, idstr.replace("id", attrKey));
                } else {
                    xpathrid = String.format("//%s[starts-with(@id,'%s')]", tag, idstr);
                }
            } else if (((String) paramsLocal.get("idformat")).equals("multiple")) {
                // Flatten the list of id fields into a list of rxmlpage pieces
                String[] idsplit = rid.split(",");
                // "multiple": rid lists segment numbers separated by commas, and each becomes a
                // full id of page, language marker, content type and number. With rxmlpage "P",
                // version "english", content-type "fn" and rid "3,5" the ids are "P-eng-fn-3" and
                // "P-eng-fn-5"; any other version adds no language marker.
                List<String> ids = new ArrayList<>();
                boolean hasHebrew = paramsLocal.get("version") != null && ((String) paramsLocal.get("version")).equals("hebrew");
                boolean hasEnglish = paramsLocal.get("version") != null && ((String) paramsLocal.get("version")).equals("english");
                String langcode = hasEnglish ? "-eng" : "";
                langcode = hasHebrew ? "-heb" : langcode;

                for (String rxmlid : idsplit) {
                    ids.add(paramsLocal.get("rxmlpage") + langcode + "-" + paramsLocal.get("content-type") + "-" + rxmlid);
                }

                // Joining with "' or @id='" inside one @id test yields @id='a' or @id='b' for two
                // ids.
                String joinedIds = AppUtils.joinIterable(ids, "' or @id='");

                if (attrKey != null) {
                    // Check both field @id and field attrKey
                    xpathrid = String.format("//%s[@id='%s' or @%s='%s']", tag, joinedIds,
                            attrKey, joinedIds.replace("id", attrKey));
                } else {
                    xpathrid = "//" + tag + "[@id='" + joinedIds + "']";
                }
            } else if (((String) paramsLocal.get("idformat")).equals("range")) {
                // Range found, we display all segments in the range
                String[] idsplit = rid.split("-");
                // "range": rid "3-5" expands to segments 3, 4 and 5, end included, each built like
                // the multiple format. A non-numeric or missing bound throws, and the outer catch
                // returns null.
                int verseStart = Integer.valueOf(idsplit[0]);
                int verseEnd = Integer.valueOf(idsplit[1]);
                List<String> ids = new ArrayList<>();
                boolean hasHebrew = paramsLocal.get("version") != null && ((String) paramsLocal.get("version")).equals("hebrew");
                boolean hasEnglish = paramsLocal.get("version") != null && ((String) paramsLocal.get("version")).equals("english");
                String langcode = hasEnglish ? "-eng" : "";
                langcode = hasHebrew ? "-heb" : langcode;
                for (int i = verseStart; i <= verseEnd; i++) {
                    ids.add(paramsLocal.get("rxmlpage") + langcode + "-" + paramsLocal.get("content-type") + "-" + i);
                }

                String joinedIds = AppUtils.joinIterable(ids, "' or @id='");
                if (attrKey != null) {
                    // Check both field @id and field attrKey
                    xpathrid = String.format("//%s[@id='%s' or @%s='%s']", tag, joinedIds,
                            attrKey, joinedIds.replace("id", attrKey));
                } else {
                    xpathrid = "//" + tag + "[@id='" + joinedIds + "']";
                }
            } else if (((String) paramsLocal.get("idformat")).equals("starting-words")) {
                // Matches elements whose starting-words child begins with rid; the label and
                // altlabel formats below test those children the same way.
                xpathrid = "//" + tag + "[starting-words[starts-with(.,'" + rid + "')]]";
            } else if (((String) paramsLocal.get("idformat")).equals("label")) {
                xpathrid = "//" + tag + "[label[starts-with(.,'" + rid + "')]]";
            } else if (((String) paramsLocal.get("idformat")).equals("altlabel")) {
                xpathrid = "//" + tag + "[altlabel[starts-with(.,'" + rid + "')]]";
            } else if (((String) paramsLocal.get("idformat")).equals("words")) {
                // "words": rid "10-13" selects w elements "talmud-w10", "talmud-w11" and
                // "talmud-w12"; unlike "range" the end is excluded, the prefix is the content type
                // (or "talmud" when none is set), and the tag argument is not used.
                String[] idsplit = rid.split("-");
                int verseStart = Integer.valueOf(idsplit[0]);
                int verseEnd = Integer.valueOf(idsplit[1]);

                String sctype = paramsLocal.get("content-type") != null && ((String) paramsLocal.get("content-type")).length() != 0 ?
                        ((String) paramsLocal.get("content-type")) : "talmud";

                List<String> ids = new ArrayList<>();

                for (int i = verseStart; i < verseEnd; i++ ) {
                    ids.add(sctype + "-w" + i);
                }
                String joinedIds = AppUtils.joinIterable(ids, "' or @id='");

                xpathrid = "//w[@id='" + joinedIds + "']";
            } else {
                // Default format: space-separated exact ids, so "a b" gives @id='a' or @id='b'.
                String[] idsplit = rid.split(" ");
                String joinedIds = AppUtils.joinArray(idsplit, "' or @id='");

                if (isVilna) {
                    elemId = idsplit[0];
                }

                if (attrKey != null) {
                    // Check both field @id and field attrKey
                    xpathrid = String.format("//%s[@id='%s' or @%s='%s']", tag, joinedIds,
                            attrKey, joinedIds.replace("id", attrKey));
                } else {
                    xpathrid = "//" + tag + "[@id='" + joinedIds + "']";
                }
            }

            // parentPath climbs from each match to an ancestor, such as "/../..", so the
            // surrounding block is shown instead of the bare element; the bare query stays in
            // xpathrid for highlighting below.
            String expr = xpathrid;
            if (parentPath != null) {
                expr = xpathrid + parentPath;
            }

            List nodes;
            try {
                // A failing selection is logged and treated as no match, which lets the caller go
                // on to its next candidate.
                nodes = XPathQuery.selectNodes(wdoc, expr, null);
            } catch (Exception ex) {
                AppLog.logException(ex);
                nodes = null;
            }

            String docHTML = null;
            if (nodes != null && nodes.size() > 0) {
                StringBuilder sb = new StringBuilder();
                // Matches are concatenated in document order; only the first node's id is kept,
                // unless a Vilna id was already chosen.
                for (int i = 0; i < nodes.size(); i++) {
                    if (elemId == null) {
                        elemId = ((XPathQuery.XmlNode) nodes.get(i)).getAttribute("id");
                    }
                    sb.append(((XPathQuery.XmlNode) nodes.get(i)).getValue(wdoc));
                }

                // The result is a complete document: declaration, stylesheet instruction pointing
                // into the asset sub directory, and the wrapper elements the caller chose around
                // the matched XML.
                docHTML = String.format(returnFormat, AppDirectory.getSubDir() + xslFile, sb.toString());
            }
            AppLog.debug("Setting new id: " + elemId);
            // Overwritten on every call, including ones that match nothing, so after a fallback
            // chain lastId reflects the last query that ran.
            lastId = elemId;

            // If this is a simple popup, see if we need to inject footnotes
            if (docHTML != null && this.isPopupSimple && pendingAnchor != null) {
                // For a simple popup opened from a footnote link, the footnote with id
                // pendingAnchor is appended in an fn-group just before the closing page tag, so
                // the render listener has something to scroll to.
                expr = "//footnote[@id='" + pendingAnchor + "']";
                nodes = XPathQuery.selectNodes(wdoc, expr, null);
                if (nodes != null && nodes.size() > 0) {
                    String footNoteXml = "<fn-group>" + ((XPathQuery.XmlNode) nodes.get(0)).getValue(wdoc) +
                            "</fn-group></page>";
                    docHTML = docHTML.replace("</page>", footNoteXml);
                }
            }

            // When parentPath widened the selection, the bare query runs again and each target's
            // id attribute in the output gains a highlight attribute: id="p-3" becomes id="p-3"
            // highlight="background-color:#336699".
            if (docHTML != null && parentPath != null) {
                // Highlight every matched node inside the surrounding context
                try {
                    nodes = XPathQuery.selectNodes(wdoc, xpathrid, null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (nodes != null && nodes.size() > 0) {
                    for (int i = 0; i < nodes.size(); i++) {
                        String nodeId = ((XPathQuery.XmlNode) nodes.get(i)).getAttribute("id");
                        docHTML = docHTML.replace("id=\"" + nodeId + "\"", "id=\"" + nodeId + "\" highlight=\"" + backgroundColorStyle + "\"");
                    }
                }
            }

            // Footnote content that cites insights gets the cited insight elements appended in an
            // insight-group, found through the rid values of insight xrefs under the selected
            // nodes.
            if ("fn".equals(paramsLocal.get("content-type")) && docHTML != null && docHTML.contains("ref-type=\"insights\"")) {
                List insightRefs = XPathQuery.selectNodes(wdoc, String.format("%s//xref[@ref-type='insights']/@rid", expr), null);
                if (insightRefs != null && insightRefs.size() > 0) {
                    StringBuilder insightStr = new StringBuilder();

                    for (int i = 0; i < insightRefs.size(); i++) {
                        String rid2 = ((XPathQuery.XmlNode) insightRefs.get(i)).getAttribute("rid");
                        String expr2 = String.format("//insight[@id='%s']", rid2);

                        List nodes2 = XPathQuery.selectNodes(wdoc, expr2, null);
                        if (nodes2 != null && nodes2.size() > 0) {
                            insightStr.append(((XPathQuery.XmlNode) nodes2.get(0)).getValue(wdoc));
                        }
                    }

                    String addOn = String.format("<insight-group>%s</insight-group></page>", insightStr);
                    docHTML = docHTML.replace("</page>", addOn);
                }
            }

            return docHTML;
        }
        catch (Exception e) {
            // Any failure while building yields null, which callers read as "no such element".
            AppLog.logException(e);
            return null;
        }
    }

    /**
     * Decides whether a phrase popup would show anything, checking the sources the build task
     * later includes: visible commentary refs, chumash commentary and Onkelos content, inline
     * English phrases with footnotes, side headings, mesoretic notes and interlinear text. It
     * returns true at the first source found, so the order of checks affects only cost.
     * showPhraseView shows nothing when this returns false.
     */
    private boolean hasRelatedContent(Phrase currentPhrase, Phrase parent, boolean isOrig, ArrayList inlinePhrases) {
        final Context context = this.getContext();

        ArrayList refs = currentPhrase.refs;

        // Check settings from footnote bar which may have changed since current phrase has been parsed
        int[] ids = sectionVisibilityIds;
        List names = commentaryNames;
        List<String> preferredRefs = new ArrayList<String>();

        // A phrase without refs is checked as if it had an empty list; the later sources can still
        // make it true.
        if (refs == null) {
            refs = new ArrayList();
        }
        for (int j = 0; j < refs.size(); j++) {
            FootnoteRef ref = (FootnoteRef) refs.get(j);

            // Visibility is looked up at the first position of the type in commentaryNames; types
            // missing from the list count as hidden.
            int nameIndex = names.indexOf(ref.type);
            boolean shown = false;

            if (nameIndex != -1) {
                shown = PreferenceUtils.getPrefBoolean(activity, ids[nameIndex]);
            }

            if (shown) {
                preferredRefs.add((String) names.get(nameIndex));
            }
        }

        // Preference ids chosen by reader mode; the footnote choice matches the one in handleUrl
        // and in the build task, so all three agree on whether footnotes are displayed.
        int labelResourceId = 2131887028;
        int footnoteResourceId;

        // The chumash-specific checks run only for readers without subnote footnotes of either
        // kind.
        if (!config.hasSubnoteFootnotes && !config.hasAltSubnoteFootnotes) {
            if (config.isChumash) {
                // onkelos phrases have no related content
                if (currentPhrase.id.contains("-onk-")) {
                    return false;
                }

                // Chumash readers use a different label preference, read later when inline English
                // refs are matched.
                boolean hasCommentary = ChumashVersions.hasCurrentCommentary(context);
                labelResourceId = 2131886882;

                if (hasCommentary) {
                    // With a commentary selected, commentary phrases always have content.
                    if (AppUtils.nullSafeEquals(currentPhrase.category, "com-phrase")) {
                        return true;
                    }

                    // When either preference is on, the phrase has content if the original
                    // document links a comment of the current commentary, through the phrase's
                    // comment-sep, to an extref of type "<chumash version>-sep". A query error
                    // counts as no match.
                    if (PreferenceUtils.getPrefBoolean(context, 2131886905) ||
                            PreferenceUtils.getPrefBoolean(context, 2131886882)) {
                        String xSepQuery = String.format("//comment[@id=//orig-phrase[@id='%s']//comment-sep[@content-type='%s']/@rid]//extref[@ref-type='%s-sep']/@rid",
                                currentPhrase.id,
                                ChumashVersions.getCurrentCommentary(context),
                                ChumashVersions.getCurrentChumashVersion(context));
                        XPathQuery.XmlDocument commentDoc = config.getOriginalDoc();
                        List commentaryList = null;
                        if (commentDoc != null) {
                            try {
                                commentaryList = XPathQuery.selectNodes(commentDoc, xSepQuery, null);
                            } catch (Exception ex) {
                                AppLog.error(TAG, ex);
                                commentaryList = null;
                            }
                        }

                        if (commentaryList != null && commentaryList.size() > 0) {
                            return true;
                        }
                    }
                }

                // When isPrefEqualToOrDefault reports false for this pair and the reader is not a
                // Hebrew reference, every remaining chumash phrase has content.
                if (!PreferenceUtils.isPrefEqualToOrDefault(context, 2131886917, 2131887051, true) && !config.isHebrewReference) {
                    return true;
                }

                // With this preference on, a page whose original XML contains an onk-phrase
                // element counts as having content.
                if (PreferenceUtils.getPrefBoolean(context, 2131886878)) {
                    ReaderFragment rfm = config;

                    if (rfm != null) {
                        String chumashPage = rfm.getOriginalXml();

                        if (chumashPage != null && chumashPage.contains("onk-phrase")) {
                            return true;
                        }
                    }
                }

                footnoteResourceId = 2131886877;
            } else {
                footnoteResourceId = 2131886987;
            }
        } else {
            footnoteResourceId = 2131887304;
        }

        // Second pass over refs: inline English refs are resolved against inlinePhrases, all other
        // refs against the commentary preferences.
        for (int i = 0; i < refs.size(); i++) {
            FootnoteRef ref = (FootnoteRef) refs.get(i);

            // English references are matched against the inline phrases in the current language
            if ("eng-sep".equals(ref.style) && ref.refId != null && inlinePhrases != null) {
                String langcode = AppState.getLanguageCode(activity);
                // The ref id is moved to the current language: "x-eng-5" with code "fre" becomes
                // "x-fre-5". If the result contains "org" anywhere, it is rebuilt from the
                // original id by replacing "-org-" instead.
                String idesc = ref.refId.replace("-eng-", String.format("-%s-", langcode));
                if (idesc.contains("org")) {
                    idesc = ref.refId.replace("-org-", String.format("-%s-", AppState.getLanguageCode(activity)));
                }
                String finalIdesc = idesc;
                // Keeps only inline phrases whose id equals the localized id exactly.
                List selectedLinks = CollectionUtils.filter(inlinePhrases,
                        arg0 -> phraseIdMatches(finalIdesc, (Phrase) arg0));

                if (AppUtils.sizeOf(selectedLinks) > 0) {
                    // A match counts when labels are shown, or when footnotes are shown and a
                    // matched phrase carries a ref of type "footnote".
                    if (PreferenceUtils.getPrefBoolean(activity, labelResourceId)) {
                        return true;
                    }
                    if (PreferenceUtils.getPrefBoolean(activity, footnoteResourceId)) {
                        for (Object referenceObj : selectedLinks) {
                            Phrase referencedPhrase = (Phrase) referenceObj;

                            if (referencedPhrase.refs != null) {
                                for (Object subRefObj : referencedPhrase.refs) {
                                    FootnoteRef subRef = (FootnoteRef) subRefObj;

                                    if ("footnote".equals(subRef.type)) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
                // Inline English refs never fall through to the commentary check below, whatever
                // the matching found.
                continue;
            }

            int nameIndex = names.indexOf(ref.type);
            boolean shown = false;

            if (nameIndex != -1) {
                shown = PreferenceUtils.getPrefBoolean(activity, ids[nameIndex]);
            }

            // Footnote and eng-sep types are excluded here because the passes above already decide
            // them.
            if (shown && !AppUtils.nullSafeEquals(ref.type, "footnote") && !AppUtils.nullSafeEquals(ref.type, "eng-sep")) {
                return true;
            }
        }

        // Side heading: a chumash page with this preference has content when the phrase is the
        // first phrase of the first statement paragraph and that paragraph carries a side-heading
        // in the translation document.
        if (config != null && config.isChumash && PreferenceUtils.getPrefBoolean(context, 2131886881)) {
            String query = String.format("//statement-para[1]//phrase[position()=1][@rid='%s']/../side-heading", currentPhrase.id);

            List sideHeaders = null;
            try {
                XPathQuery.XmlDocument temp = config.getTranslationDoc();
                if (temp != null) {
                    sideHeaders = XPathQuery.selectNodes(temp, query, null);
                }
            } catch (Exception ex) {
                AppLog.logException(ex);
                sideHeaders = null;
            }

            if (sideHeaders != null && sideHeaders.size() > 0) {
                return true;
            }
        }

        // Mesoretic notes attached to the phrase in the original document.
        if (config != null && config.isChumash && PreferenceUtils.getPrefBoolean(context, 2131886876)) {
            String query = String.format("//orig-phrase[@id='%s']/mesoretic-note", currentPhrase.id);

            List mesoreticNoteList = null;
            try {
                XPathQuery.XmlDocument temp = config.getOriginalDoc();
                if (temp != null) {
                    mesoreticNoteList = XPathQuery.selectNodes(temp, query, null);
                }
            } catch (Exception ex) {
                AppLog.logException(ex);
                mesoreticNoteList = null;
            }

            if (mesoreticNoteList != null && mesoreticNoteList.size() > 0) {
                return true;
            }
        }

        // Interlinear text, checked only for interactive readers whose preference holds that
        // value.
        if (config != null && config.isInteractive && PreferenceUtils.isPrefEqualTo(context, 2131887321, 2131887125)) {
            String query = String.format("//orig-phrase[@id='%s']/interlinear", currentPhrase.id);

            List interlinearList = null;
            try {
                XPathQuery.XmlDocument temp = config.getTranslationDoc();
                if (temp != null) {
                    interlinearList = XPathQuery.selectNodes(temp, query, null);
                }
            } catch (Exception ex) {
                AppLog.logException(ex);
                interlinearList = null;
            }

            if (interlinearList != null && interlinearList.size() > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Exact id comparison used when filtering inline phrases; target.id must not be null.
     */
    private static boolean phraseIdMatches(String matcher, Phrase target) {
        return target.id.equals(matcher);
    }

    /**
     * Opens the sidebar preferences with the default settings page selected.
     */
    private void openSettings(View v) {
        Bundle b = new Bundle();
        b.putString("fragment", SidebarPreferenceFragment.DefaultSettingsFragment.class.getName());
        activity.openFragment(SidebarPreferenceFragment.class, b, true, true);
    }

    // Builds the xml page for an external reference and sets the popup title
    private String buildExtRefPage(MainActivity activity, ReaderFragment config, HashMap paramsLocal, String pageId,
                                   LibraryDataStore.FileRecord pageData)
    {
        // Page markers from the requested page id: "-vil-" for Vilna pages, "-org-" for
        // original-language pages.
        boolean isOrig = false;
        boolean isVilna = false;
        String xml = pageData.fileText;

        if (paramsLocal.containsKey("rxmlpage") && !TextUtils.isEmpty((String) paramsLocal.get("rxmlpage")))
        {
            isVilna = ((String) paramsLocal.get("rxmlpage")).contains("-vil-");
            isOrig = ((String) paramsLocal.get("rxmlpage")).contains("-org-");
        }

        // Catalog records for the page, resolved with the book as fallback, and for its volume;
        // when the page is not in the catalog, the content kind is read from the page XML
        // attributes instead.
        ContentValues pageValues = LibraryDataStore.getPageById(activity,
                LibraryDataStore.resolvePageIdWithFallback(activity, pageId, (String) this.params.get("book")));
        ContentValues volumeValues = null;

        if (pageValues != null) {
            volumeValues = LibraryDataStore.getVolumeById(activity, pageValues.getAsString("sku"));
        }

        // Vilna pages read the show_vilna_links column, other pages show_footnote_links; only "Y"
        // turns hasVolume on, and hasVolume is passed to disableLinks at the end.
        String vilnaKey = "show_footnote_links";

        if (isVilna) {
            vilnaKey = "show_vilna_links";
        }

        boolean hasVolume = volumeValues != null && volumeValues.getAsString(vilnaKey) != null &&
                volumeValues.getAsString(vilnaKey).equals("Y");
        String idformat = (String) paramsLocal.get("idformat");

        String sid = (String) paramsLocal.get("rid");
        if (sid != null && sid.contains(" ")) {
            String firstSid = ((String) paramsLocal.get("rid")).split(" ")[0];
        }

        String typeLabel = "";
        String tocName2 = "";
        // Multiple and range formats always mean several segments; this flag picks plural
        // content-type labels during localization.
        boolean haveMultipleSids = ((AppUtils.nullSafeEqualsOrDefault(idformat, "multiple", false)) ||
                (AppUtils.nullSafeEqualsOrDefault(idformat, "range", false)));

        // tocName2 becomes the segment part of the title: the raw rid for multiple or range ("3,5"
        // or "3-5"), a prefixed rid for starting-words, the rid for label formats, and nothing for
        // a whole page.
        if (haveMultipleSids) {
            tocName2 = (String) paramsLocal.get("rid");
        } else if (AppUtils.nullSafeEqualsOrDefault(idformat, "starting-words", false)) {
            tocName2 = "ד\"ה " + sid;
        } else if (AppUtils.nullSafeEqualsOrDefault(idformat, "label", false) || AppUtils.nullSafeEqualsOrDefault(idformat, "altlabel", false)) {
            tocName2 = sid;
        } else if (AppUtils.nullSafeEqualsOrDefault(idformat, "rxmlpage", false)) {
            tocName2 = "";
        } else {
            // When rid names the whole page there is no segment label.
            if (AppUtils.nullSafeEqualsOrDefault(sid, paramsLocal.get("rxmlpage"), false)) {
                tocName2 = "";
            } else {
                // Otherwise each space-separated id contributes its last dash-separated piece:
                // "P-eng-fn-12 P-eng-fn-13" gives "12,13".
                String[] items = sid.split(" ");

                // the last piece of each segment id is its label
                for(String item : items) {
                    String[] pieces = item.split("-");
                    int length = pieces.length;

                    if (tocName2.length() == 0) {
                        tocName2 = pieces[length - 1];
                    } else {
                        tocName2 += "," + pieces[length - 1];
                    }
                }

                // Unless showAllSegmentLabels is set, only footnote and source references keep
                // that label.
                if (!PageMetadata.showAllSegmentLabels) {
                    if (!AppUtils.nullSafeEqualsOrDefault(paramsLocal.get("content-type"), "fn", false) &&
                            !AppUtils.nullSafeEqualsOrDefault(paramsLocal.get("content-type"), "src", false))
                    {
                        tocName2 = "";
                    }
                }

                // Several exact ids also count as multiple segments.
                if (items.length > 1) {
                    haveMultipleSids = true;
                }
            }
        }

        if (tocName2 == null) {
            tocName2 = "";
        }

        String tocName = "";

        boolean hebrew = false;
        // Titles are Hebrew when the reader is in any Hebrew or original mode, or the target page
        // is an original-language page.
        if (config.isHebrew || config.isHebrewEdition || config.isHebrewReference || config.isOriginal || isOrig) {
            hebrew = true;
        }

        try {
            XPathQuery.XmlDocument wdoc = XPathQuery.parseXml(xml);

            String tocName1 = null;
            String language = null;
            String type = null;
            String stylesheet = null;
            String origtractate = null;
            String origSeries = null;
            String title = null;
            String page = null;
            String origpage = null;
            String origChapter = null;
            String series = null;

            // Title pieces come from the root page element; page numbers, chapter and series
            // default to "" so the format calls below never print "null" for them, and underscores
            // in the tractate name become spaces before title-casing.
            List wlist = XPathQuery.selectNodes(wdoc, "/page", null);

            if (wlist != null && wlist.size() > 0) {
                language = ((XPathQuery.XmlNode) wlist.get(0)).getAttribute("language");
                type = ((XPathQuery.XmlNode) wlist.get(0)).getAttribute("type");
                stylesheet = ((XPathQuery.XmlNode) wlist.get(0)).getAttribute("stylesheet");
                origtractate = ((XPathQuery.XmlNode) wlist.get(0)).getAttribute("orig-tractate");
                origSeries = ((XPathQuery.XmlNode) wlist.get(0)).getAttribute("orig-series");
                series = ((XPathQuery.XmlNode) wlist.get(0)).getAttribute("series");
                title = ((XPathQuery.XmlNode) wlist.get(0)).getAttribute("tractate");
                title = (title != null) ? AppUtils.toTitleCase(title.replace("_", " ")) : title;
                page = ((XPathQuery.XmlNode) wlist.get(0)).getAttribute("pgnmbr");
                origpage = ((XPathQuery.XmlNode) wlist.get(0)).getAttribute("orig-pgnmbr");
                origChapter = ((XPathQuery.XmlNode) wlist.get(0)).getAttribute("orig-chapter-nbr");
                page = (page == null) ? "" : page;
                origpage = (origpage == null) ? "" : origpage;
                origChapter = (origChapter == null) ? "" : origChapter;
                origSeries = (origSeries == null) ? "" : origSeries;
                series = (series == null) ? "" : series;
            }

            boolean threePart = false;
            boolean dramebex = false;
            boolean tanach = false;
            boolean referenceWork = false;
            boolean isTranslation = false;
            boolean isMishnah = false;
            boolean chumash = false;

            // Without a catalog record the content kind comes from the page's type and stylesheet
            // attributes and isTranslation stays false; with one it comes from the page_type or
            // volume_type column.
            if (pageValues == null) {
                threePart = AppUtils.nullSafeEquals(type, "3part");
                dramebex = AppUtils.nullSafeEquals(type, "dramebex");

                tanach =  AppUtils.nullSafeEquals(type, "tanach") && AppUtils.nullSafeEquals(stylesheet,"tanach");
                referenceWork = AppUtils.nullSafeEquals(type, "reference");
                isMishnah = AppUtils.nullSafeEquals(type, "original") && AppUtils.nullSafeEquals(stylesheet, "mishnah");
                hebrew = hebrew || AppUtils.nullSafeEquals(type, "original") || (AppUtils.nullSafeEquals(type, "translation") && AppUtils.nullSafeEquals(language, "Hebrew"));
                chumash = AppUtils.nullSafeEquals(stylesheet, "chumash");
            } else {
                threePart = pageValues.getAsString("page_type").equals("3part") || volumeValues.getAsString("volume_type").equals("3part");
                dramebex = pageValues.getAsString("page_type").equals("dramebex") || volumeValues.getAsString("volume_type").equals("dramebex");
                tanach = pageValues.getAsString("page_type").equals("tanach") || volumeValues.getAsString("volume_type").equals("tanach");
                referenceWork = pageValues.getAsString("page_type").equals("reference") || volumeValues.getAsString("volume_type").equals("reference");
                isTranslation = pageValues.getAsString("page_type").equals("translation") || volumeValues.getAsString("volume_type").equals("translation");
                isMishnah = pageValues.getAsString("page_type").equals("mishnah") || volumeValues.getAsString("volume_type").equals("mishnah");
                chumash = pageValues.getAsString("page_type").equals("chumash") ||
                        volumeValues.getAsString("volume_type").equals("chumash");
            }

            // Tanach title: the catalog's two table-of-contents names (the _orig columns for
            // Hebrew readers) or, without a record, tractate and page attributes; then ": verse"
            // unless the verse is "*", and the notes label plus segment for footnotes. A failure
            // here returns null before any content is built.
            if (tanach) {
                try {
                    String notesStr;
                    String tocNamePartA = config.isHebrew ? "toc_name1_orig" : "toc_name1";
                    String tocNamePartB = config.isHebrew ? "toc_name2_orig" : "toc_name2";

                    if (config.isHebrew) {
                        notesStr = ContentHelper.stringByReplacingContentTypesWithHebrew("notesLbl");
                    } else {
                        notesStr = ContentHelper.stringByReplacingContentTypesWithEnglish("notesLbl");
                    }

                    if (pageValues != null) {
                        tocName = String.format("%s %s", pageValues.getAsString(tocNamePartA),
                                pageValues.getAsString(tocNamePartB));
                    } else {
                        if (config.isHebrew) {
                            tocName = String.format("%s %s", origtractate, origpage);
                        } else {
                            tocName = String.format("%s %s", title, page);
                        }
                    }

                    if (paramsLocal.get("verse-id") != null) {
                        if (!AppUtils.nullSafeEquals(paramsLocal.get("verse-id"), "*")) {
                            String verseId = (String) paramsLocal.get("verse-id");
                            // Hebrew readers see the verse number through numbersToText.
                            if (config.isHebrew) {
                                verseId = ContentHelper.numbersToText(verseId);
                            }
                            tocName = String.format("%s: %s", tocName, verseId);
                        }
                    }

                    if (AppUtils.nullSafeEquals(paramsLocal.get("content-type"), "fn")) {
                        tocName = String.format("%s %s %s", tocName, notesStr, tocName2);
                    }

                    setPopUpText(activity, tocName, config.isHebrew, false);
                } catch (Exception ex) {
                    AppLog.error(TAG, "Could not parse ext ref", ex);
                    return null;
                }
            } else if (isTranslation && pageValues != null) {
                // Translation title: tractate name from the daf-yomi calculator, switched to
                // Yerushalmi when the current volume is one, and the page number from toc_name2.
                DafYomiCalculator dafYomiCalculator = new DafYomiCalculator();
                dafYomiCalculator.setYerushalmi(LibraryDataStore.isYerushalmiVolume(activity, AppState.getCurrentSku()));

                String tocName2Value = pageValues.getAsString("toc_name2");
                // toc_name2 must have two leading characters and a one-character suffix around the
                // number: a value "..12b" yields pageNum 12 and pageSuffix "b"; a non-numeric
                // middle throws into the outer catch and the method returns null.
                int pageNum = Integer.valueOf(tocName2Value.substring(2, tocName2Value.length() - 1));
                String pageSuffix = pageValues.getAsString("toc_name2").substring(tocName2Value.length() - 1);
                tocName1 = dafYomiCalculator.getTractateName(ContentHelper.getVolumeCode(pageValues.getAsString("filename")));

                String texttype = "";
                if (paramsLocal.get("content-type") != null) {
                    String langCode = "en";

                    if (hebrew) {
                        langCode = "he";
                    }
                    // Localized content-type label in Hebrew or English, plural when several
                    // segments are shown.
                    texttype = ContentHelper.stringByLocalizingContentTypesForLanguage(langCode, (String)paramsLocal.get("content-type"), haveMultipleSids);
                }
                if (texttype != null) {
                    typeLabel = texttype;
                }

                boolean ydfootnote = false;
                String pageLabel;
                if (hebrew) {
                    // Yerushalmi subnotes get their own label and take the segment label from the
                    // footnote's label element; ydfootnote later hides the reload button.
                    if (stylesheet != null && stylesheet.equals("yerushalmi") &&
                            AppUtils.nullSafeEquals(paramsLocal.get("content-type"), "sn")) {
                        typeLabel = ContentHelper.stringByLocalizingContentTypesForLanguage("he", "YerushalmiSubnotes", haveMultipleSids);
                        String xpath = String.format("//footnote[@id='%s']/label", sid);
                        List labellist = XPathQuery.findNodes(wdoc, xpath);
                        if (labellist != null && labellist.size() > 0) {
                            tocName2 = ((XPathQuery.XmlNode) labellist.get(0)).getText(wdoc);
                        }
                        ydfootnote = true;
                    }
                    // Hebrew page labels come from formatPageLabel, and Yerushalmi pages add the
                    // stylesheet name after the tractate.
                    tocName1 = AppUtils.toTitleCase(ContentHelper.toPlainText(tocName1));
                    pageLabel = ContentHelper.formatPageLabel(pageNum, pageSuffix);

                    if (stylesheet != null && stylesheet.equals("yerushalmi"))
                    {
                        tocName1 = String.format("%s %s", tocName1, ContentHelper.stringByReplacingContentTypesWithHebrew(stylesheet));
                    }

                    // Segment numbers become text unless this is a Talmud reference that is not a
                    // subnote.
                    if (!TextUtils.isEmpty(tocName2)) {
                        if (!AppUtils.nullSafeEquals(paramsLocal.get("category"), "talmud") ||
                                AppUtils.nullSafeEquals(paramsLocal.get("content-type"), "sn"))
                        {
                            tocName2 = ContentHelper.numbersToText(tocName2);
                        }
                    }
                } else {
                    if (stylesheet != null && stylesheet.equals("yerushalmi") &&
                            AppUtils.nullSafeEquals(paramsLocal.get("content-type"), "sn")) {
                        typeLabel = ContentHelper.stringByReplacingContentTypesWithEnglish("YerushalmiSubnotes");
                        String xpath = String.format("//footnote[@id='%s']/label", sid);
                        List labellist = XPathQuery.findNodes(wdoc, xpath);
                        if (labellist != null && labellist.size() > 0) {
                            tocName2 =  ((XPathQuery.XmlNode) labellist.get(0)).getText(wdoc);
                        }
                        ydfootnote = true;
                    }
                    pageLabel = String.format("%d%s", pageNum, pageSuffix);
                }

                // Final title is "tractate page type segments" with commas spaced out: "12,13"
                // shows as "12, 13".
                setPopUpText(activity, String.format("%s %s %s %s", tocName1, pageLabel, typeLabel, tocName2.replace(",", ", ")), config.isHebrew, ydfootnote);
            } else {
                // Other pages: the English content-type label, then per-stylesheet titles, with
                // "Note" relabeled "Comment" for dramebex, tanach and rambam pages.
                String labelstr = "";
                if (paramsLocal.get("content-type") != null) {
                    labelstr =  ContentHelper.stringByReplacingContentTypesWithEnglish((String) paramsLocal.get("content-type"));
                }

                if (stylesheet != null) {
                    if (stylesheet.equals("dramebex")) {
                        title = "Dramebex";
                        if (AppUtils.nullSafeEquals(labelstr, "Note")) {
                            labelstr = "Comment";
                        }
                    } else if (stylesheet.equals("tanach")) {
                        title = "Tanach";
                        if (AppUtils.nullSafeEquals(labelstr, "Note")) {
                            labelstr = "Comment";
                        }
                    } else if (stylesheet.equals("rambam")) {
                        title = ContentHelper.stringByReplacingContentTypesWithHebrew("Rambam");
                        if (AppUtils.nullSafeEquals(labelstr, "Note")) {
                            labelstr = ContentHelper.stringByReplacingContentTypesWithHebrew("Comment");
                        }
                    } else if (stylesheet.equals("yerushalmi")) {
                        title = String.format("%s %s", title, ContentHelper.stringByReplacingContentTypesWithEnglish(stylesheet));
                    }
                }

                if (labelstr == null) {
                    labelstr = "";
                }

                boolean hebrewTitle = false;

                // Reference works: title, original tractate and page, a fixed Hebrew word, and the
                // segment as text.
                if (referenceWork) {
                    tocName = String.format("%s %s %s הלכה %s", title, origtractate, origpage, ContentHelper.numbersToText(tocName2));
                } else if (!chumash) {
                    // Hebrew non-chumash titles fill a missing original tractate from the title
                    // and a missing original page from the page attribute, then choose page and
                    // label by stylesheet and content type.
                    if (hebrew) {
                        if (TextUtils.isEmpty(origtractate)) {
                            origtractate = ContentHelper.stringByReplacingContentTypesWithHebrew(title);
                        }

                        if (TextUtils.isEmpty(origpage)) {
                            origpage = ContentHelper.parsePageReference(page);
                        }

                        String record = ContentHelper.numbersToText(tocName2);
                        String chapterTypeStr = ContentHelper.stringByReplacingContentTypesWithHebrew(
                                    (String)paramsLocal.get("content-type"));

                        // Mishnah stylesheet: footnotes get the intro-notes label; subnotes also
                        // keep the raw segment label instead of its text form.
                        if (AppUtils.nullSafeEquals(stylesheet, "mishnah")) {
                            if (AppUtils.nullSafeEquals(paramsLocal.get("content-type"), "fn")) {
                                chapterTypeStr = ContentHelper.stringByLocalizingContentTypesForLanguage("he", "notesMishnaIntroLbl", haveMultipleSids);
                                page = origpage;
                            } else if (!AppUtils.nullSafeEquals(paramsLocal.get("content-type"), "subnotes") &&
                                    !AppUtils.nullSafeEquals(paramsLocal.get("content-type"), "sn")) {
                                page = origpage;
                            } else {
                                chapterTypeStr = ContentHelper.stringByLocalizingContentTypesForLanguage("he", "notesMishnaIntroLbl", haveMultipleSids);
                                page = origpage;
                                record = tocName2;
                            }
                        } else if (!AppUtils.nullSafeEquals(stylesheet, "laws")) {
                            // Every stylesheet except laws shows the original page.
                            page = origpage;
                        } else if (AppUtils.nullSafeEquals(paramsLocal.get("content-type"), "fn")) {
                            // Laws footnotes show the chapter instead of the page, with the
                            // halacha label.
                            page = String.format("פרק %s", origChapter);
                            chapterTypeStr = ContentHelper.stringByLocalizingContentTypesForLanguage("he", "halacha", haveMultipleSids);
                        } else if (!AppUtils.nullSafeEquals(paramsLocal.get("content-type"), "subnotes") &&
                                !AppUtils.nullSafeEquals(paramsLocal.get("content-type"), "sn")) {
                            page = origpage;
                        } else {
                            chapterTypeStr = ContentHelper.stringByLocalizingContentTypesForLanguage("he", "notesMishnaIntroLbl", haveMultipleSids);
                            page = origpage;
                            record = tocName2;
                        }

                        tocName2 = record;
                        title = origtractate;
                        labelstr = chapterTypeStr;
                        hebrewTitle = true;
                    } else {
                        if (stylesheet != null && stylesheet.equals("ksa") && (labelstr.equals("Statement") || labelstr.equals("st"))) {
                            labelstr = (haveMultipleSids) ? "Se'ifim" : "Se'if";
                        }
                    }

                    // Non-chumash format: "title - page label segment".
                    tocName = String.format("%s - %s %s %s", title, page, labelstr != null ? labelstr : typeLabel, tocName2);
                } else {
                    // Chumash: the fifth dash-separated field of the first id is the chapter,
                    // except for sentence types: "a-b-c-d-7-9" gives "7", and fewer than five
                    // fields give no chapter.
                    String[] fields = sid.split(" ")[0].split("-");
                    String chapterNum;

                    if (!"s".equals(paramsLocal.get("content-type")) && !"onk-s".equals(paramsLocal.get("content-type"))) {
                        chapterNum = fields.length > 4 ? fields[4] : null;
                    } else {
                        chapterNum = "";
                    }

                    // Content types map to localization keys; types outside the phrase, word and
                    // sentence kinds listed here always use singular labels.
                    String contenttype = (String) paramsLocal.get("content-type");
                    // localize the underlying content types
                    if ("s".equals(contenttype)) {
                        contenttype = "verse-s";
                    } else if ("fn".equals(contenttype)) {
                        contenttype = "noteChumashLbl";
                    } else if (!"ph".equals(contenttype) && !"onk-ph".equals(contenttype) && !"onk-s".equals(contenttype) &&
                            !"w".equals(contenttype) && !"onk-w".equals(contenttype)) {
                        haveMultipleSids = false;
                    }

                    if (hebrew) {
                        // Hebrew chapter numbers go through parsePageReference and lose their last
                        // character when longer than one character.
                        if (!TextUtils.isEmpty(chapterNum)) {
                            chapterNum = ContentHelper.parsePageReference(chapterNum);
                            if (chapterNum.length() > 1) {
                                chapterNum = chapterNum.substring(0, chapterNum.length() - 1);
                            }
                        } else {
                            chapterNum = "";
                        }

                        String numberText = ContentHelper.numbersToText(tocName2);
                        labelstr = ContentHelper.stringByLocalizingContentTypesForLanguage("he", contenttype, haveMultipleSids);
                        if (labelstr == null) {
                            labelstr = "";
                        }

                        // Hebrew chumash title: series, page (the original page when present), an
                        // optional comma and chapter, label and segment text.
                        tocName = String.format("%s %s%s %s %s %s",
                                        origSeries,
                                        (origpage == null) ? page : origpage,
                                        (chapterNum.length() <= 0) ? "" : ",", // no comma if no chapter
                                        chapterNum,
                                        labelstr,
                                        numberText);

                        // Commentary refs addressed by id replace the title with the comment's
                        // starting words, without a trailing period and with cantillation
                        // stripped.
                        if (("rsh".equals(contenttype) || "bht".equals(contenttype)) &&
                                "id".equals(paramsLocal.get("idformat")))
                        {
                            String xpath = String.format("//comment[@id='%s']/starting-words", sid);
                            List stringlist = XPathQuery.findNodes(wdoc, xpath);
                            if (stringlist != null && stringlist.size() > 0) {
                                String wstr = ((XPathQuery.XmlNode) stringlist.get(0)).getText(wdoc);
                                if (wstr != null && wstr.endsWith(".")) {
                                    wstr = wstr.substring(0, wstr.length() - 1);
                                }

                                tocName = String.format("%s %s, %s %s \u05d3\u05f4\u05d4 %s",
                                            origSeries,
                                            TextUtils.isEmpty(origpage) ? page : origpage,
                                            chapterNum,
                                            labelstr,
                                            ContentHelper.stripCantillation(wstr));
                            }
                        } else if ("isch".equals(contenttype) &&
                                (paramsLocal.get("idformat") == null || "id".equals(paramsLocal.get("idformat"))))
                        {
                            // isch notes addressed by id put the note's label in the title.
                            String xpath = String.format("//note[@id='%s']/label", sid);
                            List labellist = XPathQuery.findNodes(wdoc, xpath);
                            if (labellist != null && labellist.size() > 0) {
                                String wstr = ((XPathQuery.XmlNode) labellist.get(0)).getText(wdoc);

                                tocName = String.format("%s %s, %s %s %s",
                                        origSeries,
                                        TextUtils.isEmpty(origpage) ? page : origpage,
                                        chapterNum,
                                        labelstr,
                                        wstr);
                            }
                        } else if ("fn".equals(paramsLocal.get("content-type")) && "id".equals(idformat))
                        {
                            // Footnotes addressed by id show label and starting words, only when
                            // both exist; a trailing period is dropped when the words are longer
                            // than two characters.
                            String xpath = String.format("//footnote[@id='%s']//starting-words", sid);
                            List stringlist = XPathQuery.findNodes(wdoc, xpath);
                            String wstr = null;

                            if (stringlist != null && stringlist.size() > 0) {
                                wstr = ((XPathQuery.XmlNode) stringlist.get(0)).getText(wdoc);
                            }

                            xpath = String.format("//footnote[@id='%s']//label", sid);
                            List labellist = XPathQuery.findNodes(wdoc, xpath);
                            String lstr = null;

                            if (labellist != null && labellist.size() > 0) {
                                lstr = ((XPathQuery.XmlNode) labellist.get(0)).getText(wdoc);
                            }

                            if (!TextUtils.isEmpty(lstr) && !TextUtils.isEmpty(wstr)) {
                                if (wstr.length() > 2 && wstr.endsWith(".")) {
                                    wstr = wstr.substring(0, wstr.length() - 1);
                                }

                                tocName =  String.format("%s %s, %s %s %s %s \u05d3\u05f4\u05d4 %s",
                                        origSeries,
                                        TextUtils.isEmpty(origpage) ? page : origpage,
                                        chapterNum,
                                        labelstr,
                                        lstr,
                                        ContentHelper.stripCantillation(wstr));
                            }
                        }
                    } else if (language != null && language.equals("French")) {
                        // French titles include chapter and segment only when a chapter is known;
                        // the English branch below follows the same rule.
                        labelstr = ContentHelper.stringByLocalizingContentTypesForLanguage("fr", contenttype, haveMultipleSids);
                        if (!TextUtils.isEmpty(chapterNum)) {
                            tocName = String.format("%s %s, %s %s %s", series, page, chapterNum, labelstr, tocName2);
                        } else {
                            tocName = String.format("%s %s %s", series, page, labelstr);
                        }
                    } else {
                        // A missing chapter becomes "" so the emptiness test and the format call
                        // below work.
                        if (chapterNum == null) {
                            chapterNum = "";
                        }
                        labelstr = ContentHelper.stringByLocalizingContentTypesForLanguage("en", contenttype, haveMultipleSids);
                        if (!TextUtils.isEmpty(chapterNum)) {
                            tocName = String.format("%s %s, %s %s %s", series, page, chapterNum, labelstr, tocName2);
                        } else {
                            tocName = String.format("%s %s %s", series, page, labelstr);
                        }
                    }

                    // English footnotes addressed by id add label, original text and starting
                    // words after "S.V.", when a label and at least one of the texts exist; a
                    // missing text prints as "".
                    if (!hebrew && "fn".equals(paramsLocal.get("content-type")) && "id".equals(paramsLocal.get("idformat")))
                    {
                        String xpath = String.format("//footnote[@id='%s']//label", sid);
                        List labellist = XPathQuery.findNodes(wdoc, xpath);
                        String lstr = null;

                        if (labellist != null && labellist.size() > 0) {
                            lstr = ((XPathQuery.XmlNode) labellist.get(0)).getText(wdoc);
                        }

                        xpath = String.format("//footnote[@id='%s']//original", sid);
                        List originallist = XPathQuery.findNodes(wdoc, xpath);
                        String ostr = null;

                        if (originallist != null && originallist.size() > 0) {
                            ostr = ((XPathQuery.XmlNode) originallist.get(0)).getText(wdoc);
                        }

                        xpath = String.format("//footnote[@id='%s']//starting-words", sid);
                        List stringlist = XPathQuery.findNodes(wdoc, xpath);
                        String wstr = null;

                        if (stringlist != null && stringlist.size() > 0) {
                            wstr = ((XPathQuery.XmlNode) stringlist.get(0)).getText(wdoc);
                        }

                        if (!TextUtils.isEmpty(lstr) && (!TextUtils.isEmpty(ostr) || !TextUtils.isEmpty(wstr))) {
                            if (ostr == null) {
                                ostr = "";
                            }

                            if (wstr == null) {
                                wstr = "";
                            }

                            if (wstr.length() > 2 && wstr.endsWith(".")) {
                                wstr = wstr.substring(0, wstr.length() - 1);
                            }

                            tocName = String.format("%s %s, %s %s %s S.V. %s %s",
                                        series,
                                        page,
                                        chapterNum,
                                        labelstr,
                                        lstr,
                                        ostr,
                                        ContentHelper.stripCantillation(wstr));
                        }
                    }
                }

                // The title font is Hebrew when the reader is Hebrew or the title was built in
                // Hebrew.
                setPopUpText(activity, tocName, config.isHebrew || hebrewTitle, false);
            }

            // Content selection: each branch tries candidate elements in a fixed order through
            // queryXmlPage, each with its content-type filter, and the first non-null result wins;
            // reordering calls changes which element a given id shows.
            String docToDisplay;

            // Three-part Hebrew references, chosen by version "hebrew" or by a rid containing
            // "-heb-".
            if (threePart && (paramsLocal.get("version") != null && ((String) paramsLocal.get("version")).equals("hebrew") ||
                    (paramsLocal.get("rid") != null && ((String) paramsLocal.get("rid")).contains("-heb-"))))
            {
                // No rid, or a rid equal to the page id, shows the whole page: the stylesheet
                // instruction is inserted just before "<page".
                if (paramsLocal.get("rid") == null || ((String) paramsLocal.get("rid")).equals(paramsLocal.get("rxmlpage"))) {
                    // it works just like a footnote if there is no id.
                    docToDisplay = xml.replace("<page", String.format("<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page", AppDirectory.getSubDir() + "extoriginal.xsl"));
                } else {
                    // Section, paragraph, statement, then phrase; the phrase candidate climbs two
                    // levels so it appears inside its surrounding block.
                    docToDisplay = queryXmlPage(wdoc, paramsLocal, "extoriginal.xsl", "sec", "orig-section",
                            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page ><originaltext>%s</originaltext></page>",
                            null);

                    if (docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "extoriginal.xsl", "p", "orig-statement-para",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page><originaltext><orig-section><orig-statement>%s</orig-statement></orig-section></originaltext></page>",
                                null);
                    }

                    if (docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "extoriginal.xsl", "st", "orig-statement",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page><originaltext><orig-section>%s</orig-section></originaltext></page>",
                                null);
                    }

                    if (docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "extoriginal.xsl", "ph", "orig-phrase",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page><originaltext><orig-section>%s</orig-section></originaltext></page>",
                                "/../..");
                    }

                    if (docToDisplay != null) {
                        // A space before each timestamp element keeps it apart from the text
                        // before it.
                        docToDisplay = docToDisplay.replace("<ts>", " <ts>");
                    }
                }
            } else if (isMishnah) {
                // Whole mishnah page: original-language pages use mishnah.xsl, others
                // extenglish.xsl.
                if (paramsLocal.get("rid") == null || ((String) paramsLocal.get("rid")).equals(paramsLocal.get("rxmlpage"))) {
                    String xslType = "extenglish.xsl";
                    if (isOrig && isMishnah) {
                        xslType = "mishnah.xsl";
                    } else if (isOrig) {
                        xslType = "extoriginal.xsl";
                    }
                    // it works just like a footnote if there is no id.
                    docToDisplay = xml.replace("<page", String.format("<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page", AppDirectory.getSubDir() + xslType));
                } else {
                    // Mishnah candidates: halachos footnotes, footnotes, subnotes, then phrase
                    // context (original or translation), intro paragraphs, and finally comments or
                    // notes of the requested content type with no content-type filter.
                    docToDisplay = queryXmlPage(wdoc, paramsLocal, "extenglish.xsl", "fn", "fn-group[@type='halachos']/footnote",
                            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page><fn-group type=\"halachos\">%s</fn-group></page>",
                            null);

                    if (docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "extenglish.xsl", "fn", "footnote",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page><fn-group>%s</fn-group></page>",
                                null);
                    }

                    if (docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "extenglish.xsl", "sn", "footnote",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page><fn-group type=\"subnotes\">%s</fn-group></page>",
                                null);
                    }

                    if (isOrig && docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "extoriginal.xsl", "ph", "orig-phrase",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n" +
                                        "<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?>" +
                                        "<page><originaltext><orig-section>%s</orig-section></originaltext></page>",
                                "/../..");
                    }

                    if (!isOrig && docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "extenglish.xsl", "ph", "phrase",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n" +
                                        "<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?>" +
                                        "<page><talmud><section>%s</section></talmud></page>",
                                "/../..");
                    }

                    if (!isOrig && docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "extenglish.xsl", "p", "p",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n" +
                                        "<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?>" +
                                        "<page><intro><intro-section>%s</intro-section></intro></page>",
                                null);
                    }

                    if (docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "exthebrew.xsl", null,
                                String.format(Locale.US, "comment-group[@content-type='%s']/comment", paramsLocal.get("content-type")),
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n" +
                                        "<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?>" +
                                        "<page><commentaries><comment-group>%s</comment-group></commentaries></page>",
                                null);
                    }

                    if (docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "exthebrew.xsl", null,
                                String.format(Locale.US, "note-group[@content-type='%s']/note", paramsLocal.get("content-type")),
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n" +
                                        "<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?>" +
                                        "<page><annotations><note-group>%s</note-group></annotations></page>",
                                null);
                    }

                    // Root attributes of the source page are escaped and added to every "<page"
                    // tag of the result. & is escaped first so the later entities are not escaped
                    // again; each insert lands right after "<page", so the last attribute read
                    // ends up first, and the requested content-type, added last, appears first.
                    if (docToDisplay != null) {
                        // Copy the attributes of the source page onto the result page
                        List wlist2 = XPathQuery.selectNodes(wdoc, "/page", null);
                        HashMap pageMap = ((XPathQuery.XmlNode)wlist2.get(0)).getAttributes();
                        Iterator it = pageMap.keySet().iterator();

                        while (it.hasNext()) {
                            String key = (String)it.next();
                            String value = (String)pageMap.get(key);
                            if (key != null) {
                                key = key.replace("&", "&amp;").replace("?", "&#63;").replace("\"", "&quot;").replace("'", "&apos;");
                            }
                            if (value != null) {
                                value = value.replace("&", "&amp;").replace("?", "&#63;").replace("\"", "&quot;").replace("'", "&apos;");
                            }
                            String attr = key + "=\"" + value + "\"";
                            docToDisplay = docToDisplay.replace("<page", String.format("<page %s", attr));
                        }
                        docToDisplay = docToDisplay.replace("<page", String.format("<page content-type=\"%s\"", paramsLocal.get("content-type")));
                    }
                }
            } else if (chumash) {
                // Chumash segment references: footnotes first, then only original and Onkelos
                // candidates for original pages or only translation candidates for translation
                // pages, and finally comments or notes of the requested type.
                if (sid != null && !sid.equals(paramsLocal.get("rxmlpage"))) {
                    docToDisplay = queryXmlPage(wdoc, paramsLocal, "extenglish.xsl", "fn","footnote",
                            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page><fn-group>%s</fn-group></page>",
                            null);

                    // Original phrases climb one level so the whole statement paragraph is shown
                    // with the phrase highlighted.
                    if (isOrig && docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "extoriginal.xsl", "ph", "orig-phrase",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n" +
                                        "<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?>" +
                                        "<page><originaltext><orig-section><orig-statement><orig-statement-para>%s</orig-statement-para></orig-statement></orig-section></originaltext></page>",
                                "/..");
                    }

                    if (isOrig && docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "extoriginal.xsl", "ou", "ou",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n" +
                                        "<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?>" +
                                        "<page><originaltext><orig-section><orig-statement><orig-statement-para>%s</orig-statement-para></orig-statement></orig-section></originaltext></page>",
                                "/../..");
                    }

                    if (isOrig && docToDisplay == null) {
                        // Onkelos phrases, words and sentences are wrapped in the onkelostext
                        // structure instead of originaltext.
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "extoriginal.xsl", "onk-ph", "onk-phrase",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n" +
                                        "<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?>" +
                                        "<page><onkelostext><onk-section><onk-statement><onk-statement-para>%s</onk-statement-para></onk-statement></onk-section></onkelostext></page>",
                                "/..");
                    }

                    if (isOrig && docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "extoriginal.xsl", "onk-w", "w",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n" +
                                        "<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?>" +
                                        "<page><onkelostext><onk-section><onk-statement><onk-statement-para>%s</onk-statement-para></onk-statement></onk-section></onkelostext></page>",
                                "/../..");
                    }

                    if (isOrig && docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "extoriginal.xsl", "tu", "tu",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n" +
                                        "<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?>" +
                                        "<page><onkelostext><onk-section><onk-statement><onk-statement-para>%s</onk-statement-para></onk-statement></onk-section></onkelostext></page>",
                                "/../..");
                    }

                    if (isOrig && docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "extoriginal.xsl", "onk-s", "onk-sentence",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n" +
                                        "<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?>" +
                                        "<page><onkelostext><onk-section><onk-statement>%s</onk-statement></onk-section></onkelostext></page>",
                                "/..");
                    }

                    if (isOrig && docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "extoriginal.xsl", "s", "orig-sentence",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n" +
                                        "<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?>" +
                                        "<page><originaltext><orig-section><orig-statement>%s</orig-statement></orig-section></originaltext></page>",
                                "/..");
                    }

                    // Translation phrases climb one level to their statement paragraph.
                    if (!isOrig && docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "extenglish.xsl", "ph", "phrase",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n" +
                                        "<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?>" +
                                        "<page><translation><section><statement><statement-para>%s</statement-para></statement></section></translation></page>",
                                "/..");
                    }

                    if (!isOrig && docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "extenglish.xsl", "sec", "section",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n" +
                                        "<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?>" +
                                        "<page><translation>%s</translation></page>",
                                null);
                    }

                    if (isOrig && docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "extoriginal.xsl", "w", "w",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n" +
                                        "<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?>" +
                                        "<page><originaltext><orig-section><orig-statement><orig-statement-para>%s</orig-statement-para></orig-statement></orig-section></originaltext></page>",
                                "/../..");
                    }

                    if (isOrig && docToDisplay == null) {
                        // Access comment group, then word directly
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "exthebrew.xsl", "com-w", "w",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n" +
                                        "<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?>" +
                                        "<page><commentaries><comment-group>%s</comment-group></commentaries></page>",
                                "/..");
                    }

                    // Translation intro paragraphs and sentences are tried after phrases and
                    // sections.
                    if (!isOrig && docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "extenglish.xsl", "p", "p",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n" +
                                        "<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?>" +
                                        "<page><intro><intro-section>%s</intro-section></intro></page>",
                                null);
                    }

                    if (!isOrig && docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "extenglish.xsl", "s", "sentence",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n" +
                                        "<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?>" +
                                        "<page><translation><section><statement><statement-para>%s</statement-para></statement></section></translation></page>",
                                null);
                    }

                    // "rsh", "rsh-ph" and "com-ph" requests are looked up as translation
                    // statements and phrases inside a talmud wrapper.
                    if (!isOrig && docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "extenglish.xsl", "rsh", "statement",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n" +
                                        "<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?>" +
                                        "<page><talmud><section>%s</section></talmud></page>",
                                null);
                    }

                    if (!isOrig && docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "extenglish.xsl", "rsh-ph", "phrase",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n" +
                                        "<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?>" +
                                        "<page><talmud><section><statement><statement-para>%s</statement-para></statement></section></talmud></page>",
                                null);
                    }

                    if (!isOrig && docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "extenglish.xsl", "com-ph", "phrase", "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n" +
                                        "<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?>" +
                                        "<page><talmud><section><statement>%s</statement></section></talmud></page>",
                                "/..");
                    }

                    if (docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "exthebrew.xsl",null,
                                String.format("comment-group[@content-type='%s']/comment", paramsLocal.get("content-type")),
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n" +
                                        "<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?>" +
                                        "<page><commentaries><comment-group>%s</comment-group></commentaries></page>",
                                null);
                    }

                    if (docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "exthebrew.xsl",null,
                                String.format(Locale.US, "note-group[@content-type='%s']/note", paramsLocal.get("content-type")),
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n" +
                                        "<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?>" +
                                        "<page><annotations><note-group>%s</note-group></annotations></page>",
                                null);
                    }

                    if (docToDisplay != null) {
                        // Copy the attributes of the source page onto the result page
                        List wlist2 = XPathQuery.selectNodes(wdoc, "/page", null);
                        HashMap pageMap = ((XPathQuery.XmlNode)wlist2.get(0)).getAttributes();
                        Iterator it = pageMap.keySet().iterator();

                        while (it.hasNext()) {
                            String key = (String)it.next();
                            String value = (String)pageMap.get(key);
                            if (key != null) {
                                key = key.replace("&", "&amp;").replace("?", "&#63;").replace("\"", "&quot;").replace("'", "&apos;");
                            }
                            if (value != null) {
                                value = value.replace("&", "&amp;").replace("?", "&#63;").replace("\"", "&quot;").replace("'", "&apos;");
                            }
                            String attr = key + "=\"" + value + "\"";
                            docToDisplay = docToDisplay.replace("<page", String.format("<page %s", attr));
                        }
                        String attr = "content-type=\"" + (String) paramsLocal.get("content-type") + "\"";
                        docToDisplay = docToDisplay.replace("<page", String.format("<page %s", attr));
                    }
                } else if (isOrig) {
                    docToDisplay = queryXmlPage(wdoc, paramsLocal, "extoriginal.xsl", null, "page",
                            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page stylesheet=\"chumash\">%s</page>",
                            "//originaltext");
                } else {
                    docToDisplay = queryXmlPage(wdoc, paramsLocal, "extenglish.xsl", null, "page",
                            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?>%s",
                            null);
                }
            } else if (dramebex &&  (paramsLocal.get("version") != null && ((String) paramsLocal.get("version")).equals("hebrew") ||
                    (paramsLocal.get("rid") != null && ((String) paramsLocal.get("rid")).contains("-heb-"))))
            {
                // Dramebex Hebrew references use the dramebex stylesheet and page type, and the
                // phrase candidate climbs three levels; ContentHelper.applyRules runs on every
                // result of this branch.
                if (paramsLocal.get("rid") == null || ((String) paramsLocal.get("rid")).equals(paramsLocal.get("rxmlpage"))) {
                    // it works just like a footnote if there is no id.
                    docToDisplay = xml.replace("<page", String.format("<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page type=\"dramebex\"", AppDirectory.getSubDir() + "ext-dramebex-hebrew.xsl"));
                } else {
                    docToDisplay = queryXmlPage(wdoc, paramsLocal, "ext-dramebex-hebrew.xsl", "sec", "orig-section",
                            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page type=\"dramebex\"><originaltext>%s</originaltext></page>",
                            null);

                    if (docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "ext-dramebex-hebrew.xsl", "p", "orig-statement-para",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page type=\"dramebex\"><originaltext><orig-section><orig-statement>%s</orig-statement></orig-section></originaltext></page>",
                                null);
                    }

                    if (docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "ext-dramebex-hebrew.xsl", "st", "orig-statement",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page type=\"dramebex\"><originaltext><orig-section>%s</orig-section></originaltext></page>",
                                null);
                    }

                    if (docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "ext-dramebex-hebrew.xsl", "ph", "orig-phrase",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page type=\"dramebex\"><originaltext><orig-section>%s</orig-section></originaltext></page>",
                                "/../../..");
                    }

                    docToDisplay = docToDisplay.replace("<ts>", " <ts>");
                }
                docToDisplay = ContentHelper.applyRules(activity, docToDisplay);
            } else if (dramebex &&  (paramsLocal.get("version") != null && ((String) paramsLocal.get("version")).equals("english") ||
                    (paramsLocal.get("rid") != null && ((String) paramsLocal.get("rid")).contains("-eng-"))))
            {
                // Dramebex English references mirror the Hebrew branch with translation elements.
                if (paramsLocal.get("rid") == null || ((String) paramsLocal.get("rid")).equals(paramsLocal.get("rxmlpage"))) {
                    // it works just like a footnote if there is no id.
                    docToDisplay = xml.replace("<page", String.format("<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page type=\"dramebex\"", AppDirectory.getSubDir() + "ext-dramebex-translation.xsl"));
                } else {
                    docToDisplay = queryXmlPage(wdoc, paramsLocal, "ext-dramebex-translation.xsl", "sec", "section",
                            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page type=\"dramebex\"><translation>%s</translation></page>",
                            null);

                    if (docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "ext-dramebex-translation.xsl", "p", "statement-para",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page type=\"dramebex\"><translation><section><statement>%s</statement></section></translation></page>",
                                null);
                    }

                    if (docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "ext-dramebex-translation.xsl", "st", "statement",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page type=\"dramebex\"><translation><section>%s</section></translation></page>",
                                null);
                    }

                    if (docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "ext-dramebex-translation.xsl", "ph", "phrase",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page type=\"dramebex\"><translation><section>%s</section></translation></page>",
                                "/../../..");
                    }

                    if (docToDisplay != null) {
                        docToDisplay = docToDisplay.replace("<ts>", " <ts>");
                    }
                }
                docToDisplay = ContentHelper.applyRules(activity, docToDisplay);
            } else if (!tanach && !referenceWork || ((String) paramsLocal.get("content-type")).equals("fn") ||
                    (paramsLocal.get("version") == null || !((String) paramsLocal.get("version")).equals("english")) &&
                            paramsLocal.get("rid") == null)
            {
                // This general branch is taken, by Java precedence, for any page that is neither
                // tanach nor reference, for any footnote request, or for a request without rid
                // whose version is not english. Vilna pages are handled first: "words" requests
                // select w elements directly, others try section context when "showcontext" is
                // "Y", then section, phrase context, comments and notes.
                if (isVilna) {
                    String corrected = ContentHelper.replaceContentTypesWithHebrew2(xml);

                    if (sid != null && !sid.equals(paramsLocal.get("rxmlpage"))) {
                        if (AppUtils.nullSafeEqualsOrDefault(idformat, "words", false)) {
                            docToDisplay = queryXmlPage(wdoc, paramsLocal, "exthebrew.xsl", null,
                                    null,
                                    "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page><talmud>%s</talmud></page>",
                                    null);
                        } else {
                            docToDisplay = null;
                        }

                        if (docToDisplay == null && paramsLocal.get("showcontext") != null && ((String)paramsLocal.get("showcontext")).equals("Y")) {
                             docToDisplay = queryXmlPage(wdoc, paramsLocal, "exthebrew.xsl", "sec", "section",
                                     "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page>%s</page>",
                                     "/..");
                        }

                        if (docToDisplay == null) {
                            docToDisplay = queryXmlPage(wdoc, paramsLocal, "exthebrew.xsl", "sec", "section",
                                    "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page><talmud>%s</talmud></page>",
                                    null);
                        }

                        if (docToDisplay == null) {
                            docToDisplay = queryXmlPage(wdoc, paramsLocal, "exthebrew.xsl", null, "phrase",
                                    "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page><talmud>%s</talmud></page>",
                                    "/..");
                        }

                        if (docToDisplay == null) {
                            docToDisplay = queryXmlPage(wdoc, paramsLocal, "exthebrew.xsl", null, "phrase",
                                    "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page><talmud>%s</talmud></page>",
                                    "/..");
                        }

                        if (docToDisplay == null) {
                            docToDisplay = queryXmlPage(wdoc, paramsLocal, "exthebrew.xsl", null,
                                    "comment-group[@content-type='" + (String) paramsLocal.get("content-type") + "']/comment",
                                    "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page><commentaries><comment-group>%s</comment-group></commentaries></page>",
                                    null);
                        }

                        if (docToDisplay == null) {
                            docToDisplay = queryXmlPage(wdoc, paramsLocal, "exthebrew.xsl", null,
                                    "note-group[@content-type='" + (String) paramsLocal.get("content-type") + "']/note",
                                    "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page><annotations><note-group>%s</note-group></annotations></page>",
                                    null);
                        }

                        if (docToDisplay != null) {
                            // Copy the attributes of the source page onto the result page
                            List wlist2 = XPathQuery.selectNodes(wdoc, "/page", null);
                            HashMap pageMap = ((XPathQuery.XmlNode)wlist2.get(0)).getAttributes();
                            Iterator it = pageMap.keySet().iterator();

                            while (it.hasNext()) {
                                String key = (String)it.next();
                                String value = (String)pageMap.get(key);
                                if (key != null) {
                                    key = key.replace("&", "&amp;").replace("?", "&#63;").replace("\"", "&quot;").replace("'", "&apos;");
                                }
                                if (value != null) {
                                    value = value.replace("&", "&amp;").replace("?", "&#63;").replace("\"", "&quot;").replace("'", "&apos;");
                                }
                                String attr = key + "=\"" + value + "\"";
                                docToDisplay = docToDisplay.replace("<page", String.format("<page %s", attr));
                            }
                            docToDisplay = docToDisplay.replace("<page", "<page content-type=\"" + (String) paramsLocal.get("content-type") + "\"");
                        }
                    } else {
                        // Whole Vilna page, with content types rewritten in Hebrew.
                        docToDisplay = corrected.replace("<page", String.format("<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page", AppDirectory.getSubDir() + "exthebrew.xsl"));
                    }
                } else if (paramsLocal.get("rid") != null && !((String) paramsLocal.get("rid")).equals(paramsLocal.get("rxmlpage"))) {
                    // Translation segment candidates: section, paragraph, footnote, subnote, law,
                    // source, statement, phrase with context, insight, intro section and intro
                    // paragraph.
                    docToDisplay = queryXmlPage(wdoc, paramsLocal, "extenglish.xsl", "sec", "section",
                            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page><talmud>%s</talmud></page>",
                            null);

                    if (docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "extenglish.xsl", "p", "statement-para",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page><talmud><section><statement>%s</statement></section></talmud></page>",
                                null);
                    }

                    if (docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "extenglish.xsl", "fn", "footnote",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page><fn-group>%s</fn-group></page>",
                                null);
                    }

                    if (docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "extenglish.xsl", "sn", "footnote",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page><fn-group type=\"subnotes\">%s</fn-group></page>",
                                null);
                    }

                    if (docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "extenglish.xsl", "law", "law",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page><law-group>%s</law-group></page>",
                                null);
                    }

                    if (docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "extenglish.xsl", "src", "source",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page><sources-group>%s</sources-group></page>",
                                null);
                    }

                    if (docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "extenglish.xsl", "st", "statement",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page><talmud><section>%s</section></talmud></page>",
                                null);
                    }

                    if (docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "extenglish.xsl", "ph", "phrase",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page><talmud><section>%s</section></talmud></page>",
                                "/../..");
                    }

                    if (docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "extenglish.xsl", "insight", "insight",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page>%s</page>",
                                null);
                    }

                    if (docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "extenglish.xsl", "sec", "intro-section",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page><intro>%s</intro></page>",
                                null);
                    }

                    if (docToDisplay == null) {
                        docToDisplay = queryXmlPage(wdoc, paramsLocal, "extenglish.xsl", "p", "intro-section/p",
                                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page><intro><intro-section>%s</intro-section></intro></page>",
                                null);
                    }

                    // Timestamps are spaced and the source page attributes copied onto the result,
                    // as in the mishnah branch.
                    if (docToDisplay != null) {
                        docToDisplay = docToDisplay.replace("<ts>", " <ts>");
                    }

                    if (docToDisplay != null) {
                        // Copy the attributes of the source page onto the result page
                        List wlist2 = XPathQuery.selectNodes(wdoc, "/page", null);
                        HashMap pageMap = ((XPathQuery.XmlNode)wlist2.get(0)).getAttributes();
                        Iterator it = pageMap.keySet().iterator();

                        while (it.hasNext()) {
                            String key = (String)it.next();
                            String value = (String)pageMap.get(key);
                            if (key != null) {
                                key = key.replace("&", "&amp;").replace("?", "&#63;").replace("\"", "&quot;").replace("'", "&apos;");
                            }
                            if (value != null) {
                                value = value.replace("&", "&amp;").replace("?", "&#63;").replace("\"", "&quot;").replace("'", "&apos;");
                            }
                            String attr = key + "=\"" + value + "\"";
                            docToDisplay = docToDisplay.replace("<page", String.format("<page %s", attr));
                        }
                        docToDisplay = docToDisplay.replace("<page", String.format("<page content-type=\"%s\"", paramsLocal.get("content-type")));
                    }
                } else {
                    // it works just like a footnote if there is no id.
                    docToDisplay = xml.replace("<page", String.format("<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page", AppDirectory.getSubDir() + "extenglish.xsl"));
                }
            } else if (paramsLocal.get("rid") != null && !((String) paramsLocal.get("rid")).equals(paramsLocal.get("rxmlpage"))) {
                // Tanach and reference segments match any element ("*") by id; tanach also matches
                // a rid attribute, so an element can be found by either.
                if (tanach) {
                    docToDisplay = queryXmlPageWithKey(wdoc, paramsLocal, "ext-tanach-translation.xsl", null, "*",
                            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page type=\"tanach\">%s</page>",
                            null, "rid");
                } else {
                    docToDisplay = queryXmlPage(wdoc, paramsLocal, "ext-tanach-translation.xsl", null, "*",
                            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"%s\"?><page type=\"reference\">%s</page>",
                            null);
                }

                docToDisplay = docToDisplay.replace("<ts>", " <ts>");
            } else {
                // Remaining cases produce no content.
                AppLog.debug(TAG, "TODO: full page");
                docToDisplay = null;
            }

            // Images referenced by the result are loaded and written to the cache before display;
            // a missing image is logged and the page still shows.
            if (docToDisplay != null) {
                try {
                    ArrayList imagePaths = PageXmlParser.parseImageRefs(docToDisplay);

                    if (imagePaths != null && imagePaths.size() > 0) {
                        for (Object path : imagePaths) {
                            if (path != null) {
                                LibraryDataStore.FileRecord data = LibraryDataStore.loadFileRecord(activity, (String)path, true, true, false, true);

                                if (data != null) {
                                    ContentHelper.writeBytesToCache((String)path, data.fileBytes);
                                } else {
                                    AppLog.e("NULL IMAGE", (String)path);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLog.logException(e);
                }

                // The app_images prefix is pointed at storage, then links are disabled or kept
                // according to hasVolume and the preference.
                docToDisplay = ContentHelper.disableLinks(activity, docToDisplay.replace("app_images", AppDirectory.getStoragePath()), hasVolume,
                        PreferenceUtils.getPrefBoolean(activity, 2131887197));

                // Statement-color references (source "SQAIP") retag the matched statement type,
                // localized for Hebrew readers; with the preference on they also add the color
                // from "statementColor" as bgcolor and rendering attributes on the page.
                if (docToDisplay != null && paramsLocal.get("source") != null &&
                        AppUtils.nullSafeEquals(paramsLocal.get("source"), "SQAIP"))
                {
                    String statementType = (String) paramsLocal.get("statementType");
                    String localStatementType = statementType;
                    if (config.isHebrew) {
                        localStatementType = ContentHelper.stringByReplacingContentTypesWithHebrew(statementType);
                    }

                    if (PreferenceUtils.getPrefBoolean(activity, 2131886935)) {
                        String htmlcolor = AppUtil.toHexColor(Integer.valueOf((String) paramsLocal.get("statementColor")));

                        String typename = String.format(" type=\"%s\"", statementType);
                        String newname = String.format(" type=\"%s\" bgcolor=\"%s\"", localStatementType, htmlcolor);
                        docToDisplay = docToDisplay.replace(typename, newname);
                        docToDisplay = docToDisplay.replace("<page", String.format("<page rendering=\"statements\" renderingcolor=\"%s\" sttype=\"%s\"", htmlcolor, statementType));
                    } else {
                        String typename = String.format(" type=\"%s\"", statementType);
                        String newname = String.format(" type=\"%s\"", localStatementType);
                        docToDisplay = docToDisplay.replace(typename, newname);
                        docToDisplay = docToDisplay.replace("<page", "<page rendering=\"statements\" sttype=\"" + statementType + "\"");
                    }
                }
            }

            return docToDisplay;
        } catch (Exception ex) {
            AppLog.error(TAG, "Could not parse ext ref", ex);
        }
        return null;
    }

    // Build the footnote data from an epub page
    private String buildFootnotePage(HashMap paramsLocal, LibraryDataStore.FileRecord pageData) {
        // Builds an EPUB footnote popup by injecting a jQuery script before "</head>": it hides
        // everything in the story div, then shows the anchor with the "footnote-id" and the
        // elements after it up to the next "-anchor" link or notes heading, turning the first back
        // link into a plain span. A page without "</head>" gets no script.
        String docToDisplay = pageData.fileText;

        docToDisplay = docToDisplay.replace("</head>", String.format("<script src=\"jquery2.0.3.js\"></script><script>"
                        + "$(function () { "
                        + "$('div.story > a[id=\"%s\"]')"
                        + ".siblings().andSelf().hide().end().end()"
                        + ".nextUntil('a[id$=\"-anchor\"],p.notes-day-heading,p.title-notes').show()"
                        + ".children('a[href$=\"-anchor\"]:first').replaceWith(function () { "
                        + "return '<span>' + $(this).text() + '</span>'; }).end().end()"
                        + ".parent().prop('id', 'popoverContent').css('padding', '0 0 10px 5px'); });</script></head>",
                paramsLocal.get("footnote-id")));

        // Image and stylesheet paths are rewritten to the storage directory so the page resolves
        // them from there.
        docToDisplay = docToDisplay.replace("images/", AppDirectory.getStoragePath() + "/");

        docToDisplay = docToDisplay.replace("<link href=\"", "<link href=\"" + AppDirectory.getStoragePath() + "/");
        return docToDisplay;
    }

    // Loads the external document for the given link parameters
    private String loadExtRef(MainActivity activity, ReaderFragment config, HashMap paramsLocal) {
        // Loads the HTML or XML for a cross-reference; it runs on the build task's background
        // thread because it makes blocking network calls and file reads.
        String docToDisplay = null;
        // Sefaria links: the decoded uri holds one or more API URLs separated by "~"; each one
        // without a query string gets "?lang=he&context=0", and they are fetched one after
        // another.
        if (AppUtils.nullSafeEquals(paramsLocal.get("link-type"), "sefaria")) {
            String link = AppUtil.decodeUrl((String) paramsLocal.get("uri"));
            link = (link != null) ? link : "";
            String[] links = link.split("~");
            ArrayList<String> urls = new ArrayList<String>(Arrays.asList(links));
            StringBuilder sbHeader = new StringBuilder();
            StringBuilder sbText = new StringBuilder();
            String error = null;
            boolean isMultipleLinks = urls.size() > 1;

            for (String url : urls) {
                String requestUrl = url.contains("?") ? url : String.format(Locale.US, "%s?lang=he&context=0", url);

                // A new client is built for each URL.
                OkHttpClient client = new OkHttpClient.Builder().build();
                Request request = new Request.Builder()
                        .url(requestUrl)
                        .build();

                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful()) {
                        // Each success contributes its heRef, with a space after every colon and
                        // the ״ mark removed, and its Hebrew text: either one string or every
                        // string of an array, each followed by two line breaks.
                        String responseBody = response.body() != null ? response.body().string() : null;
                        JSONObject jsonObj = new JSONObject(responseBody);

                        String heref = BundleJsonUtils.optString(jsonObj,"heRef");
                        heref = heref != null ? heref.replace(":", ": ") : "";
                        heref = heref.replace("״", "");

                        StringBuilder sbSubText = new StringBuilder();

                        // With several links each text starts with its own reference in bold.
                        if (isMultipleLinks) {
                            url.replace("api/texts/", "");
                            sbSubText.append(String.format(Locale.US, "<b>%s</b><br/><br/>", heref));
                        }

                        if (jsonObj.has("he")) {
                            if (jsonObj.get("he") instanceof String) {
                                sbSubText.append(BundleJsonUtils.optString(jsonObj,"he"));
                            } else if (jsonObj.get("he") instanceof JSONArray) {
                                JSONArray jsonArray = jsonObj.getJSONArray("he");

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    if (jsonArray.get(i) instanceof String) {
                                        sbSubText.append(jsonArray.getString(i));
                                        sbSubText.append("<br/><br/>");
                                    }
                                }
                            }
                        }

                        // Headers are joined with " & " and texts separated by a horizontal rule.
                        if (sbHeader.length() > 0) {
                            sbHeader.append(" & ");
                            sbText.append("<hr/>");
                        }

                        sbHeader.append(heref);
                        sbText.append(sbSubText.toString());

                    } else {
                        // A non-successful response stores its body as the error; later successes
                        // do not clear it, so one failed link turns the whole popup into an error
                        // page. IO and JSON failures only skip their link.
                        error = response.body().string();
                    }
                } catch (IOException e) {
                    AppLog.logException(e);
                } catch (JSONException e) {
                    AppLog.logException(e);
                }
            }

            // Success builds a right-to-left page titled with the joined references and sets the
            // popup title to them in the Hebrew font.
            if (error == null && sbText.length() != 0) {
                String html = String.format(Locale.US, "<html dir=\"rtl\"><head><meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; user-scalable=0;\" />    <meta name=\"format-detection\" content=\"telephone=no\" /> <script src=\"jquery.js\" type=\"text/javascript\"></script> <script src=\"main.js\" type=\"text/javascript\"></script><link rel=\"stylesheet\" href=\"main.css\" type=\"text/css\" /><link rel=\"stylesheet\" href=\"main-android.css\" type=\"text/css\" /><title>%s</title></head><body class=\"popover extrefpopover vilna typesefaria\"><div id=\"popoverContent\">%s</div></body></html>",
                        sbHeader.toString(), sbText.toString());
                setPopUpText(activity, sbHeader.toString(), true, false);
                return html;
            }

            // With no text and no error body the message comes from a string resource.
            String errorMsg = error == null ? activity.getString(2131888148) : error;
            return String.format(Locale.US, "<html><head><meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; user-scalable=0;\" />    <meta name=\"format-detection\" content=\"telephone=no\" /> <script src=\"jquery.js\" type=\"text/javascript\"></script> <script src=\"main.js\" type=\"text/javascript\"></script><link rel=\"stylesheet\" href=\"main.css\" type=\"text/css\" /><link rel=\"stylesheet\" href=\"main-android.css\" type=\"text/css\" /><title>Error Loading</title></head><body class=\"popover extrefpopover vilna typesefaria\"><div id=\"popoverContent\"><p align=\"center\">%s</p></div></body></html>",
                    errorMsg);
        } else {
            // Local references are handled only for these categories; any other category is logged
            // and yields null.
            String category = (String) paramsLocal.get("category");
            if (AppUtils.nullSafeEquals(category, "talmud") ||
                    AppUtils.nullSafeEquals(category, "mishnah") ||
                    AppUtils.nullSafeEquals(category, "sefarim") ||
                    AppUtils.nullSafeEquals(category, "epub") ||
                    AppUtils.nullSafeEquals(category, "tanach") ||
                    AppUtils.nullSafeEquals(category, "chumash") ||
                    AppUtils.nullSafeEquals(category, "rambam"))
            {
                HashMap modifiedParams = paramsLocal;
                // without a book we fall back to the previous entry or the current book
                if (TextUtils.isEmpty((String)paramsLocal.get("book"))) {
                    // A missing "book" is written into the caller's map: the current volume for
                    // location "current", else the book of the entry on top of the history stack,
                    // else the current volume.
                    if (paramsLocal.get("location") != null && "current".equals(paramsLocal.get("location"))) {
                        paramsLocal.put("book", AppState.getCurrentSku());
                    } else if (historyStack != null && historyStack.peek() != null &&
                            ((HistoryEntry)historyStack.peek()).getParams2() != null &&
                            ((HistoryEntry)historyStack.peek()).getParams2().get("book") != null)
                    {
                        paramsLocal.put("book", (String)((HistoryEntry)historyStack.peek()).getParams2().get("book"));
                    } else {
                        paramsLocal.put("book", AppState.getCurrentSku());
                    }
                }

                boolean isEPUB = AppUtils.nullSafeEquals(category, "epub");
                // File name: EPUB references use "filename"; others use rxmlpage plus ".xml",
                // falling back to this popup's own rxmlpage.
                String expectedFileName = (String) paramsLocal.get("rxmlpage");
                if (expectedFileName == null && this.params != null) {
                    expectedFileName = (String) this.params.get("rxmlpage");
                }

                String filename = (isEPUB)? (String) paramsLocal.get("filename") : expectedFileName+ ".xml";
                LibraryDataStore.FileRecord data = LibraryDataStore.loadFileRecord(activity, filename, false, true, true, true);

                // Original-language chumash pages skip the catalog fallback below.
                boolean isHalakhaCode = AppUtils.nullSafeEquals(category, "chumash") &&
                        paramsLocal.get("rxmlpage") != null &&
                        ((String)paramsLocal.get("rxmlpage")).contains("-org-");

                // When the file is missing, the catalog can redirect to another page: its filename
                // and sku are used on a copy of the parameters, and language markers follow the
                // first letter of the book sku (H to "-heb-", V to "-vil-", F to "-fre-", anything
                // else "-eng-"). Moving from book "H1" to "E1" rewrites "-heb-" to "-eng-" in rid,
                // rxmlpage and rxmlpage-prefix.
                if (data == null && !isHalakhaCode) {
                    String pageId = LibraryDataStore.resolvePageIdWithFallback(
                            activity, filename, (String)paramsLocal.get("book"));

                    if (pageId != null && !AppUtils.nullSafeEquals(pageId, "-1"))
                    {
                        ContentValues dataLocal = LibraryDataStore.getPageById(activity, pageId);
                        if (dataLocal != null) {
                            filename = dataLocal.getAsString("filename");

                            // The copy keeps the caller's map unchanged by the rewrites below.
                            modifiedParams = new HashMap();

                            for (String key : (Set<String>)paramsLocal.keySet()) {
                                modifiedParams.put(key, (String)paramsLocal.get(key));
                            }

                            modifiedParams.put("book", dataLocal.getAsString("sku"));

                            String validatedlanguage = (String) paramsLocal.get("book") == null ? "" : ((String) paramsLocal.get("book")).substring(0, 1);
                            String nvalidatedlanguage = (String) modifiedParams.get("book") == null ? "" : ((String) modifiedParams.get("book")).substring(0, 1);
                            String olangcode = "-eng-";
                            String nlangcode = "-eng-";

                            if (AppUtils.nullSafeEquals(validatedlanguage, "H")) {
                                olangcode = "-heb-";
                            } else if (AppUtils.nullSafeEquals(validatedlanguage, "V")) {
                                olangcode = "-vil-";
                            } else if (AppUtils.nullSafeEquals(validatedlanguage, "F")) {
                                olangcode = "-fre-";
                            }

                            if (AppUtils.nullSafeEquals(nvalidatedlanguage, "H")) {
                                nlangcode = "-heb-";
                            } else if (AppUtils.nullSafeEquals(nvalidatedlanguage, "V")) {
                                nlangcode = "-vil-";
                            } else if (AppUtils.nullSafeEquals(nvalidatedlanguage, "F")) {
                                nlangcode = "-fre-";
                            }

                            if (paramsLocal.get("rid") != null) {
                                modifiedParams.put("rid", ((String)paramsLocal.get("rid")).replace(olangcode, nlangcode));
                            }

                            if (paramsLocal.get("rxmlpage") != null) {
                                modifiedParams.put("rxmlpage", ((String)paramsLocal.get("rxmlpage")).replace(olangcode, nlangcode));
                            }

                            if (paramsLocal.get("rxmlpage-prefix") != null) {
                                modifiedParams.put("rxmlpage-prefix", ((String)paramsLocal.get("rxmlpage-prefix")).replace(olangcode, nlangcode));
                            }
                        }
                    }
                }
                // For non-footnotes, a still missing file switches between its Hebrew and
                // current-language version when that one exists: with language "fre",
                // "P-heb-3.xml" becomes "P-fre-3.xml" and lid, rid, rxmlpage and rxmlpage-prefix
                // are rewritten alike; the reverse applies to a current-language name.
                if (!AppUtils.nullSafeEquals(modifiedParams.get("content-type"), "fn")) {
                    String nlangcode = String.format(Locale.US, "-%s-", AppState.getLanguageCode(activity));
                    if (data == null && filename.contains("-heb-")) {
                        if (LibraryDataStore.loadFileRecord(activity, filename.replace("-heb-", nlangcode), false, true, true, true) != null) {
                            String[] replaceKeys = new String[]{"lid","rid", "rxmlpage", "rxmlpage-prefix"};

                            for (String key: replaceKeys) {
                                if (modifiedParams.get(key) != null) {
                                    modifiedParams.put(key, ((String)modifiedParams.get(key)).replace("-heb-", nlangcode));
                                }
                            }
                            filename = filename.replace("-heb-", nlangcode);
                        }
                    } else if (data == null && filename.contains(nlangcode) &&
                            LibraryDataStore.loadFileRecord(activity, filename.replace(nlangcode, "-heb-"), false, true, true, true) != null) {
                        String[] replaceKeys = new String[]{"lid", "rid", "rxmlpage", "rxmlpage-prefix"};

                        for (String key: replaceKeys) {
                            if (modifiedParams.get(key) != null) {
                                modifiedParams.put(key, ((String)modifiedParams.get(key)).replace(nlangcode, "-heb-"));
                            }
                        }
                        filename = filename.replace(nlangcode, "-heb-");
                    }
                }

                // Final load of the chosen file: EPUB files become a footnote page, others go
                // through buildExtRefPage, and a file that still cannot be loaded sends the user
                // to the store.
                data = LibraryDataStore.loadFileRecord(activity, filename, true, true, true, true);

                if (data != null) {
                    try {
                        if (!isEPUB) {
                            docToDisplay = buildExtRefPage(activity, config, modifiedParams, filename, data);
                        }
                        else {
                            docToDisplay = buildFootnotePage(modifiedParams, data);
                        }
                    } catch (Exception ex) {
                        AppLog.logException(ex);
                    }
                } else {
                    openStorePage(modifiedParams);
                }
            } else {
                AppLog.error("Cant process yet");
            }
        }
        return docToDisplay;
    }

    /**
     * Sends the user to the store for a reference whose file is missing. EPUB references never do;
     * footnote references whose volume is unknown, or whose page language does not match the
     * current volume's language, hide the popup and show an alert instead.
     */
    private void openStorePage(HashMap paramsLocal) {
        // navigate to the store:
        DefaultedMap paramsdm = new DefaultedMap(paramsLocal, "");

        if (((String) paramsdm.get("category")).equals("epub")) {
            return;
        }

        if (((String) paramsdm.get("content-type")).equals("fn")) {
            ContentValues volumedata = LibraryDataStore.getVolumeById(activity, (String) paramsdm.get("book"));
            if (volumedata == null || (AppState.isHebrewVolume(activity) && ((String) paramsdm.get("rxmlpage")).contains(String.format("-%s-", AppState.getLanguageCode(activity))))
                    || (!AppState.isHebrewVolume(activity) && ((String) paramsdm.get("rxmlpage")).contains("-heb-"))) {
                // the page is not available in this volume
                hide2();
                AlertDialog.Builder modalBuilder = new AlertDialog.Builder(activity);
                modalBuilder.setMessage(2131888112);
                modalBuilder.setPositiveButton(android.R.string.ok, null);
                modalBuilder.show();
                return;
            }
        }

        // The store page is addressed by the page id, and the popup hides after handing it to the
        // activity.
        String storeUrl = "store-daf.php?id=" + (String) paramsdm.get("rxmlpage");
        activity.openUrlInMain(storeUrl);
        hide2();
    }

    // Sets the popup title text on the UI thread
    private void setPopUpText(final MainActivity activity, final String str, final boolean isHebrew, boolean ydfootnote) {
        // Called from the background build, so the update is posted to the UI thread; the run
        // re-checks titleView and activity because release may clear them first. Phrase popups
        // have no titleView and skip this.
        if(titleView != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (titleView != null && PopUpHTMLView.this.activity != null) {
                        // Hebrew font when flagged or when the text contains Hebrew, otherwise the
                        // Latin title font.
                        if (isHebrew || ContentHelper.containsHebrew(str)) {
                            Typeface font = PopUpHTMLView.this.activity.getCachedTypeface("SHEAHB__.ttf");
                            titleView.setTypeface(font);
                        } else {
                            Typeface font =  PopUpHTMLView.this.activity.getCachedTypeface("FrizQuadrataStd-Bold.otf");
                            titleView.setTypeface(font);
                        }
                        titleView.setText(str);
                        if (ydfootnote && reloadButton != null) {
                            reloadButton.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Hands params and lastId to the activity's openWebOrSefaria; after release cleared params
     * nothing happens.
     */
    private void reopenParams() {
        if (this.params == null) {
            return;
        }

        activity.openWebOrSefaria(this.params, this.lastId, this.config, this.pageListener, null, this);
    }

    /**
     * Switches between collapsed and expanded; collapse and expand below also swap the arrow icon.
     */
    @Override
    public void toggle(boolean userInitiated) {
        if(this.expanded) {
            this.collapse();
        } else {
            this.expand(userInitiated);
        }
    }

    /**
     * Estimated height before the page renders: a base dimension scaled by text zoom, plus top
     * bar, title and extra height, plus more for cross-references. With zoom 150 and a 100px base
     * the content part is 150px.
     */
    public int getContentHeight(int textZoom) {
        // computes the collapsed size before the webpage is rendered
        double multiplier = textZoom / 100.0 ;

        int height = (int)(getResources().getDimensionPixelSize(2131165997) * multiplier) +
                getTopBarHeight() + this.getExtraHeight();

        if (this.isExtRef) {
            height += getResources().getDimensionPixelSize(2131165996);
        }

        return height;
    }

    /**
     * Lets callers tell whether a WebView event came from this popup.
     */
    public boolean isOwnWebView(CustomWebView webView) {
        return webView.equals(this.webView);
    }

    /**
     * Routes every URL the popup's WebView tries to open: "#close" hides, "#gear" opens the
     * settings page matching the reader type, footnote, source and subnote links scroll or reload
     * the popup, and other links go to the activity (http) or the reader's own link handler.
     */
    public void handleUrl(String url, CustomWebView webView) {
        if (url.contains("#close")){
            hide2();
        } else if(url.contains("#gear")) {
            String fragment;

            if (config.isChumash) {
                if (anchorPhrase != null && anchorPhrase.type != null && anchorPhrase.type.equals("elucidation")) {
                    fragment = SidebarPreferenceFragment.ChumashFragmentB.class.getName();
                } else {
                    fragment = SidebarPreferenceFragment.MyContentShownFragmentChumashPopover.class.getName();
                }
            } else if (config.isMishnah){
                fragment = SidebarPreferenceFragment.MyContentShownFragmentMishnah.class.getName();
            } else if (config.isThreePart) {
                fragment = SidebarPreferenceFragment.MyContentShownThreePartPopoverFragment.class.getName();
            } else {
                fragment = SidebarPreferenceFragment.MyContentShownFragment.class.getName();
            }
            Bundle b = new Bundle();
            b.putString("fragment", fragment);
            activity.openFragment(SidebarPreferenceFragment.class, b, true, true);
        }
        else if(url.contains("vilna#")) {
            AppLog.debug(TAG, "TODO: vilna#    " + url);
        } else if ((!url.contains("-fn-") && !url.contains("-src") && !url.contains("-sn-")) || url.contains("link#")) {
            if(url.startsWith("http")) {
                activity.resolveUrl(url, config, this.pageListener, null, this, false);
            } else {
                config.handleLink(url, webView);
            }
        } else {
            // footnote/source link
            url = url.replace("file:///android_asset/htdocs/", "");
            url = url.substring(1);

            if (!isExtRef) {
                pendingAnchor = url;
                int displayResourceId;

                // Same preference choice as hasRelatedContent; subnote links use their own
                // preference.
                if (config.hasSubnoteFootnotes || config.hasAltSubnoteFootnotes) {
                    displayResourceId = 2131887304;
                } else if (config.isChumash) {
                    displayResourceId = 2131886877;
                } else {
                    displayResourceId = 2131886987;
                }

                if (url.contains("-sn-")) {
                    displayResourceId = 2131886998;
                }
                // When footnotes are hidden in a normal phrase popup, the phrase is shown again as
                // a simple popup, which forces the footnote section on; otherwise the page scrolls
                // to the footnote now.
                if (!isPopupSimple && !PreferenceUtils.getPrefBoolean(getContext(), displayResourceId)) {
                    if (phraseToAnchor != null) {
                        showPhraseView(config, phraseToAnchor, anchorPhrase, false, false, this.pageListener, true, true);
                    }
                } else {
                    this.webView.getJSInterface().callScrollToPhrase(pendingAnchor, true);
                }
            } else if (isPopupSimple && AppUtils.nullSafeEquals(pendingAnchor, url)) {
                // A simple cross-reference already showing this footnote only scrolls to it.
                String resolve = "$(\"div.footnotes #" + pendingAnchor + "\").position().top)";
                this.webView.getJSInterface().callScroll("0", resolve,"", true , true);
            } else {
                // Any other footnote in a cross-reference reloads the same parameters as a simple
                // popup, so queryXmlPage injects the footnote and the render listener scrolls to
                // it.
                pendingAnchor = url;
                showExtRefSimple(this.params, null, null, this.pageListener, true, true, true);
            }
        }
    }

    /**
     * Minimum width depends on whether a cross-reference or a phrase is shown.
     */
    public int getGlobalMinimumWidth() {
        int minimumWidth = 0;
        if (isExtRef) {
            minimumWidth = getResources().getDimensionPixelSize(2131165269);
        } else {
            minimumWidth = getResources().getDimensionPixelSize(2131165998);
        }
        return minimumWidth;
    }

    public HashMap<String, String> getParams() {
        return this.params;
    }

    public Phrase getPhraseToAnchor() {
        return this.phraseToAnchor;
    }

    public RectF getRectToAnchor() {
        return this.rectToAnchor;
    }

    /**
     * Before layout the bar and title report height 0, so 36dp and 29dp are assumed; null views
     * add nothing.
     */
    public int getTopBarHeight() {
        int height = 0;
        if(this.topBar != null) {
            if(this.topBar.getHeight() == 0) {
                height += AppUtils.dpToPx(36.0f, getContext());
            } else {
                height += this.topBar.getHeight();
            }

        }

        if(this.titleView != null) {
            if(this.titleView.getHeight() == 0) {
                height += AppUtils.dpToPx(29.0f, getContext());
            } else {
                height += this.titleView.getHeight();
            }
        }

        return height;
    }

    public CustomWebView getWebView() {
        return webView;
    }

    /**
     * Pops the top entry and replays it through restore.
     */
    public void goBack() {
        if (this.historyStack != null && this.historyStack.size() > 0) {
            HistoryEntry entry = (HistoryEntry) this.historyStack.pop();
            AppLog.debug(TAG, "POP: " + entry.toString());
            entry.restore();
        }
    }

    /**
     * Same as goBack, but only once the popup has been shown.
     */
    public void goBackIfAllowed() {
        if (this.wasShown) {
            if (this.historyStack != null && this.historyStack.size() > 0) {
                HistoryEntry entry = (HistoryEntry) this.historyStack.pop();
                AppLog.debug(TAG, "POP: " + entry.toString());
                entry.restore();
            }
        }
    }

    // Main method to show an external reference using the given parameters
    public void showExtRef(HashMap params1, Phrase phraseToDisplay, RectF rect, String spanId,
                           AbstractPopUpView.PageListener pageListener, boolean fromHistory, boolean fullPage, boolean isPopupSimple) {

        // A sefaria request without network is handed to the activity's resolveUrl instead of
        // loading here.
        if(params1 != null && "sefaria".equals(params1.get("content-type")) && !AppUtils.isNetworkConnected(this.activity)) {
            String uri = (String) params1.get("uri");
            if(uri != null) {
                activity.resolveUrl(uri, this.config, pageListener, null, this, false);
                return;
            }
        }

        this.hidden = false;

        // A collapsed popup stays hidden until the position listener places it.
        if (!this.expanded) {
            this.setVisibility(View.GONE);
        }

        final AsyncTask loadTaskFinal = loadTask;

        // Only one build may be pending, so the previous one is cancelled.
        if (loadTaskFinal != null) {
            loadTaskFinal.cancel(true);
        }

        ViewGroup.LayoutParams existingParams = null;

        if (this.contentView != null) {
            existingParams = this.contentView.getLayoutParams();
        }

        // A new navigation starts a fresh history; history replays keep the stack.
        if (!fromHistory) {
            this.historyStack = new Stack();
            setArrowsHidden(false);
        }

        // Simple footnote popups are not recorded, so back returns past them.
        if (!isPopupSimple) {
            HistoryEntry he = new HistoryEntry(params1, phraseToDisplay, rect, spanId, pageListener);
            this.historyStack.push(he);
            AppLog.debug(TAG, "pushing: " + he.toString());
        }

        lastId = null;
        this.isExtRef = true;
        this.isPopupSimple = isPopupSimple;

        AppLog.verbose("showing extref");

        if (params1 != null) {
            if (pageListener != null) {
                this.pageListener = pageListener;
            }

            // A history replay keeps the original anchor and carries the previous "x" and "y"
            // values into params1.
            if (!fromHistory) {
                this.rectToAnchor = rect;
                this.phraseToAnchor = phraseToDisplay;
            } else if (this.params != null) {
                params1.put("x", (String) this.params.get("x"));
                params1.put("y", (String) this.params.get("y"));
            }

            this.params = params1;

            // The old WebView loses its render listener and is destroyed before the layout is
            // inflated again; every view field is rebound from the new layout.
            if (this.webView != null) {
                this.webView.setOnRenderListener(null);
                this.webView.destroy();
            }

            this.removeAllViews();

            View v = LayoutInflater.from(this.getContext()).inflate(2131493139, this, false);

            this.addView(v);
            this.webView = (LeafVerticalWebView) v.findViewById(2131296592);
            this.leftArrow = v.findViewById(2131296915);
            this.rightArrow = v.findViewById(2131296914);
            this.contentView = v.findViewById(2131296917);
            this.webView.setJSHeightEnabled(true);
            this.webView.setOnTapListener(dragListener);
            this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            this.topBar = findViewById(2131296583);
            this.titleView = (TextView) findViewById(2131296582);
            this.closeButton = (AutoImageButton) findViewById(2131296585);
            this.helpButton = (AutoImageButton) findViewById(2131296587);
            this.arrowButton = (AutoImageButton) findViewById(2131296586);
            this.backButton = (Button) findViewById(2131296584);
            this.reportButton = (AutoImageButton) findViewById(2131296588);
            this.reloadButton = (AutoImageButton) findViewById(2131296590);
            this.settingsButton = (AutoImageButton) findViewById(2131296589);

            this.reportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reportProblem();
                }
            });

            this.settingsButton.setOnClickListener(v2 -> {
                openSettings(v2);
            });

            this.reloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reopenParams();
                }
            });

            this.helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopUpHTMLView.this.activity.openWebView("http://kb.publisher.example/category/122/");
                }
            });

            this.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopUpHTMLView.this.hide2();
                }
            });

            this.arrowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopUpHTMLView.this.toggle(true);
                }
            });

            // Back is enabled with at least two entries: the handler drops the current entry and
            // replays the one below, which pushes itself again because a replay is a non-simple
            // show.
            if (this.historyStack != null && this.historyStack.size() > 1) {
                this.backButton.setClickable(true);
                this.backButton.setEnabled(true);
                this.backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PopUpHTMLView.this.historyStack != null && PopUpHTMLView.this.historyStack.size() > 1) {
                            // we ignore the one we are looking at and go to the next
                            HistoryEntry he = (HistoryEntry) PopUpHTMLView.this.historyStack.pop();
                            AppLog.debug(PopUpHTMLView.TAG, "POP IGNORING: " + he.toString());
                            he = (HistoryEntry) PopUpHTMLView.this.historyStack.pop();
                            AppLog.debug(PopUpHTMLView.TAG, "POP: " + he.toString());
                            he.restore();
                        }
                    }
                });
            } else {
                this.backButton.setClickable(false);
                this.backButton.setEnabled(false);
            }

            this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            // Text zoom preference, with a separate one for dramebex volumes.
            int zoomFloat = PreferenceUtils.getPrefIntFromString(this.getContext(), 2131887154);

            if (AppState.isDramebexVolume(this.activity)) {
                zoomFloat = PreferenceUtils.getPrefIntFromString(this.getContext(), 2131887314);
            }

            this.webView.setVerticalScrollBarEnabled(false);
            this.webView.setHorizontalScrollBarEnabled(false);
            this.webView.setTextZoom(zoomFloat);
            this.webView.getSettings().setLoadWithOverviewMode(true);
            this.webView.getSettings().setDefaultTextEncodingName("utf-8");
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.setOnRenderListener(this.extRefRenderListener);

            // An expanded popup keeps its current content size; otherwise it starts at the
            // estimated height with wrapped width.
            if (this.expanded && existingParams != null) {
                this.contentView.setLayoutParams(existingParams);
            } else {
                ViewGroup.LayoutParams contentParams = this.contentView.getLayoutParams();

                contentParams.height = getContentHeight(zoomFloat);
                contentParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                this.contentView.setLayoutParams(contentParams);
            }

            // App PDF links open the catalog page whose filename is the URI's last path segment
            // without a leading "/"; an id that does not parse or is not positive does nothing,
            // and the popup loads no content here.
            if (AppUtils.nullSafeEquals(params1.get("category"), "apppdf")) {
                String uri = (String) params1.get("uri");

                Uri parsed = Uri.parse(uri);
                String lastSeg = parsed.getLastPathSegment();

                lastSeg = lastSeg.startsWith("/") ? lastSeg.substring(1) : lastSeg;
                String pdfCatalogId = LibraryDataStore.getPageIdByFilename(this.activity, lastSeg);

                int catalogIdInt;
                try {
                    catalogIdInt = Integer.parseInt(pdfCatalogId);
                } catch (Exception ex) {
                    AppLog.logException(ex);
                    catalogIdInt = -1;
                }
                if (catalogIdInt > 0) {
                    activity.openPageBySku(pdfCatalogId, false, null);
                }
                return;
            }

            // Links with action "go" are reopened through the activity right away.
            if (AppUtils.nullSafeEquals(params1.get("action"), "go")) {
                this.reopenParams();
                return;
            }

            // The client must be set after initialize so navigation reaches handleUrl; loadedOnce
            // is reset for the new task.
            this.webView.initialize(this.activity, this.config, this);
            this.webView.setWebViewClient(this.pageClient);
            this.loadedOnce = false;

            // Without full page the top bar and title are hidden.
            if (!fullPage) {
                if (this.topBar != null) {
                    this.topBar.setVisibility(View.GONE);
                }

                if (this.titleView != null) {
                    this.titleView.setVisibility(View.GONE);
                }
            }

            // The report button shows when the link has an id and always for web and sefaria
            // links; reload is hidden for sefaria links and subnotes.
            if (TextUtils.isEmpty((String) params1.get("lid"))) {
                this.reportButton.setVisibility(View.GONE);
            } else {
                this.reportButton.setVisibility(View.VISIBLE);
            }

            if (AppUtils.nullSafeEquals(params1.get("link-type"), "sefaria")) {
                this.reloadButton.setVisibility(View.GONE);
                this.reportButton.setVisibility(View.VISIBLE);
            } else {
                this.reloadButton.setVisibility(View.VISIBLE);
            }

            if (AppUtils.nullSafeEquals(params1.get("link-type"), "web")) {
                this.reportButton.setVisibility(View.VISIBLE);
            }

            if (AppUtils.nullSafeEquals(params1.get("content-type"), "subnotes") ||
                    AppUtils.nullSafeEquals(params1.get("content-type"), "sn"))
            {
                this.reloadButton.setVisibility(View.GONE);
            }

            // Builds the content off the UI thread and loads it into the WebView on completion.
            this.loadTask = new AsyncTask() {
                private String linkUrl;
                private ReaderFragment reader;
                private MainActivity mainActivity;

                protected String buildHtml(Void... dontCare) {
                    String docToDisplay = null;
                    try {
                        this.reader = PopUpHTMLView.this.config;
                        this.mainActivity = PopUpHTMLView.this.activity;

                        if (this.reader != null && this.mainActivity != null) {
                            // Web links skip building and keep their decoded URL to load directly.
                            if (AppUtils.nullSafeEquals(params1.get("link-type"), "web")) {
                                this.linkUrl = AppUtil.decodeUrl((String) params1.get("uri"));
                                return null;
                            }

                            // loads the external reference by parsing the parameter data
                            String loaded = PopUpHTMLView.this.loadExtRef(this.mainActivity, this.reader, params1);

                            // A task cancelled during the possibly long load returns nothing.
                            if (this.isCancelled()) {
                                return null;
                            }

                            if (loaded == null) {
                                return null;
                            }

                            int extRefZoom = PreferenceUtils.getPrefIntFromString(this.mainActivity, 2131887154);

                            if (AppState.isDramebexVolume(this.mainActivity)) {
                                extRefZoom = PreferenceUtils.getPrefIntFromString(this.mainActivity, 2131887314);
                            }

                            // The zoom value goes on the root page element for the stylesheet,
                            // followed by a "kitkat" token in the same attribute.
                            docToDisplay = ContentHelper.replaceOddChars(loaded.replace("<page", "<page zoom=\"" + extRefZoom + " kitkat\""));
                        }
                        return docToDisplay;
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    return null;
                }

                protected void showHtml(String docToDisplay) {
                    // Content is shown only if the task was not cancelled, the reader is attached,
                    // and its isLoaded() reports false.
                    if (!this.isCancelled() && this.reader != null && !this.reader.isDetached() && !this.reader.isLoaded()) {
                        if (docToDisplay != null) {
                            AppUtil.ignore("test_extref_popUpView", docToDisplay);
                            PopUpHTMLView.this.webView.setJSHeightEnabled(true);
                            String mimeType = "text/xml";

                            // Sefaria results and error pages are HTML; everything else is XML
                            // carrying a stylesheet instruction.
                            if (docToDisplay.startsWith("<html")) {
                                mimeType = "text/html";
                            }

                            PopUpHTMLView.this.webView.loadDataWithBaseURL("file:///android_asset/htdocs/", docToDisplay, mimeType, null, null);
                        } else if (this.linkUrl != null) {
                            PopUpHTMLView.this.webView.setJSHeightEnabled(false);
                            PopUpHTMLView.this.webView.loadUrl(this.linkUrl);
                        } else {
                            // no content to show
                            View v = PopUpHTMLView.this.findViewById(2131296912);

                            // With nothing to show, the view with this id is hidden.
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                @Override
                protected Object doInBackground(Object[] params) {
                    return buildHtml((Void[]) params);
                }

                @Override
                protected void onPostExecute(Object result) {
                    showHtml((String) result);
                }
            };

            // Collapsed popups ask the page listener to position them first, and the position
            // listener then executes the task; expanded popups build right away.
            if (!this.expanded) {
                this.pageListener.onPageStarted(this, this.positionListener);
            } else {
                loadTask.execute(new Void[]{null});
            }
        }
    }

    /**
     * A full-page, non-simple cross-reference without anchor rectangle.
     */
    public void showPhrase(HashMap params1, Phrase phraseToDisplay, String spanId,
                           AbstractPopUpView.PageListener pageListener, boolean fromHistory) {
        this.showExtRefSimple(params1, phraseToDisplay, spanId, pageListener, fromHistory, true, false);
    }

    /**
     * Same as showExtRef without an anchor rectangle.
     */
    public void showExtRefSimple(HashMap params1, Phrase phraseToDisplay, String spanId,
                                 AbstractPopUpView.PageListener pageListener, boolean fromHistory, boolean fullPage, boolean isPopupSimple) {
        this.showExtRef(params1, phraseToDisplay, null, spanId, pageListener, fromHistory, fullPage, isPopupSimple);
    }

    // Shows the related content of a phrase
    public boolean showPhraseView(ReaderFragment config, Phrase phraseToDisplay, Phrase parent, boolean isOrig, boolean fromHistory,
                                       AbstractPopUpView.PageListener pageListener, boolean isPopupSimple, boolean preserveArrows) {

        this.hidden = false;

        // The reader is taken only from the first call; later calls reuse it.
        if (this.config == null) {
            this.config = config;
        }

        if (!this.expanded) {
            this.setVisibility(View.GONE);
        }

        final AsyncTask loadTaskFinal = loadTask;

        if (loadTaskFinal != null) {
            loadTaskFinal.cancel(true);
        }

        if (!preserveArrows) {
            setArrowsHidden(false);
        }

        // Returns false without showing when there is no phrase or no related content; the
        // previous task has already been cancelled.
        if (phraseToDisplay == null) {
            return false;
        }

        if (!hasRelatedContent(phraseToDisplay, parent, this.config.isOriginal, this.config.getInlinePhrases())) {
            return false;
        }

        // A phrase is shown only when it has history and this is not a replay; otherwise false is
        // returned, and the popup hides when replaying or for original-language phrases.
        if (fromHistory || phraseToDisplay == null || !phraseToDisplay.hasHistory) {
            if (fromHistory || phraseToDisplay == null || isOrig) {
                hide2();
            }
            return false;
        }

        ViewGroup.LayoutParams existingParams = null;
        if (this.contentView != null) {
            existingParams = this.contentView.getLayoutParams();
        }

        // Each phrase popup starts a new history with itself as the only entry.
        this.historyStack = new Stack();
        HistoryEntry he = new HistoryEntry(phraseToDisplay, parent, isOrig, false, pageListener, isPopupSimple);
        this.historyStack.push(he);
        AppLog.debug(TAG, "pushing: " + he.toString());
        this.isPopupSimple = isPopupSimple;

        lastId = null;

        this.isExtRef = false;
        this.phraseToAnchor = phraseToDisplay;
        this.anchorPhrase = parent;

        if (pageListener != null) {
            this.pageListener = pageListener;
        }

        if (this.webView != null) {
            this.webView.setOnRenderListener(null);
            this.webView.destroy();
        }

        // Old views are removed and the top-bar references cleared because the phrase layout has
        // none; setPopUpText and getTopBarHeight skip null views.
        this.removeAllViews();
        // TOP BAR:
        this.topBar = null;
        this.titleView = null;
        this.closeButton = null;
        this.helpButton = null;
        this.arrowButton = null;
        this.backButton = null;
        this.reportButton = null;
        this.reloadButton = null;
        this.settingsButton = null;

        View v = LayoutInflater.from(this.getContext()).inflate(2131493140, this, false);
        this.addView(v);

        this.webView = (LeafVerticalWebView) v.findViewById(2131296906);
        this.leftArrow = v.findViewById(2131296915);
        this.rightArrow = v.findViewById(2131296914);
        this.contentView = v.findViewById(2131296917);
        this.webView.setJSHeightEnabled(true);

        this.webView.setOnTapListener(this.dragListener);
        this.webView.setScrollbarFadingEnabled(true);
        this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Phrase popups use their own zoom preferences, distinct from cross-references.
        int zoomFloat = PreferenceUtils.getPrefIntFromString(this.getContext(), 2131887153);

        if (AppState.isDramebexVolume(this.activity)) {
            zoomFloat = PreferenceUtils.getPrefIntFromString(this.getContext(), 2131887313);
        }

        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.setTextZoom(zoomFloat);
        this.webView.getSettings().setLoadWithOverviewMode(true);
        this.webView.getSettings().setDefaultTextEncodingName("utf-8");
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setOnRenderListener(this.phraseRenderListener);

        if (this.expanded && existingParams != null) {
            this.contentView.setLayoutParams(existingParams);
        } else {
            final ViewGroup.LayoutParams contentParams = this.contentView.getLayoutParams();

            contentParams.height = getContentHeight(zoomFloat);
            // Narrow starting width until the position listener sets the real one.
            contentParams.width = 100;
            this.contentView.setLayoutParams(contentParams);
        }

        this.webView.initialize(this.activity, this.config, this);
        this.webView.setWebViewClient(this.pageClient);
        this.loadedOnce = false;

        final Context context = this.getContext();

        if (context == null) {
            return false;
        }

        // Builds the phrase popup document: the reader's page XML with the popover stylesheet
        // inserted after the XML declaration, its placeholders {phraseid}, {fngroup}, {show_*},
        // {enabled-classes-str}, {refgroup} and {show_ts} filled from preferences and refs. The
        // frequent cancellation checks let a newer show stop this work early.
        this.loadTask = new AsyncTask() {
            private ReaderFragment reader;
            private MainActivity activity;

            protected String buildPopUpHtml(Void... dontCare) {
                try {
                    ReaderFragment config = PopUpHTMLView.this.config;
                    this.reader = config;
                    this.activity = PopUpHTMLView.this.activity;

                    if (config == null || this.activity == null) {
                        return null;
                    }

                    // Original or translation page, matching the reader.
                    String pageSource = config.isOriginal ? config.getOriginalXml() : config.getTranslationXml();
                    String volumelanguageatribute = String.format(" volume-language=\"%s\"", AppState.getLanguageCode(this.activity));

                    if (this.isCancelled()) {
                        return null;
                    }

                    boolean linksEnabled = this.reader.areLinksEnabled();
                    boolean rightToLeft = PreferenceUtils.getPrefBoolean(context, 2131887197);
                    String pageXml = ContentHelper.disableLinks(context, pageSource, linksEnabled, rightToLeft);

                    if (this.isCancelled()) {
                        return null;
                    }

                    // The stylesheet is read once and cached in the outer field.
                    if (translationXsl == null) {
                        translationXsl = AppUtils.readAssetText(context, "htdocs/" + AppDirectory.getSubDir() + "translationpopover.xsl");
                    }

                    String xsl = translationXsl;
                    // The parent phrase's id is preferred when present.
                    if (parent != null) {
                        xsl = xsl.replace("{phraseid}", parent.id);
                    } else if (phraseToDisplay != null) {
                        xsl = xsl.replace("{phraseid}", phraseToDisplay.id);
                    }

                    if (this.isCancelled()) { return null; }

                    ArrayList refList = new ArrayList();

                    // Footnote and source ids come from the parent phrase, except in interactive
                    // readers.
                    if (parent != null && parent.refs != null &&
                            (this.reader == null || !this.reader.isInteractive))
                    {
                        for (Object refObj : parent.refs) {
                            FootnoteRef ref = (FootnoteRef) refObj;
                            if (ref.type != null && (ref.type.equals("footnote") || ref.type.equals("footnotes") || ref.type.equals("sources"))) {
                                refList.add(ref.refId);
                            }
                        }
                    }

                    if (this.isCancelled()) { return null; }

                    // ids "a" and "b" give "@id='a' or @id='b'".
                    String expr = "";

                    for (Object idObj : refList) {
                        String id = (String) idObj;
                        if (expr.length() > 0) {
                            expr += " or ";
                        }
                        expr += "@id='" + id + "'";
                    }

                    boolean showSubnotes = PreferenceUtils.getPrefBoolean(context, 2131886998);
                    XPathQuery.XmlDocument parsedDoc = null;

                    // Subnotes are added when they are shown, or when a simple popup was opened
                    // for one: the page is parsed and every subnote xref inside the selected
                    // footnotes adds its rid; the parsed document is reused below.
                    if ((isPopupSimple && PopUpHTMLView.this.pendingAnchor != null && PopUpHTMLView.this.pendingAnchor.contains("-sn-")) || showSubnotes) {
                        // add the subnotes referenced from the footnotes
                        XPathQuery.XmlDocument doc2 = null;
                        List subnotelist = null;

                        if (!TextUtils.isEmpty(expr)) {
                            try {
                                doc2 = XPathQuery.parseXml(pageXml);
                                subnotelist = XPathQuery.selectNodes(doc2, String.format("//footnote[%s]//xref[@content-type='subnotes']", expr), null);
                            } catch (Exception ex) {
                                AppLog.logException(ex);
                                subnotelist = null;
                            }
                        }
                        if (subnotelist != null && subnotelist.size() > 0) {
                            for (int i = 0; i < subnotelist.size(); i++) {
                                refList.add(((XPathQuery.XmlNode) subnotelist.get(i)).getAttribute("rid"));
                            }
                        }
                        parsedDoc = doc2;
                    }

                    // With a commentary selected, footnotes of translation statements linked from
                    // the phrase's commentary comments are added as well.
                    if (ChumashVersions.hasCurrentCommentary(this.activity)){
                        String version = ChumashVersions.getCurrentChumashVersion(this.activity);
                        String phraseId = phraseToDisplay.id;
                        String xSepQuery = String.format("//comment[@id=//orig-phrase[@id='%s']//comment-sep/@rid]/extref[@ref-type='%s-sep']/@rid | //comment[@id=//orig-phrase[@id='%s']//comment-sepx/@rid]/extref[@ref-type='%s-sep']/@rid",
                                phraseId, version, phraseId, version);

                        List comArrayz = XPathQuery.findNodes(this.reader.getOriginalDoc(), xSepQuery);

                        if (comArrayz.size() > 0) {
                            ArrayList rids = new ArrayList();
                            for (Object nodeObj : comArrayz) {
                                XPathQuery.XmlNode node = (XPathQuery.XmlNode) nodeObj;
                                // Each selected node is an attribute, read by its own name.
                                rids.add(node.getAttribute(node.getName()));
                            }

                            String statementQuery = String.format("//statement[@id='%s']//translation/xref[@ref-type='footnote']/@rid", AppUtils.joinIterable(rids, "' or @id='"));

                            List footnoteRefs = XPathQuery.findNodes(this.reader.getTranslationDoc(), statementQuery);

                            if (footnoteRefs.size() > 0) {
                                for (Object nodeObj : footnoteRefs) {
                                    XPathQuery.XmlNode node = (XPathQuery.XmlNode) nodeObj;
                                    refList.add(node.getAttribute(node.getName()));
                                }
                            }
                        }
                    }

                    String fngroup;
                    // An empty list makes the footnote test false() and hides the notes block with
                    // an inline style.
                    if (refList.size() > 0) {
                        fngroup = "";

                        for (Object idObj : refList) {
                            String id = (String) idObj;
                            if (fngroup.length() > 0) {
                                fngroup += " or ";
                            }
                            fngroup += "@id='" + id + "'";
                        }
                        xsl = xsl.replace("{fngroup}", fngroup);
                    } else {
                        xsl = xsl.replace("{fngroup}", "false()");
                        xsl = xsl.replace("id=\"notes\"", "id=\"notes\" style=\"display:none\"");
                        fngroup = "";
                    }

                    if (this.isCancelled()) { return null; }

                    int zoomFloat = PreferenceUtils.getPrefIntFromString(context, 2131887153);
                    if (AppState.isDramebexVolume(this.activity)) {
                        zoomFloat = PreferenceUtils.getPrefIntFromString(context, 2131887313);
                    }

                    // Zoom value on the root page element, as for cross-references.
                    String xml = pageXml.replace("<page", "<page zoom=\"" + zoomFloat + " kitkat\"");

                    try {
                        // The page's id is copied onto the root as an rxmlpage attribute; a parse
                        // failure only skips this.
                        XPathQuery.XmlDocument doc = parsedDoc == null ? XPathQuery.parseXml(xml) : parsedDoc;
                        List pageidResult = XPathQuery.selectNodes(doc, "//page/@id", null);

                        if (pageidResult.size() > 0) {
                            xml = xml.replace("<page", "<page rxmlpage=\"" + ((XPathQuery.XmlNode) pageidResult.get(0)).getAttribute("id") + "\"");
                        }
                    } catch (Exception ex) {
                        AppLog.logException(ex);
                    }

                    if (this.isCancelled()) { return null; }

                    int textClass;
                    int originalClass;

                    // Same preference choice as hasRelatedContent for the text and label classes.
                    if (this.reader.hasSubnoteFootnotes || this.reader.hasAltSubnoteFootnotes) {
                        textClass = 2131887304;
                        originalClass = 2131887028;
                    } else if (this.reader.isChumash) {
                        textClass = 2131886877;
                        originalClass = 2131886882;
                    } else {
                        textClass = 2131886987;
                        originalClass = 2131887028;
                    }

                    // Index-aligned with idNames: entry i decides placeholder {show_<name i>}, so
                    // textClass decides {show_footnotes}.
                    int[] textEnabledClasses = new int[]{
                            2131886970,
                            2131886969,
                            originalClass,
                            2131886963,
                            textClass,
                            2131887015,
                            2131887011,
                            2131886998
                    };

                    List <String> idNames = Arrays.asList("introduction", "original", "translation",
                                                          "elucidation", "footnotes", "statement_types",
                                                          "mark_sugya", "iyunim");

                    if (this.isCancelled()) { return null; }

                    for (int i = 0; i < 8; i++) {
                        int enabledId = textEnabledClasses[i];

                        if (this.isCancelled()) {
                            return null;
                        }

                        boolean checked = enabledId != -1 && PreferenceUtils.getPrefBoolean(context, enabledId);

                        // Simple popups always show the footnote section they were opened for.
                        if (enabledId == textClass && isPopupSimple) {
                            checked = true;
                        }

                        xsl = xsl.replace("{show_" + idNames.get(i) +  "}", (checked) ? "true()" : "false()");
                    }

                    int[] labelTypes = PopUpHTMLView.sectionVisibilityIds;
                    List names = PopUpHTMLView.commentaryNames;

                    // showMefareshim starts true for non-chumash pages; a visible commentary ref
                    // adds its localized id to the ref group and sets it false, and a false value
                    // makes translation pages merge the original's commentaries below.
                    boolean showMefareshim = !this.reader.isChumash;

                    if (this.isCancelled()) { return null; }

                    ArrayList refGroupList = new ArrayList();

                    if (phraseToDisplay.refs != null) {
                        for (Object refObj : phraseToDisplay.refs) {
                            FootnoteRef ref = (FootnoteRef) refObj;

                            if (this.isCancelled()) { return null; }

                            int nameIndex = names.indexOf(ref.type);
                            boolean hasMatch = nameIndex != -1 && PreferenceUtils.getPrefBoolean(context, labelTypes[nameIndex]);

                            if (hasMatch && !ref.type.equals("footnote") && !ref.type.equals("eng-sep")) {
                                String langcode = AppState.getLanguageCode(this.activity);
                                refGroupList.add("@id='" + ref.refId.replace("-eng-", String.format("-%s-", langcode)) + "'");
                                showMefareshim = false;
                            }
                        }
                    }

                    // Chumash: a ref of the current commentary whose own preference is off still
                    // joins the ref group, and the page gets commentary_enabled="no".
                    if (this.reader.isChumash) {
                        boolean commentaryEnabled = true;

                        if ((PreferenceUtils.getPrefBoolean(context, 2131886905) ||
                                AppUtils.nullSafeEquals(phraseToDisplay.category, "com-phrase")) && phraseToDisplay.refs != null) {
                            String commentary = ChumashVersions.getCurrentCommentary(this.activity);

                            for (Object refObj : phraseToDisplay.refs) {
                                FootnoteRef ref = (FootnoteRef) refObj;

                                if (this.isCancelled()) { return null; }

                                if (AppUtils.nullSafeEquals(ref.type, commentary)) {
                                    int nameIndex = names.indexOf(ref.type);
                                    if (nameIndex != -1 && !PreferenceUtils.getPrefBoolean(context, labelTypes[nameIndex])) {
                                        refGroupList.add("@id='" + ref.refId + "'");
                                        commentaryEnabled = false;
                                    }
                                }
                            }
                        }

                        volumelanguageatribute = volumelanguageatribute + " commentary_enabled=" + (commentaryEnabled ? "\"yes\"" : "\"no\"");
                    }

                    if (this.isCancelled()) { return null; }

                    // Commentaries and annotations of the original page are copied before
                    // "</page>" when the reader shows a translation and showMefareshim is false; a
                    // missing start or end tag skips that block.
                    if (!this.reader.isOriginal && !showMefareshim) {
                        // join the commentaries and annotations of the original page into the page
                        String activeXml = ContentHelper.disableLinks(context, this.reader.getOriginalXml(), linksEnabled, rightToLeft);

                        if (this.isCancelled()) { return null; }

                        int startTagIndex = activeXml.indexOf("<commentaries>");
                        int endTagIndex = activeXml.indexOf("</commentaries>");

                        if (endTagIndex != -1) {
                            endTagIndex = endTagIndex  + "</commentaries>".length();
                        }

                        if (startTagIndex != -1 && endTagIndex != -1) {
                            xml = xml.replace("</page>", activeXml.substring(startTagIndex, endTagIndex) + "</page>");
                        }

                        if (this.isCancelled()) { return null; }

                        startTagIndex = activeXml.indexOf("<annotations>");
                        endTagIndex = activeXml.indexOf("</annotations>");

                        if (endTagIndex != -1) {
                            endTagIndex = endTagIndex  + "</annotations>".length();
                        }

                        if (startTagIndex != -1 && endTagIndex != -1) {
                            xml = xml.replace("</page>", activeXml.substring(startTagIndex, endTagIndex) + "</page>");
                        }
                    }

                    if (this.isCancelled()) { return null; }

                    // Chumash pages go through buildPageXml, then may gain the phrase's Onkelos
                    // phrase, from its first "onk-sep" ref, and its original phrase before
                    // "</page>".
                    if (this.reader != null && this.reader.isChumash) {
                        xml = ContentHelper.buildPageXml(this.activity, this.reader, "popup", xml);

                        if (PreferenceUtils.getPrefBoolean(context, 2131886878) && phraseToDisplay.refs != null) {
                            String interlineId = null;
                            for (Object interlinearObj : phraseToDisplay.refs) {
                                FootnoteRef footnote = (FootnoteRef) interlinearObj;

                                if (AppUtils.nullSafeEquals(footnote.style, "onk-sep")) {
                                    interlineId = footnote.refId;
                                    break;
                                }
                            }

                            if (interlineId != null) {
                                XPathQuery.XmlDocument doc2 = this.reader.getOriginalDoc();

                                List wlist2;
                                try {
                                    wlist2 = XPathQuery.selectNodes(doc2, String.format("//onkelostext//onk-phrase[@id='%s']", interlineId), null);
                                }
                                catch (Exception ex) {
                                    AppLog.logException(ex);
                                    wlist2 = null;
                                }
                                if (wlist2 != null && wlist2.size() > 0) {
                                    String subStr = ((XPathQuery.XmlNode)wlist2.get(0)).getValue(doc2);
                                    xml = xml.replace("</page>", String.format("%s</page>", subStr));
                                }
                            }
                        }

                        if (PreferenceUtils.isPrefEqualToOrDefault(context, 2131886917, 2131887051, true) ||
                                !PreferenceUtils.isPrefEqualTo(context, 2131886907, 2131887039)) {
                            XPathQuery.XmlDocument originalDoc = this.reader.getOriginalDoc();
                            List originalPhrases = XPathQuery.selectNodes(originalDoc,
                                    String.format("//originaltext//orig-phrase[@id='%s']", phraseToDisplay.id), null);
                            if (originalPhrases != null && originalPhrases.size() > 0) {
                                xml = AppUtil.replaceAllOccurrences(xml, "</page>",
                                        String.format("%s</page>", ((XPathQuery.XmlNode) originalPhrases.get(0)).getValue(originalDoc)));
                            }
                        }
                    }

                    if (this.isCancelled()) { return null; }

                    // The enabled-classes element lists every visible commentary type, and the
                    // XPath test starts with a placeholder term so it is never empty: with only
                    // rashi visible it reads @content-type='placeholder' or @content-type='rashi'.
                    StringBuilder classesFilter = new StringBuilder("<enabled-classes>");
                    StringBuilder str = new StringBuilder("@content-type='placeholder'");

                    for (int i = 0; i < names.size(); i++) {
                        String name = (String) names.get(i);

                        if (PreferenceUtils.getPrefBoolean(context, labelTypes[i])) {
                            classesFilter.append(String.format("<class content-type=\"%s\"/>", name));
                            str.append(String.format(" or @content-type='%s'", name));
                        }
                    }

                    xml = xml.replace("</page>", classesFilter.append("</enabled-classes>").append("</page>").toString());
                    xsl = xsl.replace("{enabled-classes-str}", str.toString());

                    // Ref-group ids joined with " or "; an empty group becomes "false".
                    String refGroup = "";

                    for (Object refObj : refGroupList) {
                        if (refGroup.length() > 0) {
                            refGroup = refGroup + " or ";
                        }
                        refGroup = refGroup + (String) refObj;
                    }

                    xsl = xsl.replace("{fngroup}", fngroup);

                    if (this.isCancelled()) { return null; }

                    if (refGroup.length() > 0) {
                        xsl = xsl.replace("{refgroup}", refGroup);
                    } else {
                        xsl = xsl.replace("{refgroup}", "false");
                    }

                    if (this.isCancelled()) { return null; }

                    // Display time stamps only when both preferences are enabled
                    boolean displayTs = PreferenceUtils.getPrefBoolean(context, 2131886969) &&
                            PreferenceUtils.getPrefBoolean(context, 2131887028);

                    // The filled stylesheet is inserted after the exact text standalone="yes"?>,
                    // so a page without that declaration gets none. Time stamps need both
                    // preferences on.
                    xml = xml.replace("standalone=\"yes\"?>", "standalone=\"yes\"?>\r\n" + xsl.replace("{show_ts}", displayTs ? "true()" : "false()"));
                    xml = xml.replace("app_images", AppDirectory.getStoragePath());

                    if (this.isCancelled()) { return null; }

                    // A closing </doc> is appended after the page; the inserted stylesheet text
                    // must open the matching element for the document to parse.
                    xml = xml + "</doc>";

                    // Expanded readers in a color-code mode render statements; with the preference
                    // on, each statement type is relabeled for the reader's language and colored.
                    if (this.reader.isExpanded() && AppState.getColorCodeMode() != 0) {
                        xml = xml.replace("<page", "<page rendering=\"statements\"");

                        if (PreferenceUtils.getPrefBoolean(this.activity, 2131886935)) {
                            for (Object labelObj : ContentHelper.buildStatementLabels(this.activity)) {
                                FormParam statement = (FormParam) labelObj;
                                String sttype = statement.getName();

                                String stypename;
                                if (this.reader.isHebrew) {
                                    stypename = ContentHelper.stringByReplacingContentTypesWithHebrew(sttype);
                                } else if (!AppUtils.nullSafeEquals(this.reader.languageCode, "eng")) {
                                    stypename = ContentHelper.localizeStatementType(sttype, this.reader.languageCode);
                                } else {
                                    stypename = sttype;
                                }
                                xml = xml.replace(String.format(" type=\"%s\"", sttype),
                                        String.format(" type=\"%s\" bgcolor=\"%s\"", stypename, statement.getValue()));
                            }
                        }
                    }

                    // volume-language and commentary_enabled attributes go on every "<page" tag
                    // after markup cleanup.
                    xml = AppUtil.replaceAllOccurrences(ContentHelper.cleanupMarkup(ContentHelper.replaceOddChars(xml)), "<page", "<page " + volumelanguageatribute);

                    // In-page close and settings redirects are sent through the native interface
                    // instead.
                    xml = xml.replace("window.location.href='#close'", "window.NATIVE_INTERFACE.location('#close')");
                    xml = xml.replace("window.location.href='#gear'", "window.NATIVE_INTERFACE.location('#gear')");

                    return xml;
                } catch (Exception ex) {
                    AppLog.logException(ex);
                    return null;
                }
            }

            // Loads the built document unless the task was cancelled or the reader is detached or
            // reports isLoaded().
            protected void showPopUpHtml(String xml) {
                if (xml == null) {
                    return;
                }

                if (this.isCancelled() || this.reader == null || this.reader.isDetached() || this.reader.isLoaded()) {
                    return;
                }

                AppUtil.ignore("test_simple_popUpView", xml);

                PopUpHTMLView.this.webView.loadDataWithBaseURL("file:///android_asset/htdocs/", xml, "text/xml", null, null);
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return buildPopUpHtml((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                showPopUpHtml((String) result);
            }
        };

        // Same deferred start as showExtRef.
        if (!this.expanded) {
            this.pageListener.onPageStarted(this, this.positionListener);
        }else {
            loadTask.execute(new Void[]{null});
        }

        return true;
    }

    /**
     * Collapsing also swaps the arrow icon.
     */
    @Override
    public void collapse() {
        super.collapse();
        if (this.arrowButton != null) {
            this.arrowButton.setImageResource(2131231023);
        }
    }

    // Releases the views and tasks and clears references
    @Override
    public void release() {
        // Destroys the views and cancels the task, then clears every reference; the popup needs
        // init again before another show, because the client and listeners are gone.
        super.release();

        try {
            this.removeAllViews();

            if (this.webView != null) {
                this.webView.removeAllViews();
                this.webView.destroy();
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        this.webView = null;
        this.pageClient = null;
        this.phraseRenderListener = null;
        this.phraseToAnchor = null;
        this.translationXsl = null;
        this.extRefRenderListener = null;

        this.topBar = null;
        this.titleView = null;
        this.closeButton = null;
        this.helpButton= null;
        this.params = null;

        this.anchorPhrase = null;
        this.pendingAnchor = null;
        this.arrowButton = null;
        this.historyStack = null;
        this.backButton = null;
        this.reportButton = null;
        this.loadTask = null;
        this.reloadButton = null;
        this.settingsButton = null;
        this.lastId = null;
        this.rectToAnchor = null;
    }

    /**
     * Expanding also swaps the arrow icon.
     */
    @Override
    public void expand(boolean animate) {
        super.expand(animate);
        if(this.arrowButton != null) {
            this.arrowButton.setImageResource(2131231012);
        }
    }

    /**
     * Applies only while a cross-reference is shown; setVilnaPopUpTextZoom applies only to phrase
     * popups.
     */
    public void setCrossReferenceTextZoom(Integer textZoom) {
        if(this.webView != null && isExtRef) {
            this.webView.setTextZoom(textZoom);
        }
    }

    public void setVilnaPopUpTextZoom(Integer textZoom) {
        if(this.webView != null && !isExtRef) {
            this.webView.setTextZoom(textZoom);
        }
    }

    /**
     * Extra pixels added to the estimated height.
     */
    public int getExtraHeight() {
        return 10;
    }

    /**
     * Creates the WebViewClient, the position listener and the two render listeners the show
     * methods attach.
     */
    @Override
    public void init(MainActivity activity, int navBarHeight, ReaderFragment config, View contentTab) {
        super.init(activity, navBarHeight, config, contentTab);

        this.pageClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // A page that ends at "#close" or about:blank closes the popup; others force a
                // redraw after loading.
                if(url.contains("#close") || url.equals("about:blank")) {
                    PopUpHTMLView.this.hide2();
                } else {
                    super.onPageFinished(view, url);

                    AppLog.debug("POPUPVIEW", "webview done loading, force redraw " + url);
                    ((CustomWebView)view).forceRedraw(true);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is handed to handleUrl and returning true keeps the WebView
                // from loading it.
                AppLog.debug("URL_LOADING:", url);
                PopUpHTMLView.this.handleUrl(url, (CustomWebView)view);
                return true;
            }
        };

        // Called by the page listener while placing the popup. The WebView stays invisible until
        // the position settles, a hidden popup stops expecting renders, and a zero item width
        // means the render is still pending.
        this.positionListener = new AbstractPopUpView.PositionListener() {
            @Override
            public void onPositionChanged(int x, Integer y, int itemWidth, Boolean below) {
                PopUpHTMLView.this.getWebView().setVisibility(View.INVISIBLE);

                if (hidden) {
                    PopUpHTMLView.this.webView.setExpectingWebRender(false);
                    PopUpHTMLView.this.webView.setOnRenderListener(null);
                    return;
                }

                if (itemWidth != 0) {
                    if (below != null) {
                        PopUpHTMLView.this.setBelow(below);
                    }

                    View v = PopUpHTMLView.this.findViewById(2131296912);

                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    PopUpHTMLView.this.fillParents(PopUpHTMLView.this.webView);

                    ViewGroup.LayoutParams params = PopUpHTMLView.this.contentView.getLayoutParams();
                    int width = itemWidth;

                    // Width is capped at the screen width minus side padding on both sides: screen
                    // 1080 and padding 24 give at most 1032.
                    try {
                        Point screenSize = AlertHelper.getScreenSize(PopUpHTMLView.this.activity);
                        int maxWidth = screenSize.x - (PopUpHTMLView.this.sidePadding * 2);

                        // keep the popup inside the screen
                        if (width > maxWidth) {
                            width = maxWidth;
                        }
                    } catch (Exception ex) {
                        AppLog.error(TAG, ex);
                    }

                    params.width = width;
                    PopUpHTMLView.this.contentView.setLayoutParams(params);

                    // With arrows shown, y moves down by the arrow height when below the anchor
                    // and up when above.
                    if (y != null) {
                        if (!PopUpHTMLView.this.arrowsHidden && PopUpHTMLView.this.leftArrow != null && PopUpHTMLView.this.rightArrow != null) {
                            if (below != null && below) {
                                int arrowHeight = PopUpHTMLView.this.leftArrow.getLayoutParams().height;
                                y = y.intValue() + arrowHeight;
                            } else {
                                int arrowHeight = PopUpHTMLView.this.rightArrow.getLayoutParams().height;
                                y = y.intValue() - arrowHeight;
                            }
                        }

                        PopUpHTMLView.this.setY(y.intValue());
                    }

                    PopUpHTMLView.this.setX(x);
                    PopUpHTMLView.this.show2();
                    PopUpHTMLView.this.invalidate();

                    // The first placement starts the build task; later position changes do not.
                    if (!PopUpHTMLView.this.loadedOnce) {
                        PopUpHTMLView.this.loadedOnce = true;
                        PopUpHTMLView.this.loadTask.execute(new Void[]{null});
                    }

                } else {
                    PopUpHTMLView.this.webView.setExpectingWebRender(true);
                }
            }

            // Final placement once the rendered height is known: the popup wraps its content,
            // which gets at least the estimated height, reduced by the arrow height when larger
            // than it.
            @Override
            public void onPositionSettled(int y, int height, boolean below) {
                if (hidden) {
                    PopUpHTMLView.this.webView.setExpectingWebRender(false);
                    PopUpHTMLView.this.webView.setOnRenderListener(null);
                    return;
                }

                PopUpHTMLView.this.setBelow(below);

                if(height != 0) {
                    int desiredHeight = Math.max(height, PopUpHTMLView.this.getContentHeight(PopUpHTMLView.this.getWebView().getSettings().getTextZoom()));

                    PopUpHTMLView.this.getWebView().setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams params = PopUpHTMLView.this.getLayoutParams();

                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    PopUpHTMLView.this.setLayoutParams(params);

                    if (!PopUpHTMLView.this.arrowsHidden && PopUpHTMLView.this.leftArrow != null && PopUpHTMLView.this.rightArrow != null) {
                        if (below) {
                            int arrowHeight = PopUpHTMLView.this.leftArrow.getLayoutParams().height;
                            y = y + arrowHeight;
                            if (desiredHeight > arrowHeight) {
                                desiredHeight -= arrowHeight;
                            }
                        } else {
                            int arrowHeight = PopUpHTMLView.this.rightArrow.getLayoutParams().height;
                            if (desiredHeight > arrowHeight) {
                                desiredHeight -= arrowHeight;
                            }
                        }
                        PopUpHTMLView.this.setY(y);
                    }

                    // adjust height
                    params = PopUpHTMLView.this.contentView.getLayoutParams();
                    params.height = desiredHeight;
                    PopUpHTMLView.this.contentView.setLayoutParams(params);

                    PopUpHTMLView.this.webView.setVerticalScrollBarEnabled(true);
                    PopUpHTMLView.this.invalidate();

                    View v = PopUpHTMLView.this.findViewById(2131296912);

                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    // An expanded popup has its expansion applied again after the resize.
                    if (PopUpHTMLView.this.expanded) {
                        PopUpHTMLView.this.expanded = false;
                        PopUpHTMLView.this.expand(false);
                    }

                    PopUpHTMLView.this.show2();
                }
            }
        };

        // On the first render of phrase content, a collapsed popup asks the page listener to
        // position it and an expanded one just shows the WebView; a pending footnote is scrolled
        // to and cleared, then the listener detaches.
        this.phraseRenderListener = new ViewClickListener() {
            @Override
            public void onClick(View v) {

                if (PopUpHTMLView.this.phraseToAnchor == null) {
                    return;
                }

                if (!PopUpHTMLView.this.expanded) {
                    PopUpHTMLView.this.pageListener.onPageLoaded(PopUpHTMLView.this, PopUpHTMLView.this.positionListener);
                }
                else {
                    View v2 = PopUpHTMLView.this.findViewById(2131296912);

                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }

                    PopUpHTMLView.this.webView.setVisibility(View.VISIBLE);
                }

                // scroll to the pending footnote anchor
                if (PopUpHTMLView.this.isPopupSimple && PopUpHTMLView.this.pendingAnchor != null) {
                    String resolve = "$(\"div.footnotes #" + pendingAnchor + "\").position().top)";
                    PopUpHTMLView.this.webView.getJSInterface().callScroll("0", resolve,"", true , true);
                    PopUpHTMLView.this.pendingAnchor = null;
                }
                PopUpHTMLView.this.webView.setOnRenderListener(null);
            }
        };

        // Same first-render handling for cross-references, without the anchored-phrase check.
        this.extRefRenderListener = new ViewClickListener() {
            @Override
            public void onClick(View v) {

                if (!PopUpHTMLView.this.expanded) {
                    PopUpHTMLView.this.pageListener.onPageLoaded(PopUpHTMLView.this, PopUpHTMLView.this.positionListener);
                }
                else {
                    View v2 = PopUpHTMLView.this.findViewById(2131296912);

                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }

                    PopUpHTMLView.this.webView.setVisibility(View.VISIBLE);
                }

                // scroll to the pending footnote anchor
                if (PopUpHTMLView.this.isPopupSimple && PopUpHTMLView.this.pendingAnchor != null) {
                    String resolve = "$(\"div.footnotes #" + pendingAnchor + "\").position().top)";
                    PopUpHTMLView.this.webView.getJSInterface().callScroll("0", resolve,"", true , true);
                    PopUpHTMLView.this.pendingAnchor = null;
                }
                PopUpHTMLView.this.webView.setOnRenderListener(null);
            }
        };
    }

    /**
     * Replayable record of one shown popup; isPhrase tells whether restore calls showPhraseView or
     * showExtRef.
     */
    private class HistoryEntry {
        private Phrase phrase;
        private Phrase anchor;
        private boolean showFirst;
        private AbstractPopUpView.PageListener listener;
        private boolean keepStack;
        private boolean forceShow;

        private boolean isPhrase;

        private HashMap params;
        private RectF rect;
        private String name;

        /**
         * Phrase entry: showFirst is passed back as isOrig, keepHistory as fromHistory and
         * forceShow as isPopupSimple.
         */
        public HistoryEntry(Phrase phrase, Phrase anchor, boolean showFirst, boolean keepHistory, AbstractPopUpView.PageListener listener, boolean forceShow) {
            this.isPhrase = true;
            this.phrase = phrase;
            this.anchor = anchor;
            this.showFirst = showFirst;
            this.keepStack = keepHistory;
            this.listener = listener;
            this.forceShow = forceShow;
        }

        /**
         * Cross-reference entry, keeping the link parameters, anchor phrase, rectangle and span
         * name.
         */
        public HistoryEntry(HashMap params, Phrase phrase, RectF rect, String name, AbstractPopUpView.PageListener listener) {
            this.isPhrase = false;
            this.params = params;
            this.phrase = phrase;
            this.rect = rect;
            this.listener = listener;
            this.name = name;
        }

        /**
         * Link parameters of a cross-reference entry, null for phrase entries; loadExtRef reads
         * its "book" as a fallback.
         */
        public HashMap getParams2() {
            return this.params;
        }

        /**
         * Phrase entries replay showPhraseView keeping the arrows; cross-reference entries replay
         * showExtRef as a full-page, non-simple history show, which pushes the entry back onto the
         * stack.
         */
        public void restore() {
            if (this.isPhrase) {
                PopUpHTMLView.this.showPhraseView(PopUpHTMLView.this.config, this.phrase, this.anchor, this.showFirst, this.keepStack, this.listener, this.forceShow, true);
            } else {
                PopUpHTMLView.this.showExtRef(this.params, this.phrase, this.rect, this.name, this.listener, true, true, false);
            }
        }
    }
}
