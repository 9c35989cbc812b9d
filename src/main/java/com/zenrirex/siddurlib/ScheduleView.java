/*
 * Builds and drives one month page of the schedule. init wires a ListView whose non-selectable
 * header holds the month grid and whose rows list the selected day's events. loadSchedule then
 * builds the grid in an AsyncTask and attaches it on the main thread. Each grid cell is a DayCell;
 * selecting one, by a click or by the initial or remembered day, marks it, reports its date to the
 * ScheduleFragment and hands its events to ScheduleAdapter, whose first row shows the selected
 * date. Clicking a record event opens its editor, and clicking a daf yomi event sends a local
 * broadcast.
 */
package com.zenrirex.siddurlib;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.AppActivity;
import app.AppConfig;
import hebrew.calendar.CalendarFactory;
import hebrew.calendar.HebrewCalendarDate;
import R.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

class ScheduleView {
    private AppActivity activity;
    private Date centerDate;
    private Date initialDate;
    private View rootView;

    /**
     * The highlighted cell of the current grid. loadSchedule clears it so that a rebuilt grid
     * never deselects a discarded cell.
     */
    private DayCell selectedCell;
    private ScheduleFragment.SchedulePagerAdapter loadListener;
    private ScheduleFragment navigator;
    private FrameLayout headerContainer;
    /**
     * Day of month of the last selection. It is null until a first selection, and once set it
     * takes precedence over initialDate when the grid is rebuilt.
     */
    private Integer selectedDay;
    private ProgressBar loadingIndicator;
    private ListView eventList;
    private ScheduleAdapter adapter;
    /**
     * Filled while the grid is built. The "DayNumber" fields hold the Hebrew year of the first and
     * last day, not a day number.
     */
    private String firstDayNumber;
    private String lastDayNumber;
    private String firstMonthName;
    private String lastMonthName;
    /**
     * Row card colors resolved from the theme in init. The alternate color goes on even list
     * positions.
     */
    int cardBgColor;
    int cardBgColorAlt;

