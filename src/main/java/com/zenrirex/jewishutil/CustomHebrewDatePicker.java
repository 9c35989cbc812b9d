/*
 * Keeps one JewishDate as the selected date and shows it on three NumberPicker wheels: day, month
 * and Hebrew year. Moving any wheel runs onWheelChanged, which rebuilds the date from all three
 * wheels, clamps the day to the month's length, redraws the wheels through refresh and reports the
 * new Gregorian date. setDate and init go the other way: they set the date and redraw without a
 * report. Month wheel positions count from Tishrei, and monthAt and indexOf convert between a
 * position and the library's month number, whose count depends on whether the year is leap.
 */
package com.zenrirex.jewishutil;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.kosherjava.zmanim.hebrewcalendar.HebrewDateFormatter;
import com.kosherjava.zmanim.hebrewcalendar.JewishDate;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Hebrew date picker page: day, month and year wheels of the Hebrew calendar. Its API speaks
 * Gregorian dates (month 0-based), so it can share one selected date with CustomDatePicker.
 */
public class CustomHebrewDatePicker extends LinearLayout {

    public interface DateChangeListener {
        void onDateChanged(CustomHebrewDatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    private final NumberPicker dayPicker;
    private final NumberPicker monthPicker;
    private final NumberPicker yearPicker;
    /**
     * The one record of the selected date; after every change the wheels are redrawn from it.
     */
    private final JewishDate date = new JewishDate();
    private DateChangeListener listener;
    private boolean hebrewNames;

    public CustomHebrewDatePicker(Context context) {
        this(context, null);
    }

    public CustomHebrewDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        dayPicker = addPicker(context);
        monthPicker = addPicker(context);
        yearPicker = addPicker(context);
        // The year wheel holds Hebrew year numbers, and monthAt and the day range are read against
        // them.
        yearPicker.setMinValue(3762);
        yearPicker.setMaxValue(6000);
        // One listener serves all three wheels: whichever one moves, the date is rebuilt from the
        // values of all three.
        NumberPicker.OnValueChangeListener change = (picker, oldVal, newVal) -> onWheelChanged();
        dayPicker.setOnValueChangedListener(change);
        monthPicker.setOnValueChangedListener(change);
        yearPicker.setOnValueChangedListener(change);
    }

    private NumberPicker addPicker(Context context) {
        NumberPicker picker = new NumberPicker(context);
        // With wrapping off, scrolling past the last day or month stops there instead of jumping
        // back to the first.
        picker.setWrapSelectorWheel(false);
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return picker;
    }

    public void setHebrewNames(boolean hebrewNames) {
        this.hebrewNames = hebrewNames;
        // Redraws at once, so the month names switch form without waiting for a date change.
        refresh();
    }

    public void init(int year, int monthOfYear, int dayOfMonth, DateChangeListener listener) {
        this.listener = listener;
        // Goes through setDate, which never calls the listener, so the starting date is not
        // reported.
        setDate(year, monthOfYear, dayOfMonth);
    }

    /** Moves the wheels to this Gregorian date without telling the listener. */
    public void setDate(int year, int monthOfYear, int dayOfMonth) {
        date.setGregorianDate(year, monthOfYear, dayOfMonth);
        // NumberPicker.setValue doesn't fire the value-change listener, so this redraw never loops
        // back into onWheelChanged.
        refresh();
    }

    /** The selected date as a Hebrew date (kosherjava JewishDate: month 1 = Nisan). */
    public JewishDate getJewishDate() {
        // Returns a copy, so callers can change the returned date without moving the wheels.
        return (JewishDate) date.clone();
    }

    public int getYear() {
        return date.getGregorianYear();
    }

    public int getMonth() {
        // 0-based, matching the month passed to setDate (0 is January).
        return date.getGregorianMonth();
    }

    public int getDayOfMonth() {
        return date.getGregorianDayOfMonth();
    }

    private void onWheelChanged() {
        int year = yearPicker.getValue();
        // Wheel positions list the months of the chosen year from Tishrei.
        int month = monthAt(year, monthPicker.getValue());
        // A probe at day 1 is a valid date whatever the day wheel shows; it serves only to get the
        // month's length.
        JewishDate probe = new JewishDate(year, month, 1);
        // Clamps a day that the new month lacks: day 30 becomes 29 after moving to a 29-day month.
        int day = Math.min(dayPicker.getValue(), probe.getDaysInJewishMonth());
        date.setJewishDate(year, month, day);
        // refresh runs after the date is set because a new year or month can change the month list
        // and the day range.
        refresh();
        if (listener != null) listener.onDateChanged(this, getYear(), getMonth(), getDayOfMonth());
    }

    private static int monthCount(int year) {
        // Leap status is read from 1 Tishrei of the year; a leap year gives a 13-month list.
        return new JewishDate(year, 7, 1).isJewishLeapYear() ? 13 : 12;
    }

    /** Wheel index 0 = Tishrei (7) ... last = Elul (6). */
    private static int monthAt(int year, int index) {
        int count = monthCount(year);
        // Clamped to the year's list, so an index past the end gives the last month: index 12 in a
        // 12-month year becomes 11, then 18 - 12 = 6, Elul.
        index = Math.max(0, Math.min(index, count - 1));
        int month = 7 + index;
        // Numbers past the year's count wrap back to Nisan: with 12 months, index 6 gives 13 - 12
        // = 1; with 13 months, index 6 stays 13 (Adar II) and index 7 gives 14 - 13 = 1.
        return month > count ? month - count : month;
    }

    private static int indexOf(int year, int month) {
        int count = monthCount(year);
        // Inverse of monthAt: Tishrei (7) gives 0, and Nisan (1) gives 1 + 12 - 7 = 6 in a
        // 12-month year or 7 in a 13-month year.
        return month >= 7 ? month - 7 : month + count - 7;
    }

    private void refresh() {
        int year = date.getJewishYear();
        HebrewDateFormatter formatter = new HebrewDateFormatter();
        formatter.setHebrewFormat(hebrewNames);
        int count = monthCount(year);
        String[] names = new String[count];
        JewishDate probe = new JewishDate(year, 7, 1);
        for (int i = 0; i < count; i++) {
            // Names are taken in wheel order, so names[i] labels the month that monthAt gives for
            // position i.
            probe.setJewishDate(year, monthAt(year, i), 1);
            names[i] = formatter.formatMonth(probe);
        }
        // The names are cleared before the range changes, so the picker never holds a list shorter
        // than its range, as when the year goes from 12 to 13 months; the new list is set once min
        // and max match it.
        monthPicker.setDisplayedValues(null);
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(count - 1);
        monthPicker.setDisplayedValues(names);
        monthPicker.setValue(indexOf(year, date.getJewishMonth()));
        dayPicker.setMinValue(1);
        // The range is set before the value, so day 30 is not clamped by the previous month's
        // 29-day range.
        dayPicker.setMaxValue(date.getDaysInJewishMonth());
        dayPicker.setValue(date.getJewishDayOfMonth());
        yearPicker.setValue(year);
    }

    /** Gregorian calendar of the selected date. */
    public Calendar getCalendar() {
        // Built from the Gregorian getters, at midnight in the default time zone.
        return new GregorianCalendar(getYear(), getMonth(), getDayOfMonth());
    }
}
