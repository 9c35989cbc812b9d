/*
 * Shows the user's book library in a RecyclerView that switches between a grid and a list, with a
 * scrollable header whose popup holds a category grid, plus search, sort, filter, update and sync
 * controls. Each refresh reads book rows from LibraryDataStore on a single background thread. It
 * then returns to the main thread to build LibraryBookItems, choose the layout manager, and either
 * create the FlexibleAdapter or update it. Download progress from DownloadService's event bus
 * updates the matching book item, the shared downloadSizes map and the enabled state of the update
 * and sync buttons. refreshList needs the views, click wiring and downloadSizes map that
 * onRestoreManagedState sets up; searchQuery, categoryId and filterOn are shared by the handlers
 * that change them and the load that reads them.
 */
package com.dormedex.digitallibrary;

import R.AppLog;
import R.AppUtils;
import R.AlertHelper;

import app.ui.PriorityAsyncTask;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dormedex.digitallibrary.service.DownloadService;
import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.zenrirex.app.managed.CustomManagedFragment;

import io.reactivex.rxjava3.core.SingleObserver;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import adapters.HeaderItem;
import adapters.LibraryBookItem;
import adapters.SectionHeaderDecoration;
import app.data.AppState;
import app.data.LibraryDataStore;
import app.model2.BookRecord;
import app.rx.RxUtil;
import app.rx.RelayObserver;
import hebrew.calendar.DafYomiCalculator;
import hebrew.calendar.HebrewCalendarDate;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class LibraryFragment extends AppFragment2 implements LibraryBookItem.BookListener {
    /**
     * Every book row from LibraryDataStore with no search or category applied; onDownloadUpdate
     * scans it to decide whether a progress update for an unknown sku calls for a reload.
     */
    private ArrayList allItems;
    /**
     * Span count for grid mode, set by updateColumnCount; showItems builds a new grid layout
     * manager whenever the current one has a different span count.
     */
    public int columnCount = 2;
    private BroadcastReceiver downloadReceiver;
    /**
     * Maps sku to the download size last known for that book. showItems seeds a missing entry from
     * the record's fileUpdates, and progress updates overwrite entries, so on later loads the
     * cached value wins over the record's own count.
     */
    private HashMap downloadSizes;
    /**
     * Toggled by the filter button; showsDownloadButton returns this value for every book.
     */
    private boolean filterOn;
    private GridView gridView;
    private LibraryGridAdapter gridAdapter;
    private Disposable loadDisposable;
    /**
     * Text of the search field, set on every edit; null until the first edit, and an empty string
     * then counts as no search.
     */
    private String searchQuery;
    /**
     * Category id picked in the header grid; null means no category filter, which is also what the
     * "APP" cell sets.
     */
    private String categoryId;
    private HeaderItem headerItem;
    private FlexibleAdapter<AbstractFlexibleItem> recyclerAdapter;
    private RecyclerView recyclerView;
    private PopupWindow headerPopup;
    /**
     * Inflated once by refreshList and reused; it holds the category GridView and is the content
     * of every header popup.
     */
    private View headerView;
    private SectionHeaderDecoration spacingDecoration;
    /**
     * Rows actually shown: the same list object as allItems when there is neither search nor
     * category, otherwise a separately filtered query result.
     */
    private ArrayList visibleItems;
    private MaterialButton layoutToggle;
    private Button sortButton;
    private Button downloadAllButton;
    private Button syncButton;
    private Button navButton;
    private TextView titleView;
    private EditText searchField;
    /**
     * Static, so cover URLs saved by onCoverSaved are shared by every instance of this fragment
     * for as long as the class stays loaded.
     */
    private static final HashMap coverUrls = new HashMap();

    /**
     * One listener for all header buttons, dispatched by view id; an id that matches no branch
     * does nothing.
     */
    private class ClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            if (viewId == R.id.header_help) {
                LibraryFragment.this.mainActivity.openWebView("http://kb.publisher.example/category/8/");
                return;
            }
            if (viewId == R.id.header_sort) {
                LibraryFragment.this.showSortDialog();
                return;
            }
            if (viewId == R.id.header_layout) {
                LibraryFragment.this.toggleLayout();
                return;
            }
            if (viewId == R.id.header_icon) {
                LibraryFragment.this.mainActivity.openLibraryFragment(true);
                return;
            }
            // The nav button toggles the store: if the store fragment is the current one it goes
            // back, otherwise it pushes a new store fragment.
            if (viewId == R.id.header_nav) {
                if (LibraryFragment.this.getCurrentFragmentName() != null && LibraryFragment.this.getCurrentFragmentName().equals(StoreFragment.class.getName())) {
                    LibraryFragment.this.navigateBack();
                    return;
                } else {
                    LibraryFragment.this.pushFragmentClass(StoreFragment.class, null);
                    return;
                }
            }
            // Update and sync both check the network first; without a connection they only show an
            // alert and start no service.
            if (viewId == R.id.action_update) {
                if (!AppUtils.isNetworkConnected(LibraryFragment.this.mainActivity)) {
                    AlertHelper.showDialog(LibraryFragment.this.mainActivity, R.string.no_internet_connection, R.string.no_internet_message, R.string.ok);
                    return;
                } else {
                    LibraryFragment.this.mainActivity.startDownloadService(7, null);
                    return;
                }
            }
            if (viewId == R.id.action_sync) {
                if (!AppUtils.isNetworkConnected(LibraryFragment.this.mainActivity)) {
                    AlertHelper.showDialog(LibraryFragment.this.mainActivity, R.string.no_internet_connection, R.string.no_internet_message, R.string.ok);
                    return;
                } else {
                    LibraryFragment.this.mainActivity.startDownloadService(5, null);
                    return;
                }
            }
            if (viewId == R.id.action_filter) {
                LibraryFragment libraryFragment = LibraryFragment.this;
                // The label is set from the new state before the list reloads, so the button and
                // the list agree.
                libraryFragment.filterOn = !libraryFragment.filterOn;
                if (LibraryFragment.this.filterOn) {
                    ((Button) LibraryFragment.this.findViewByIdSafe(R.id.action_filter)).setText(R.string.filter_all);
                } else {
                    ((Button) LibraryFragment.this.findViewByIdSafe(R.id.action_filter)).setText(R.string.filter_downloaded);
                }
                LibraryFragment.this.refreshList();
            }
        }
    }

    /**
     * Backs the category grid in the header popup. Each cell view is cast straight to ImageView,
     * so the inflated cell layout's root has to be an ImageView.
     */
    private class LibraryGridAdapter extends BaseAdapter {
        private final ArrayList items;

        public LibraryGridAdapter(ArrayList items) {
            this.items = items;
        }

        @Override
        public ContentValues getItem(int i) {
            return (ContentValues) this.items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(LibraryFragment.this.mainActivity).inflate(R.layout.library_grid_category, viewGroup, false);
            }
            ContentValues item = getItem(i);
            ImageView imageView = (ImageView) view;
            // The icon URL is the site preference (falling back to the string resource) followed
            // by the row's small_icon path. In Hebrew an extension gains a suffix, for example
            // "/img/cat.png" becomes "/img/cat_heb.png"; replace acts on every occurrence, not
            // only the last.
            String site = PreferenceManager.getDefaultSharedPreferences(LibraryFragment.this.mainActivity).getString("publisher_site_url", LibraryFragment.this.mainActivity.getString(R.string.publisher_site_url));
            String smallIconUrl = String.format("%s%s", site, item.getAsString("small_icon"));
            if (LibraryFragment.this.mainActivity.isHebrew()) {
                smallIconUrl = smallIconUrl.replace(".gif", "_heb.gif");
                smallIconUrl = smallIconUrl.replace(".png", "_heb.png");
                smallIconUrl = smallIconUrl.replace(".jpg", "_heb.jpg");
            }
            Glide.with(LibraryFragment.this.mainActivity).load(smallIconUrl).into(imageView);
            return view;
        }
    }

    /**
     * Linear scan of the adapter for the first book item whose sku matches; returns null when
     * there is no adapter yet, or when only the header and other non-book items are present.
     */
    private LibraryBookItem findItemBySku(String sku) {
        int count = this.recyclerAdapter == null ? 0 : this.recyclerAdapter.getItemCount();
        for (int i = 0; i < count; i++) {
            AbstractFlexibleItem item = this.recyclerAdapter.getItem(i);
            if (item instanceof LibraryBookItem) {
                LibraryBookItem libraryBookItem = (LibraryBookItem) item;
                if (libraryBookItem.book.sku.equals(sku)) {
                    return libraryBookItem;
                }
            }
        }
        return null;
    }

    /**
     * Runs on the background scheduler from refreshList. It always reloads allItems and queries a
     * second time only when a search or category is set, so clearing both makes visibleItems the
     * same list as allItems.
     */
    private Pair loadItems() {
        this.allItems = LibraryDataStore.getBookList(this.mainActivity, null, null);
        if (TextUtils.isEmpty(this.searchQuery) && TextUtils.isEmpty(this.categoryId)) {
            this.visibleItems = this.allItems;
        } else {
            this.visibleItems = LibraryDataStore.getBookList(
                    this.mainActivity,
                    this.searchQuery,
                    this.categoryId);
        }
        // setupGrid rebuilds the category adapter from the database on every load and posts the
        // adapter swap to the UI thread.
        setupGrid();
        // First is always true here; showItems treats a null pair or a false first as nothing to
        // show. Second is the download queue size for the button states.
        return new Pair(true, Integer.valueOf(DownloadService.getQueueSize()));
    }

    private void refreshList() {
        // The previous load is disposed so its result no longer reaches showItems once a newer
        // refresh has started.
        Disposable disposable = this.loadDisposable;
        if (disposable != null) {
            RxUtil.dispose(disposable);
        }
        if (this.headerView == null) {
            this.headerView = LayoutInflater.from(this.mainActivity).inflate(R.layout.library_grid_header, (ViewGroup) null, false);
        }
        // Loads run one at a time, in order: each writes the shared lists, so a cancelled older
        // load still running can't overwrite a newer one's lists while they are shown.
        Single.fromCallable(() -> loadItems())
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // Registered with the fragment's disposables and also kept as
                        // loadDisposable, so the next refresh can cancel just this load.
                        LibraryFragment.this.addDisposable(disposable);
                        LibraryFragment.this.loadDisposable = disposable;
                    }

                    // Runs on the main thread with the loaded pair. It turns visibleItems into
                    // LibraryBookItems (list style when not in grid mode), fixes the layout
                    // manager and decoration for the mode, then sets or updates the adapter and
                    // the button states.
                    public void showItems(Pair pair) {
                        if (pair == null) {
                            return;
                        }
                        Object first = pair.first;
                        if (first == null || !((Boolean) first).booleanValue()) {
                            return;
                        }
                        boolean gridMode = AppState.getLibraryMode() == 0;
                        ArrayList items = new ArrayList();
                        int i2 = 0;
                        while (true) {
                            if (i2 >= LibraryFragment.this.visibleItems.size()) {
                                break;
                            }
                            BookRecord record = new BookRecord((ContentValues) LibraryFragment.this.visibleItems.get(i2));
                            Object obj = Integer.valueOf(record.fileUpdates);
                            // Example: a book with fileUpdates 3 is first seen and 3 is cached; a
                            // progress update later stores 0 for it, so the next load passes 0 to
                            // its item instead of 3.
                            Integer numSize = (Integer) LibraryFragment.this.downloadSizes.get(record.sku);
                            if (numSize != null) {
                                obj = numSize;
                            } else {
                                LibraryFragment.this.downloadSizes.put(record.sku, record.fileUpdates);
                            }
                            items.add(new LibraryBookItem(record, !gridMode, ((Integer) obj).intValue(), LibraryFragment.this));
                            i2++;
                        }
                        if (gridMode) {
                            // A new grid manager is made only when there is none, the current one
                            // is not a grid, or its span count no longer equals columnCount;
                            // otherwise the existing one is kept.
                            if (LibraryFragment.this.recyclerView.getLayoutManager() == null
                                    || !(LibraryFragment.this.recyclerView.getLayoutManager() instanceof GridLayoutManager)
                                    || ((GridLayoutManager) LibraryFragment.this.recyclerView.getLayoutManager()).getSpanCount() != LibraryFragment.this.columnCount) {
                                final GridLayoutManager layoutManager = new GridLayoutManager(LibraryFragment.this.getContext(), LibraryFragment.this.columnCount) {
                                    @Override
                                    public void prepareForDrop(View view, View view2, int i1, int i2) {
                                    }
                                };
                                // Position 0 is the scrollable header, so it spans the whole row.
                                // With columnCount 3, the header takes 3 spans and each book takes
                                // 1.
                                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                    @Override
                                    public int getSpanSize(int position) {
                                        if (position == 0) {
                                            return layoutManager.getSpanCount();
                                        }
                                        return 1;
                                    }
                                });
                                LibraryFragment.this.recyclerView.setLayoutManager(layoutManager);
                                // The spacing decoration is added once per switch into grid mode
                                // and removed again when switching to list mode, so it never
                                // stacks.
                                if (LibraryFragment.this.spacingDecoration == null) {
                                    LibraryFragment.this.spacingDecoration = new SectionHeaderDecoration();
                                    LibraryFragment.this.recyclerView.addItemDecoration(LibraryFragment.this.spacingDecoration);
                                }
                            }
                        } else if (LibraryFragment.this.recyclerView.getLayoutManager() == null || (LibraryFragment.this.recyclerView.getLayoutManager() instanceof GridLayoutManager)) {
                            LibraryFragment.this.recyclerView.setLayoutManager(new LinearLayoutManager(LibraryFragment.this.getContext()) {
                                @Override
                                public void prepareForDrop(View view, View view2, int i1, int i2) {
                                }
                            });
                            if (LibraryFragment.this.spacingDecoration != null) {
                                LibraryFragment.this.recyclerView.removeItemDecoration(LibraryFragment.this.spacingDecoration);
                                LibraryFragment.this.spacingDecoration = null;
                            }
                        }
                        // The adapter is made fresh, with header, animator and move listener, only
                        // when none exists or the view holds a different one; otherwise
                        // updateDataSet swaps the items and keeps all of that.
                        if (LibraryFragment.this.recyclerAdapter == null || LibraryFragment.this.recyclerView.getAdapter() == null || LibraryFragment.this.recyclerView.getAdapter() != LibraryFragment.this.recyclerAdapter) {
                            LibraryFragment.this.recyclerAdapter = new FlexibleAdapter(items);
                            // These overrides queue no animation work and report each one
                            // finished at once, so adds, removes and changes appear immediately
                            // instead of animating.
                            LibraryFragment.this.recyclerView.setItemAnimator(new DefaultItemAnimator() {
                                @Override
                                public boolean animateChange(RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder viewHolder2, ItemHolderInfo itemHolderInfo, ItemHolderInfo itemHolderInfo2) {
                                    return animateChange(viewHolder, viewHolder2, 0, 0, 0, 0);
                                }

                                @Override
                                public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromLeft, int fromTop, int toLeft, int toTop) {
                                    dispatchChangeFinished(oldHolder, true);
                                    if (newHolder != null && newHolder != oldHolder) {
                                        dispatchChangeFinished(newHolder, false);
                                    }
                                    return false;
                                }

                                @Override
                                public boolean animateAdd(RecyclerView.ViewHolder viewHolder) {
                                    dispatchAddFinished(viewHolder);
                                    return false;
                                }

                                @Override
                                public boolean animateRemove(RecyclerView.ViewHolder viewHolder) {
                                    dispatchRemoveFinished(viewHolder);
                                    return false;
                                }
                            });
                            // Each click on the header builds a new wrap-content, focusable popup
                            // that shows headerView as a dropdown under the clicked view.
                            LibraryFragment.this.headerItem = new HeaderItem("header", new HeaderItem.HeaderListener() {
                                @Override
                                public void onClick(View view) {
                                    LibraryFragment.this.headerPopup = new PopupWindow(LibraryFragment.this.mainActivity);
                                    LibraryFragment.this.headerPopup.setContentView(LibraryFragment.this.headerView);
                                    LibraryFragment.this.headerPopup.setWidth(-2);
                                    LibraryFragment.this.headerPopup.setHeight(-2);
                                    LibraryFragment.this.headerPopup.setFocusable(true);
                                    LibraryFragment.this.headerPopup.showAsDropDown(view);
                                }
                            });
                            LibraryFragment.this.recyclerAdapter.addScrollableHeader(LibraryFragment.this.headerItem);
                            LibraryFragment.this.recyclerView.setAdapter(LibraryFragment.this.recyclerAdapter);
                            LibraryFragment.this.recyclerAdapter.setDisplayHeadersAtStartUp(true);
                            LibraryFragment.this.recyclerAdapter.addListener(new FlexibleAdapter.OnItemMoveListener() {
                                @Override
                                public void onActionStateChanged(RecyclerView.ViewHolder viewHolder, int i) {
                                }

                                // Swaps the stored sort orders of the two books and saves both.
                                // Example: book A at order 4 moved onto book B at order 7 leaves A
                                // at 7 and B at 4. Moves that involve the header change nothing.
                                @Override
                                public void onItemMove(int fromPosition, int toPosition) {
                                    AbstractFlexibleItem item = LibraryFragment.this.recyclerAdapter.getItem(fromPosition);
                                    AbstractFlexibleItem item2 = LibraryFragment.this.recyclerAdapter.getItem(toPosition);
                                    if (item instanceof LibraryBookItem && item2 instanceof LibraryBookItem) {
                                        LibraryBookItem libraryBookItem = (LibraryBookItem) item;
                                        int i = libraryBookItem.book.sortOrder;
                                        libraryBookItem.book.sortOrder = ((LibraryBookItem) item2).book.sortOrder;
                                        ((LibraryBookItem) item2).book.sortOrder = i;
                                        LibraryDataStore.setBookSortOrder(LibraryFragment.this.mainActivity, libraryBookItem.book.sku, libraryBookItem.book.sortOrder);
                                        LibraryDataStore.setBookSortOrder(LibraryFragment.this.mainActivity, ((LibraryBookItem) item2).book.sku, ((LibraryBookItem) item2).book.sortOrder);
                                    }
                                }

                                // A move is allowed only onto a book item whose view is attached
                                // and not scrolled above the top of the list; the header is never
                                // a target.
                                @Override
                                public boolean shouldMoveItem(int fromPosition, int toPosition) {
                                    AbstractFlexibleItem item = LibraryFragment.this.recyclerAdapter.getItem(toPosition);
                                    if (item instanceof LibraryBookItem) {
                                        LibraryBookItem libraryBookItem = (LibraryBookItem) item;
                                        return libraryBookItem.getHolderView() != null && libraryBookItem.getHolderView().getTop() >= 0;
                                    }
                                    return false;
                                }
                            });
                        } else {
                            LibraryFragment.this.recyclerAdapter.updateDataSet(items);
                        }
                        // The icon follows the mode, the same way toggleLayout sets it.
                        if (gridMode) {
                            LibraryFragment.this.layoutToggle.setIconResource(R.drawable.ic_arrow_drop_down);
                        } else {
                            LibraryFragment.this.layoutToggle.setIconResource(R.drawable.ic_arrow_drop_up);
                        }
                        if (pair.second != null) {
                            LibraryFragment.this.updateButtonStates(((Integer) pair.second).intValue());
                        }
                    }

                    @Override
                    public void onError(Throwable th) {
                        AppLog.error("LibraryFragment", th);
                        showItems(null);
                    }

                    @Override
                    public void onSuccess(Object obj) {
                        showItems((Pair) obj);
                    }
                });
    }

    /**
     * Flips the stored library mode between 0 (grid) and 1 (list), sets the icon at once, then
     * reloads so showItems rebuilds the layout.
     */
    private void toggleLayout() {
        if (AppState.getLibraryMode() == 0) {
            AppState.setLibraryMode(1);
            this.layoutToggle.setIconResource(R.drawable.ic_arrow_drop_up);
        } else {
            AppState.setLibraryMode(0);
            this.layoutToggle.setIconResource(R.drawable.ic_arrow_drop_down);
        }
        refreshList();
    }

    /**
     * Update is enabled only when nothing is queued. Sync is enabled only when nothing is queued
     * and at least one cached download size is above 0. Example: queue 0 and sizes {A:0, B:2}
     * enable both; queue 1 disables both. Disabling also clears focusable, which enabling does not
     * set again.
     */
    private void updateButtonStates(int downloadSize) {
        AppLog.debug("LibraryFragment", "Updating buttons. Download Size: " + downloadSize);
        if (downloadSize != 0) {
            this.downloadAllButton.setClickable(false);
            this.downloadAllButton.setFocusable(false);
            this.downloadAllButton.setEnabled(false);
        } else {
            this.downloadAllButton.setClickable(true);
            this.downloadAllButton.setEnabled(true);
        }
        Iterator<String> it = this.downloadSizes.keySet().iterator();
        boolean hasSizedBook = false;
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Integer num = (Integer) this.downloadSizes.get(it.next());
            if (num != null && num.intValue() > 0) {
                hasSizedBook = true;
                break;
            }
        }
        if (downloadSize != 0 || !hasSizedBook) {
            this.syncButton.setFocusable(false);
            this.syncButton.setClickable(false);
            this.syncButton.setEnabled(false);
        } else {
            this.syncButton.setClickable(true);
            this.syncButton.setEnabled(true);
        }
    }

    /**
     * Records the update's size, then refreshes the matching book item. When no item in the
     * adapter matches, it reloads the list only if the sku is missing from allItems.
     */
    public void onDownloadUpdate(DownloadService.ProgressUpdate progressUpdate) {
        String str = progressUpdate.sku;
        if (str != null) {
            Integer i = progressUpdate.downloadSize;
            if (i != null) {
                putDownloadSize(str, i.intValue());
            }
        }
        String str2 = progressUpdate.sku;
        if (str2 != null) {
            LibraryBookItem libraryBookItemFindItemBySku = findItemBySku(str2);
            if (libraryBookItemFindItemBySku != null) {
                libraryBookItemFindItemBySku.updateProgress(progressUpdate.progress, progressUpdate.status, progressUpdate.completed, progressUpdate.downloadSize);
            } else {
                ArrayList arrayList = this.allItems;
                if (arrayList != null) {
                    // Reload when the update is for a book that is not in the list yet
                    Iterator it = arrayList.iterator();
                    // The loop reaches refreshList only after checking every row with no match; a
                    // book that is in allItems but filtered out of view causes no reload.
                    while (true) {
                        if (!it.hasNext()) {
                            refreshList();
                            break;
                        }
                        if (((ContentValues) it.next()).getAsString("sku").equals(progressUpdate.sku)) {
                            break;
                        }
                    }
                }
            }
        } else if (progressUpdate.queueFinished || (progressUpdate.completed && progressUpdate.status == 2)) {
            // Updates without a sku reload the list and the sidebar only when the whole queue
            // finished, or when a download completed with status 2.
            refreshList();
            this.mainActivity.reloadSidebar();
        }
        int queueSize = progressUpdate.queueSize;
        // A finished queue counts as empty, whatever queueSize it reports, so the buttons can be
        // enabled again.
        int activeQueueSize = progressUpdate.queueFinished ? 0 : queueSize;
        updateButtonStates(activeQueueSize);
    }

    /**
     * Columns are the screen width divided by 150 dp, at least 2, capped at 3 when the activity's
     * orientation field is 1 and at 4 otherwise. Example: a 1080 px width with 150 dp at 450 px
     * gives floor(2.4) = 2 columns.
     */
    public void updateColumnCount() {
        Display defaultDisplay = this.mainActivity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getSize(point);
        this.columnCount = (int) Math.floor((float) point.x / AppUtils.dpToPx(150.0f, this.mainActivity));
        int i = this.columnCount;
        if (i < 2) {
            i = 2;
        }
        this.columnCount = i;
        if (this.mainActivity.orientation == 1) {
            this.columnCount = 3 < i ? 3 : i;
        } else {
            this.columnCount = 4 < i ? 4 : i;
        }
    }

    /**
     * Overwrites any earlier size for the sku; showItems and updateButtonStates read these values.
     */
    public void putDownloadSize(String str, int i) {
        this.downloadSizes.put(str, Integer.valueOf(i));
    }

    /**
     * Called from loadItems on the background thread. The adapter is built from the database
     * there, while the GridView swap is posted to the UI thread.
     */
    public void setupGrid() {
        this.gridView = (GridView) this.headerView.findViewById(R.id.headerView);
        this.gridAdapter = new LibraryGridAdapter(LibraryDataStore.getAppAndCatalogCategories(this.mainActivity));
        this.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Clearing the adapter before setting the new one makes the grid drop its old
                    // cells; any failure while clearing is ignored.
                    LibraryFragment.this.gridView.setAdapter(null);
                } catch (Exception unused) {
                }
                try {
                    LibraryFragment.this.gridView.setAdapter(LibraryFragment.this.gridAdapter);
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        });
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int i, long j) {
                ContentValues item = LibraryFragment.this.gridAdapter.getItem(i);
                // The "APP" cell clears the category so the full list shows, and labels the header
                // with the app string; other cells label it with their web_description.
                LibraryFragment.this.categoryId = item.getAsString("id");
                if (LibraryFragment.this.categoryId.equals("APP")) {
                    LibraryFragment.this.categoryId = null;
                    LibraryFragment.this.headerItem.headerText = LibraryFragment.this.mainActivity.getString(R.string.capital_app);
                } else {
                    LibraryFragment.this.headerItem.headerText = item.getAsString("web_description");
                }
                LibraryFragment.this.headerItem.refresh();
                // The popup is dismissed after a pick, then the list reloads with the new
                // category.
                PopupWindow popupWindow = LibraryFragment.this.headerPopup;
                if (popupWindow != null && popupWindow.isShowing()) {
                    LibraryFragment.this.headerPopup.dismiss();
                }
                LibraryFragment.this.refreshList();
            }
        });
    }

    /**
     * Preselects the stored sort, treating any value other than 1 or 2 as 0. Choices map by
     * position to 0 (library order), 1 (recently opened) and 2 (recently downloaded).
     */
    public void showSortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mainActivity);
        String[] strArr = {this.mainActivity.getString(R.string.library_sort_order), this.mainActivity.getString(R.string.recently_opened), this.mainActivity.getString(R.string.recently_downloaded)};
        builder.setTitle(R.string.sort);
        int i = 0;
        int iR = AppState.getLibrarySort();
        if (iR == 1) {
            i = 1;
        } else if (iR == 2) {
            i = 2;
        }
        builder.setSingleChoiceItems(strArr, i, (DialogInterface.OnClickListener) null);
        final int checked = i;
        builder.setPositiveButton(R.string.sort, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i2) {
                int checkedItemPosition = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();
                // Confirming the sort that was already set neither saves nor reloads.
                if (checkedItemPosition == checked) {
                    return;
                }
                if (checkedItemPosition != 0) {
                    if (checkedItemPosition != 1) {
                        if (checkedItemPosition == 2) {
                            AppState.setLibrarySort(2);
                        }
                    } else {
                        AppState.setLibrarySort(1);
                    }
                } else {
                    AppState.setLibrarySort(0);
                }
                LibraryFragment.this.refreshList();
            }
        });
        builder.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null);
        builder.create().show();
    }

    @Override
    protected void onRestoreManagedState(Bundle bundle, CustomManagedFragment.StateFlags stateFlags) {
        super.onRestoreManagedState(bundle, stateFlags);
        ClickHandler clickHandler = new ClickHandler();
        ViewGroup viewGroup = (ViewGroup) findViewByIdSafe(R.id.header_buttons_wrapper);
        // Every Button or ImageButton directly inside the wrapper gets the shared handler; the
        // controls looked up below are also given it explicitly.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View childAt = viewGroup.getChildAt(i);
            if ((childAt instanceof Button) || (childAt instanceof ImageButton)) {
                childAt.setOnClickListener(clickHandler);
            }
        }
        this.downloadAllButton = (Button) findViewByIdSafe(R.id.action_update);
        this.syncButton = (Button) findViewByIdSafe(R.id.action_sync);
        this.navButton = (Button) findViewByIdSafe(R.id.header_nav);
        this.titleView = (TextView) findViewByIdSafe(R.id.header_title);
        this.layoutToggle = (MaterialButton) findViewByIdSafe(R.id.header_layout);
        this.sortButton = (Button) findViewByIdSafe(R.id.header_sort);
        this.searchField = (EditText) findViewByIdSafe(R.id.search_field);
        this.recyclerView = (RecyclerView) findViewByIdSafe(R.id.list_recycler);
        this.downloadAllButton.setOnClickListener(clickHandler);
        findViewByIdSafe(R.id.action_filter).setOnClickListener(clickHandler);
        this.syncButton.setOnClickListener(clickHandler);
        this.navButton.setOnClickListener(clickHandler);
        this.layoutToggle.setOnClickListener(clickHandler);
        this.sortButton.setOnClickListener(clickHandler);
        this.titleView.setTypeface(this.mainActivity.getCachedTypeface("FrizQuadrataStd-Bold.otf"));
        this.searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                LibraryFragment.this.searchQuery = editable.toString();
                LibraryFragment.this.refreshList();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }
        });
        // Created before the event bus subscription and refreshList, since both read it, and
        // created afresh each time state is restored.
        this.downloadSizes = new HashMap();
        // Progress events are observed on the main thread, and the subscription is added to the
        // fragment's disposables.
        DownloadService.eventBus.observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RelayObserver() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        LibraryFragment.this.addDisposable(disposable);
                    }

                    public void handleUpdate(DownloadService.ProgressUpdate progressUpdate) {
                        LibraryFragment.this.onDownloadUpdate(progressUpdate);
                    }

                    @Override
                    public void onNext(Object obj) {
                        handleUpdate((DownloadService.ProgressUpdate) obj);
                    }
                });
        // Columns are computed before the load so the first grid manager gets the right span
        // count.
        updateColumnCount();
        refreshList();
    }

    @Override
    public void onDestroy() {
        // Unregisters the local broadcast receiver only if one was set, and clears it so a second
        // call does nothing.
        if (this.downloadReceiver != null) {
            LocalBroadcastManager.getInstance(this.mainActivity).unregisterReceiver(this.downloadReceiver);
            this.downloadReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected View onCreateManagedView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.library_fragment, viewGroup, false);
    }

    /**
     * Recomputes the columns and reloads on first show, so screen size and list contents are up to
     * date.
     */
    @Override
    public void onFirstShow() {
        super.onFirstShow();
        updateColumnCount();
        refreshList();
    }

    /**
     * Each book's delete button (onReadClick) is shown only while the filter is on.
     */
    @Override
    public boolean showsDownloadButton(LibraryBookItem libraryBookItem) {
        return this.filterOn;
    }

    /**
     * Passes the book's sku to the download service with request code 6.
     */
    @Override
    public void onReadClick(BookRecord bookRecord) {
        this.mainActivity.startDownloadService(6, bookRecord.sku);
    }

    /**
     * Books are selectable only in library sort order (0) with no search text, the only case where
     * the shown order is the stored one.
     */
    @Override
    public boolean isSelectable(LibraryBookItem libraryBookItem) {
        return AppState.getLibrarySort() == 0 && (this.searchQuery == null || this.searchQuery.length() == 0);
    }

    /**
     * Returns null when no cover was saved for this key.
     */
    @Override
    public String getCoverUrl(String str) {
        return (String) coverUrls.get(str);
    }

    @Override
    public void onCoverSaved(String str, String str2) {
        coverUrls.put(str, str2);
    }

    /**
     * Stores the book as current first. Unless the sku is "CDTE" or the image is
     * "subscription.png", it reopens the last sku through the MainActivity instance, and does
     * nothing if there is none. Otherwise it finds a page in the background and opens it.
     */
    @Override
    public void onDownloadClick(BookRecord bookRecord) {
        AppState.setCurrentSku(bookRecord.sku);
        String str;
        if (!AppUtils.nullSafeEquals(bookRecord.sku, "CDTE") && ((str = bookRecord.image) == null || !str.equals("subscription.png"))) {
            MainActivity mainActivityInstance = MainActivity.getInstance();
            if (mainActivityInstance != null) {
                mainActivityInstance.reopenLastSku(true);
                return;
            }
            return;
        }
        // Open the last read page, or else the page of today's daf
        new PriorityAsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voidArr) {
                // -1 means no last page is stored, so the page of today's daf is looked up
                // instead.
                int lastPage = LibraryDataStore.getLastPage(LibraryFragment.this.mainActivity, "CDTE");
                if (lastPage != -1) {
                    return Integer.toString(lastPage);
                }
                NumberFormat numberInstance = NumberFormat.getNumberInstance();
                numberInstance.setMinimumIntegerDigits(3);
                DafYomiCalculator dafYomiCalculator = new DafYomiCalculator();
                dafYomiCalculator.setDate(new HebrewCalendarDate());
                String strD = dafYomiCalculator.getDafYomi();
                // Every word but the last forms the tractate name and the last word is the page.
                // Example: "Bava Kamma 12" gives the name "Bava Kamma" and page 12.
                String[] strArrSplit = strD.split(" ");
                String str = "";
                for (int i = 0; i < strArrSplit.length - 1; i++) {
                    str = str + strArrSplit[i] + " ";
                }
                String strTrim = str.trim();
                int iParseIntOrDefault = AppUtil.parseIntOrDefault(strArrSplit[strArrSplit.length - 1]);
                String strC = dafYomiCalculator.getTractateCode(strTrim);
                // The page is padded to at least three digits, so page 12 becomes "012" and the
                // name ends in "-012a.xml".
                String fileName = "tal-bav-eng-" + strC + "-" + numberInstance.format(iParseIntOrDefault) + "a.xml";
                String pageIdByFilename = LibraryDataStore.getPageIdByFilename(LibraryFragment.this.mainActivity, fileName);
                if (pageIdByFilename != null) {
                    return pageIdByFilename;
                }
                AppLog.error("NULL PAGE: " + fileName);
                // A null result makes openPage do nothing, so nothing opens when the file name
                // matches no page.
                return null;
            }

            @Override
            protected void onResult(String result) {
                openPage(result);
            }

            // Loads the page through the MainActivity instance; a null id or no instance means
            // nothing happens.
            protected void openPage(String pageId) {
                if (pageId != null) {
                    MainActivity mainActivityInstance2 = MainActivity.getInstance();
                    if (mainActivityInstance2 != null) {
                        mainActivityInstance2.loadPageAsync(pageId, true, true, null, null, false);
                    }
                }
            }
        }.executeUrgent(new Void[]{null});
    }

    /**
     * Needs a network connection; without one it only alerts, otherwise it starts the download
     * service with request code 8 for the book's sku.
     */
    @Override
    public void onCountClick(BookRecord bookRecord) {
        if (!AppUtils.isNetworkConnected(this.mainActivity)) {
            AlertHelper.showDialog(this.mainActivity, R.string.no_internet_connection, R.string.no_internet_message, R.string.ok);
        } else {
            MainActivity mainActivityInstance = MainActivity.getInstance();
            if (mainActivityInstance != null) {
                mainActivityInstance.startDownloadService(8, bookRecord.sku);
            }
        }
    }

    /**
     * The title and the screen name are the same fixed string.
     */
    @Override
    public String getScreenTitle() {
        return "LibraryFragment";
    }

    @Override
    public String getScreenName() {
        return "LibraryFragment";
    }
}
