/*
 * Drawer page that loads the list of print-page references on a background task, shows them in a
 * list, optionally scrolls to the page given in its arguments, and opens the chosen page in the
 * main activity. The adapter field is filled when the load finishes and is read by the row-click
 * handler. That handler loads the page's file record on a thread pool, looks for the matching
 * page-break phrase and adjusts the main layout before navigating. Rows are drawn by TocAdapter
 * through TocItemHolder, and the back button in the nav container navigates back.
 */
package com.dormedex.digitallibrary;

import R.AppLog;
import R.CollectionUtils;
import R.ThreadPoolTask;

import app.ui.PriorityAsyncTask;
import app.ui.ViewBinder;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.data.AppState;
import app.data.LibraryDataStore;
import app.data.LibraryDataStore.FileRecord;
import app.data.LibraryDataStore.PageRef;
import app.data.PageXmlParser;
import app.model2.Phrase;
import app.navigation.BaseFragment;

import com.zenrirex.app.managed.CustomManagedFragment;

import java.util.ArrayList;

/**
 * Sidebar listing the dramebex's print-page references. Tapping a row opens that page and closes the
 * drawer.
 */
public class SidebarTocPrintFragment
        extends AppFragment2 {
    //---- INSTANCE VARIABLES.
    private ListView listView;
    /**
     * One instance serves every button in the nav container.
     */
    private PrintPageClickListener clickListener;
    /**
     * Replaced on each loadToc result. Row clicks can only reach it once it is set, since the list
     * has no rows before that.
     */
    private TocAdapter adapter;

    //---- OVERRIDDEN METHODS.
    @Override
    protected void onRestoreManagedState (Bundle savedInstanceState,
                                CustomManagedFragment.StateFlags stateFlags) {
        super.onRestoreManagedState(savedInstanceState, stateFlags);
        listView = (android.widget.ListView) findViewByIdSafe(R.id.listview);
        clickListener = new PrintPageClickListener( );
        ViewGroup btnContainer = (ViewGroup) findViewByIdSafe(R.id.navContainer);
        for (int i=0; i<btnContainer.getChildCount( ); i++) {
            View child = btnContainer.getChildAt(i);
            if ((child instanceof Button) || (child instanceof ImageButton)) {
                child.setOnClickListener(clickListener);
            }
        }
        // This first load scrolls to the page named in the arguments, if any.
        loadToc(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView<?> adapterView,
                                     View view,
                                     int i, long l) {
                final PageRef ref = adapter.getItem(i);
                new ThreadPoolTask( ) {
                    protected FileRecord loadRecord (Void... params) {
                        // Runs on the thread pool; a null record leads to opening the page without
                        // an anchor.
                        return LibraryDataStore.loadFileRecord(mainActivity, ref.filename, true, true, true, false);
                    }
                    protected void showPage (FileRecord fileRecord) {
                        Phrase pageBreak = null;
                        if (fileRecord!=null) {
                            try {
                                // Parsing failures are logged and treated like a missing page
                                // break.
                                pageBreak = PageXmlParser.findPageBreakPhrase(ref.pageNumber, fileRecord.fileText);
                            } catch (Exception ex) {
                                AppLog.logException(ex);
                            }
                        }
                        if (pageBreak==null) {
                            // Fallback: open the page by id only, with no phrase to scroll to.
                            mainActivity.openPageWithHistory(ref.pageId, null, null, null, null, false);
                            mainActivity.closeDrawer( );
                            return;
                        }
                        // Example: layout 0 with a phrase of another type switches to 1, and
                        // layout 1 with an "originaltext" phrase switches back to 0. Any other
                        // layout value is left alone.
                        boolean originaltext = pageBreak.type.equals("originaltext");
                        if (!originaltext && AppState.getMainFragmentLayout( )==0)
                            AppState.setMainFragmentLayout(1);
                        else if (originaltext && AppState.getMainFragmentLayout( )==1)
                            AppState.setMainFragmentLayout(0);
                        // The page-break id is passed in three anchor positions, so the page opens
                        // at that phrase.
                        mainActivity.openPageWithHistory(ref.pageId, pageBreak.id, pageBreak.id, pageBreak.id, null, false);
                        mainActivity.closeDrawer( );
                    }
                    @Override
                    protected Object doInBackground (Object[] params) {
                        // The generic ThreadPoolTask hooks only forward to the typed helpers
                        // above.
                        return loadRecord((Void[]) params);
                    }
                    @Override
                    protected void onPostExecute (Object result) {
                        showPage((FileRecord) result);
                    }
                }.runOnThreadPool(new Void[]{null});
            }
        });
    }
    @Override
    protected View onCreateManagedView (LayoutInflater layoutInflater,
                                      ViewGroup container,
                                      Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.sidebar_toc_print_page_fragment, container, false);
    }
    @Override
    public String getScreenTitle() {
        return "SidebarTOCPrintPageFragment";
    }
    @Override
    public String getFragmentTag() {
        return "SidebarTOCPrintPageFragment";
    }

    //---- PUBLIC METHODS.
    /**
     * Asynchronously loads and displays Print Page references.
     */
    public void loadToc (final boolean scrollToPage) {
        new PriorityAsyncTask<Void,Void,ArrayList>() {
            @Override
            protected ArrayList doInBackground (Void... params) {
                return loadPageRefs(params);
            }
            @Override
            protected void onResult (ArrayList refs) {
                showPages(refs);
            }
            protected ArrayList loadPageRefs (Void... params) {
                return LibraryDataStore.getDramebexPageRefs(mainActivity);
            }
            protected void showPages (ArrayList refs) {
                // A new adapter is built for each load, replacing any earlier list.
                adapter = new TocAdapter(refs);
                listView.setAdapter(adapter);
                if (scrollToPage) {
                    Bundle args = getArguments();
                    // Example: an argument value of 12 with refs for pages 10, 11 and 12 gives
                    // index 2, and the list selects that row.
                    if (args!=null && args.containsKey("ARG_KEY_PRINT_PAGE_NUMBER")) {
                        final int printPage = args.getInt("ARG_KEY_PRINT_PAGE_NUMBER", -1);
                        final int selectedIndex = CollectionUtils.indexOfMatch(refs, item -> (((PageRef)item).pageNumber==printPage));
                        // -1 means no ref has that page number, so the list keeps its position.
                        if (selectedIndex!=-1 ) {
                            listView.setSelection(selectedIndex);
                        }
                    }
                }
            }
        }.executeUrgent(new Void[]{null});
    }

    //---- INNER CLASSES.
    /**
     * PageRef list adapter class.
     *
     */
    private class TocAdapter
            extends BaseAdapter {
        // Instance variables.
        private final ArrayList items;
        // Constructor.
        public TocAdapter (ArrayList items) {
            this.items = items;
        }
        // Public methods.
        @Override
        public PageRef getItem (int i) {
            return (PageRef)items.get(i);
        }
        @Override
        public long getItemId (int i) {
            // The position doubles as the id, so ids change when the list is reloaded.
            return i;
        }
        @Override
        public int getCount( ) {
            return items.size( );
        }
        @Override
        public View getView (int i, View view, ViewGroup viewGroup) {
            View row;
            if (view==null) {
                row = LayoutInflater.from(mainActivity).inflate(R.layout.row_toc, viewGroup, false);
            }
            else {
                row = view;
            }
            // The background is set on every call, since a recycled row keeps its old color: even
            // positions are silver, odd ones blue.
            if (i%2 == 0) {
                row.setBackgroundResource(R.color.tocRowSilver);
            }
            else {
                row.setBackgroundResource(R.color.tocRowBlue);
            }
            // The holder is obtained for this row and stored as its tag before being filled.
            TocItemHolder holder = (TocItemHolder) ViewBinder.getOrCreate(TocItemHolder::new, mainActivity, SidebarTocPrintFragment.this, row);
            row.setTag(holder);
            holder.setPageRef(getItem(i));
            return row;
        }
    }
    /**
     * Toc item holder object.
     *
     */
    public static class TocItemHolder extends ViewBinder {
        // Instance variables.
        private Activity host;
        private ImageView iconView;
        private TextView titleView, pageView;
        // Public methods.
        @Override
        protected void bind (Activity hostActivity,
                             BaseFragment hostFragment,
                             View holderView) {
            super.bind(hostActivity, hostFragment, holderView);
            // Stored before bindViews so setPageRef can read the format string from the activity.
            host = hostActivity;
            bindViews();
        }
        public void setPageRef (final LibraryDataStore.PageRef pageRef) {
            iconView.setImageResource(R.drawable.badge_page);
            // The secondary page text is always hidden, and the page number goes into the title
            // instead.
            pageView.setVisibility(ViewGroup.GONE);
            // The title comes from the toc_page_title format string with the page number as its
            // argument.
            titleView.setText(String.format(host.getString(R.string.toc_page_title), pageRef.pageNumber));
        }
        // Private methods.
        private void bindViews( ) {
            titleView = (TextView)findView(R.id.toc_title);
            pageView = (TextView)findView(R.id.toc_page);
            iconView = (ImageView)findView(R.id.toc_icon);
        }
    }
    /**
     * Button click event listener.
     */
    private class PrintPageClickListener implements View.OnClickListener {
        @Override
        public void onClick (View view) {
            // Only the back button reacts.
            if (view.getId( )==R.id.backBtn) {
                navigateBack();
            }
        }
    }
}