    /**
     * Runs on the AsyncTask's background thread. eventList is passed as the parent only for layout
     * parameters, and the page is not attached here.
     */
    private View buildMonthTable(ArrayList records) {
        Calendar initialDateCal = CalendarFactory.getCalendar();
        if (initialDate != null) initialDateCal.setTime(initialDate);
        Calendar todayDateCal = CalendarFactory.getCalendar();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View page = inflater.inflate(AppResources.Layout2.page_schedule_table, eventList, false);
        TableLayout tableLayout = (TableLayout) page.findViewById(
                AppResources.Id.siddurlib_tableLayout
        );
        GregorianCalendar calendarCurrentDate = new GregorianCalendar();
        calendarCurrentDate.setTime(centerDate);
        // A single HebrewCalendarDate carries the calendar options and is reset for every day.
        // This works because DayCell.bind copies what it needs at once.
        HebrewCalendarDate hebrewDate = DramebexSettings.buildCalendarOptions(activity);

        calendarCurrentDate.set(Calendar.DAY_OF_MONTH, 1);
        // With Calendar's numbering, 1 is Sunday. A month starting on Wednesday (4) gets three
        // empty cells before day 1.
        int firstDay = calendarCurrentDate.get(Calendar.DAY_OF_WEEK);
        int maxDay = calendarCurrentDate.getActualMaximum(Calendar.DAY_OF_MONTH);
        // The actual maximum of DAY_OF_WEEK gives the column count of 7.
        int maxInWeek = calendarCurrentDate.getActualMaximum(Calendar.DAY_OF_WEEK);
        tableLayout.addView(inflater.inflate(AppResources.Layout2.item_schedule_weekday_headers,
                tableLayout, false));
        int day = 1;
        int row = 1;
        // Continuing that example for a 31-day month, the rows hold days 1–4, 5–11, 12–18, 19–25
        // and 26–31.
        while (day <= maxDay) {
            TableRow tableRow = new TableRow(activity);
            int col;
            if (row == 1) {
                for (col = 1; col < firstDay; col++) {
                    // empty cell
                    tableRow.addView(new TextView(activity));
                }
                // Setting row to 0 means later rows skip the padding and start at column 1.
                row = 0;
            } else {
                col = 1;
            }

            while (col <= maxInWeek && day <= maxDay) {
                View cell = inflater.inflate(AppResources.Layout2.item_schedule_cell,
                        tableRow, false);
                hebrewDate.setFromCalendar(calendarCurrentDate);

                // Month name and Hebrew year of the first and last day feed showRangeText.
                if (day == 1) {
                    firstMonthName = hebrewDate.getMonthNameEnglish();
                    firstDayNumber = Integer.toString(hebrewDate.year);
                } else if (day == maxDay) {
                    lastMonthName = hebrewDate.getMonthNameEnglish();
                    lastDayNumber = Integer.toString(hebrewDate.year);
                }

                // Today is matched on year plus day of year, which ignores the time of day.
                boolean isToday = (calendarCurrentDate.get(Calendar.YEAR) == todayDateCal.get(Calendar.YEAR))
                        && (calendarCurrentDate.get(Calendar.DAY_OF_YEAR)) == todayDateCal.get(Calendar.DAY_OF_YEAR);

                final DayCell singleCell = new DayCell();
                singleCell.bind(activity, this, calendarCurrentDate, hebrewDate, isToday, cell, records);
                // A remembered day of month wins over initialDate. Selection is posted to the UI
                // thread because this code runs in the background and selectCell touches views and
                // the adapter.
                if (selectedDay != null) {
                    if (calendarCurrentDate.get(Calendar.DAY_OF_MONTH) == selectedDay) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                selectCell(singleCell);
                            }
                        });
                    }
                } else if (
                        (calendarCurrentDate.get(Calendar.YEAR) == initialDateCal.get(Calendar.YEAR))
                                && (calendarCurrentDate.get(Calendar.DAY_OF_YEAR)) == initialDateCal.get(Calendar.DAY_OF_YEAR)
                        ) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            selectCell(singleCell);
                        }
                    });
                }
                tableRow.addView(cell);
                col++;
                day++;
                // Advancing the shared calendar is safe here because bind has already read it for
                // this cell.
                calendarCurrentDate.add(Calendar.DAY_OF_MONTH, 1);
            }

            tableLayout.addView(tableRow);
        }

        return page;
    }

    private View findView(int resId) {
        return rootView.findViewById(resId);
    }

    /**
     * Shows the progress bar in place of the list and empties the header before the rebuild.
     * records is captured for the background task.
     */
    private void loadSchedule(final ArrayList records) {
        eventList.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);
        selectedCell = null;
        if (headerContainer != null) {
            headerContainer.removeAllViews();
        }

        AsyncTask<Void, Void, View> loadingTask = new AsyncTask<Void, Void, View>() {
            private View buildInBackground(Void... params) {
                // Building off the main thread keeps event calculation for every day of the month
                // from blocking the UI.
                return buildMonthTable(records);
            }

            private void addTableView(View tableView) {
                // onPostExecute runs on the main thread, so the table is attached and the list
                // revealed there. The pager adapter is then asked to refresh.
                headerContainer.addView(tableView);
                loadingIndicator.setVisibility(View.GONE);
                eventList.setVisibility(View.VISIBLE);
                loadListener.refreshCurrentPage();
            }

            @Override
            protected View doInBackground(Void... n) {
                return buildInBackground(n);
            }

            @Override
            protected void onPostExecute(View tableView) {
                addTableView(tableView);
            }
        };
        loadingTask.execute((Void) null);
    }

    /**
     * Deselects the previous cell first so that only one cell stays highlighted. selectedCell must
     * be set before setItems, because the adapter's header row reads it.
     */
    private void selectCell(DayCell cell) {
        if (selectedCell != null) {
            selectedCell.setSelected(false);
        }
        selectedCell = cell;
        selectedCell.setSelected(true);
        // Remembered so that a later rebuild reselects the same day of the month.
        selectedDay = cell.getDayOfMonth();
        navigator.setSelectedDate(cell.date);
        adapter.setItems(cell.getEvents());
    }

    /**
     * Must be the first call, since every other method uses the views, adapter and listeners it
     * sets up. It ends by starting the asynchronous grid build.
     */
    void init(final AppActivity activity, ScheduleFragment navigator, Date centerDate, View rootView,
              Date initialDate, ScheduleFragment.SchedulePagerAdapter loadListener, final ArrayList records) {
        this.rootView = rootView;
        this.activity = activity;
        this.centerDate = centerDate;
        this.initialDate = initialDate;
        this.loadListener = loadListener;
        this.navigator = navigator;

        eventList = (ListView) findView(AppResources.Id.listView1);
        loadingIndicator = (ProgressBar) findView(AppResources.Id.progress_list);

        headerContainer = new FrameLayout(this.activity);
        // The grid container is a list header that cannot be selected, so header positions come
        // before the adapter's own positions.
        eventList.addHeaderView(headerContainer, null, false);
        adapter = new ScheduleAdapter();
        eventList.setAdapter(adapter);
        eventList.setVisibility(View.GONE);
        eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
                // Converts to an adapter position. With one list header, list position 3 becomes
                // adapter position 2, which is items[1]. Adapter position 0 is the date header row
                // and is ignored.
                int calculatedPosition = position - eventList.getHeaderViewsCount();
                if (calculatedPosition == 0) return;

                final DayCell.CalendarEvent selectedEvent = adapter.getItem(calculatedPosition);

                // Record events open LuachEventEditFragment with the record bundled under
                // "ARG_KEY_ITEM".
                if (selectedEvent.yahrzeit != null) {
                    Bundle args = new Bundle();
                    args.putBundle(
                            "ARG_KEY_ITEM",
                            selectedEvent.yahrzeit.toBundle()
                    );
                    navigator.pushFragmentClass(
                            LuachEventEditFragment.class,
                            args
                    );

                } else {
                    // Daf yomi clicks send a local "DRAMEBEX_EVENT" broadcast carrying the raw daf
                    // text and the Talmud type. Other computed events do nothing.
                    if (AppUtils.nullSafeEquals(selectedEvent.eventType, "Daf Yomi")) {
                        Intent intent = new Intent("DRAMEBEX_EVENT");
                        intent.putExtra("event", "daf_yomi_clicked");
                        intent.putExtra("bavli", selectedEvent.dafText);
                        intent.putExtra("talmudType", selectedEvent.talmudType);
                        LocalBroadcastManager.getInstance(ScheduleView.this.activity).sendBroadcast(intent);
                    }
                }
            }
        });

        // The TypedValue is reused, so each color is read out of it before the next
        // resolveAttribute overwrites it.
        TypedValue tv = new TypedValue();
        Resources.Theme theme = activity.getTheme();
        theme.resolveAttribute(AppResources.AttrIds.calendarCardBgColor, tv, true);
        cardBgColor = tv.data;
        theme.resolveAttribute(AppResources.AttrIds.calendarCardBgColorAlt, tv, true);
        cardBgColorAlt = tv.data;
        // Called last because loadSchedule needs the list, progress bar, header container and
        // adapter set above.
        loadSchedule(records);
    }

    void onCellClick(DayCell cell) {
        // A click on the cell that is already selected does nothing.
        if (!cell.isSelected()) {
            selectCell(cell);
        }
    }

    void showRangeText(TextView rangeText) {
        // Shows "firstMonth firstYear / lastMonth lastYear". Before a grid has been built, the
        // fields are null and the text is cleared.
        if (firstMonthName != null && firstDayNumber != null && lastMonthName != null && lastDayNumber != null) {
            rangeText.setText(firstMonthName + " " + firstDayNumber + " / " + lastMonthName + " " + lastDayNumber);
        } else {
            rangeText.setText("");
        }
    }

    private class ScheduleAdapter extends BaseAdapter {
        /**
         * The selected cell's event list, shared with DayCell and not copied. It is null until the
         * first selection.
         */
        private ArrayList items;

        @Override
        public int getCount() {
            // Zero rows before any selection. After that, one date header row plus one row per
            // event, so a day with 3 events gives 4 rows.
            return items == null ? 0 : (1 + items.size());
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int index) {
            // View type 0 is the date header at position 0, and type 1 is an event row.
            return index == 0 ? 0 : 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public DayCell.CalendarEvent getItem(int position) {
            // Shifted by one for the header row, so position 1 maps to items[0]. Position 0 has no
            // item.
            return (DayCell.CalendarEvent) items.get(position - 1);
        }

        void setItems(ArrayList calendarEvents) {
            items = calendarEvents;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = convertView;

            // The header row is inflated fresh each time and filled from selectedCell. That is
            // non-null whenever items exist, because items are only set through selectCell.
            if (position == 0) {
                result = LayoutInflater.from(activity).inflate(
                        AppResources.Layout2.item_header_schedule,
                        parent,
                        false
                );
                TextView heb = (TextView) result.findViewById(AppResources.Id.tv_date_hebrew);
                heb.setText(selectedCell.hebrewMonthYear);

                TextView sec = (TextView) result.findViewById(AppResources.Id.tv_date_secular);
                sec.setText(selectedCell.secularDate);

                TextView hebTop = (TextView) result.findViewById(AppResources.Id.tv_heb_top);
                hebTop.setText(selectedCell.hebrewDay);

                TextView hebBottom = (TextView) result.findViewById(AppResources.Id.tv_heb_bottom);
                hebBottom.setText(selectedCell.weekdayName);

            } else {
                // An event row reuses convertView and keeps its view lookups in a holder stored as
                // the tag.
                if (result == null) {
                    result = LayoutInflater.from(activity).inflate(AppResources.Layout2.item_list_schedule, parent, false);
                }
                ScheduleItemHolder scheduleItem;

                if (result.getTag() == null) {
                    scheduleItem = new ScheduleItemHolder(result);
                    result.setTag(scheduleItem);
                } else {
                    scheduleItem = (ScheduleItemHolder) result.getTag();
                }

                DayCell.CalendarEvent item = getItem(position);
                scheduleItem.descText.setText(item.title);
                // Yahrzeit, Anniversary and Birthday rows show a disclosure arrow and their circle
                // color. Holiday rows show only the blue circle.
                if (AppUtils.nullSafeEquals(item.eventType, "Yahrzeit")) {
                    scheduleItem.arrowImage.setVisibility(View.VISIBLE);
                    scheduleItem.arrowImage.setImageResource(AppResources.DrawableIds.luach_disclosure);
                    scheduleItem.circleImage.setVisibility(View.VISIBLE);
                    scheduleItem.circleImage.setImageResource(AppResources.DrawableIds.green_circle);
                } else if (AppUtils.nullSafeEquals(item.eventType, "Anniversary")) {
                    scheduleItem.arrowImage.setVisibility(View.VISIBLE);
                    scheduleItem.arrowImage.setImageResource(AppResources.DrawableIds.luach_disclosure);
                    scheduleItem.circleImage.setVisibility(View.VISIBLE);
                    scheduleItem.circleImage.setImageResource(AppResources.DrawableIds.light_blue_circle);
                } else if (AppUtils.nullSafeEquals(item.eventType, "Birthday")) {
                    scheduleItem.arrowImage.setVisibility(View.VISIBLE);
                    scheduleItem.arrowImage.setImageResource(AppResources.DrawableIds.luach_disclosure);
                    scheduleItem.circleImage.setVisibility(View.VISIBLE);
                    scheduleItem.circleImage.setImageResource(AppResources.DrawableIds.pink_circle);
                } else if (AppUtils.nullSafeEquals(item.eventType, "Holiday")) {
                    scheduleItem.arrowImage.setVisibility(View.GONE);
                    scheduleItem.circleImage.setVisibility(View.VISIBLE);
                    scheduleItem.circleImage.setImageResource(AppResources.DrawableIds.blue_circle);
                } else if (AppUtils.nullSafeEquals(item.eventType, "Daf Yomi")) {
                    // In the "dormedex" brand, Daf Yomi rows show a Talmud icon in the arrow slot.
                    // Otherwise they show neither image.
                    if (AppConfig.BrandSet.contains("dormedex")) {
                        scheduleItem.arrowImage.setVisibility(View.VISIBLE);
                        scheduleItem.arrowImage.setImageResource(AppResources.DrawableIds.talmud_darkgrey);
                    } else {
                        scheduleItem.arrowImage.setVisibility(View.GONE);
                    }
                    scheduleItem.circleImage.setVisibility(View.GONE);
                } else {
                    scheduleItem.arrowImage.setVisibility(View.GONE);
                    scheduleItem.circleImage.setVisibility(View.GONE);
                }
            }

            // Colors alternate by position: the header at 0 and the even rows get the alternate
            // color, and the odd rows get the normal one.
            if (position % 2 == 0) {
                ((CardView) result.findViewById(AppResources.Id.cardView)).setCardBackgroundColor(cardBgColorAlt);
            } else {
                ((CardView) result.findViewById(AppResources.Id.cardView)).setCardBackgroundColor(cardBgColor);
            }
            return result;
        }



        /**
         * Looks up a row's three child views once, when the row is first inflated.
         */
        private class ScheduleItemHolder {
            private View rowView;
            private ImageView circleImage;
            private TextView descText;
            private ImageView arrowImage;

            ScheduleItemHolder(View view) {
                rowView = view;
                bindViews();
            }

            private void bindViews() {
                circleImage = (ImageView) findView(AppResources.Id.iv_circle);
                descText = (TextView) findView(AppResources.Id.tv_desc);
                arrowImage = (ImageView) findView(AppResources.Id.iv_arrow);
            }

            public View findView(int resId) {
                return rowView.findViewById(resId);
            }
        }
    }
}
