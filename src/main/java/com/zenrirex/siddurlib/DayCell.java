/*
 * Models one day in the month grid of the schedule. bind fills a cell view with the Gregorian and
 * Hebrew day numbers, marks today, routes clicks back to ScheduleView and then calls loadEvents.
 * loadEvents rebuilds the day's CalendarEvent list from holidays, the omer count, the weekly
 * portion, daf yomi and the caller's date records. The has* checks scan that list to pick one
 * colored circle. ScheduleView later reads the public text fields and getEvents to fill its header
 * row and event list. bind must run before setSelected, isSelected or getEvents give anything
 * meaningful.
 */
package com.zenrirex.siddurlib;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.AppActivity;
import app.AppConfig;
import hebrew.calendar.DafYomiCalculator;
import hebrew.calendar.HebrewCalendarDate;
import hebrew.calendar.SedraCalculator;
import app.location3.LocationScreen;
import app.model.HebrewDateRecord;
import R.AppUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DayCell {
    private AppActivity activity;
    private ScheduleView scheduleView;
    private View itemView;
    private LinearLayout layoutClickable;
    private TextView secularDateText;
    private TextView hebrewDateText;
    private ImageView circleImage;
    private View todayIndicator;

    /**
     * Created on the first portion lookup and reused by later loadEvents calls on this cell.
     */
    private SedraCalculator sedraInfo;

    /**
     * These four text fields are set by loadEvents and shown by ScheduleView's header row for the
     * selected cell.
     */
    public String hebrewDay;
    public String hebrewMonthYear;
    public String weekdayName;
    public String secularDate;
    public Date date;
    private int dayOfMonth;
    private int year;
    private int dayOfYear;
    /**
     * A raw list of CalendarEvent. It is null until loadEvents runs, and each call replaces it.
     */
    private ArrayList events;
    private boolean isToday;
    /**
     * The secular text color as inflated, captured in bind before any recoloring so that
     * setSelected(false) can restore it.
     */
    private int defaultTextColor;

    private View findView(int resId) {
        return itemView.findViewById(resId);
    }

    /**
     * Reads the day, year and day-of-year numbers from currentDate and the texts from hebrewDate
     * right away. The caller can therefore advance both objects for the next cell after this
     * returns. records must be a non-null list of HebrewDateRecord, because loadEvents iterates
     * it.
     */
    public void bind(AppActivity activity, ScheduleView scheduleView,
                     Calendar currentDate, HebrewCalendarDate hebrewDate,
                     boolean isToday, View view, ArrayList records) {
        this.itemView = view;
        this.activity = activity;
        this.scheduleView = scheduleView;
        this.dayOfMonth = currentDate.get(Calendar.DAY_OF_MONTH);
        this.year = currentDate.get(Calendar.YEAR);
        this.dayOfYear = currentDate.get(Calendar.DAY_OF_YEAR);
        this.isToday = isToday;
        layoutClickable = (LinearLayout) findView(AppResources.Id.layout_clickable);
        secularDateText = (TextView) findView(AppResources.Id.tv_date_secular);
        hebrewDateText = (TextView) findView(AppResources.Id.tv_date_hebrew);
        circleImage = (ImageView) findView(AppResources.Id.iv_circle);
        todayIndicator = findView(AppResources.Id.today_indicator);

        // Captured here, before setSelected ever changes it.
        defaultTextColor = secularDateText.getCurrentTextColor();
        if (this.isToday) {
            layoutClickable.setBackgroundColor(activity.getResources().getColor(
                    AppResources.ColorIds.calendar_today_bg)
            );
            todayIndicator.setVisibility(View.VISIBLE);
        } else {
            layoutClickable.setBackgroundColor(activity.getResources().getColor(
                    android.R.color.transparent)
            );
            todayIndicator.setVisibility(View.INVISIBLE);
        }
        secularDateText.setText(Integer.toString(dayOfMonth));
        hebrewDateText.setText(hebrewDate.getDayNumeral());
        layoutClickable.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                scheduleView.onCellClick(DayCell.this);
            }
        });

        // Events must be loaded before the has* checks below, which return false on a null list.
        loadEvents(activity, hebrewDate, records);

        // Only one circle is shown, in priority order Yahrzeit, Anniversary, Birthday, Holiday.
        // Omer, Sedra and Daf Yomi events never produce a circle.
        if (hasYahrzeit()) {
            circleImage.setVisibility(View.VISIBLE);
            circleImage.setImageResource(AppResources.DrawableIds.green_circle);
        } else if (hasAnniversary()) {
            circleImage.setVisibility(View.VISIBLE);
            circleImage.setImageResource(AppResources.DrawableIds.light_blue_circle);
        } else if (hasBirthday()) {
            circleImage.setVisibility(View.VISIBLE);
            circleImage.setImageResource(AppResources.DrawableIds.pink_circle);
        } else if (hasHoliday()) {
            circleImage.setVisibility(View.VISIBLE);
            circleImage.setImageResource(AppResources.DrawableIds.blue_circle);
        } else {
            circleImage.setVisibility(View.INVISIBLE);
        }
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public ArrayList getEvents() {
        return events;
    }

    /**
     * Each has* check returns true at the first event whose eventType equals its label. For record
     * events, that label comes from the record's own type.
     */
    public boolean hasAnniversary() {
        if (events != null) {
            for (CalendarEvent event : (ArrayList<CalendarEvent>) events) {
                if (AppUtils.nullSafeEquals(event.eventType, "Anniversary")) return true;
            }
        }
        return false;
    }

    public boolean hasBirthday() {
        if (events != null) {
            for (CalendarEvent event : (ArrayList<CalendarEvent>) events) {
                if (AppUtils.nullSafeEquals(event.eventType, "Birthday")) return true;
            }
        }
        return false;
    }

    public boolean hasHoliday() {
        if (events != null) {
            for (CalendarEvent event : (ArrayList<CalendarEvent>) events) {
                if (AppUtils.nullSafeEquals(event.eventType, "Holiday")) return true;
            }
        }
        return false;
    }

    public boolean hasYahrzeit() {
        if (events != null) {
            for (CalendarEvent event : (ArrayList<CalendarEvent>) events) {
                if (AppUtils.nullSafeEquals(event.eventType, "Yahrzeit")) return true;
            }
        }
        return false;
    }

    public boolean isSelected() {
        // Reads the view's selected flag, so bind must have run first.
        return layoutClickable.isSelected();
    }

    /**
     * Strings and the language setting are read through the field this.activity, which bind or
     * setActivity must set first. The parameter is used only to find the location handler for the
     * daf meta text. Events are appended in a fixed order: holidays, omer, portion, Bavli daf,
     * Yerushalmi daf, then records.
     */
    public void loadEvents(AppActivity activity, HebrewCalendarDate hebrewDate, ArrayList records) {
        this.hebrewDay = hebrewDate.getHebrewDateString();
        this.hebrewMonthYear = hebrewDate.getDateString();
        this.date = hebrewDate.calendar.getTime();
        // The pattern yields short weekday, short month name, day and four-digit year in the
        // default locale.
        DateFormat dateFormat = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault());

        // When isHebrewOverride returns true, weekdayName takes the English names; otherwise it
        // takes the Hebrew ones. In both branches dayOfWeek runs from 1 for Sunday to 7 for
        // Saturday, and any other value gives an empty name.
        if (DramebexSettings.isHebrewOverride(this.activity)) {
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
            }
        } else {
            switch (hebrewDate.dayOfWeek) {
                case 1:
                    weekdayName = "יום ראשון";
                    break;
                case 2:
                    weekdayName = "יום שני";
                    break;
                case 3:
                    weekdayName = "יום שלישי";
                    break;
                case 4:
                    weekdayName = "יום רביעי";
                    break;
                case 5:
                    weekdayName = "יום חמישי";
                    break;
                case 6:
                    weekdayName = "יום ששי";
                    break;
                case 7:
                    weekdayName = "שבת";
                    break;
                default:
                    weekdayName = "";
            }
        }

        this.secularDate = dateFormat.format(date);
        // A fresh list on every call, so calling loadEvents again replaces events rather than
        // adding to them.
        events = new ArrayList();

        // holidays
        List secularHolidayText = hebrewDate.getEvents();
        String omer;
        // Adds one Holiday event per string that getEvents returns.
        if (secularHolidayText.size() > 0) {
            for (String holidayName : (List<String>) secularHolidayText) {
                CalendarEvent calendarEvent = new CalendarEvent();
                calendarEvent.date = hebrewDate.calendar.getTime();
                calendarEvent.source = "holiday";
                calendarEvent.title = holidayName;
                calendarEvent.group = "holiday";
                calendarEvent.eventType = "Holiday";
                events.add(calendarEvent);
            }
        }

        // omer
        if (hebrewDate.hasOmerCount()) {
            // The displayed day is one less than the count. A count of 5 produces day 4, and a
            // count of 1 gives 0 and adds no event.
            int omerDay = (hebrewDate.getOmerCount() - 1);
            if (omerDay > 0) {
                omer = String.format(this.activity.getString(
                        AppResources.StringIds.last_night_was_day_x_of_the_omer), omerDay);

                CalendarEvent calendarEvent = new CalendarEvent();
                calendarEvent.date = date;
                calendarEvent.source = "holiday";
                calendarEvent.title = omer;
                calendarEvent.group = "holiday";
                calendarEvent.eventType = "Omer";
                events.add(calendarEvent);
            }
        }

        // parsha
        HebrewCalendarDate upcomingSaturday = new HebrewCalendarDate();
        upcomingSaturday.setDiaspora(hebrewDate.diaspora);
        upcomingSaturday.setAdjustedPurim(hebrewDate.adjustedPurim);
        upcomingSaturday.setFromCalendar(hebrewDate.calendar);
        upcomingSaturday.setAshkenazi(hebrewDate.ashkenazi);
        upcomingSaturday.setHebrewNames(hebrewDate.hebrewNames);
        while (upcomingSaturday.dayOfWeek != Calendar.SATURDAY) {
            Calendar calendar = upcomingSaturday.calendar;
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            upcomingSaturday.setFromCalendar(calendar);
        }
        // No portion is shown when that Saturday starts Sukkot, falls in Pesach or falls in Sukkot
        // Chol Hamoed.
        boolean isSkipSedraDay =
                upcomingSaturday.isSukkotStart()
                        || upcomingSaturday.isInPesach()
                        || upcomingSaturday.isSukkotCholHamoed();

        if (!isSkipSedraDay) {
            // Steps back from the Saturday to the Friday before passing the date to the
            // calculator.
            Calendar calendar = upcomingSaturday.calendar;
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            upcomingSaturday.setFromCalendar(calendar);
            if (sedraInfo == null) sedraInfo = new SedraCalculator();
            sedraInfo.setDate(upcomingSaturday);
            String currentParsha = sedraInfo.getSedraName(true);
            String nextParsha = sedraInfo.getSedraNameSecond(true);

            // The event is added only when the first name is non-null, and its title joins both
            // names with " - ".
            if (currentParsha != null) {
                String parshaText = currentParsha + " - " + nextParsha;

                CalendarEvent calendarEvent = new CalendarEvent();
                calendarEvent.date = date;
                calendarEvent.source = "holiday";
                calendarEvent.title = parshaText;
                calendarEvent.group = "holiday";
                calendarEvent.eventType = "Sedra";
                events.add(calendarEvent);
            }
        }

        // daf yomi
        LocationScreen dramebexHost = activity instanceof LocationScreen
                ? (LocationScreen) activity : null;
        AbstractLocationFragment callbacks = dramebexHost != null ? dramebexHost.getLocation() : null;
        DafYomiCalculator dafCalc = new DafYomiCalculator();
        dafCalc.setDate(hebrewDate);
        String daf = dafCalc.getDafText();
        if (daf != null) {
            String dafDisplay = daf;
            // Only builds whose BrandSet contains "dormedex" prefix the Bavli label and append the
            // non-empty result of buildPrefKey.
            if (AppConfig.BrandSet.contains("dormedex")) {
                dafDisplay = this.activity.getString(AppResources.StringIds.bavli) + ": " + dafDisplay;
                if (callbacks != null) {
                    String metaText = callbacks.buildPrefKey(daf);
                    if (!TextUtils.isEmpty(metaText)) dafDisplay += " - " + metaText;
                }
            }

            CalendarEvent calendarEvent = new CalendarEvent();
            calendarEvent.date = date;
            calendarEvent.source = "holiday";
            calendarEvent.title = dafDisplay;
            calendarEvent.group = "holiday";
            calendarEvent.eventType = "Daf Yomi";
            // dafText keeps the raw daf without the label or meta text, and a click on the row
            // broadcasts that raw text.
            calendarEvent.dafText = daf;
            calendarEvent.talmudType = "bavli";
            events.add(calendarEvent);
        }

        // The Yerushalmi entry exists only in the "dormedex" brand. The same calculator is
        // switched to Yerushalmi and then switched back.
        if (AppConfig.BrandSet.contains("dormedex")) {
            dafCalc.setYerushalmi(true);
            String yerushalmiDaf = dafCalc.getDafText();
            if (yerushalmiDaf != null) {
                String dafDisplay = yerushalmiDaf;
                if (AppConfig.BrandSet.contains("dormedex")) {
                    dafDisplay = this.activity.getString(AppResources.StringIds.yerushalmi)
                            + ": " + dafDisplay;
                    if (callbacks != null) {
                        String metaText = callbacks.buildPrefKey(yerushalmiDaf);
                        if (!TextUtils.isEmpty(metaText)) dafDisplay += " - " + metaText;
                    }
                }

                CalendarEvent calendarEvent = new CalendarEvent();
                calendarEvent.date = date;
                calendarEvent.source = "holiday";
                calendarEvent.title = dafDisplay;
                calendarEvent.group = "holiday";
                calendarEvent.eventType = "Daf Yomi";
                calendarEvent.dafText = yerushalmiDaf;
                calendarEvent.talmudType = "yerushalmi";
                events.add(calendarEvent);
            }
            dafCalc.setYerushalmi(false);
        }

        // yahrzeit and other custom events
        for (HebrewDateRecord record : (ArrayList<HebrewDateRecord>) records) {
            HebrewDateRecord shiftedRecord = record.shiftForLeapYear(hebrewDate.year);

            // Because && binds tighter than ||, a record is skipped when its day differs, or when
            // its month differs outside the pairs record 12 or 13 on month 11 and record 11 on
            // month 13. For example, a record for month 12, day 10 is kept on month 11, day 10.
            if (
                    hebrewDate.month != shiftedRecord.getHebrewMonth(false)
                            && !(shiftedRecord.getHebrewMonth(false) == 12 && hebrewDate.month == 11)
                            && !(shiftedRecord.getHebrewMonth(false) == 13 && hebrewDate.month == 11)
                            && !(shiftedRecord.getHebrewMonth(false) == 11 && hebrewDate.month == 13)
                    || hebrewDate.day != shiftedRecord.hebrewDay
                    ) {
                continue;
            }

            // A record from year 5750 shown in 5784 gives 34, titled "name (34 " plus the yr_abv
            // string and ")". A record dated after the shown year is skipped.
            int yearsAgo = hebrewDate.year - shiftedRecord.hebrewYear;
            if (yearsAgo < 0) continue;
            CalendarEvent calendarEvent = new CalendarEvent();
            calendarEvent.date = date;
            calendarEvent.source = shiftedRecord.guid;
            calendarEvent.title = shiftedRecord.name
                    + " (" + yearsAgo + " " + this.activity.getString(AppResources.StringIds.yr_abv) + ")";
            // The record's type becomes both eventType and group, and that value drives the
            // circles here and the icons in ScheduleView.
            calendarEvent.eventType = calendarEvent.group = shiftedRecord.type;
            calendarEvent.hebrewDay = shiftedRecord.hebrewDay;
            calendarEvent.hebrewMonth = shiftedRecord.getHebrewMonth(false);
            calendarEvent.hebrewYear = shiftedRecord.hebrewYear;
            // A non-null yahrzeit marks this as a record event, and ScheduleView opens its editor
            // on click.
            calendarEvent.yahrzeit = shiftedRecord;
            events.add(calendarEvent);
        }
    }

    public void setActivity(AppActivity activity) {
        this.activity = activity;
    }

    /**
     * Selected cells get white text on the selected background. A deselected cell goes back to
     * white on today's background if it is today, and otherwise to the captured default color on a
     * transparent background.
     */
    public void setSelected(boolean selected) {
        layoutClickable.setSelected(selected);

        if (selected) {
            secularDateText.setTextColor(ContextCompat.getColor(activity, android.R.color.white));
            layoutClickable.setBackgroundColor(ContextCompat.getColor(activity,
                    AppResources.ColorIds.calendar_selected_bg));
        } else {
            if (isToday) {
                secularDateText.setTextColor(ContextCompat.getColor(activity, android.R.color.white));
                layoutClickable.setBackgroundColor(ContextCompat.getColor(activity,
                        AppResources.ColorIds.calendar_today_bg));
            } else {
                secularDateText.setTextColor(defaultTextColor);
                layoutClickable.setBackgroundColor(ContextCompat.getColor(activity,
                        android.R.color.transparent));
            }
        }
    }

    /**
     * Plain data for one list row. source is "holiday" for computed entries and the record guid
     * for record entries. yahrzeit is set only for record entries, and dafText and talmudType only
     * for daf yomi entries.
     */
    public static class CalendarEvent {
        public String title;
        public int hebrewDay;
        public int hebrewMonth;
        public int hebrewYear;
        public String eventType;
        public String group;
        public String source;
        public Date date;
        public HebrewDateRecord yahrzeit;
        public String dafText;
        public String talmudType;
    }
}
