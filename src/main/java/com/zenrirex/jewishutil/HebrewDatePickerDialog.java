/*
 * Builds an AlertDialog around a CustomHebrewDatePicker and a summary TextView, and on OK hands
 * the picker's Gregorian year, 0-based month and day to a DatePickerDialog.OnDateSetListener.
 * updateSummary rebuilds the summary once at construction and again each time a wheel moves. It
 * uses the picker's Hebrew date, an optional Gregorian line, the holiday of that date for Israel
 * or elsewhere, and each EventDay on the same Hebrew month and day. show can run more than once,
 * because it detaches the two views from their last parent before reusing them.
 */
package com.zenrirex.jewishutil;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.kosherjava.zmanim.hebrewcalendar.HebrewDateFormatter;
import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar;
import com.kosherjava.zmanim.hebrewcalendar.JewishDate;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that picks a date on the Hebrew calendar and reports it as a Gregorian date (month
 * 0-based) through a DatePickerDialog listener (the DatePicker argument is null). Below the wheels
 * it names the chosen Hebrew date, its holiday, and the user's events on that Hebrew day.
 */
public class HebrewDatePickerDialog {

    /** A user event that falls on a Hebrew day every year: month 0 = Nisan, as the luach stores it. */
    public static class EventDay {
        /**
         * Nisan is 0 here and 1 in JewishDate, so every month is one less than JewishDate's
         * number.
         */
        public final int hebMonth;
        public final int hebDay;
        public final String name;

        public EventDay(int hebMonth, int hebDay, String name) {
            this.hebMonth = hebMonth;
            this.hebDay = hebDay;
            this.name = name;
        }
    }

    private final Context context;
    private final DatePickerDialog.OnDateSetListener listener;
    private final CustomHebrewDatePicker picker;
    private final TextView summary;
    private final boolean inIsrael;
    private final boolean hebrewNames;
    private final List<EventDay> eventDays;
    private AlertDialog dialog;

    /**
     * @param showSecular  also name the Gregorian date under the wheels
     * @param showHolidays name the holiday of the chosen day
     */
    public HebrewDatePickerDialog(Context context, DatePickerDialog.OnDateSetListener listener,
                                  int year, int month, int day, boolean showSecular, boolean showHolidays,
                                  boolean inIsrael, boolean inJerusalem, boolean ashkenazi, boolean hebrewNames,
                                  ArrayList<EventDay> eventDays) {
        this.context = context;
        this.listener = listener;
        this.inIsrael = inIsrael;
        this.hebrewNames = hebrewNames;
        // A null list becomes an empty one, so updateSummary can loop over it with no null check.
        this.eventDays = eventDays == null ? new ArrayList<>() : eventDays;
        this.picker = new CustomHebrewDatePicker(context);
        this.summary = new TextView(context);
        summary.setPadding(24, 8, 24, 8);
        // Set before init, so the first month names drawn already use the chosen form.
        picker.setHebrewNames(hebrewNames);
        final boolean secular = showSecular;
        final boolean holidays = showHolidays;
        // Every wheel move rebuilds the summary; init itself reports nothing.
        picker.init(year, month, day, (view, y, m, d) -> updateSummary(secular, holidays));
        // Needed because init's setDate doesn't call the listener; without this call the summary
        // would stay empty until a wheel moved.
        updateSummary(secular, holidays);
    }

    public CustomHebrewDatePicker getPicker() {
        return picker;
    }

    /** The text under the wheels: Hebrew date, then holiday and events, one a line. */
    public CharSequence getSummary() {
        return summary.getText();
    }

    private void updateSummary(boolean showSecular, boolean showHolidays) {
        JewishDate date = picker.getJewishDate();
        HebrewDateFormatter formatter = new HebrewDateFormatter();
        formatter.setHebrewFormat(hebrewNames);
        StringBuilder text = new StringBuilder(formatter.format(date));
        if (showSecular) {
            // The Gregorian line is day/month/year with the month made 1-based, so month 0 prints
            // as 1.
            text.append("\n").append(picker.getDayOfMonth()).append("/").append(picker.getMonth() + 1).append("/").append(picker.getYear());
        }
        if (showHolidays) {
            // Built from the Hebrew date with inIsrael, so a holiday kept on a different day
            // outside Israel is named by location.
            JewishCalendar calendar = new JewishCalendar(date.getJewishYear(), date.getJewishMonth(), date.getJewishDayOfMonth(), inIsrael);
            String holiday = formatter.formatYomTov(calendar);
            // With no holiday the text is null or empty, and then no line is added.
            if (holiday != null && holiday.length() > 0) text.append("\n").append(holiday);
        }
        for (EventDay event : eventDays) {
            // Subtracting 1 moves JewishDate's month, where Nisan is 1, onto EventDay's, where
            // Nisan is 0; Adar II, 13 there, matches hebMonth 12. The year is not compared, so an
            // event shows every year.
            if (event.hebMonth == date.getJewishMonth() - 1 && event.hebDay == date.getJewishDayOfMonth()) {
                text.append("\n").append(event.name);
            }
        }
        summary.setText(text);
    }

    public AlertDialog show() {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // A view can have only one parent, so removing it from an earlier show's layout avoids the
        // IllegalStateException that addView would throw.
        if (picker.getParent() instanceof ViewGroup) ((ViewGroup) picker.getParent()).removeView(picker);
        if (summary.getParent() instanceof ViewGroup) ((ViewGroup) summary.getParent()).removeView(summary);
        content.addView(picker);
        content.addView(summary);
        // Only the positive button calls the listener; Cancel just closes the dialog. The dialog
        // is kept so that dismiss can reach it.
        dialog = new AlertDialog.Builder(context)
                .setView(content)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (listener != null) {
                        // The DatePicker argument is null, and the date is read from the picker
                        // when OK is tapped.
                        listener.onDateSet(null, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
        return dialog;
    }

    public void dismiss() {
        // Does nothing before the first show; after that it closes only the dialog from the latest
        // show.
        if (dialog != null) dialog.dismiss();
    }
}
