/*
 * Shows schedule pages one month per page and exports Hebrew-calendar notes and personal events
 * for a range of days by e-mail. Each restore reloads the non-deleted luach records into
 * luachEvents, which both the page views and buildDayInfo read. A fresh creation binds the views
 * and builds the pager at the current date; a restore with selectedDate set moves the existing
 * adapter to that date. Export runs from the menu to a bottom sheet, then onExportChoice sets a
 * day count, and exportEvents builds the text with buildExportContent on an io thread and sends it
 * from the main thread. selectedDate is written only by setSelectedDate and anchors the export,
 * the add-event defaults and the picker day.
 */
package com.zenrirex.siddurlib;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import android.app.DatePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zenrirex.app.managed.CustomManagedFragment;
import com.zenrirex.jewishutil.HebrewDatePickerDialog;
import com.viewpagerindicator.TitlePageIndicator;

import app.db.BaseModel;
import app.model.HebrewDateRecord;
import app.dramebex.DramebexTable;
import app.ui.BottomSheetMenuBuilder;
import app.ui.DatePagerAdapter;
import hebrew.calendar.CalendarFactory;
import hebrew.calendar.DafYomiCalculator;
import hebrew.calendar.HebrewCalendarDate;
import hebrew.calendar.SedraCalculator;
import R.AppLog;
import R.AppUtils;
import R.IntentUtils;
import R.StyledTextBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ScheduleFragment extends BaseScreenFragment implements DatePagerAdapter.DateSelectionListener {

    /**
     * pager, titleIndicator and pagerAdapter are set on fresh creation and reused as they are when
     * a restore skips that branch.
     */
    ViewPager pager;
    TitlePageIndicator titleIndicator;
    DatePagerAdapter pagerAdapter;
    /**
     * Last date reported through onDateChanged; each page built afterwards receives it in
     * createView.
     */
    private Date callbackDate;
    private Date selectedDate;

    private TextView locationText;

    /**
     * Replaced on each restore; buildDayInfo reads it on the io thread during an export.
     */
    private ArrayList<HebrewDateRecord> luachEvents;

    @Override
    protected void onRestoreManagedState(Bundle savedInstanceState, CustomManagedFragment.StateFlags stateFlags) {
        super.onRestoreManagedState(savedInstanceState, stateFlags);

        setScreenTracking(true, "Luach and Events");

        // Load the luach events that are not deleted.
        Cursor cursor = activity.getContentResolver().query(DramebexTable.luach.getUri(),
                null, "isDeleted = 0", null, null);
        // Loaded before the restore check so that both branches, and pages created later, see the
        // current records.
        luachEvents = BaseModel.listFromCursor(HebrewDateRecord.class, cursor);
        cursor.close();

        // Views are looked up and the pager created only on a fresh pass; on a restore the fields
        // from the earlier pass are still used.
        if (!stateFlags.restored) {
            pager = (ViewPager) findViewByIdSafe(R.id.pager);
            titleIndicator = (TitlePageIndicator) findViewByIdSafe(R.id.titles);
            locationText = (TextView) findViewByIdSafe(R.id.siddurlib_tv_location);
            findViewByIdSafe(R.id.siddurlib_iv_icon).setVisibility(View.GONE);

            createPager(new Date());

        } else if (selectedDate != null) {

            pagerAdapter.setDate(selectedDate, true, false);
        }
    }

    private void createPager(Date startDate) {

        SimpleDateFormat dateFormat =
                new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

        // Calendar.MONTH with a step of 1 makes each page one month, titled in the "MMMM yyyy"
        // pattern for the default locale.
        pagerAdapter = new SchedulePagerAdapter(Calendar.MONTH, 1, dateFormat, pager, titleIndicator, startDate);
        pagerAdapter.setListener(this);
    }

    @Override
    public View onCreateManagedView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_schedule, container, false);
    }

    private void exportEvents(final int numOfDays) {

        // Build the export content asynchronously, then send it by e-mail.
        Single<StyledTextBuilder> task = Single.fromCallable(() -> buildExportContent(numOfDays));

        // subscribeOn(io) keeps day-by-day calendar work off the main thread, and
        // observeOn(mainThread) brings the result back for the e-mail intent and the busy flag.
        task.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                // Leaving the screen drops the export (onDestroyView disposes it); the host is
                // not left busy.
                .doFinally(() -> getDramebexHost().setBusy(false))
                .subscribe(new SingleObserver<StyledTextBuilder>() {
                    @Override
                    public void onSuccess(StyledTextBuilder requestValue) {
                        sendExport(requestValue);
                    }

                    @Override
                    public void onError(Throwable ex) {
                        getDramebexHost().setBusy(false);
                        AppLog.error("FragmentSchedule", ex);
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposable(disposable);
                        // Busy is set here, before the callable runs; doFinally clears it on
                        // success, error or disposal.
                        getDramebexHost().setBusy(true);
                    }

                    // A plain helper on the observer, not an override; it is called only from
                    // onSuccess.
                    public void sendExport(StyledTextBuilder result) {

                        getDramebexHost().setBusy(false);

                        IntentUtils.sendEmailWithRichText(activity,
                                null,
                                getString(R.string.luach_events_export),
                                result);
                    }
                });
    }

    /**
     * With no selectedDate the builder is returned empty, with no days and no footer.
     */
    private StyledTextBuilder buildExportContent(int numOfDays) {
        StyledTextBuilder finalBody = new StyledTextBuilder();
        ArrayList<DayInfo> dayInfos = new ArrayList<>();

        if (selectedDate == null)
            return finalBody;

        Calendar today = Calendar.getInstance();
        today.setTime(selectedDate);

        // Collect the day infos first, then format them.
        HebrewCalendarDate calendarDate = DramebexSettings.buildCalendarOptions(activity);
        calendarDate.setFromCalendar(today);
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM d yyyy", Locale.getDefault());
        // Walks numOfDays days starting at selectedDate. Example: 7 from a Sunday covers Sunday
        // through Saturday, and days for which buildDayInfo returns null, having no notes and no
        // events, are left out of the output.
        for (int i = 0; i < numOfDays; i++) {
            calendarDate.setFromCalendar(today);
            DayInfo info = buildDayInfo(activity, calendarDate);
            if (info != null)
                dayInfos.add(info);
            // Calendar.add rolls over month and year ends, so 365 days can cross into the next
            // year.
            today.add(Calendar.DAY_OF_MONTH, 1);
        }
        for (DayInfo info : dayInfos) {
            // Each day prints as a bold date line, a bold line of subtitle then title, one dash
            // line per note, and one dash line per personal event.
            finalBody
                    .appendNewlineIfNeeded()
                    .appendBold(format.format(info.date))
                    .appendLine();
            finalBody
                    .appendBold(String.format("%s    %s", info.subtitle, info.title))
                    .appendLine();
            for (String note : info.notes)
                finalBody
                        .append(" - ")
                        .append(note)
                        .appendLine();
            for (DayCell.CalendarEvent yahrzeit : info.yahrzeits) {
                // Groups other than the three known names leave the label empty, but the event
                // line is still written.
                String eventType = "";
                if (AppUtils.nullSafeEquals(yahrzeit.group, "Yahrzeit"))
                    eventType = activity.getString(R.string.yahrzeit);
                else if (AppUtils.nullSafeEquals(yahrzeit.group, "Birthday"))
                    eventType = activity.getString(R.string.birthday);
                else if (AppUtils.nullSafeEquals(yahrzeit.group, "Anniversary"))
                    eventType = activity.getString(R.string.anniversary);
                HebrewCalendarDate hebrewDate = DramebexSettings.buildCalendarOptions(activity);
                Calendar yahrCal = Calendar.getInstance();
                yahrCal.setTime(info.date);
                hebrewDate.setFromCalendar(yahrCal);
                finalBody
                        .append(" - ")
                        .append(yahrzeit.title)
                        .appendSpacer()
                        .append(eventType)
                        .appendLine();
            }
        }
        // The footer is appended once, after all days.
        finalBody
                .appendLine()
                .appendLine()
                .append(getString(R.string.brought_to_you_by))
                .appendLine()
                .append("https://www.app-maker.example/dramebex");
        return finalBody;
    }

    /**
     * Returns null when the date has no calendar events, omer note, parsha, daf or matching
     * personal record, so callers skip that day.
     */
    private DayInfo buildDayInfo(Context context, HebrewCalendarDate date) {
        DayInfo dayInfo = new DayInfo();
        String hebrew = date.getHebrewDateString();
        String english = date.getDateString();
        dayInfo.date = date.getCalendar().getTime();
        dayInfo.title = hebrew;
        dayInfo.subtitle = english;

        List<String> events = date.getEvents();
        dayInfo.notes.addAll(events);
        if (date.hasOmerCount()){
            int omerCount = date.getOmerCount();
            // The note reports the previous night's count, one less than this date's count.
            // Example: 5 gives "day 4"; a count of 1 gives 0 and no note.
            omerCount --;
            if (omerCount>0) {
                String omer = context.getString(R.string.last_night_was_day_x_of_the_omer, omerCount);
                dayInfo.notes.add(omer);
            }
        }
        // Add parsha for week
        HebrewCalendarDate shabbat = new HebrewCalendarDate();
        shabbat.setDiaspora(date.diaspora);
        shabbat.setAdjustedPurim(date.adjustedPurim);
        shabbat.setFromCalendar(date.getCalendar());
        shabbat.setAshkenazi(date.ashkenazi);
        shabbat.setHebrewNames(date.hebrewNames);

        Calendar cal = date.getCalendar();
        // Advances cal one day at a time until dayOfWeek reaches 7; if the date already has
        // dayOfWeek 7, cal is not moved.
        while (shabbat.dayOfWeek != 7)
        {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            shabbat.setFromCalendar(cal);
        }
        // During Sukkot start, Pesach or Sukkot chol hamoed no parsha note is added; otherwise cal
        // steps back one day from the day found and that day is given to SedraCalculator.
        if (!shabbat.isSukkotStart() && !shabbat.isInPesach() && !shabbat.isSukkotCholHamoed()){
            cal.add(Calendar.DAY_OF_MONTH, -1);
            shabbat.setFromCalendar(cal);
            SedraCalculator sedra = new SedraCalculator();
            sedra.setDate(shabbat);

            String parshaStart = sedra.getParshaStart(true);
            String parshaEnd = sedra.getParshaEnd(true);
            if (parshaStart!=null) {
                // Locale.US fixes the separator format regardless of device locale; the note is
                // added only when a start name exists.
                String week = String.format(Locale.US, "%s - %s", parshaStart, parshaEnd);
                dayInfo.notes.add(week);
            }
        }

        DafYomiCalculator dafYomiCalculator = new DafYomiCalculator();
        dafYomiCalculator.setDate(date);
        String daf = dafYomiCalculator.getDaf();
        if (daf!=null)
            dayInfo.notes.add(daf);

        //Find Yahrzeit events and add them as needed
        for (HebrewDateRecord record : luachEvents) {
            // Each record is shifted to the date's year first, then matched on day and month:
            // equal months match, and stored month 12 or 13 also matches date month 11, while
            // stored month 11 matches date month 13.
            HebrewDateRecord shifted = record.shiftForLeapYear(date.year);
            if((date.month == shifted.getHebrewMonth(false) || (shifted.getHebrewMonth(false) == 12 && date.month == 11) ||
                    (shifted.getHebrewMonth(false) == 13 && date.month == 11) ||
                    (shifted.getHebrewMonth(false) == 11 && date.month == 13))
                    && date.day == shifted.hebrewDay) {
                // Years since the record's year. Example: date.year 100 and record year 95 give
                // "(5 ...)"; a record dated after this year gives a negative value and is skipped,
                // while 0 is still shown.
                int numOfYears = date.year - shifted.hebrewYear;
                if(numOfYears < 0)
                    continue;

                DayCell.CalendarEvent yahrzeit = new DayCell.CalendarEvent();
                yahrzeit.date = dayInfo.date;
                yahrzeit.source = shifted.guid;
                yahrzeit.title = shifted.name + " (" + numOfYears + " " + activity.getString(R.string.yr_abv) + ")";
                // group is set to the record type; the export reads it to pick the Yahrzeit,
                // Birthday or Anniversary label.
                yahrzeit.eventType = yahrzeit.group = shifted.type;

                yahrzeit.hebrewDay = shifted.hebrewDay;
                yahrzeit.hebrewMonth = shifted.getHebrewMonth(false);
                yahrzeit.hebrewYear = shifted.hebrewYear;
                yahrzeit.yahrzeit = shifted;
                dayInfo.yahrzeits.add(yahrzeit);
            }
        }

        if(dayInfo.notes.size() > 0 || dayInfo.yahrzeits.size() > 0)
            return dayInfo;
        return null;
    }

    /**
     * Positions 0 to 3 map to 1, 7, 31 and 365 days; position 4, the cancel item, and any other
     * position do nothing.
     */
    private void onExportChoice(int position, String id) {
        switch (position) {
            case 0:
                exportEvents(1);
                break;

            case 1:
                exportEvents(7);
                break;

            case 2:
                exportEvents(31);
                break;

            case 3:
                exportEvents(365);
                break;
        }
    }

    private void showExportDialog() {

        new BottomSheetMenuBuilder(activity)
                .addItemByTitleRes(0, R.string.export_to_email_one_day)
                .addItemByTitleRes(1, R.string.export_to_email_one_week)
                .addItemByTitleRes(2, R.string.export_to_email_one_month)
                .addItemByTitleRes(3, R.string.export_to_email_one_year)
                .addItemByTitleRes(4, R.string.dialog_cancel)
                .setOnItemClickListener((position, id) -> onExportChoice(position, (String) id))
                .show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_schedule, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_add) {
            Bundle args = new Bundle();
            // Without a selected date the bundle is sent empty; otherwise the month is Calendar's
            // zero-based month.
            if (selectedDate != null) {
                Calendar cal = CalendarFactory.newCalendar();
                cal.setTime(selectedDate);
                args.putInt("ARG_KEY_START_DAY",
                        cal.get(Calendar.DAY_OF_MONTH));
                args.putInt("ARG_KEY_START_MONTH",
                        cal.get(Calendar.MONTH));
                args.putInt("ARG_KEY_START_YEAR",
                        cal.get(Calendar.YEAR));
            }

            pushFragmentClass(LuachEventEditFragment.class, args);

            return true;
        } else if (item.getItemId() == R.id.menu_today) {
            pagerAdapter.setDateToToday(true, true);
            return true;
        } else if (item.getItemId() == R.id.menu_date) {
            pagerAdapter.showDatePicker(pager.getCurrentItem());
            return true;
        } else if (item.getItemId() == R.id.menu_subscribe) {

            // Subscriptions need a logged-in user; otherwise sign-in is pushed onto the stack with
            // its skip option hidden.
            if (!DramebexSettings.isUserLoggedIn(activity)) {
                Bundle args = new Bundle();
                args.putBoolean("ARG_KEY_HIDE_SKIP", true);
                args.putBoolean("ARG_KEY_SHOW_REQUIRED", true);
                pushFragmentClass(SignInFragment.class, args);
            } else {
                pushFragmentClass(LuachSubscriptionFragment.class, null);
            }

            return true;
        } else if (item.getItemId() == R.id.menu_custom_events) {
            pushFragmentClass(LuachEventsFragment.class, null);
            return true;
        } else if (item.getItemId() == R.id.menu_agenda) {
            pushFragmentClass(AgendaFragment.class, null);
            return true;
        } else if (item.getItemId() == R.id.menu_export_to_email) {
            showExportDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDateChanged(Date date) {
        // Only stored; pages that already exist keep the date they were built with.
        callbackDate = date;
    }

    @Override
    public boolean isDateSelectable(int year, int month, int dayOfMonth) {
        // Year and month come from the arguments, but a set selectedDate replaces the day of month
        // with its own day.
        if (selectedDate != null) {
            Calendar today = Calendar.getInstance();
            today.setTime(selectedDate);
            dayOfMonth = today.get(Calendar.DAY_OF_MONTH);
        }
        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                // Calendar.getInstance keeps the current time of day; month is the picker's
                // zero-based month, which Calendar.MONTH also uses.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                pagerAdapter.setDate(cal.getTime(), true, true);
            }
        };

        // Get the hebrew days based on luach data.
        String[] selectionArgs = new String[] {"0"};
        // Queried again here rather than reusing luachEvents, so the picker reflects the
        // provider's contents at the moment it opens.
        Cursor cursor = activity.getContentResolver().query(DramebexTable.luach.getUri(),
                null, "isDeleted = ?", selectionArgs, null);
        ArrayList<HebrewDateRecord> records = BaseModel.listFromCursor(HebrewDateRecord.class, cursor);
        cursor.close();
        ArrayList<HebrewDatePickerDialog.EventDay> days =
                new ArrayList<>(records.size());
        for(HebrewDateRecord record : records) {
            // Each non-deleted record becomes an EventDay of its Hebrew month, day and name for
            // the picker.
            HebrewDatePickerDialog.EventDay day =
                    new HebrewDatePickerDialog.EventDay(
                            record.getHebrewMonth(false), record.hebrewDay, record.name);
            days.add(day);
        }

        // Israel, Jerusalem, pronunciation and Hebrew-override settings are read fresh each time
        // the picker opens.
        HebrewDatePickerDialog builder = new HebrewDatePickerDialog(activity, dateSetListener,
                year, month, dayOfMonth, true, true,
                DramebexSettings.isInIsrael(activity), DramebexSettings.isInJerusalem(activity),
                DramebexSettings.isPronunciationSet(activity), DramebexSettings.isHebrewOverride(activity), days);
        builder.show();
        // Always returns true after showing the picker.
        return true;
    }

    @Override
    public String getSubtitleText(Context context) {
        return context.getString(R.string.luach_and_events);
    }

    @Override
    public String getScreenName() {
        return "DramebexLib - Luach and Events";
    }

    public void setSelectedDate(Date selectedDate) {
        this.selectedDate = selectedDate;
    }

    /**
     * Builds one ScheduleView per monthly page, storing it in the page view's tag so
     * refreshCurrentPage can reach it later and show its range text in locationText.
     */
    public class SchedulePagerAdapter extends DatePagerAdapter {

        private View currentView;

        public SchedulePagerAdapter(int calendarField, int calendarIncrementStep,
                                    SimpleDateFormat format, ViewPager pager,
                                    TitlePageIndicator titlePageIndicator,
                                    Date startDate) {
            super(calendarField, calendarIncrementStep, format, pager, titlePageIndicator, startDate);
        }

        @Override
        public View createView(Date date) {

            View view = LayoutInflater.from(activity).inflate(R.layout.page_schedule, pager, false);
            ScheduleView schedule = new ScheduleView();
            // Receives callbackDate and luachEvents as they stand when the page is created.
            schedule.init(activity, ScheduleFragment.this, date, view, callbackDate, this, luachEvents);
            view.setTag(schedule);
            return view;
        }

        @Override
        protected void onPageChanged(int position) {
            super.onPageChanged(position);
            // Refreshing after each page change keeps locationText in step with the page now
            // shown.
            refreshCurrentPage();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Records the page the pager reports as current; refreshCurrentPage reads it, and it
            // stays null until the pager first calls this.
            currentView = (View) object;
        }

        public void refreshCurrentPage() {

            if (currentView != null) {
                ScheduleView scheduleView = (ScheduleView) currentView.getTag();
                if (scheduleView != null)
                    scheduleView.showRangeText(locationText);
            }
        }
    }

    /**
     * Filled by buildDayInfo: title is the Hebrew date string, subtitle the date string, notes the
     * calendar texts, and yahrzeits the matched personal records.
     */
    public static class DayInfo {
        public String title;
        public String subtitle;
        public Date date;
        public ArrayList<String> notes = new ArrayList<>();
        public ArrayList<DayCell.CalendarEvent> yahrzeits = new ArrayList<>();
    }
}
