/*
 * A form field that holds a Date, shows it through the given format as its summary, and opens a
 * JewishDatePickerDialog when clicked. attachToActivity must be called before clicks do anything.
 * A click starts the picker at the stored date, or at the current time with seconds cleared. The
 * picked date goes through notifyListener into setDate, which trims seconds and milliseconds and
 * refreshes the summary. The registered listener is called after that.
 */
package datepicker;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;

import com.zenrirex.jewishutil.JewishDatePickerDialog;

import app.form.FormField;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DatePreference extends FormField
{
    private Date date;
    private OnDateChangedListener listener;
    private SimpleDateFormat format;
    private TimeZone timeZone;

    public interface OnDateChangedListener
    {
        void onDateChanged(Date date);
    }

    public DatePreference(SimpleDateFormat format)
    {
        super();

        this.format = format;
    }

    private void showDatePicker(Activity activity,Date date)
    {
        final Calendar calendar = Calendar.getInstance();

        // When no time zone is set, the calendar keeps the device default.
        if (timeZone != null)
        {
            calendar.setTimeZone(timeZone);
        }

        // The date must not be null here; the click handler supplies the current time when none is
        // stored.
        calendar.setTime(date);

        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);

        JewishDatePickerDialog dp = new JewishDatePickerDialog(activity,new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view,int year,int monthOfYear,int dayOfMonth)
            {
                // Only year, month and day are replaced on the captured calendar, so the time of
                // day from the starting date is kept. A start at 14:30 yields the picked day at
                // 14:30.
                calendar.set(Calendar.YEAR,year);
                calendar.set(Calendar.MONTH,monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH,dayOfMonth);

                Date d = calendar.getTime();

                notifyListener(d);
            }
        },year,month,day,false,false,false,false,false,false,null);

        dp.show();
    }

    private Date truncateSeconds(Date date)
    {
        if (date == null)
        {
            return null;
        }

        // Seconds and milliseconds are zeroed in the default time zone, so 10:15:42.318 becomes
        // 10:15:00.000.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.SECOND,0);
        cal.set(Calendar.MILLISECOND,0);

        return cal.getTime();
    }

    private void notifyListener(Date d)
    {
        // The date is stored before the listener runs, so reading the field inside onDateChanged
        // already returns the new value.
        setDate(d);

        if (listener != null)
        {
            listener.onDateChanged(d);
        }
    }

    public Date getDate(boolean ignoreValue)
    {
        // With ignoreValue false, a field that reports no value yields null. With true, the stored
        // date is returned as it is.
        if (!ignoreValue && !hasValue())
        {
            return null;
        }

        return date;
    }

    public void setListener(OnDateChangedListener listener)
    {
        this.listener = listener;
    }

    public DatePreference attachToActivity(final Activity activity)
    {
        setClickable(true);
        setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // ignoreValue is true so the picker opens on the stored date even when hasValue
                // reports none.
                Date d = getDate(true);

                if (d == null)
                {
                    d = new Date();
                    d = truncateSeconds(d);
                }

                showDatePicker(activity,d);
            }
        });

        return this;
    }

    public DatePreference setDate(Date date)
    {
        date = truncateSeconds(date);
        this.date = date;

        // A null date clears the summary instead of formatting it.
        setSummary(date == null ? null : format.format(date));

        return this;
    }
}
