/*
 * Shows a one-month calendar grid for a learning plan inside a flexible-adapter list and publishes
 * the day the user picks through a shared MutableLiveData. CalendarItem holds the plan and hands
 * it to its CalendarViewHolder. The holder keeps the shown month, the selected day and the plan,
 * and rebuilds the grid in renderMonth whenever the navigation buttons, the date picker or a new
 * plan change them. Each day is a DayCell that loads the plan's items for its date, draws a status
 * icon and reports clicks back to the holder. The holder's select method then moves the highlight
 * and posts a CalendarState with that day and its items.
 */
package adapters;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.dormedex.digitallibrary.LearningPlanShowFragment.CalendarState;

import app.model2.LearningPlan;
import app.model2.LearningPlanItem;
import app.ui.binding.ControlBarBinding;
import app.ui.binding.InfoRowBinding;

import hebrew.calendar.CalendarFactory;
import hebrew.calendar.HebrewCalendarDate;

import R.AppUtils;
import R.DateFormats;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import com.zenrirex.jewishutil.HebrewDatePickerDialog;
import com.zenrirex.siddurlib.DramebexSettings;

public class CalendarItem extends AbstractFlexibleItem {

    /**
     * Shared with every holder this item creates; the holder reads it to pick the month to open on
     * and posts the chosen day into it.
     */
    private final MutableLiveData<CalendarState> selection;
    private LearningPlan book;
    /**
     * The last holder created, kept so setBook can redraw an on-screen grid without waiting for
     * the adapter to rebind.
     */
    private CalendarViewHolder holder;

    public CalendarItem(LearningPlan book, MutableLiveData<CalendarState> selection) {
        this.book = book;
        this.selection = selection;
    }

    @Override
    public int getLayoutRes() {
        return 2131492933;
    }

    /**
     * Any CalendarItem equals any other regardless of its plan, so the adapter treats a
     * replacement instance as the same row.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof CalendarItem;
    }

    @Override
    public CalendarViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        // The holder is not selectable in the adapter's sense; day selection is handled inside the
        // holder itself.
        return holder = new CalendarViewHolder(view, adapter, false, selection);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bind(adapter, (CalendarViewHolder) holder, position, payloads);
    }

    /**
     * Normal binds pass force false, so the grid is only rebuilt when bindBook finds that the
     * month or the plan changed.
     */
    public void bind(FlexibleAdapter adapter, CalendarViewHolder holder, int position, List payloads) {
        holder.bindBook(book, false);
    }

    /**
     * Passes force true so the grid is rebuilt even when the month and plan id are unchanged,
     * letting changed items and completion icons show.
     */
    public void setBook(LearningPlan book) {
        this.book = book;
        if (holder != null) {
            holder.bindBook(book, true);
        }
    }

    public static class CalendarViewHolder extends FlexibleViewHolder {

        private final ControlBarBinding binding;
        private final MutableLiveData<CalendarState> selectionLive;
        /**
         * Month to show and the source of the title; renderMonth builds the grid from it only when
         * no day is selected.
         */
        private Date date;
        private LearningPlan cellBook;
        /**
         * Day chosen in the grid. When set, renderMonth builds that day's month and re-selects the
         * cell with the same day of month; null means no cell is selected.
         */
        private Date selectedDate;
        /**
         * These four fields are filled by renderMonth from the Hebrew date of the month's first
         * and last day for the range caption; the two Day fields hold the Hebrew year, not a day.
         */
        private String startMonth;
        private String startDay;
        private String endMonth;
        private String endDay;
        /**
         * Cell currently drawn as selected, so select can clear its look before highlighting a new
         * one.
         */
        private DayCell selectedCell;
        /**
         * Items last posted to the LiveData, compared in select to skip a repeat post for the same
         * day.
         */
        private ArrayList<LearningPlanItem> postedItems;

