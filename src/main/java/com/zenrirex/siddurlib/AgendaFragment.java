/*
 * Shows a scrolling agenda of calendar events from one year before today to one year after,
 * grouped under sticky date headers. A background task queries the luach table and walks each day
 * through DayCell. It keeps all of today's events plus, on other days, those typed Yahrzeit,
 * Anniversary, Birthday or Holiday, and the UI thread then hands the list to AgendaAdapter. The
 * adapter filters rows by title from the action-bar search. After each change it finds the first
 * row dated today or later, which the Today item and the first load scroll to. Tapping a row that
 * carries a yahrzeit opens its editor.
 */
package com.zenrirex.siddurlib;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import app.db.BaseModel;
import app.model.HebrewDateRecord;
import app.navigation.BaseFragment;
import app.dramebex.DramebexTable;
import app.ui.ReorderListAdapter;
import app.ui.ViewBinder;
import com.zenrirex.app.managed.CustomManagedFragment;
import com.zenrirex.widget.StickyDragListView;

import hebrew.calendar.CalendarFactory;
import hebrew.calendar.HebrewCalendarDate;

import R.AppUtils;
import R.AlertHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AgendaFragment extends BaseScreenFragment {
    private AgendaAdapter adapter;
    private StickyDragListView listView;
    private ProgressBar loadingView;
    /**
     * Index of the first shown row dated today or later; null when none qualifies, which makes
     * scrollToToday do nothing.
     */
    private Integer todayPosition;
    /**
     * Captured at the start of each build, so "today" stays fixed while that list is in use.
     */
    private Calendar todayCalendar;
    /**
     * Full unfiltered list from the last build; filled on the background thread and handed to the
     * adapter in onPostExecute.
     */
    private ArrayList<AgendaItem> items;
    /**
     * Saved luach rows not marked deleted, passed to DayCell for every day of the walk.
     */
    private ArrayList<HebrewDateRecord> luachEntries;

    @Override
    protected void onRestoreManagedState(Bundle savedInstanceState, CustomManagedFragment.StateFlags stateFlags) {
        super.onRestoreManagedState(savedInstanceState, stateFlags);

        this.setScreenTracking(true, "Agenda");

        findViews();

        // Only a fresh start jumps to today; a restored screen does not.
        loadAgendaAsync(! stateFlags.restored);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position counts the list's header views, so they are subtracted to get
                // the adapter index.
                int itemPosition = position - listView.getHeaderViewsCount();
                AgendaItem item = (AgendaItem) adapter.getItem(itemPosition);

                // Only rows carrying a yahrzeit record open the editor; other taps do nothing.
                if (item.event.yahrzeit != null) {
                    Bundle bundle = new Bundle();

                    // The editor receives the record as a bundle under ARG_KEY_ITEM.
                    bundle.putBundle("ARG_KEY_ITEM", item.event.yahrzeit.toBundle());

                    pushFragmentClass(LuachEventEditFragment.class, bundle);
                }
            }
        });
    }

    private void findViews() {
        listView = (StickyDragListView) findViewByIdSafe(AppResources.Id.listView);
        loadingView = (ProgressBar) findViewByIdSafe(AppResources.Id.listLoading);
    }

    @Override
    protected View onCreateManagedView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(AppResources.Layout2.fragment_agenda, container, false);
    }

    /**
     * One agenda row: an event plus its day's secular and Hebrew date text. toString returns the
     * title, which is the text the search filter matches.
     */
    public class AgendaItem {
        public String secularDate;
        public String hebrewDate;
        public DayCell.CalendarEvent event;
        public Date date;
        public boolean isToday;

        @Override public String toString() {
            return event.title;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(AppResources.Menu2.menu_fragment_agenda, menu);

        MenuItem searchMenuItem = menu.findItem(AppResources.Id.action_search);

        final SearchView search = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        // Stops the keyboard from taking over the full screen in landscape while searching.
        search.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // When the menu is rebuilt with a filter already active, the search box is reopened with
        // that text without submitting it again, and focus is dropped.
        if (adapter != null && ! TextUtils.isEmpty(adapter.filterText)) {
            search.setQuery(adapter.filterText, false);
            search.setIconified(false);
            search.clearFocus();
        }

        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search.clearFocus();

                AlertHelper.hideKeyboard(activity);

                // True marks the submit as handled; filtering already happened as the text
                // changed.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Filters on every keystroke; until the first load creates the adapter, typed text
                // is ignored.
                if (query != null && adapter != null) {
                    adapter.getFilter().filter(query);
                }

                return true;
            }
        });

        search.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                search.clearFocus();

                AlertHelper.hideKeyboard(activity);

                // False lets the SearchView go on with its own close handling.
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == AppResources.Id.menu_today) {
            // The Today item scrolls with animation, unlike the jump after the first load.
            scrollToToday(true);
            return true;
        } else if (item.getItemId() == AppResources.Id.menu_custom_events) {
            pushFragmentClass(LuachEventsFragment.class, null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds the full list in items and the shown subset in filteredItems; filterText keeps the
     * last search, so a rebuilt list is filtered the same way.
     */
    private class AgendaAdapter extends ReorderListAdapter implements Filterable {
        private CharSequence filterText;
        private List filteredItems;
        private ArrayList items;
        private Filter filter;

        public AgendaAdapter(int v) {
            super(v);
        }

        @Override
        public long getHeaderId(int position) {
            // Rows with the same secular date text share a header id, so consecutive events of one
            // day sit under one sticky header.
            return ((AgendaItem) getItem(position)).secularDate.hashCode();
        }

        private void refreshList() {
            super.swapItems(filteredItems);

            // Today's index is recomputed each time the shown list changes, since filtering shifts
            // row positions.
            findTodayPosition();
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            // Inflates only when no recycled view is offered; otherwise the given view is rebound
            // to the new row.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(AppResources.Layout2.item_header_agenda, parent, false);
            }

            ((HeaderViewHolder) ViewBinder.getOrCreate(
                    HeaderViewHolder::new
                    , activity
                    , AgendaFragment.this
                    , convertView)).bindItem((AgendaItem) getItem(position));

            return convertView;
        }

        public void setItems(ArrayList<AgendaItem> items) {

            this.items = items;

            // Shows the list unfiltered until any pending filter publishes its result.
            filteredItems = items;

            // Once any search has run, filterText is non-null, even for an empty query. A reloaded
            // list is then filtered again asynchronously; otherwise it is shown at once.
            if (filterText != null) {
                getFilter().filter(filterText);
            } else {
                refreshList();
            }
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int type) {
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(AppResources.Layout2.item_list_schedule, parent, false);
            }

             ((ScheduleViewHolder) ViewBinder.getOrCreate(
                     ScheduleViewHolder::new
                     , activity
                     , AgendaFragment.this
                     , convertView)).bindItem((AgendaItem) getItem(position));

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they change whenever filtering changes the list.
            return position;
        }

        @Override
        public Filter getFilter() {
            // Created once and reused, so every query goes through the same filter.
            if (filter != null) {
                return filter;
            }

            filter = new Filter() {

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // NOTE: this function is *always* called from the UI thread.
                    filteredItems = (List<AgendaItem>) results.values;

                    refreshList();
                }

                @Override
                protected Filter.FilterResults performFiltering(CharSequence constraint) {
                    // Stored here so setItems can reapply the last query after a reload.
                    filterText = constraint;

                    // NOTE: this function is *always* called from a background thread
                    FilterResults results = new FilterResults();
                    ArrayList<AgendaItem> FilteredArrList = new ArrayList();

                    // Matching is a case-insensitive substring test on the title, and rows keep
                    // their date order. Example: query "Pur" becomes "pur" and keeps a title
                    // "Purim"; an empty query keeps every row, since every string contains the
                    // empty string.
                    String filterString = constraint.toString().toLowerCase(Locale.getDefault());

                    // Before the first setItems there is no full list, so the result is empty.
                    if (items != null) {
                        for (AgendaItem item : (ArrayList<AgendaItem>) items) {
                            String val = item.toString().toLowerCase(Locale.getDefault());

                            if (val.contains(filterString)) {
                                FilteredArrList.add(item);
                            }
                        }
                    }

                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList;

                    return results;
                }
            };

            return filter;
        }
    }

    private void scrollToToday(final boolean animate) {
        if (todayPosition == null) {
            return;
        }

        // Copied to a final local so the posted runnable uses this value even if todayPosition
        // changes before it runs.
        final int position = this.todayPosition;

        // Posted so the scroll runs after the list has laid out its new rows.
        listView.post(new Runnable() {
            @Override public void run() {
                if (animate) {
                    // Both branches put the row at the very top, with zero offset.
                    listView.smoothScrollToPositionFromTop(position, 0);
                } else {
                    listView.setSelectionFromTop(position, 0);
                }
            }
        });
    }

    private void loadAgendaAsync(final boolean animate) {
        // The spinner appears only for the first load; a reload leaves the old list visible until
        // the new items arrive.
        if (adapter == null) {
            loadingView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                buildAgenda();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                loadingView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);

                super.onPostExecute(result);

                // buildAgenda has created the adapter by now, since doInBackground finishes before
                // this runs.
                adapter.setItems(items);

                // The flag decides whether to jump to today at all; that jump is never animated.
                if (animate) {
                    scrollToToday(false);
                }
            }
        }).execute(new Void[]{null});
    }

    private void buildAgenda() {
        // Runs on the background thread. Only rows not marked deleted are loaded, and the cursor
        // is closed once they are mapped.
        Cursor sqlCursor = activity.getContentResolver().query(DramebexTable.luach.getUri(), null, "isDeleted = 0", null, null);

        luachEntries = BaseModel.listFromCursor(HebrewDateRecord.class, sqlCursor);

        sqlCursor.close();

        todayCalendar = CalendarFactory.now();

        Calendar calendar = CalendarFactory.now();

        // The walk starts one year back and stops before the same moment one year ahead: roughly
        // 730 days, one DayCell each.
        calendar.add(Calendar.YEAR, -1);

        Calendar endCalendar = CalendarFactory.now();

        endCalendar.add(Calendar.YEAR, 1);

        // One HebrewCalendarDate is reused for every day; its date text is copied into each row
        // before the next day moves it.
        HebrewCalendarDate hebrewDate = DramebexSettings.buildCalendarOptions(activity);

        // Made once and kept across reloads; loadAgendaAsync uses a null adapter to tell the first
        // load from a reload.
        if (adapter == null) {
            adapter = new AgendaAdapter(0);
        }

        // The list view may only be touched on the UI thread, so attaching the adapter is posted
        // there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listView.setDragNDropAdapter(adapter);
            }
        });

        // A new list for each build, so the adapter's current rows are untouched until setItems
        // swaps them in.
        items = new ArrayList<>();

        while (calendar.before(endCalendar)) {
            hebrewDate.setFromCalendar(calendar);

            // Today is matched by year and day of year, ignoring the time of day.
            boolean isToday = calendar.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == todayCalendar.get(Calendar.DAY_OF_YEAR);

            DayCell dayCell = new DayCell();

            dayCell.setActivity(activity);

            dayCell.loadEvents(activity, hebrewDate, luachEntries);

            for (DayCell.CalendarEvent event : (ArrayList<DayCell.CalendarEvent>) dayCell.getEvents()) {
                AgendaItem item = new AgendaItem();

                item.secularDate = dayCell.secularDate;
                // DayCell keeps no Hebrew date text: it is taken from the calendar date of the day.
                item.hebrewDate = DramebexSettings.isHebrewOverride(activity) ? hebrewDate.getHebrewDateString() : hebrewDate.getDateString();
                item.event = event;
                item.date = dayCell.date;

                // Today's rows keep every event DayCell reports; on other days only the four
                // listed types are kept and the rest are dropped.
                if (isToday) {
                    item.isToday = true;
                    items.add(item);
                } else if (AppUtils.nullSafeEquals(event.eventType, "Yahrzeit")) {
                    items.add(item);
                } else if (AppUtils.nullSafeEquals(event.eventType, "Anniversary")) {
                    items.add(item);
                } else if (AppUtils.nullSafeEquals(event.eventType, "Birthday")) {
                    items.add(item);
                } else if (AppUtils.nullSafeEquals(event.eventType, "Holiday")) {
                    items.add(item);
                }
            }

            // Advances one calendar day; Calendar carries the change into the next month or year.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private void findTodayPosition() {
        // Reset first, so a search that finds nothing leaves no stale index.
        todayPosition = null;

        if (adapter == null || todayCalendar == null) {
            return;
        }

        Calendar itemCalendar = CalendarFactory.now();
        int count = adapter.getCount();

        for (int i = 0; i < count; i++) {
            AgendaItem item = (AgendaItem) adapter.getItem(i);

            itemCalendar.setTime(item.date);

            // Rows are in date order, so the first row on today's date, or after today's instant,
            // wins. Example: if the filter hides today's rows, the next later event is chosen; if
            // every row is earlier, the index stays null.
            if ((itemCalendar.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR) && itemCalendar.get(Calendar.DAY_OF_YEAR) == todayCalendar.get(Calendar.DAY_OF_YEAR))
            || itemCalendar.after(todayCalendar)) {
                todayPosition = i;
                break;
            }
        }
    }

    @Override
    public String getSubtitleText(Context context) {
        return context.getString(AppResources.StringIds.agenda);
    }

    @Override
    public String getScreenName() {
        return "DramebexLib - Agenda";
    }

    /**
     * Binds a sticky header: both date texts and the today marker.
     */
    public static class HeaderViewHolder extends ViewBinder {
        private TextView secularDateView;
        private TextView hebrewDateView;
        private View todayIndicator;

        @Override protected void bind(Activity activity, BaseFragment owner, View contentView) {
            super.bind(activity, owner, contentView);

            findViews();
        }

        private void findViews() {
            secularDateView = (TextView) findView(AppResources.Id.tv_date_secular);
            hebrewDateView = (TextView) findView(AppResources.Id.tv_heb);
            todayIndicator = findView(AppResources.Id.today_indicator);
        }

        public void bindItem(AgendaItem item) {
            secularDateView.setText(item.secularDate);
            hebrewDateView.setText(item.hebrewDate);
            // The marker shows only on rows built for today.
            todayIndicator.setVisibility(item.isToday ? View.VISIBLE : View.GONE);
        }
    }

    public static class ScheduleViewHolder extends ViewBinder {
        private ImageView circleView;
        private TextView descView;
        private ImageView arrowView;

        @Override protected void bind(Activity activity, BaseFragment owner, View contentView) {
            super.bind(activity, owner, contentView);

            findViews();
        }

        private void findViews() {
            circleView = (ImageView) findView(AppResources.Id.iv_circle);
            descView = (TextView) findView(AppResources.Id.tv_desc);
            arrowView = (ImageView) findView(AppResources.Id.iv_arrow);
        }

        public void bindItem(AgendaItem item) {
            descView.setText(item.event.title);

            // Yahrzeit, anniversary and birthday rows get a coloured dot and an arrow, and
            // holidays a dot without an arrow. Any other type, which only today's rows can hold,
            // shows neither.
            if (AppUtils.nullSafeEquals(item.event.eventType, "Yahrzeit")) {
                arrowView.setVisibility(View.VISIBLE);
                circleView.setVisibility(View.VISIBLE);
                circleView.setImageResource(AppResources.DrawableIds.green_circle);
            } else if (AppUtils.nullSafeEquals(item.event.eventType, "Anniversary")) {
                arrowView.setVisibility(View.VISIBLE);
                circleView.setVisibility(View.VISIBLE);
                circleView.setImageResource(AppResources.DrawableIds.light_blue_circle);
            } else if (AppUtils.nullSafeEquals(item.event.eventType, "Birthday")) {
                arrowView.setVisibility(View.VISIBLE);
                circleView.setVisibility(View.VISIBLE);
                circleView.setImageResource(AppResources.DrawableIds.pink_circle);
            } else if (AppUtils.nullSafeEquals(item.event.eventType, "Holiday")) {
                arrowView.setVisibility(View.GONE);
                circleView.setVisibility(View.VISIBLE);
                circleView.setImageResource(AppResources.DrawableIds.blue_circle);
            } else {
                arrowView.setVisibility(View.GONE);
                circleView.setVisibility(View.GONE);
            }
        }
    }
}
