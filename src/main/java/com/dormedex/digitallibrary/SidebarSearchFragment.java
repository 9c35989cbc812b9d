/*
 * Runs the sidebar phrase search. The user types a phrase and picks English or Hebrew, and
 * runSearch then starts OnlineSearchTask when the network is connected or OfflineSearchTask when
 * it is not. Each task queries up to four result scopes (three offline), keeps only the non-empty
 * ones as titled sections and stores a section adapter in resultsAdapter, which showResults puts
 * into the list when the task finishes. Both tasks also write currentQuery and searchType, and
 * unless the search came from a reference they save a SearchState in the activity, so that
 * onRestoreManagedState can rebuild the list without searching again. Both adapters share
 * bindResultRow to strip and highlight snippets, and tapping a row opens its page, or the store
 * screen for an online hit whose page is not stored locally.
 */
package com.dormedex.digitallibrary;

import R.AppLog;
import R.AppUtils;
import R.CursorJsonUtils;
import R.AlertHelper;

import app.data.AppState;
import app.data.ContentHelper;
import app.data.IosLocalizer;
import app.data.LibraryDataStore;
import app.data.PageXmlParser;
import app.style.ProgressListener;
import app.style.WebApi;
import app.ui.CursorSectionAdapter;
import app.ui.JsonSectionAdapter;
import app.ui.PriorityAsyncTask;

import com.zenrirex.app.managed.CustomManagedFragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.zenrirex.widget.AutoFitTextView;
import com.zenrirex.widget.ClearFocusEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are written both from listeners and from the search tasks' doInBackground, and are read
 * later on the UI thread in onResult and in the item click handler.
 */
public class SidebarSearchFragment extends AppFragment2 {
    /**
     * These keys are written by createArguments and read in onRestoreManagedState.
     * ARG_KEY_CURRENT_SEARCH also carries the typed text through onSaveInstanceState.
     */
    private static final String ARG_KEY_TYPE = "ARG_KEY_TYPE";
    private static final String ARG_KEY_CURRENT_SEARCH = "ARG_KEY_CURRENT_SEARCH";
    private static final String ARG_KEY_FROM_REF = "ARG_KEY_FROM_REF";
    private ClearFocusEditText searchEdit;
    private RadioButton englishRadio;
    private RadioButton hebrewRadio;
    private Button browseButton;
    private ListView resultsList;
    private TextView emptyText;
    /**
     * Holds the most recently started search so that isBackHandled can cancel it. Starting a new
     * search replaces the reference without cancelling the earlier task.
     */
    private PriorityAsyncTask<SearchQuery, Void, Boolean> searchTask;
    /**
     * Set by startDownload to the index-building task returned by PageXmlParser.buildSearchIndex,
     * so that isBackHandled can cancel it.
     */
    private PriorityAsyncTask<?, ?, ?> downloadTask;
    private View progressContainer;
    private TextView statusText;
    private TextView percentText;
    private ProgressBar progressBar;
    /**
     * 0 when the English radio is checked and 1 for Hebrew. Both search tasks set it and it is
     * copied into SearchState, where the restore path reads it back to pick the radio.
     */
    private int searchType;
    /**
     * Replaced by every finished search. Its runtime class, CursorResultsAdapter (offline) or
     * JsonResultsAdapter (online), decides how the item click handler finds the tapped row.
     */
    private ListAdapter resultsAdapter;
    /**
     * Both patterns are assigned in onRestoreManagedState before any adapter exists, because
     * bindResultRow uses them on every row.
     */
    private Pattern highlightPattern;
    private String stripPattern;
    private RelativeLayout footerLayout;
    private Button backButton;
    private AutoFitTextView titleText;
    private Button helpButton;
    /**
     * The query of the latest search. Its phrase is passed to openPage so the opened page can use
     * the search phrase, and for reference searches that phrase is null.
     */
    private SearchQuery currentQuery;
    private LinearLayout typeLayout;

