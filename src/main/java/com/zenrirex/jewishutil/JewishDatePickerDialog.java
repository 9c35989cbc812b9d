/*
 * Gives HebrewDatePickerDialog a second class name and passes every constructor argument through
 * unchanged, so both classes build and behave the same.
 */
package com.zenrirex.jewishutil;

import android.app.DatePickerDialog;
import android.content.Context;

import java.util.ArrayList;

/**
 * The date preference's name for the Hebrew date picker dialog (same arguments).
 */
public class JewishDatePickerDialog extends HebrewDatePickerDialog {

    public JewishDatePickerDialog(Context context, DatePickerDialog.OnDateSetListener listener,
                                  int year, int month, int day, boolean showSecular, boolean showHolidays,
                                  boolean inIsrael, boolean inJerusalem, boolean ashkenazi, boolean hebrewNames,
                                  ArrayList<EventDay> eventDays) {
        // Arguments are passed in the parent's order: the listener second, then the Gregorian date
        // with its 0-based month.
        super(context, listener, year, month, day, showSecular, showHolidays, inIsrael, inJerusalem, ashkenazi,
                hebrewNames, eventDays);
    }
}
