package format;

import java.util.Calendar;
import java.util.Locale;

/**
 * Labels a weekday number
 */
public class CalendarWeekdayFormatter implements WeekdayFormatter {

	private final Calendar calendar;

	/**
	 * @param calendar
	 *            Calendar instance to be used for getDisplayName
	 */
	public CalendarWeekdayFormatter(final Calendar calendar) {
		// Forces the calendar to compute its fields
		calendar.get(Calendar.DAY_OF_WEEK);
		this.calendar = calendar;
	}

	@Override
	public CharSequence format(int dayOfWeek) {
		// Shares one Calendar, so format changes its day field and concurrent calls can interfere.
		calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
		return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
	}
}
