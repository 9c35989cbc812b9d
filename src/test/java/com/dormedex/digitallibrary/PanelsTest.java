/*
 * Tests the reader's side panels on a fresh install, with SBR1 opened from a StandInServer. Each
 * test starts a new session through MainActivityTest.startStandIn, builds MainActivity and opens
 * Berachos through ReaderTest, so the reader is on page "101" first. The panels open through
 * openFragmentByClass, and runUntil waits for their lists to fill. The helpers find, layOut and
 * row are static, and ReaderFormatsTest reuses them to reach rows in the contents list. The lists
 * must be laid out before find can see their rows.
 */
package com.dormedex.digitallibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.data.AppState;
import app.data.LibraryDataStore;
import app.data.PageXmlParser;
import stubs.server.StandInServer;

/** The reader's panels (contents, search, history, quick navigation) on SBR1 from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PanelsTest {
    private StandInServer server;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // startStandIn starts its own server. The field keeps it so that the @After can stop it.
        server = MainActivityTest.startStandIn(); // a new install: its own device session
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReaderTest.openBerachos(activity);
    }

    @After
    public void stopServer() {
        MainActivityTest.stopServices(); // its workers end with this test, not in the next one
        server.stop();
    }

    /** The first visible view under root whose text contains the given text. */
    static View find(View root, String text) {
        // Depth-first and in child order. The match is a substring, so any TextView containing the
        // text counts, including subclasses such as buttons. Returns null when nothing matches.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void layOut(View view) {
        // An exact 1080 by 4000 size makes the list create views for its rows, which find then
        // walks. It must be called again after the content changes.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    /** The clickable row that holds a view. */
    static View row(View view) {
        while (view != null && !view.hasOnClickListeners()) view = (View) view.getParent();
        return view;
    }

    @Test
    public void contentsOpenAChaptersPage() throws Exception {
        // No arguments: the contents panel opens with its defaults.
        activity.openFragmentByClass(SidebarTocFragment.class, null);
        MainActivityTest.runUntil(() -> activity.findViewById(R.id.toc_list) != null
                && ((RecyclerView) activity.findViewById(R.id.toc_list)).getAdapter() != null);
        RecyclerView toc = activity.findViewById(R.id.toc_list);
        layOut(toc);
        // When no "3a" row exists yet, the Berachos row is collapsed. It is clicked to expand, and
        // the list is laid out again so the new rows exist as views.
        if (find(toc, "3a") == null) {
            row(find(toc, "Berachos")).performClick();
            layOut(toc);
        }
        // Page "103" is the page the reader is expected to land on for 3a.
        row(find(toc, "3a")).performClick();
        MainActivityTest.runUntil(() -> "103".equals(AppState.getCurrentPageId()));
        assertEquals("103", AppState.getCurrentPageId());
    }

    /** Searches for a word with the search settings a new install has (this page and this volume), and opens the first hit (on 3a). */
    private void searchAndOpenTheFirstHit() throws Exception {
        // Opens the search panel already running a search for "Eliezer".
        activity.openFragmentByClass(SidebarSearchFragment.class, SidebarSearchFragment.createArguments(0, "Eliezer", false));
        MainActivityTest.runUntil(() -> activity.findViewById(R.id.search_list) != null
                && ((ListView) activity.findViewById(R.id.search_list)).getAdapter() != null
                && ((ListView) activity.findViewById(R.id.search_list)).getAdapter().getCount() > 0);
        ListView results = activity.findViewById(R.id.search_list);
        // Position 0 is the section header, so the first hit is at position 1.
        int hit = 1; // the first section's hit, under its header
        assertTrue("a section header and its hit", results.getAdapter().getCount() > hit);
        layOut(results);
        // The header counts the hits of this volume, so it also checks that there is exactly one
        // hit.
        assertTrue("the section of this volume's hits", find(results, "This volume: 1 hit") != null);
        // getChildAt takes a child index. It matches adapter position 1 here because the freshly
        // laid-out list is at its top.
        results.performItemClick(results.getChildAt(hit), hit, results.getAdapter().getItemId(hit));
        MainActivityTest.runUntil(() -> "103".equals(AppState.getCurrentPageId()));
        assertEquals("103", AppState.getCurrentPageId());
    }

    @Test
    public void onlineSearchFindsAWordAndOpensItsPage() throws Exception {
        searchAndOpenTheFirstHit();
    }

    /** Offline, the search runs on the index of the downloaded pages. */
    @Test
    public void offlineSearchFindsAWordInDownloadedPagesAndOpensItsPage() throws Exception {
        // The progress callback counts the latch down once current equals target. The test waits
        // up to 30 seconds for the index before it goes offline.
        CountDownLatch indexed = new CountDownLatch(1);
        PageXmlParser.buildSearchIndex(activity, false, (current, target, detail) -> {
            if (current == target) indexed.countDown();
            return true;
        });
        assertTrue(indexed.await(30, TimeUnit.SECONDS));
        // With no active network the app sees the device as offline, so the search goes through
        // the local index built above.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        searchAndOpenTheFirstHit();
    }

    /** A word the volume does not have shows the search panel's empty text. */
    @Test
    public void searchThatFindsNothingSaysSo() throws Exception {
        // A word the volume does not contain, so the search returns nothing.
        activity.openFragmentByClass(SidebarSearchFragment.class, SidebarSearchFragment.createArguments(0, "Zebulun", false));
        MainActivityTest.runUntil(() -> activity.findViewById(R.id.search_empty) != null
                && activity.findViewById(R.id.search_empty).getVisibility() == View.VISIBLE);
        assertEquals("No results", ((TextView) activity.findViewById(R.id.search_empty)).getText().toString());
    }

    /** Each page read and rendered is recorded; the history panel lists the newest first. */
    @Test
    public void historyListsThePagesReadNewestFirst() throws Exception {
        // Waits for the first page's record, so the next page's record is the later one.
        ReaderTest.renderUntil(activity, () -> LibraryDataStore.getAllHistory(activity).size() == 1); // once the page has loaded whole
        Thread.sleep(1100); // history is timed to the second: the next page is read a second later
        ((ReaderFragment) activity.getContainerFragment()).goToNextPage(true, false, true, false);
        ReaderTest.renderUntil(activity, () -> LibraryDataStore.getAllHistory(activity).size() >= 2);
        activity.openFragmentByClass(SidebarHistoryFragment.class, null);
        List<String> pages = new ArrayList<>();
        // The list is read again on every poll, keeping only ContentValues rows and taking their
        // page_id.
        MainActivityTest.runUntil(() -> {
            ListView history = activity.findViewById(R.id.historyList);
            pages.clear();
            for (int i = 0; history != null && history.getAdapter() != null && i < history.getAdapter().getCount(); i++) {
                Object row = history.getAdapter().getItem(i);
                if (row instanceof ContentValues) pages.add(((ContentValues) row).getAsString("page_id"));
            }
            // Done once both pages are listed. Duplicates are merged before the order is compared.
            return pages.contains("101") && pages.contains("102");
        });
        // each pane that finishes loading records the page; two records made at once may both be kept
        assertEquals(List.of("102", "101"), new ArrayList<>(new LinkedHashSet<>(pages)));
    }
}
