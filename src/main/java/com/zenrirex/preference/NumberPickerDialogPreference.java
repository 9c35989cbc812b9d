/*
 * Integer setting edited through a dialog that holds a NumberPicker, and stored in shared
 * preferences as a decimal string. Every change goes through setValue. It clamps the value to the
 * current min and max, and it persists and notifies only when the value actually differs. The
 * bounds come from XML attributes, with defaults of 0 and 100. When the dialog is shown, the range
 * and value are copied into the picker, and on OK the picked number is written back through
 * setValue. Min, max and value survive instance-state saving through SavedState.
 */
package com.zenrirex.preference;

import R.AppLog;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zenrirex.rblibv2.AppResources;

public class NumberPickerDialogPreference extends DialogPreference
{
    private int minValue;
    private int maxValue;
    /**
     * Assigned only inside setValue, which keeps it clamped to the bounds; it starts at 0 before
     * the constructor reads the bounds.
     */
    private int value;
    /**
     * Set once the preference is attached without a summary of its own; from then on the summary
     * mirrors the value.
     */
    private boolean showSummary;

    /**
     * Assigned only in onBindDialogView, so onDialogClosed relies on the dialog view having been
     * bound first.
     */
    private NumberPicker numberPicker;

    public NumberPickerDialogPreference(Context context)
    {
        this(context, null);
    }

    public NumberPickerDialogPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, AppResources.Styleables.NumberPickerDialogPreference,
                0, 0);
        try
        {
            // Each setter reclamps the value. For example, setting min 5 while max is still 0
            // gives max(min(5,0),5) = 5.
            setMinValue(typedArray.getInteger(AppResources.Styleables.NumberPickerDialogPreference_min, 0));
            setMaxValue(typedArray.getInteger(AppResources.Styleables.NumberPickerDialogPreference_android_max, 100));
        }
        finally
        {
            typedArray.recycle();
        }

        // Set the layout to the custom layout
        setDialogLayoutResource(AppResources.Layouts.preference_number_picker_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        setDialogIcon(null);
    }

    public int getMaxValue()
    {
        return maxValue;
    }

    public int getMinValue()
    {
        return minValue;
    }

    public int getValue()
    {
        return value;
    }

    public void setMaxValue(int maxValue)
    {
        this.maxValue = maxValue;
        // Lowering the value to the new maximum first keeps it in range, and setValue clamps it
        // again against both bounds.
        setValue(Math.min(value, maxValue));
    }

    public void setMinValue(int minValue)
    {
        this.minValue = minValue;
        setValue(Math.max(value, minValue));
    }

    public void setValue(int value)
    {
        // With min 0 and max 100, 150 becomes 100 and -3 becomes 0.
        value = Math.max(Math.min(value, maxValue), minValue);

        // Skipping equal values avoids rewriting storage and sending redundant change
        // notifications.
        if (value != this.value)
        {
            this.value = value;
            persistString(Integer.toString(value));
            notifyChanged();
        }
    }

    @Override
    protected void notifyChanged()
    {
        super.notifyChanged();
        if (showSummary) setSummary(Integer.toString(getValue()));
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager)
    {
        super.onAttachedToHierarchy(preferenceManager);
        // A summary given in XML is left as it is; otherwise the summary is switched to show the
        // value.
        if (showSummary || getSummary() == null)
        {
            showSummary = true;
            setSummary(Integer.toString(getValue()));
        }
    }

    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);

        TextView dialogMessageTextView = (TextView) view.findViewById(AppResources.Ids.text_dialog_message);

        if (TextUtils.isEmpty(getDialogMessage()))
        {
            dialogMessageTextView.setVisibility(View.GONE);
        }
        else
        {
            dialogMessageTextView.setText(getDialogMessage());
        }

        numberPicker = (NumberPicker) view.findViewById(AppResources.Ids.number_picker);
        // The range is set before the value so the picker does not clamp the value against its old
        // bounds.
        numberPicker.setMinValue(minValue);
        numberPicker.setMaxValue(maxValue);
        numberPicker.setValue(value);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);

        if (positiveResult)
        {
            // Clearing focus makes the picker take in a number typed into its text field before
            // getValue reads it.
            numberPicker.clearFocus();
            int newValue = numberPicker.getValue();

            // Listeners receive the new value as a string and can refuse it, which leaves the
            // stored value unchanged.
            if (callChangeListener(Integer.toString(newValue)))
            {
                setValue(newValue);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)
    {
        // The default is kept as a string to match the persisted form; onSetInitialValue parses
        // it.
        return a.getString(index);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        if (state == null || !state.getClass().equals(SavedState.class))
        {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        // The bounds are restored before the value so that setValue clamps against the saved
        // range.
        setMinValue(myState.minValue);
        setMaxValue(myState.maxValue);
        setValue(myState.value);
        super.onRestoreInstanceState(myState.getSuperState());
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState myState = new SavedState(superState);
        myState.minValue = getMinValue();
        myState.maxValue = getMaxValue();
        myState.value = getValue();
        return myState;
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
    {
        // With nothing persisted to restore and no default, the current value is kept.
        if (!restorePersistedValue && defaultValue == null)
        {
            return;
        }

        int newValue = 0;
        try
        {
            // A string that is not an integer, such as "abc", is reported and leaves newValue at
            // 0, which setValue then clamps into range.
            newValue = Integer.valueOf((restorePersistedValue ? getPersistedString("0") : (String) defaultValue));
        }
        catch (Exception e)
        {
            AppLog.reportException(e, true);
        }
        setValue(newValue);
    }

    private static class SavedState extends Preference.BaseSavedState
    {
        int minValue;
        int maxValue;
        int value;

        public SavedState(Parcel source)
        {
            super(source);
            // The read order must match writeToParcel: min, max, then value.
            minValue = source.readInt();
            maxValue = source.readInt();
            value = source.readInt();
        }

        public SavedState(Parcelable superState)
        {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);
            dest.writeInt(minValue);
            dest.writeInt(maxValue);
            dest.writeInt(value);
        }

        /**
         * Android rebuilds the saved state from a parcel through this field.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>()
                {
                    @Override
                    public SavedState createFromParcel(Parcel in)
                    {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size)
                    {
                        return new SavedState[size];
                    }
                };
    }
}
