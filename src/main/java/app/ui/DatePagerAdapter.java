/*
 * Pager adapter that shows 21 date pages around a chosen date, each page one calendarStep of
 * calendarField from the next. It recentres itself, so swiping never reaches an end. dates and
 * views are parallel 21-slot arrays with index 10 as the centre. When a swipe settles off-centre,
 * the page listener rebuilds dates one step at a time and shifts cached views the same way until
 * the position is back at 10, then notifies the pager. Subclasses supply createView. Initial
 * setup, the date picker and external callers all go through setDate, which truncates the date and
 * rebuilds the window when needed.
 */
package app.ui;

import android.app.DatePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.TitlePageIndicator;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import R.AppLog;

public abstract class DatePagerAdapter extends PagerAdapter {
    /**
     * Tracks the selected page. It starts at 10, the centre of the 21 pages, and the listener
     * brings it back there after each settled swipe.
     */
    private int currentPosition = 10;
    private View[] views = null;
    private Date[] dates;
    private DateSelectionListener listener;
    private Calendar calendar;
    private int calendarField;
    private int calendarStep;
    private SimpleDateFormat dateFormat;
    private TitlePageIndicator indicator;
    private ViewPager viewPager;

    public DatePagerAdapter(final int calendarField, final int calendarStep,
                            final SimpleDateFormat dateFormat,
                            final ViewPager viewPager,
                            final TitlePageIndicator indicator,
                            final Date initialDate) {

        this.calendarField = calendarField;
        this.calendarStep = calendarStep;
        this.indicator = indicator;
        this.viewPager = viewPager;
        this.dateFormat = dateFormat;

        // 21 slots are 10 pages on each side of the centre plus the centre itself. getCount and
        // every use of 10 depend on this size.
        this.dates = new Date[21];
        this.views = new View[21];
        this.calendar = Calendar.getInstance();
        if (initialDate == null) {
            // Dates must be filled before the pager gets this adapter, because getPageTitle and
            // instantiateItem read them.
            setDateToToday(true, false);
        } else {
            setDate(initialDate, true, true);
        }

        viewPager.setAdapter(this);
        // One off-screen page on each side, so about three views are instantiated at a time.
        viewPager.setOffscreenPageLimit(1);
        final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // 0 is the idle scroll state. Recentring waits until the scroll has settled, so
                // the arrays never change during a swipe animation.
                if (state == 0) {
                    if (currentPosition > 10) { // if we're past halfway (we swiped right): move dates/views to the left

                        // Each pass moves the window forward one step, starting from the old
                        // dates[1]. With daily steps and the 15th at index 10, a swipe to position
                        // 11 (the 16th) gives one pass. After it the 16th sits at index 10 and
                        // currentPosition is 10 again.
                        while (currentPosition > 10) {
                            // Recalculate date array starting from the second date
                            calendar.setTime(dates[1]);
                            // Truncating keeps every stored date equal to the truncated dates that
                            // setDate looks up with indexOf.
                            truncateCalendar(calendarField, calendar);

                            for (int i = 0; i < dates.length; i++) {
                                dates[i] = calendar.getTime();
                                calendar.add(calendarField, calendarStep);
                            }

                            // Shifting the views the same way keeps each cached view paired with
                            // its date. The vacated end slot is null and is rebuilt lazily.
                            shiftViewsLeft(views);
                            currentPosition--;
                        }
                        // The pager then calls getItemPosition, which reports each kept view's new
                        // index. This moves the displayed page to 10 without recreating it.
                        notifyDataSetChanged();
                    } else if (currentPosition < 10) { // if we're at the 'left half' (swiped left): move dates/views to the right

                        while (currentPosition < 10) {
                            // Mirror of the forward case: the window is rebuilt backwards from the
                            // old second-to-last date.
                            calendar.setTime(dates[dates.length - 2]);
                            truncateCalendar(calendarField, calendar);

                            for (int i = dates.length - 1; i >= 0; i--) {
                                dates[i] = calendar.getTime();
                                calendar.add(calendarField, -calendarStep);
                            }


                            shiftViewsRight(views);
                            currentPosition++;
                        }
                        notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                // onPageChanged is a hook subclasses can override to react to the new position.
                currentPosition = position;
                onPageChanged(position);
            }
        };
        if (this.indicator != null) {
            // With an indicator, the page listener is registered on it instead of on the pager. A
            // tap on its centre title opens the date picker for that page.
            this.indicator.setViewPager(viewPager, 10);
            this.indicator.setOnPageChangeListener(pageChangeListener);

            this.indicator.setOnCenterItemClickListener(new TitlePageIndicator.OnCenterItemClickListener() {
                @Override
                public void onCenterItemClick(final int position) {
                    showDatePicker(position);
                }
            });
        } else {
            viewPager.setOnPageChangeListener(pageChangeListener);
        }
    }

    public static void shiftViewsLeft(final View[] views) {
        // Arrays shorter than 2 are left unchanged.
        if (views.length < 2) return;

        for (int i = 0; i < views.length - 1; i++) {
            views[i] = views[i + 1];
        }
        // The last slot is cleared, so its view is created afresh when that page is instantiated.
        views[views.length - 1] = null;
    }

    public static void shiftViewsRight(final View[] views) {
        if (views.length < 2) return;

        for (int i = views.length - 1; i > 0; i--) {
            views[i] = views[i - 1];
        }
        // The first slot is cleared for lazy recreation.
        views[0] = null;
    }

    public abstract View createView(Date date);

