package com.dormedex.digitallibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import R.SessionManager;
import app.data.AppState;
import stubs.server.StandInServer;

/** The reader's panels (contents, search, history, quick navigation) on SBR1 from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PanelsTest {
    private StandInServer server;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer().start();
        SessionManager.init(RuntimeEnvironment.getApplication());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("library_api_url", server.libraryUrl()).putString("siddur_api_url", server.siddurUrl()).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReaderTest.openBerachos(activity);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The first visible view under root whose text contains the given text. */
    static View find(View root, String text) {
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
        activity.openFragmentByClass(SidebarTocFragment.class, null);
        MainActivityTest.runUntil(() -> activity.findViewById(R.id.toc_list) != null
                && ((RecyclerView) activity.findViewById(R.id.toc_list)).getAdapter() != null);
        RecyclerView toc = activity.findViewById(R.id.toc_list);
        layOut(toc);
        if (find(toc, "3a") == null) {
            row(find(toc, "Berachos")).performClick();
            layOut(toc);
        }
        row(find(toc, "3a")).performClick();
        MainActivityTest.runUntil(() -> ReaderTest.shownText(activity).contains("Rabbi Eliezer"));
        assertEquals("103", AppState.getCurrentPageId());
    }

    @Test
    public void historyListsPagesNewestFirstAndClears() throws Exception {
        ((ReaderFragment) activity.getContainerFragment()).goToNextPage(true, false, true, false);
        MainActivityTest.runUntil(() -> "102".equals(AppState.getCurrentPageId()));
        activity.openFragmentByClass(SidebarHistoryFragment.class, null);
        MainActivityTest.runUntil(() -> activity.findViewById(R.id.historyList) != null
                && ((ListView) activity.findViewById(R.id.historyList)).getAdapter() != null);
        ListView list = activity.findViewById(R.id.historyList);
        layOut(list);
        assertNotNull(find(list, "2b"));
        assertNotNull(find(list, "2a"));
        assertTrue("newest first", find(list, "2b").getTop() <= find(list, "2a").getTop()
                || indexOfText(list, "2b") < indexOfText(list, "2a"));

        activity.openFragmentByClass(SidebarDatabaseFragment.class, null);
        MainActivityTest.runUntil(() -> activity.findViewById(R.id.reindexButton) != null);
        activity.findViewById(R.id.reindexButton).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainActivityTest.runUntil(() -> app.data.LibraryDataStore.getAllHistory(activity).isEmpty());
        activity.openFragmentByClass(SidebarHistoryFragment.class, null);
        MainActivityTest.runUntil(() -> ((ListView) activity.findViewById(R.id.historyList)).getAdapter() != null);
        assertEquals(0, ((ListView) activity.findViewById(R.id.historyList)).getAdapter().getCount());
    }

    private static int indexOfText(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) return i;
        }
        return -1;
    }
}