        /**
         * Wires the navigation controls: imageButton2 goes back a month, imageButton1 forward, the
         * layout opens the date picker, and textView2, textView3 and textView1 jump to the first
         * item, today and the last item. Each handler updates date and selectedDate, then calls
         * refresh.
         */
        public CalendarViewHolder(View itemView, FlexibleAdapter adapter, boolean selectable, MutableLiveData<CalendarState> liveData) {
            super(itemView, adapter, selectable);
            binding = ControlBarBinding.bind(itemView);
            binding.imageButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPrevMonthClick(v);
                }
            });
            binding.imageButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNextMonthClick(v);
                }
            });
            binding.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPickDateClick(v);
                }
            });
            binding.textView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFirstEventClick(v);
                }
            });
            binding.textView3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTodayClick(v);
                }
            });
            binding.textView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLastEventClick(v);
                }
            });
            this.selectionLive = liveData;
        }

        /**
         * Rebuilds every row for the month of selectedDate, or of date when nothing is selected,
         * then sets the Hebrew range caption and the month title. Cells run Sunday first. For
         * example, a 30-day month whose 1st is a Wednesday has DAY_OF_WEEK 4, so it gets three
         * blank cells and then rows holding days 1–4, 5–11, 12–18, 19–25 and 26–30.
         */
        private void renderMonth() {
            final Context context = binding.getRoot().getContext();
            Calendar today = CalendarFactory.now();
            LayoutInflater inflater = LayoutInflater.from(context);
            TableLayout calendarView = binding.tableLayout;

            GregorianCalendar mCal = new GregorianCalendar();
            // Stays null when no day is selected, so the loop re-selects no cell.
            Integer selectedDayOfMonth = null;

            if (selectedDate != null) {
                mCal.setTime(selectedDate);
                selectedDayOfMonth = mCal.get(Calendar.DAY_OF_MONTH);
            } else {
                mCal.setTime(date);
            }

            HebrewCalendarDate hCal = DramebexSettings.getHebrewCalendarDate(context);
            // Starting on day 1 lets mCal walk the month one day per cell below; DAY_OF_WEEK read
            // next is the column of the 1st.
            mCal.set(Calendar.DAY_OF_MONTH, 1);
            int dayOfWeek = mCal.get(Calendar.DAY_OF_WEEK);
            int lastDay = mCal.getActualMaximum(Calendar.DAY_OF_MONTH);
            // This is 7 for the Gregorian calendar; a row is closed once cellNumber passes it.
            int daysInWeek = mCal.getActualMaximum(Calendar.DAY_OF_WEEK);

            // cellNumber is the 1-based column in the current row and is reset to 1 after each
            // row.
            int cellNumber = 1;
            // Old cells are dropped, and every render inflates fresh DayCell views.
            calendarView.removeAllViews();
            boolean firstWeek = true;
            // day is advanced only inside the inner loop, so rows keep being added until every day
            // of the month has a cell.
            for (int day = 1; day <= lastDay; ) {
                TableRow row = new TableRow(context);
                if (firstWeek) {
                    // Empty cells before the first day of the month
                    for (int i = 1; i < dayOfWeek; i++) {
                        TextView view = new TextView(context);
                        row.addView(view);
                        cellNumber++;
                    }
                    firstWeek = false;
                }
                for (; cellNumber <= daysInWeek && day <= lastDay; cellNumber++) {
                    View v = inflater.inflate(2131493032, row, false);

                    // The same Hebrew date object is reused for every cell, so each DayCell must
                    // take what it needs from it during bind.
                    hCal.setFromCalendar(mCal);

                    // Captions come from the first and last day only; lastDay is at least 28, so
                    // the two branches never fall on the same day.
                    if (day == 1) {
                        startMonth = hCal.getMonthNameEnglish();
                        startDay = Integer.toString(hCal.year);
                    } else if (day == lastDay) {
                        endMonth = hCal.getMonthNameEnglish();
                        endDay = Integer.toString(hCal.year);
                    }

                    // highlight marks today. isFuture is true for today and later days, and
                    // DayCell uses it to tint icons of days with no completed item.
                    boolean highlight = mCal.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                            mCal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
                    boolean isFuture = (!highlight && mCal.get(Calendar.YEAR) > today.get(Calendar.YEAR)) ||
                            (mCal.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                             mCal.get(Calendar.DAY_OF_YEAR) >= today.get(Calendar.DAY_OF_YEAR));
                    DayCell calendarDay = new DayCell(v);
                    calendarDay.bind(this, mCal, hCal, highlight, isFuture, cellBook);
                    // mCal was built from selectedDate, so matching the day of month re-selects
                    // exactly the chosen date; select only re-posts if the day or its items
                    // differ.
                    if (selectedDayOfMonth != null && mCal.get(Calendar.DAY_OF_MONTH) == selectedDayOfMonth) {
                        select(calendarDay);
                    }

                    row.addView(v);
                    day++;
                    // Advances the Gregorian cursor; the next cell's setFromCalendar moves the
                    // Hebrew date along with it.
                    mCal.add(Calendar.DATE, 1);
                }
                cellNumber = 1;
                calendarView.addView(row);
            }

            // If any caption part is still null, the caption is cleared rather than showing the
            // text "null".
            if (startMonth != null && startDay != null && endMonth != null && endDay != null) {
                binding.textView5.setText(startMonth + " " + startDay + " / " + endMonth + " " + endDay);
            } else {
                binding.textView5.setText("");
            }
            DateFormat monthYearFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
            // The title is formatted from date, not selectedDate; the navigation paths either set
            // both to the same day or clear selectedDate.
            binding.textView4.setText(monthYearFormat.format(date));

            // With no selection, the highlight is cleared and a null day is posted, so observers
            // see nothing selected for this month.
            if (selectedDate == null) {
                select(null);
            }
        }

        private void onPrevMonthClick(View v) {
            goToPrevMonth();
        }

        private void onNextMonthClick(View v) {
            goToNextMonth();
        }

        private void onPickDateClick(View v) {
            showDatePicker();
        }

        private void onFirstEventClick(View v) {
            selectFirstEvent();
        }

        private void onTodayClick(View v) {
            selectToday();
        }

        private void onLastEventClick(View v) {
            selectLastEvent();
        }

        /**
         * Jumps to the date of the last element in the plan's item list. Nothing happens for an
         * empty list or an item without scheduledDate; if getDate returns null, the grid is
         * redrawn with the old dates.
         */
        private void selectLastEvent() {
            ArrayList<LearningPlanItem> items = cellBook.getItems();
            if (AppUtils.sizeOf(items) > 0) {
                LearningPlanItem lastItem = items.get(items.size() - 1);
                if (lastItem.scheduledDate != null) {
                    Context context = binding.getRoot().getContext();
                    Date itemDate = lastItem.getDate(context);
                    if (itemDate != null) {
                        date = itemDate;
                        selectedDate = date;
                    }
                    refresh();
                }
            }
        }

        /**
         * Works like selectLastEvent, but takes the first element of the plan's item list.
         */
        private void selectFirstEvent() {
            ArrayList<LearningPlanItem> items = cellBook.getItems();
            if (AppUtils.sizeOf(items) > 0) {
                LearningPlanItem firstItem = items.get(0);
                if (firstItem.scheduledDate != null) {
                    Context context = binding.getRoot().getContext();
                    Date itemDate = firstItem.getDate(context);
                    if (itemDate != null) {
                        date = itemDate;
                        Calendar c = Calendar.getInstance();
                        c.setTime(date);
                        selectedDate = date;
                    }
                    refresh();
                }
            }
        }

        /**
         * Shows the current month with today both shown and selected.
         */
        private void selectToday() {
            date = new Date();
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            selectedDate = date;
            refresh();
        }

        private void refresh() {
            renderMonth();
        }

        /**
         * Setting day 1 before adding a month keeps the result on the 1st of the next month, so 31
         * January moves to 1 February. Clearing selectedDate makes the new month open with no cell
         * selected and a null day posted.
         */
        private void goToNextMonth() {
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.add(Calendar.MONTH, 1);
            date = c.getTime();
            selectedDate = null;
            refresh();
        }

        /**
         * Mirror of goToNextMonth, stepping back one month from the 1st.
         */
        private void goToPrevMonth() {
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.add(Calendar.MONTH, -1);
            selectedDate = null;
            date = c.getTime();
            refresh();
        }

        /**
         * Opens a HebrewDatePickerDialog at the selected day, or at date when none is selected.
         * The chosen day becomes both date and selectedDate, so it is highlighted after the
         * redraw.
         */
        private void showDatePicker() {
            final Context context = binding.getRoot().getContext();
            DatePickerDialog.OnDateSetListener datePickerDialogTheme = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // monthOfYear is zero-based like Calendar.MONTH, so it is stored without
                    // adjustment; the time of day comes from the current clock.
                    Calendar mCal = Calendar.getInstance();
                    mCal.set(Calendar.YEAR, year);
                    mCal.set(Calendar.MONTH, monthOfYear);
                    mCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    date = mCal.getTime();
                    selectedDate = date;
                    refresh();
                }
            };

            Calendar mCal = Calendar.getInstance();
            if (selectedDate != null) {
                mCal.setTime(selectedDate);
            } else {
                mCal.setTime(date);
            }
            int year = mCal.get(Calendar.YEAR);
            int month = mCal.get(Calendar.MONTH);
            int day = mCal.get(Calendar.DAY_OF_MONTH);
            HebrewDatePickerDialog datePickerDialog = new HebrewDatePickerDialog(context, datePickerDialogTheme, year, month, day, false,
                    true, DramebexSettings.isInIsrael(context),
                    DramebexSettings.isInJerusalem(context),
                    DramebexSettings.isPronunciationSet(context),
                    DramebexSettings.isHebrewOverride(context),
                    null);
            datePickerDialog.show();
        }

        /**
         * Moves the selection look to the given cell, or clears it for null, and mirrors the
         * choice into the LiveData. The field selectedDate is only updated for a non-null cell;
         * the local of the same name is the value that gets posted.
         */
        private void select(DayCell selected) {
            Context context = binding.getRoot().getContext();
            if (selectedCell != null) {
                selectedCell.setHighlighted(context, false);
            }
            selectedCell = selected;
            Date selectedDate = null;
            ArrayList<LearningPlanItem> items = null;
            if (selected != null) {
                selected.setHighlighted(context, true);
                this.selectedDate = selected.getGregorianDate();
                selectedDate = selected.gregorianDate;
                items = selected.events;
            }
            if (selectionLive != null) {
                CalendarState s = selectionLive.getValue();
                // Posting is skipped only when the same day with the same items is already
                // published, so re-rendering the same selection does not notify observers again. A
                // null selection is always posted.
                if (s == null ||
                        selectedDate == null ||
                        s.date == null ||
                        !DateFormats.isSameDay(s.date, selectedDate) ||
                        !items.equals(postedItems)) {
                    postedItems = items;
                    selectionLive.postValue(new CalendarState(selectedDate, items));
                }
            }
        }

        /**
         * Clicks on the cell that is already selected are ignored. isHighlighted reads the
         * selected state set by setHighlighted, not the today flag.
         */
        void onCellClicked(DayCell cell) {
            if (!cell.isHighlighted()) {
                select(cell);
            }
        }

        /**
         * Syncs the holder with the published state and the given plan, and redraws only when
         * needed. For example, a first bind with an empty LiveData sets candidateDate to now;
         * show_dates is true because date is null, the current month is drawn, and select(null)
         * posts an empty selection. A later bind whose state has a null date keeps date and
         * redraws only if the plan id differs or force is set. selectionLive is read here without
         * a null check, so this needs a non-null LiveData.
         */
        public void bindBook(LearningPlan book, boolean force) {
            CalendarState cs = selectionLive.getValue();
            Date candidateDate = null;
            if (cs != null) {
                candidateDate = cs.date;
            }
            // Falls back to today only on the first bind, when there is neither a published day
            // nor a shown month.
            if (candidateDate == null && date == null) {
                candidateDate = new Date();
            }
            // Redraw when no month has been shown, the published day differs from the shown one,
            // no plan is bound yet, or the plan id changed.
            boolean show_dates = date == null ||
                    (candidateDate != null && !DateFormats.isSameDay(date, candidateDate)) ||
                    cellBook == null ||
                    !AppUtils.nullSafeEquals(cellBook.learningPlanId, book.learningPlanId);
            if (candidateDate != null) {
                date = candidateDate;
            }
            if (selectionLive != null && selectionLive.getValue() != null && selectionLive.getValue().date != null) {
                selectedDate = selectionLive.getValue().date;
            }
            // Assigned only after show_dates is computed, because the comparison needs the
            // previous plan.
            cellBook = book;
            if (show_dates || force) {
                refresh();
            }
        }
    }

    /**
     * One day of the grid, wrapping an inflated cell view. bind fills the Gregorian and Hebrew day
     * numbers, loads the plan's items for that date and picks an icon and tint; setHighlighted
     * then toggles the selected look.
     */
    public static class DayCell {
        private final InfoRowBinding binding;
        private CalendarViewHolder holder;
        public String hebrewMonth;
        public String hebrewDay;
        public String weekdayName;
        public String dateText;
        /**
         * Whether this day is today, as passed in by renderMonth; the selection state is kept in
         * the view instead (see isHighlighted).
         */
        private boolean highlighted;
        public Date gregorianDate;
        /**
         * The plan's items on this day, filled by loadDay and posted with the selection.
         */
        private ArrayList<LearningPlanItem> events;
        // Past day with no completed items; its icon tint follows the selection state
        private boolean hasHolidayTint;

        public DayCell(View view) {
            binding = InfoRowBinding.bind(view);
        }

        private void onCellClick(View v) {
            holder.onCellClicked(this);
        }

        /**
         * loadDay has to run before the icon block because it fills events. For example, two
         * completed items and one open item choose the middle icon and the mixed tint. Only a day
         * that is neither today nor future and has no completed item reaches the last branch and
         * sets hasHolidayTint.
         */
        public void bind(CalendarViewHolder holder, Calendar mCal, HebrewCalendarDate hebrewDate,
                         boolean highlighted, boolean isFuture, LearningPlan book) {
            final Context context = binding.getRoot().getContext();
            this.holder = holder;
            this.highlighted = highlighted;
            if (this.highlighted) {
                binding.divider.setVisibility(View.VISIBLE);
            } else {
                binding.divider.setVisibility(View.INVISIBLE);
            }

            binding.valueText.setText(Integer.toString(mCal.get(Calendar.DAY_OF_MONTH)));
            binding.titleText.setText(hebrewDate.getDayNumeral());
            binding.infoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCellClick(v);
                }
            });
            loadDay(context, hebrewDate, book);
            ImageView icon = binding.icon;
            // Reset on every bind so setHighlighted only recolours icons that received the
            // past-day tint.
            hasHolidayTint = false;
            if (events.size() == 0) {
                icon.setVisibility(View.INVISIBLE);
            } else {
                icon.setVisibility(View.VISIBLE);
                int complete = 0;
                int incomplete = 0;
                for (LearningPlanItem item : events) {
                    if (item.isCompleted()) {
                        complete++;
                    } else {
                        incomplete++;
                    }
                }
                // Icon shows whether all, some or none of the day's items are completed
                if (incomplete == 0) {
                    icon.setImageResource(2131230977);
                } else if (complete > 0) {
                    icon.setImageResource(2131230976);
                } else {
                    icon.setImageResource(2131230975);
                }

                // The order of checks matters: mixed completion wins, then all completed, then
                // today, then future days; what remains are past days with no completed item.
                if (complete > 0 && incomplete > 0) {
                    ImageViewCompat.setImageTintList(icon, ContextCompat.getColorStateList(context, 2131099789));
                } else if (incomplete == 0) {
                    ImageViewCompat.setImageTintList(icon, ContextCompat.getColorStateList(context, 2131099692));
                } else if (highlighted) {
                    ImageViewCompat.setImageTintList(icon, ContextCompat.getColorStateList(context, 2131099807));
                } else if (isFuture) {
                    ImageViewCompat.setImageTintList(icon, ContextCompat.getColorStateList(context, 2131099806));
                } else {
                    hasHolidayTint = true;
                    ImageViewCompat.setImageTintList(icon, ContextCompat.getColorStateList(context, 2131099808));
                }
            }
        }

        public Date getGregorianDate() {
            return gregorianDate;
        }

        public boolean isHighlighted() {
            return binding.infoLayout.isSelected();
        }

        /**
         * gregorianDate comes from the Hebrew date's own calendar, which renderMonth set from this
         * cell's Gregorian day, so both describe the same day.
         */
        public void loadDay(Context context, HebrewCalendarDate hebrewDate, LearningPlan book) {
            hebrewMonth = hebrewDate.getHebrewDateString();
            hebrewDay = hebrewDate.getDateString();
            gregorianDate = hebrewDate.calendar.getTime();
            Date theDate = gregorianDate;
            DateFormat dateFormat = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault());

            // Hebrew weekday names are used unless the override setting is on, which selects
            // English names. A dayOfWeek outside 1–7 gives an empty name.
            if (!DramebexSettings.isHebrewOverride(context)) {
                switch (hebrewDate.dayOfWeek) {
                    case 1:
                        weekdayName = "יום ראשון"; // Sunday
                        break;
                    case 2:
                        weekdayName = "יום שני"; //Monday
                        break;
                    case 3:
                        weekdayName = "יום שלישי"; //Tuesday
                        break;
                    case 4:
                        weekdayName = "יום רביעי"; //Wednesday
                        break;
                    case 5:
                        weekdayName = "יום חמישי"; //Thursday
                        break;
                    case 6:
                        weekdayName = "יום ששי"; //Friday
                        break;
                    case 7:
                        weekdayName = "שבת"; // Saturday
                        break;
                    default:
                        weekdayName = "";
                        break;
                }
            } else {
                switch (hebrewDate.dayOfWeek) {
                    case 1:
                        weekdayName = "Sunday";
                        break;
                    case 2:
                        weekdayName = "Monday";
                        break;
                    case 3:
                        weekdayName = "Tuesday";
                        break;
                    case 4:
                        weekdayName = "Wednesday";
                        break;
                    case 5:
                        weekdayName = "Thursday";
                        break;
                    case 6:
                        weekdayName = "Friday";
                        break;
                    case 7:
                        weekdayName = "Saturday";
                        break;
                    default:
                        weekdayName = "";
                        break;
                }
            }
            dateText = dateFormat.format(theDate);
            // Needs a non-null book; it is the cellBook that renderMonth passes down.
            events = book.getItemsOnDate(context, theDate);
        }

        /**
         * The view's selected flag set here is what isHighlighted reports. Selected cells get
         * white text and divider on a coloured background. The icon tint is swapped, to white or
         * back to the past-day tint, only for cells flagged hasHolidayTint; other tints stay as
         * bind set them.
         */
        public void setHighlighted(Context context, boolean selected) {
            binding.infoLayout.setSelected(selected);
            if (selected) {
                binding.valueText.setTextColor(ContextCompat.getColor(context, android.R.color.white));
                binding.divider.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
                binding.infoLayout.setBackgroundColor(ContextCompat.getColor(context, 2131100506));
                if (hasHolidayTint) {
                    ImageViewCompat.setImageTintList(binding.icon, ContextCompat.getColorStateList(context, android.R.color.white));
                }
            } else {
                binding.valueText.setTextColor(ContextCompat.getColor(context, android.R.color.black));
                binding.divider.setBackgroundColor(ContextCompat.getColor(context, android.R.color.black));
                binding.infoLayout.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                if (hasHolidayTint) {
                    ImageViewCompat.setImageTintList(binding.icon, ContextCompat.getColorStateList(context, 2131099808));
                }
            }
        }
    }
}