    /**
     * Resets every field finer than calendarField, relying on the numeric order of the Calendar
     * constants. For Calendar.MONTH the time of day is zeroed and the day set to 1, since MONTH is
     * below DATE. For Calendar.DATE only the time of day is zeroed.
     */
    private static void truncateCalendar(final int calendarField, Calendar calendar) {
        AppLog.debug("DEBUG", "start:" + calendar.getTime().toString());
        if (calendarField < Calendar.MILLISECOND) {
            calendar.set(Calendar.MILLISECOND, 0);
        }
        if (calendarField < Calendar.SECOND) {
            calendar.set(Calendar.SECOND, 0);
        }
        if (calendarField < Calendar.MINUTE) {
            calendar.set(Calendar.MINUTE, 0);
        }
        if (calendarField < Calendar.HOUR_OF_DAY) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
        }
        if (calendarField < Calendar.DATE) {
            calendar.set(Calendar.DATE, 1);
        }
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        ((ViewPager) container).removeView((View) object);
        // Clearing the slot makes instantiateItem build a new view next time.
        views[position] = null;
    }

    @Override
    public int getCount() {
        return 21;
    }


    @Override
    public int getItemPosition(final Object object) {
        // Returns the slot that now holds the view, so after a shift the pager moves pages rather
        // than rebuilding them. A view no longer cached gives POSITION_NONE, which makes the pager
        // destroy it.
        int index = POSITION_NONE;
        for (int i = 0; i < views.length; i++) {
            if (object.equals(views[i])) {
                index = i;
            }
        }
        return index;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        // The position must be within 0 to 20.
        return dateFormat.format(dates[position]);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // A cached view is reused; otherwise createView builds one for that slot's date.
        View view = views[position];
        if (view == null) {
            view = createView(dates[position]);
            views[position] = view;
        }

        ((ViewPager) container).addView(view);

        return view;
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return view.equals(object);
    }

    public Date getDate(final int position) {
        return dates[position];
    }

    public DateSelectionListener getListener() {
        return listener;
    }

    /**
     * Sets the date shown by the pager.
     *
     * @param date   The date to set
     * @param force  Recalculates the dates/views even if the date is already shown
     * @param smooth Transition the pages in a 'smooth' way
     */
    public void setDate(final Date date, final boolean force, final boolean smooth) {
        // The listener is told before any lookup, so it also hears forced re-sets and dates that
        // are already shown.
        if (getListener() != null) {
            getListener().onDateChanged(date);
        }
        calendar.getTime();
        calendar.setTime(date);
        truncateCalendar(calendarField, calendar);

        // Arrays.asList wraps the array without copying, so indexOf sees the current dates. A
        // match needs exact equality, hence the truncation first. A date already shown, when not
        // forced, only scrolls there.
        List<Date> list = Arrays.asList(dates);

        int position = list.indexOf(calendar.getTime());
        if (position != -1 && !force) {
            viewPager.setCurrentItem(position, smooth);
            return;
        }


        // Going back 10 steps puts the given date at index 10. With daily steps from the 15th,
        // dates[0] becomes the 5th and dates[20] the 25th.
        calendar.add(calendarField, ((-1) * calendarStep) * 10); // -1 * calendarStep * halfway
        for (int i = 0; i < dates.length; i++) {
            dates[i] = calendar.getTime();
            calendar.add(calendarField, calendarStep);
        }

        // Every date has changed, so no cached view can be reused.
        for (int i = 0; i < views.length; i++) {
            views[i] = null;
        }
        if (force) {
            // Setting the adapter again makes the pager drop its existing pages. The posted
            // setCurrentItem repeats the jump to 10 after the current message has been handled.
            viewPager.setAdapter(this);
            viewPager.setCurrentItem(10, false);
            notifyDataSetChanged();
            viewPager.post(new Runnable() { // Reset the position
                @Override
                public void run() {
                    viewPager.setCurrentItem(10, false);
                }
            });
        } else {
            notifyDataSetChanged();
            viewPager.setCurrentItem(10, smooth);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public void setDateToToday(final boolean force, final boolean smooth) {
        setDate(new Date(), force, smooth);
    }

    protected void onPageChanged(final int position) {
    }

    public void setListener(final DateSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Shows a date picker dialog for the current page
     *
     * @param finalPos Current page position (the dialog's date will be calculated based on this position)
     */
    public void showDatePicker(final int finalPos) {

        // The position must be within 0 to 20.
        Date date = getDate(finalPos);

        calendar.setTime(date);
        truncateCalendar(calendarField, calendar);

        // The picker is skipped when a listener exists and isDateSelectable returns true for the
        // page's date.
        if (getListener() != null && getListener().isDateSelectable(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))) {
            return;
        }

        final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            // The flag makes each listener apply a date once, so a repeated onDateSet from the
            // same dialog does nothing.
            boolean handled;

            @Override
            public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                if (handled) return;
                // Only year, month and day are set on the shared calendar. setDate truncates the
                // result again.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                setDate(calendar.getTime(), true, true);
                handled = true;
            }
        };

        // The dialog's context is taken from the indicator, so an indicator must be present.
        // Months are zero-based, as in Calendar.
        final DatePickerDialog datePickerDialog = new DatePickerDialog(indicator.getContext(), dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show();

    }

    /**
     * monthOfYear is zero-based, as read from Calendar.MONTH.
     */
    public interface DateSelectionListener {
        void onDateChanged(Date date);

        boolean isDateSelectable(int year, int monthOfYear, int dayOfMonth);
    }
}