    @Override
    protected View onCreateManagedView(LayoutInflater inflater,
            ViewGroup container, Bundle onSaveInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.content_search, container, false);
    }

    @Override
    protected void onRestoreManagedState(Bundle onSaveInstanceState,
            CustomManagedFragment.StateFlags stateFlags) {
        super.onRestoreManagedState(onSaveInstanceState, stateFlags);

        // The views must be bound first, since every listener and lookup below dereferences these
        // fields.
        bindSearchViews();
        bindFooterViews();

        // Removes a leading run of the listed punctuation or whitespace and a trailing run of
        // whitespace, '(' or '['. For example ", foo bar (" becomes "foo bar": the first
        // alternative matches ", " and the second matches " (".
        stripPattern = "^[-\\s`~!@#$%^&*)_=+\\]\\|;:,./?>]+|[\\s(\\[]+$";
        // Group 1 is the whole <b>…</b> tag pair and group 2 is its text. The lazy .+? keeps two
        // bold runs on one line as two separate matches instead of one span covering the text
        // between them.
        highlightPattern = Pattern.compile("(<b>(.+?)</b>)");

        // Fires only when the check state changes. Checking English sets the hint and, if text is
        // already typed, searches it again at once, so switching language redoes the current
        // search without a submit.
        englishRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton,
                    boolean checked) {

                if (checked) {
                    searchEdit.setHint(R.string.text_english);

                    if (!TextUtils.isEmpty(searchEdit.getText())) {
                        mainActivity.hideKeyboard();
                        runSearch(searchEdit.getText().toString(), null, false);
                    }

                }
            }

        });

        // Mirrors the English listener. Besides user taps, performClick calls elsewhere in this
        // class also trigger it.
        hebrewRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton,
                    boolean checked) {

                if (checked) {
                    searchEdit.setHint(R.string.text_hebrew);

                    if (!TextUtils.isEmpty(searchEdit.getText())) {
                        mainActivity.hideKeyboard();
                        runSearch(searchEdit.getText().toString(), null, false);
                    }
                }

            }
        });

        // The progress overlay is looked up through the activity rather than this fragment's view,
        // so it belongs to the activity layout.
        progressContainer = mainActivity.findViewById(R.id.progress_container);
        statusText = (TextView) mainActivity.findViewById(R.id.progress_status);
        percentText = (TextView) mainActivity
                .findViewById(R.id.progress_percent_text);
        progressBar = (ProgressBar) mainActivity
                .findViewById(R.id.progress_bar);

        // One listener serves every Button or ImageButton that is a direct child of the footer,
        // plus the browse button. Ids it does not switch on are ignored.
        ButtonClickListener clickListener = new ButtonClickListener();
        for (int i = 0; i < footerLayout.getChildCount(); i++) {
            View view = footerLayout.getChildAt(i);

            if (view instanceof Button || view instanceof ImageButton) {
                view.setOnClickListener(clickListener);
            }
        }

        browseButton.setOnClickListener(clickListener);

        String title = mainActivity.getString(R.string.text_search);
        // This is the same title_text view that bindFooterViews stores in titleText. Here it is
        // held locally so the reference-search branch below can change its text.
        TextView text = (TextView) findViewByIdSafe(R.id.title_text);

        text.setText(title);

        searchEdit
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView textView,
                            int actionId, KeyEvent event) {

                        // AlertHelper.isSubmitKey decides whether the action or key counts as a
                        // submit. Returning true consumes the event, and any other action is left
                        // to the default handling.
                        if (AlertHelper.isSubmitKey(actionId, event)) {
                            mainActivity.hideKeyboard();
                            runSearch(textView.getText().toString(), null,
                                    false);
                            return true;
                        }

                        return false;
                    }

                });

        // Tapping a result first aligns the main layout with the search language, then opens the
        // hit. How the row is read depends on whether the current adapter is cursor- or
        // JSON-backed.
        resultsList
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(
                            AdapterView<?> parent, View view,
                            final int position, long id) {

                        // switch language
                        if (englishRadio.isChecked()
                                && AppState.getMainFragmentLayout() == 0) {
                            // English results pair with layout 1 and Hebrew results with layout 0.
                            // The layout is changed only when it does not already match: English
                            // checked with layout 0 switches to 1, and Hebrew checked with layout
                            // 1 switches to 0.
                            AppState.setMainFragmentLayout(1);
                        } else if (hebrewRadio.isChecked()
                                && AppState.getMainFragmentLayout() == 1) {
                            AppState.setMainFragmentLayout(0);
                        }

                        // The progress overlay stays visible on the cursor path until onResult
                        // hides it. The JSON path hides it again straight away below.
                        statusText.setText(R.string.progress_opening);
                        progressContainer.setVisibility(View.VISIBLE);

                        if (resultsAdapter instanceof CursorResultsAdapter) {

                            // Reading the cursor row runs off the UI thread, and the page is
                            // opened in onResult once the cursor is positioned.
                            new PriorityAsyncTask<Void, Void, Cursor>() {
                                @Override
                                protected Cursor doInBackground(Void... voids) {
                                    return ((CursorResultsAdapter) resultsAdapter)
                                            .getCursorAt(position);
                                }

                                @Override
                                protected void onResult(Cursor cursor) {
                                    Cursor c = cursor;
                                    // page_id and phrase_id must be columns of the search cursor.
                                    // A missing phrase_id makes getColumnIndexOrThrow throw.
                                    final String pageId = c
                                            .getString(c
                                                    .getColumnIndex("page_id"));
                                    final String phraseId = c
                                            .getString(c
                                                    .getColumnIndexOrThrow("phrase_id"));

                                    mainActivity.hideKeyboard();
                                    // The phrase id is passed for three parameters, together with
                                    // the phrase of the query that produced these results.
                                    mainActivity.openPage(pageId, phraseId, phraseId, phraseId, currentQuery.phrase, false);
                                    mainActivity.hideSidebar(true);
                                    progressContainer.setVisibility(View.GONE);
                                }
                            }
                                    .executeUrgent(new Void[]{null});
                        } else {
                            // The online path reads the row from the JSON section adapter.
                            // optString returns an empty string for missing keys, so missing
                            // fields become "" and never null.
                            JSONObject result = ((JsonResultsAdapter) resultsAdapter).getJsonObjectAt(position);
                            final String pageId = result.optString("page_id");
                            final String phraseId = result.optString("phrase_id");
                            final String sku = result.optString("sku");

                            mainActivity.hideKeyboard();
                            mainActivity.hideSidebar(true);
                            progressContainer.setVisibility(View.GONE);


                            // A hit whose page is not in the local store opens the store detail
                            // screen for its sku instead. A page that is present opens directly.
                            if (LibraryDataStore.getPageById(mainActivity, pageId) == null) {
                                Bundle args = new Bundle();
                                args.putString("ARG_KEY_URL", "store-detail.php?sku=" + sku);
                                mainActivity.showFragment(StoreFragment.class, args);
                            } else {
                                mainActivity.openPage(pageId, phraseId, phraseId, phraseId, currentQuery.phrase, false);
                            }
                        }
                    }

                });

        // Runs on every view restore. It does nothing while the network is connected.
        checkForUpdates();

        // handle arguments normally
        if (getArguments() != null) {
            // Type 1 selects Hebrew and any other value selects English. performClick checks the
            // radio, which fires its listener.
            if (getArguments().getInt(ARG_KEY_TYPE) != 1) {
                englishRadio.performClick();
            } else {
                hebrewRadio.performClick();
            }

            String currentSearch = getArguments().getString(
                    ARG_KEY_CURRENT_SEARCH);

            // A reference search hides the input and the language selector, retitles the screen
            // and searches by refText with a null phrase.
            if (getArguments().getBoolean(ARG_KEY_FROM_REF)) {
                searchEdit.setVisibility(View.GONE);
                typeLayout.setVisibility(View.GONE);
                text.setText(R.string.title_related_search);

                runSearch(null, currentSearch, true);
            } else {
                // Setting the text first lets the explicit runSearch below use it. The radio
                // clicked above fired before this text was set.
                searchEdit.setText(currentSearch);
                runSearch(currentSearch, null, false);
            }
        }

        // try to restore the search state
        else {
            // Without arguments the last saved SearchState is restored when it has a query and
            // either cursors or JSON results.
            SearchState state = mainActivity.getSearchState();

            if (state != null && state.query != null
                    && (state.cursors != null || state.jsonResults != null)) {

                currentQuery = state.query;

                // Reference searches have no typed phrase, so a fixed label stands in the input
                // and focus is cleared.
                if (currentQuery.fromReference) {

                    searchEdit.setText(R.string.text_reference_search);
                    searchEdit.clearFocus();

                } else {
                    searchEdit.setText(currentQuery.phrase);
                }

                // The online flag matches the SearchState constructor that was used: online states
                // hold jsonResults and offline states hold cursors.
                if (state.online) {

                    resultsAdapter = new JsonResultsAdapter(mainActivity, state.jsonResults, state.titles);

                } else {

                    resultsAdapter = new CursorResultsAdapter(mainActivity, state.cursors,
                            state.titles);
                }

                // If this click changes the check state and the field already holds text, the
                // radio listener also starts a new search, whose adapter later replaces the
                // restored one.
                if (state.searchType != 1) {
                    englishRadio.performClick();
                } else {
                    hebrewRadio.performClick();
                }

                // The restored list is always shown as non-empty, since only searches with a
                // section list are saved.
                showResults(resultsAdapter, true);
            }

            // handle when there was a previous search but no results
            if (onSaveInstanceState != null
                    && onSaveInstanceState
                            .getString(ARG_KEY_CURRENT_SEARCH) != null) {
                searchEdit
                        .setText(onSaveInstanceState
                                .getString(ARG_KEY_CURRENT_SEARCH));
            }
        }

    }

    @Override
    public String getScreenTitle() {
        return "SidebarSearchFragment";

    }

    @Override
    public String getScreenName() {
        return "SidebarSearchFragment";
    }

    /**
     * Back cancels any running search and index build and hides the progress overlay before the
     * default back handling decides the return value.
     */
    @Override
    public boolean isBackHandled() {
        if (searchTask != null) {
            searchTask.cancel(true);
        }

        if (downloadTask != null) {
            downloadTask.cancel(true);
        }

        progressContainer.setVisibility(View.GONE);
        return super.isBackHandled();
    }

    /**
     * Offers to build the local search index only while offline. The page count runs in the
     * background, and the dialog appears only when an update is flagged and at least one page is
     * unsearched.
     */
    private void checkForUpdates() {
        if (AppUtils.isNetworkConnected(mainActivity)) {
            return;
        }

        new PriorityAsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {

                // Returns null when no update is flagged, and onResult treats that the same as a
                // count of zero.
                if (AppState.isSearchIdUpdateNeeded()) {
                    return LibraryDataStore
                            .countUnsearchedPages(mainActivity);
                }

                return null;
            }

            @Override
            protected void onResult(Integer result) {

                if (result != null && result > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            mainActivity);
                    builder.setTitle(R.string.title_notice);
                    // Not cancelable, so the dialog closes only through Update or Cancel.
                    builder.setCancelable(false);
                    builder.setMessage(R.string.text_online_search_prompt);
                    builder.setPositiveButton(R.string.btn_update,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {

                                    dialog.dismiss();
                                    // Update starts the index build and Cancel only closes the
                                    // dialog.
                                    startDownload();
                                }
                            });
                    builder.setNegativeButton(R.string.btn_cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();

                                }
                            });

                    builder.create().show();


                }

            }

        }
                .executeUrgent(new Void[]{null});
    }

    @Override
    public void onResume() {
        super.onResume();

        // With an empty field the language radio follows the main layout: layout 0 selects Hebrew
        // and any other layout selects English. The empty field means the radio listener does not
        // search.
        if (TextUtils.isEmpty(searchEdit.getText().toString())) {

            if (AppState.getMainFragmentLayout() == 0) {
                hebrewRadio.performClick();
            } else {
                englishRadio.performClick();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the typed text is saved. The list itself comes back through the activity's
        // SearchState.
        String searchText = null;

        if (searchEdit != null && searchEdit.getText() != null) {
            searchText = searchEdit.getText().toString();
            outState.putString(ARG_KEY_CURRENT_SEARCH, searchText);
        }
    }

    private void bindSearchViews() {
        // Looks up every search-area view. All are cast directly, so the layout must contain each
        // id with the matching widget type.
        searchEdit = (ClearFocusEditText) findViewByIdSafe(R.id.search_edit);
        typeLayout = (LinearLayout) findViewByIdSafe(R.id.type_layout);
        englishRadio = (RadioButton) findViewByIdSafe(R.id.radio_english);
        hebrewRadio = (RadioButton) findViewByIdSafe(R.id.radio_hebrew);
        browseButton = (Button) findViewByIdSafe(R.id.browse_button);
        resultsList = (ListView) findViewByIdSafe(R.id.search_list);
        emptyText = (TextView) findViewByIdSafe(R.id.search_empty);
    }

    private void bindFooterViews() {
        // The footer views come from the same managed view. footerLayout's child buttons receive
        // the click listener.
        footerLayout = (RelativeLayout) findViewByIdSafe(R.id.content_footer_layout);
        backButton = (Button) findViewByIdSafe(R.id.footer_back_button);
        titleText = (AutoFitTextView) findViewByIdSafe(R.id.title_text);
        helpButton = (Button) findViewByIdSafe(R.id.footer_help_button);
    }

    /**
     * Shows the searching overlay, then chooses online or offline from connectivity at the moment
     * of the call. A typed search passes a phrase with a null title, and a reference search passes
     * a null phrase with the reference text and fromRef true.
     */
    private void runSearch(String phrase, String title, boolean fromRef) {
        statusText.setText(R.string.progress_searching);
        percentText.setText("");
        percentText.setVisibility(View.GONE);
        progressContainer.setVisibility(View.VISIBLE);

        // Both tasks receive this query as their single parameter and store it in currentQuery.
        SearchQuery query = new SearchQuery(phrase, title, fromRef);

        // search online
        if (AppUtils.isNetworkConnected(mainActivity)) {
            AppLog.debug("SidebarSearchFragment", "searching online");
            searchTask = new OnlineSearchTask();
            searchTask.executeUrgent(query);
        }

        // search offline
        else {
            AppLog.debug("SidebarSearchFragment", "searching offline");
            searchTask = new OfflineSearchTask();
            searchTask.executeUrgent(query);
        }
    }

    /**
     * Starts building the local search index and reports progress as a percentage in the shared
     * overlay.
     */
    private void startDownload()  {
        statusText.setText(R.string.progress_processing);
        progressContainer.setVisibility(View.VISIBLE);

        downloadTask = PageXmlParser.buildSearchIndex(
                mainActivity, false,
                new ProgressListener() {

                    @Override
                    public boolean onProgress(final float progress,
                            final float max, ProgressListener.ProgressDetail detail) {

                        // View.post runs the update on the main thread whichever thread reports
                        // progress.
                        percentText.post(new Runnable() {
                            @Override
                            public void run() {
                                // Percent of completion truncated to an int. For example progress
                                // 37 of max 200 gives 18.5, which is shown as "18%".
                                int i = (int) ((progress / max) * 100);
                                percentText.setText(i + "%");
                                percentText
                                        .setVisibility(View.VISIBLE);
                            }
                        });

                        // Completion is detected by exact equality of progress and max. The
                        // overlay is then hidden, and the listener returns true on every call.
                        if (progress == max) {
                            searchTask = null;

                            progressContainer.post(new Runnable() {

                                @Override
                                public void run() {
                                    progressContainer
                                            .setVisibility(View.GONE);
                                }

                            });
                        }

                        return true;
                    }
                });


    }

    /**
     * Section adapter over the offline cursors, one cursor per section. It picks the two row
     * labels from the row's page_type before handing off to bindResultRow.
     */
    private class CursorResultsAdapter extends CursorSectionAdapter {

        public CursorResultsAdapter(Context context,
                ArrayList<Cursor> cursors,
                ArrayList<String> sectionNames) {
            super(context, cursors, sectionNames);

        }

        @Override
        protected View getHeaderView(View convertView, ViewGroup parent,
                String sectionName) {
            // Header rows reuse the recycled view when there is one. The header layout's root must
            // be a TextView.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater
                        .from(mainActivity);
                convertView = inflater.inflate(
                        R.layout.list_search_header,
                        parent, false);
            }

            TextView textView = (TextView) convertView;
            textView.setText(sectionName);

            return convertView;
        }

        @Override
        public View getItemView(View convertView, ViewGroup parent,
                Cursor cursor, int position, int sectionIndex) {
            // The shared cursor is moved to the row before it is converted to a JsonObject, so
            // every field below belongs to this position.
            cursor.moveToPosition(position);
            JsonObject row = CursorJsonUtils.cursorToJson(cursor);

            String phrase = CursorJsonUtils.getStringOrNull(row, "snippet");
            String type = CursorJsonUtils.getStringOrNull(row, "type");
            String pageType = CursorJsonUtils.getStringOrNull(row, "page_type");
            String phraseId = CursorJsonUtils.getStringOrNull(row, "phrase_id");
            String tractateName = CursorJsonUtils.getStringOrNull(row, "tractate_name");
            String contentType = CursorJsonUtils.getStringOrNull(row,
                    "contenttype");
            String tocName1 = CursorJsonUtils.getStringOrNull(row, "toc_name1");
            String tocName2 = CursorJsonUtils.getStringOrNull(row, "toc_name2");
            String section = CursorJsonUtils.getStringOrNull(row, "section");

            // toc_name2 is the right-hand label unless a branch below replaces it.
            String text = tocName2;

            // For "3part" pages, "T" rows build "second:last" from phrase_id and other rows show
            // the content type in Hebrew.
            if (AppUtils.nullSafeEquals(pageType, "3part")) {
                if (type != null && type.equals("T")) {
                    if (phraseId != null) {
                        // For example phrase_id "A-12-34" splits into three parts and gives
                        // "12:34". An id without a dash has one part, so the label is null and
                        // bindResultRow hides it.
                        String[] parts = phraseId.split("-");
                        if (AppUtils.lengthOf(parts) > 1) {
                            text = String.format("%s:%s",
                                    parts[1], parts[parts.length - 1]);
                        } else {
                            text = null;
                        }
                    } else {
                        text = null;
                    }
                } else {
                    // Unescapes &quot; after converting content types, so that quotes inside
                    // Hebrew abbreviations display literally.
                    text = ContentHelper.stringByReplacingContentTypesWithHebrew(contentType).replace("&quot;", "\"");
                }
            }

            else if (AppUtils.nullSafeEquals(pageType, "dramebex")) {
                // Dramebex rows show toc_name1 as the left text.
                tractateName = tocName1;
            }

            else if (AppUtils.nullSafeEquals(pageType, "mishnah")) {
                // Mishnah "T" rows use the introduction title when section is "T" and the chapter
                // title otherwise. Other rows show the Hebrew content type.
                if (type != null && type.equals("T")) {
                    if (section != null && section.equals("T")) {
                        text = mainActivity
                                .getString(R.string.title_introduction);
                    } else {
                        text = mainActivity
                                .getString(R.string.title_chapter);
                    }
                } else {
                    text = ContentHelper.stringByReplacingContentTypesWithHebrew(contentType).replace("&quot;", "\"");
                }
            }

            else {
                // The first two characters of toc_name2 are skipped before it is appended to the
                // tractate name. For example "1 Foo" adds " Foo". A toc_name2 shorter than 2
                // characters adds nothing.
                if (tocName2 != null && tocName2.length() >= 2) {
                    tractateName += " " + tocName2.substring(2);
                }
                // "T" rows show a fixed title, introduction or chapter, chosen by section "T".
                // Other rows show the content type in Hebrew with &quot; turned into a quote mark.
                if (type != null && type.equals("T")) {
                    if (section != null && section.equals("T")) {
                        text = mainActivity
                                .getString(R.string.title_mishnah_introduction);
                    } else {
                        text = mainActivity
                                .getString(R.string.title_chapter);
                    }
                } else {
                    text = ContentHelper.stringByReplacingContentTypesWithHebrew(contentType).replace("&quot;", "\"");
                }
            }

            // tractateName becomes the left label and text the right label, next to the snippet.
            return bindResultRow(convertView, parent, type, position, tractateName, text, phrase);
        }

    }

    /**
     * Dispatches by view id: back pops this screen, help opens a fixed help URL and browse pushes
     * the table-of-contents sidebar.
     */
    private class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.footer_back_button:
                    goBack();
                    break;
                case R.id.footer_help_button:
                    mainActivity
                            .openUrl("http://kb.library.example/category/89/");
                    break;
                case R.id.browse_button:
                    // The null argument means the table-of-contents fragment starts without a
                    // bundle.
                    pushFragmentClass(
                            SidebarTocFragment.class,
                            null);
                    break;
            }
        }

    }

    /**
     * Fills one result row for both adapters: t1 is the left label, t2 the right label and s the
     * raw snippet. The snippet is stripped, its <b> tags are replaced by bold text on a yellow
     * background, and row alignment and striping are set.
     */
    private View bindResultRow(View convertView, ViewGroup parent, String type, final int position, String t1, String t2, String s) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mainActivity);
            convertView = inflater.inflate(R.layout.list_search,
                    parent, false);
        }

        View view = convertView;
        boolean isHebrew = mainActivity.isHebrewLayout();
        // Type "O" marks a row whose snippet is right-aligned. The other label alignment follows
        // the app layout instead.
        boolean hebrewContent = (type != null && type.equals("O"));
        TextView snippetText = (TextView) view.findViewById(R.id.snippet);
        TextView textLeft = (TextView) view.findViewById(R.id.text_left);
        TextView textRgith = (TextView) view.findViewById(R.id.text_right);

        // Special space characters in the right label are normalised before display.
        t2 = ContentHelper.replaceSpecialSpaces(t2);

        // remove invalid characters from beg and end
        s = s.replaceAll(stripPattern, "");
        // The span starts as the stripped text with its <b> tags still present. They are removed
        // one match at a time below.
        SpannableStringBuilder span = new SpannableStringBuilder(s);

        // highlight matched text with a yellow background in bold
        Matcher m = highlightPattern.matcher(s);
        ArrayList<MatchResult> lst = new ArrayList<MatchResult>();

        // we must create a list and then iterate in reverse since we will be
        // modifying the string
        // as we go
        while (m.find()) {
            lst.add(m.toMatchResult());
        }

        // Replacing from the last match backwards keeps earlier offsets valid. In "a <b>x</b> b
        // <b>yz</b>" the matches sit at 2–10 and 13–22. Replacing 13–22 with "yz" first leaves
        // 2–10 untouched, whereas replacing forwards would shift the second match 7 characters
        // left.
        Collections.reverse(lst);

        for (MatchResult result : lst) {
            // group 1 is outer match - remove those tags and change span
            int outStart = result.start(1);
            int outFinish = result.end(1);

            // group 2 is inner match - highlight these tags to cover bold text
            String content = result.group(2);
            int contentLength = content.length();
            // The tag pair is replaced by its inner text, so the bold text now starts at outStart
            // and spans contentLength characters.
            span = span.replace(outStart, outFinish, content);

            // 0xFFFFFF00 is opaque yellow in ARGB.
            BackgroundColorSpan bgSpan = new BackgroundColorSpan(0xFFFFFF00);
            StyleSpan fontSpan = new StyleSpan(Typeface.BOLD);

            // Inclusive flags make the styling also cover text inserted at either edge of the
            // span.
            span.setSpan(bgSpan, outStart, outStart + contentLength,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            span.setSpan(fontSpan, outStart, outStart + contentLength,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        }

        textLeft.setText(t1);
        textRgith.setText(t2);
        snippetText.setText(span);

        // Empty labels are hidden so they take no space, and recycled rows are made visible again
        // when the label is not empty.
        if (TextUtils.isEmpty(t1)) {
            textLeft.setVisibility(View.GONE);
        } else {
            textLeft.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(t2)) {
            textRgith.setVisibility(View.GONE);
        } else {
            textRgith.setVisibility(View.VISIBLE);
        }

        // flip text if hebrew
        if (hebrewContent) {
            snippetText.setGravity(Gravity.RIGHT);
        } else {
            snippetText.setGravity(Gravity.LEFT);
        }

        // In a Hebrew layout the two labels swap sides by swapping their gravity.
        if (isHebrew) {
            textLeft.setGravity(Gravity.RIGHT);
            textRgith.setGravity(Gravity.LEFT);
        } else {
            textLeft.setGravity(Gravity.LEFT);
            textRgith.setGravity(Gravity.RIGHT);
        }

        // set background color
        if ((position % 2) == 0) {
            // Stripes by position within the adapter: even positions get the odd-background colour
            // and odd positions the even-background colour.
            view.findViewById(R.id.root_view).setBackgroundColor(
                    ContextCompat.getColor(mainActivity,
                    R.color.list_odd_background));
        } else {
            view.findViewById(R.id.root_view).setBackgroundColor(
                    ContextCompat.getColor(mainActivity,
                    R.color.list_even_background));
        }

        return view;
    }

    /**
     * Builds the bundle read by onRestoreManagedState. Type 1 selects Hebrew and any other value
     * English. fromRef true searches currentSearch as a reference with the input hidden.
     */
    public static Bundle createArguments(int type, String currentSearch, boolean fromRef) {
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_TYPE, type);
        args.putString(ARG_KEY_CURRENT_SEARCH, currentSearch);
        args.putBoolean(ARG_KEY_FROM_REF, fromRef);
        return args;
    }

    /**
     * Installs the adapter and hides the progress overlay. showResults then chooses between the
     * list and the empty-results text.
     */
    private void showResults(
            ListAdapter adapter,
            boolean showResults) {
        resultsList.setAdapter(adapter);
        progressContainer.setVisibility(View.GONE);

        if (showResults) {
            if (resultsList != null) {
                resultsList.setVisibility(View.VISIBLE);
            }

            if (emptyText != null) {
                emptyText.setVisibility(View.GONE);
            }
        } else {
            if (resultsList != null) {
                resultsList.setVisibility(View.GONE);
            }

            if (emptyText != null) {
                emptyText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Online search: queries WebApi for each enabled scope, builds a JsonResultsAdapter, and tells
     * onResult whether to show the list or the empty text.
     */
    private class OnlineSearchTask extends PriorityAsyncTask<SearchQuery, Void, Boolean> {

        @SuppressWarnings("unchecked")
        @Override
        protected Boolean doInBackground(SearchQuery... query) {
            return searchOnline(query);
        }

        @Override
        protected void onResult(Boolean showResults) {
            // Runs on the UI thread with the Boolean returned by searchOnline.
            showOnlineResults(showResults);
        }

        protected Boolean searchOnline(
                SearchQuery... queries) {

            // Only the first query is used, and it becomes currentQuery before any request is
            // made.
            SearchQuery query = queries[0];
            currentQuery = query;

            boolean showResults = true;

            String[] types;

            // English searches request type "T" and Hebrew searches type "O". The same array is
            // passed to every request and to the filter lookup.
            if (englishRadio.isChecked()) {
                searchType = 0;
                types = new String[] { "T" };
            } else {
                searchType = 1;
                types = new String[] { "O" };
            }

            // The filter lists are read from LibraryDataStore: index 0 holds volume matches and
            // index 1 holds toc matches.
            ArrayList<ArrayList<String>> lists = LibraryDataStore.getSearchFilterLists(mainActivity, types);

            ArrayList<String> volumeMatches = lists.get(0);
            ArrayList<String> tocMatches = lists.get(1);
            ArrayList<String> languages = LibraryDataStore.getLanguageCodes(mainActivity);
            ArrayList<String> prefs = LibraryDataStore.getEnabledFilterNames(mainActivity);

            // fetch exact/all/any
            boolean precise = PreferenceUtils.getPrefBoolean(mainActivity,
                    R.string.pref_precise_search);
            boolean any = PreferenceUtils.getPrefBoolean(mainActivity,
                    R.string.pref_any_search);
            boolean all = PreferenceUtils.getPrefBoolean(mainActivity,
                    R.string.pref_all_search);

            JSONArray resAllVols = null;

            String version = null;

            // Preference precedence is exact, then all, then any. With none of the three set,
            // version stays null.
            if (precise) {
                version = "EXACT";
            } else if (all) {
                version = "ALL";
            } else if (any) {
                version = "ANY";
            }

            // Every list is sent as one comma-joined string. An empty list joins to whatever
            // joinIterable gives for no elements.
            String volsMatch = AppUtils.joinIterable(volumeMatches, ",");

            String toc = AppUtils.joinIterable(tocMatches, ",");

            String type = AppUtils.joinIterable(prefs, ",");

            String languageList = AppUtils.joinIterable(languages, ",");

            String ownedPages = AppUtils.joinIterable(
                    LibraryDataStore.getVolumeSkus(mainActivity), ",");

            boolean displayAllVolumes = PreferenceUtils.getPrefBoolean(
                    mainActivity, R.string.pref_all_volumes);
            // Selected-volume results need the all-volumes or selected-volumes preference and at
            // least one owned volume sku.
            boolean showSelectedVols = (displayAllVolumes || PreferenceUtils
                    .getPrefBoolean(mainActivity,
                            R.string.pref_selected_volumes))
                    && ownedPages.length() > 0;
            // Results for the current sku also run whenever selected volumes do, but only when a
            // current sku exists.
            boolean showTop3Data = (showSelectedVols || PreferenceUtils
                    .getPrefBoolean(mainActivity,
                            R.string.pref_current_volume))
                    && AppState.getCurrentSku() != null;

            JSONArray resCurrentBook = null;
            // Current-page results run when either wider scope runs or the current-page preference
            // is set, and only when a current page id exists.
            if ((showTop3Data || PreferenceUtils.getPrefBoolean(
                    mainActivity, R.string.pref_current_page))
                    && AppState.getCurrentPageId() != null) {
                resCurrentBook = WebApi.searchPages(
                        mainActivity, query.phrase, query.refText, version,
                        types, volsMatch, toc,
                        AppState.getCurrentPageId(), null, null, null,
                        type, languageList, 0, null);
            }

            JSONArray resTop3 = null;
            if (showTop3Data) {
                resTop3 = WebApi.searchPages(
                        mainActivity, query.phrase, query.refText, version,
                        types, volsMatch, toc,
                        null, AppState.getCurrentPageId(), AppState.getCurrentSku(), null,
                        type, languageList, 0, null);
            }

            JSONArray resSelectedVols = null;
            if (showSelectedVols) {
                // The calls differ only in the page and sku arguments and the last argument. The
                // owned-volume list goes into a different parameter slot here than in the
                // all-volumes call below.
                resSelectedVols = WebApi.searchPages(
                        mainActivity, query.phrase, query.refText, version,
                        types, volsMatch, toc,
                        null, AppState.getCurrentPageId(), ownedPages,
                        AppState.getCurrentSku(),
                        type, languageList, 0, null);
            }

            if (displayAllVolumes) {
                // Only the all-volumes request passes 50 in the final argument, where the other
                // requests pass null.
                resAllVols = WebApi.searchPages(mainActivity, query.phrase,
                        query.refText, version, types, volsMatch, toc,
                        null,
                        AppState.getCurrentPageId(), null,
                        ownedPages, type, languageList, 0, 50);

            }

            // titles and content are parallel lists: section i is titled titles.get(i) and filled
            // from content.get(i).
            ArrayList<String> titles = new ArrayList<String>();
            ArrayList<JSONArray> content = new ArrayList<JSONArray>();

            boolean hasResults = false;

            // Each title is the section label followed by the hit count and a singular or plural
            // word. A count of 1 uses text_hit and 3 uses text_hits.
            if (resCurrentBook != null && resCurrentBook.length() > 0) {
                titles.add(mainActivity.getString(R.string.text_this_book) + resCurrentBook.length()
                        + (resCurrentBook.length() == 1 ? mainActivity.getString(R.string.text_hit) : mainActivity.getString(R.string.text_hits)));
                content.add(resCurrentBook);
                hasResults = true;
            }

            if (resTop3 != null && resTop3.length() > 0) {
                titles.add(mainActivity.getString(R.string.text_this_volume) + resTop3.length()
                        + (resTop3.length() == 1 ? mainActivity.getString(R.string.text_hit) : mainActivity.getString(R.string.text_hits)));
                content.add(resTop3);
                hasResults = true;
            }

            if (resSelectedVols != null && resSelectedVols.length() > 0) {
                titles.add(mainActivity.getString(R.string.text_selected_volumes) + resSelectedVols.length()
                        + (resSelectedVols.length() == 1 ? mainActivity.getString(R.string.text_hit) : mainActivity.getString(R.string.text_hits)));
                content.add(resSelectedVols);
                hasResults = true;
            }

            // All-volume hits do not set hasResults. With all-volume hits the list is shown, and
            // without them it is shown only when an earlier section had hits.
            if (resAllVols != null && resAllVols.length() > 0) {
                titles.add(mainActivity.getString(R.string.text_all_volumes) + resAllVols.length()
                        + (resAllVols.length() == 1 ? mainActivity.getString(R.string.text_hit) : mainActivity.getString(R.string.text_hits)));
                content.add(resAllVols);
            } else {
                showResults = hasResults;
            }

            // Reference searches are not saved, so restoring never rebuilds one.
            if (!currentQuery.fromReference) {
                SearchState state = new SearchState(currentQuery,
                        content, titles,
                        searchType, true);
                mainActivity.setSearchState(state);
            }

            // The adapter is built here in the background and installed by showResults in
            // onResult.
            resultsAdapter = new JsonResultsAdapter(mainActivity, content, titles);

            return showResults;
        }

        protected void showOnlineResults(Boolean showResults) {
            showResults(resultsAdapter, showResults);
        }

    }

    /**
     * Offline search: runs the same scopes against LibraryDataStore cursors, without an
     * all-volumes scope, and builds a CursorResultsAdapter.
     */
    private class OfflineSearchTask extends PriorityAsyncTask<SearchQuery, Void, Boolean> {

        @Override
        protected Boolean doInBackground(SearchQuery... lParams) {
            return searchOffline(lParams);
        }

        protected Boolean searchOffline(
                SearchQuery... lParams) {

            boolean hasResults = false;
            SearchQuery query = lParams[0];
            currentQuery = query;
            // Local search matches on query.phrase, so a reference query is rebuilt with the
            // reference text as its phrase. currentQuery keeps the original query, whose phrase is
            // null.
            if (query.fromReference) {
                query = new SearchQuery(query.refText, query.refText, true);
            }
            boolean showResults = true;

            String[] types = null;

            if (englishRadio.isChecked()) {
                searchType = 0;
                types = new String[] { "T" };
            } else {
                searchType = 1;
                types = new String[] { "O" };
            }

            // analytics
            String type = searchType == 0 ? "English" : "Hebrew";
            // The event text is built with String.valueOf on the query object, so it uses
            // SearchQuery's default toString.
            mainActivity
                    .logEvent("searched",
                            type
                                    + " for: " + String.valueOf(currentQuery));

            // Offline has no all-volumes section: either the all-volumes or the selected-volumes
            // preference enables the selected-volumes search.
            boolean showSelectedVols = PreferenceUtils
                    .getPrefBoolean(mainActivity,
                            R.string.pref_all_volumes)
                    || PreferenceUtils.getPrefBoolean(mainActivity,
                            R.string.pref_selected_volumes);
            boolean hasData = (showSelectedVols || PreferenceUtils
                    .getPrefBoolean(mainActivity,
                            R.string.pref_current_volume))
                    && AppState.getCurrentSku() != null;

            Cursor resSelectedVols = null;

            Cursor resCurrentBook;
            // Same gating as online: a current page id is required, and current-page results
            // follow the wider scopes or their own preference.
            if ((hasData || PreferenceUtils.getPrefBoolean(mainActivity,
                    R.string.pref_current_page))
                    && AppState.getCurrentPageId() != null) {
                resCurrentBook = LibraryDataStore.searchPhrases(
                        mainActivity, query.phrase, types,
                        AppState.getCurrentPageId(), null,
                        null, null);
            } else {
                resCurrentBook = null;
            }

            Cursor resTop3;
            // The argument order differs between the three searchPhrases calls, and that order
            // alone selects each call's scope.
            if (hasData) {
                resTop3 = LibraryDataStore.searchPhrases(
                        mainActivity, query.phrase, types,
                        null,
                        AppState.getCurrentSku(), AppState.getCurrentPageId(),
                        null);
            } else {
                resTop3 = null;
            }

            if (showSelectedVols) {
                resSelectedVols = LibraryDataStore.searchPhrases(
                        mainActivity, query.phrase, types,
                        null, null,
                        AppState.getCurrentPageId(), AppState.getCurrentSku());
            }

            ArrayList<String> titles = new ArrayList<String>();
            ArrayList<Cursor> content = new ArrayList<Cursor>();

            // A cursor with no rows is closed at once, and only non-empty cursors join the section
            // lists.
            if (resCurrentBook != null) {
                if (resCurrentBook.getCount() > 0) {
                    titles.add(mainActivity.getString(R.string.text_this_book) + resCurrentBook.getCount()
                            + (resCurrentBook.getCount() == 1 ? mainActivity.getString(R.string.text_hit) : mainActivity.getString(R.string.text_hits)));
                    content.add(resCurrentBook);
                    // Cursors that stay in the list are handed to
                    // mainActivity.startManagingCursor, which ties their lifecycle to the
                    // activity.
                    mainActivity.startManagingCursor(resCurrentBook);
                    hasResults = true;
                } else {
                    resCurrentBook.close();
                }
            }

            if (resTop3 != null) {
                if (resTop3.getCount() > 0) {
                    titles.add(mainActivity.getString(R.string.text_this_volume) + resTop3.getCount()
                            + (resTop3.getCount() == 1 ? mainActivity.getString(R.string.text_hit) : mainActivity.getString(R.string.text_hits)));
                    content.add(resTop3);
                    mainActivity.startManagingCursor(resTop3);
                    hasResults = true;
                } else {
                    resTop3.close();
                }
            }

            // As online, the last scope does not set hasResults: its hits show the list, and when
            // it is empty or absent the earlier sections decide.
            if (resSelectedVols != null) {
                if (resSelectedVols.getCount() > 0) {
                    titles.add(mainActivity.getString(R.string.text_selected_volumes) + resSelectedVols.getCount()
                            + (resSelectedVols.getCount() == 1 ? mainActivity.getString(R.string.text_hit) : mainActivity.getString(R.string.text_hits)));
                    content.add(resSelectedVols);
                    mainActivity.startManagingCursor(resSelectedVols);
                } else {
                    resSelectedVols.close();
                    showResults = hasResults;
                }
            } else {
                showResults = hasResults;
            }

            // The 4-argument SearchState constructor marks the state offline, so restore rebuilds
            // it with CursorResultsAdapter.
            if (!currentQuery.fromReference) {
                SearchState state = new SearchState(currentQuery, content, titles, searchType);
                mainActivity.setSearchState(state);
            }

            // The adapter is built in the background, and showOfflineResults installs it in
            // onResult.
            resultsAdapter = new CursorResultsAdapter(mainActivity, content, titles);

            return showResults;
        }

        @Override
        protected void onResult(Boolean showResults) {
            showOfflineResults(showResults);
        }

        protected void showOfflineResults(Boolean showResults) {
            showResults(resultsAdapter, showResults);
        }
    }

    /**
     * Section adapter over the online JSON arrays, one per section. It adds a language prefix to
     * the left label of Hebrew-type rows when more than one language is configured.
     */
    private class JsonResultsAdapter extends JsonSectionAdapter {

        private final int volumeCount;

        public JsonResultsAdapter(Context context,
                ArrayList<JSONArray> arrays,
                ArrayList<String> sectionNames) {

            super(context, arrays, sectionNames);

            // Counted once, when the adapter is built, from LibraryDataStore.getLanguageCodes.
            volumeCount = LibraryDataStore.getLanguageCodes(context).size();

        }

        @Override
        protected View getHeaderView(View convertView, ViewGroup parent,
                                     String sectionName) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater
                        .from(mainActivity);
                convertView = inflater.inflate(
                        R.layout.list_search_header,
                        parent, false);
            }

            TextView textView = (TextView) convertView;
            textView.setText(sectionName);

            return convertView;
        }

        @Override
        public View getItemView(View convertView, ViewGroup parent,
                                JSONArray data, int position, int section) {

            // optJSONObject returns null for an index out of range or a value that is not an
            // object. Such a row returns the recycled view unchanged, which may be null.
            JSONObject phrase = data.optJSONObject(position);

            if (phrase == null) {
                return convertView;
            } else {
                String t1 = phrase.optString("title_left");
                String t2 = phrase.optString("title_right");
                String s = phrase.optString("snippet");
                String type = phrase.optString("type");

                // The prefix is added only when the left label is non-empty, the type is "O" and
                // more than one language is configured.
                if (t1 != null && t1.length() > 0) {
                    // prefix language
                    if ("O".equals(type) && volumeCount > 1) {
                        String language = AppUtils.toTitleCase(phrase
                                .optString("volume_language"));
                        // The result is the translated language name, a space, two tabs and then
                        // the original label. For example "X" and "Vol 2" give "X \t\tVol 2".
                        t1 = String.format("%s%s",
                                String.format("%s \t\t",
                                        IosLocalizer.translateText(mainActivity, language)), t1);
                    }
                }

                // The row's type also controls snippet alignment inside bindResultRow.
                return bindResultRow(convertView, parent, type, position, t1, t2, s);

            }
        }
    }

    /**
     * Snapshot of the last non-reference search, kept by the activity. Offline states hold cursors
     * and online states hold jsonResults, and the other list stays null.
     */
    public static class SearchState {

        ArrayList<Cursor> cursors;
        ArrayList<String> titles;
        SearchQuery query;
        int searchType;
        boolean online;
        ArrayList<JSONArray> jsonResults;

        /**
         * Offline constructor: online is always false and jsonResults stays null.
         */
        public SearchState(SearchQuery query, ArrayList<Cursor> cursors, ArrayList<String> titles, int searchType) {
            this.cursors = cursors;
            this.titles = titles;
            this.query = query;
            this.searchType = searchType;
            online = false;
        }

        /**
         * Online constructor: cursors stays null. The online search always passes true.
         */
        public SearchState(SearchQuery query, ArrayList<JSONArray> content, ArrayList<String> titles, int searchType, boolean online) {
            this.jsonResults = content;
            this.titles = titles;
            this.query = query;
            this.searchType = searchType;
            this.online = online;
        }

    }

    /**
     * Immutable search input. A typed search has a phrase and a null refText, and a reference
     * search has a null phrase, the reference text and fromReference true.
     */
    public static class SearchQuery {
        private final String phrase;
        private final String refText;
        private final boolean fromReference;

        public SearchQuery(String phrase, String refText, boolean fromReference) {
            this.phrase = phrase;
            this.refText = refText;
            this.fromReference = fromReference;
        }
    }

}
