/*
 * Colours a check box by the due state of one or several learning-plan items. tintStateFor turns
 * completion and a due day into one of three ordered states, and parseDay supplies the due day
 * from an item's scheduledDate string. setTintState maps the state to a tint, going back to the
 * tint the theme gave at construction for the default state.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import app.model2.LearningPlanItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Check box for a learning-plan item, tinted by how the item stands: overdue items red, items due
 * today a lighter red, everything else the theme's colour.
 */
public class LearningPlanCheckbox extends AppCompatCheckBox {
    /**
     * The states are ordered by urgency, and updateTintFromList relies on that order when it takes
     * the maximum.
     */
    public static final int TINT_DEFAULT = 0;
    public static final int TINT_DUE_TODAY = 1;
    public static final int TINT_OVERDUE = 2;

    private static final int COLOR_OVERDUE = Color.rgb(0xC6, 0x28, 0x28);
    private static final int COLOR_DUE_TODAY = Color.rgb(0xEF, 0x6C, 0x6C);

    private ColorStateList defaultTint;
    private int tintState = TINT_DEFAULT;

    public LearningPlanCheckbox(Context context) {
        this(context, null);
    }

    public LearningPlanCheckbox(Context context, AttributeSet attrs) {
        this(context, attrs, androidx.appcompat.R.attr.checkboxStyle);
    }

    public LearningPlanCheckbox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Read right after the style is applied, so the default state can restore it after a red
        // tint.
        defaultTint = CompoundButtonCompat.getButtonTintList(this);
    }

    /**
     * Tint state for an item: completed items and items without a due date are not marked; an
     * unfinished item due before today is overdue, one due today is due today.
     */
    public static int tintStateFor(boolean completed, Date dueDate, Date now) {
        if (completed || dueDate == null)
            return TINT_DEFAULT;
        Calendar today = Calendar.getInstance();
        today.setTime(now);
        Calendar due = Calendar.getInstance();
        due.setTime(dueDate);
        // Day equality compares year and day of year in the default time zone, so any time on the
        // same calendar day counts as today.
        boolean sameDay = today.get(Calendar.YEAR) == due.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == due.get(Calendar.DAY_OF_YEAR);
        if (sameDay)
            return TINT_DUE_TODAY;
        // Reached only for other days: a due time on an earlier day lies before now and is
        // overdue, while a later day stays default.
        return dueDate.before(now) ? TINT_OVERDUE : TINT_DEFAULT;
    }

    public void updateTint(boolean completed, Date dueDate) {
        setTintState(tintStateFor(completed, dueDate, new Date()));
    }

    /**
     * Tint for one plan item, by its completion and its scheduled day.
     */
    public void updateTint(LearningPlanItem item) {
        setTintState(tintStateFor(item, new Date()));
    }

    /**
     * Tint for several items of the same page: the most urgent state among them (overdue before
     * due today).
     */
    public void updateTintFromList(List<?> items) {
        int state = TINT_DEFAULT;
        // One now for the whole list, so every item is judged against the same moment.
        Date now = new Date();
        if (items != null) {
            for (Object o : items) {
                // Entries of other types and a null list add nothing. Example: the states default,
                // due today and overdue give overdue (2).
                if (o instanceof LearningPlanItem)
                    state = Math.max(state, tintStateFor((LearningPlanItem) o, now));
            }
        }
        setTintState(state);
    }

    static int tintStateFor(LearningPlanItem item, Date now) {
        // A scheduledDate that is missing or unreadable gives no due day and hence the default
        // tint.
        return tintStateFor(item.isCompleted(), parseDay(item.scheduledDate), now);
    }

    /**
     * Scheduled days are ISO days (yyyy-MM-dd); null when missing or unreadable.
     */
    static Date parseDay(String isoDay) {
        if (isoDay == null || isoDay.isEmpty())
            return null;
        try {
            // The digits are read with a US locale, and the result is midnight at the start of
            // that day in the default time zone.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(isoDay);
        } catch (ParseException e) {
            return null;
        }
    }

    public int getTintState() {
        return tintState;
    }

    public void setTintState(int state) {
        tintState = state;
        switch (state) {
            case TINT_OVERDUE:
                CompoundButtonCompat.setButtonTintList(this, ColorStateList.valueOf(COLOR_OVERDUE));
                break;
            case TINT_DUE_TODAY:
                CompoundButtonCompat.setButtonTintList(this, ColorStateList.valueOf(COLOR_DUE_TODAY));
                break;
            default:
                CompoundButtonCompat.setButtonTintList(this, defaultTint);
                break;
        }
    }
}
