package format;

import com.prolificinteractive.materialcalendarview.CalendarDay;

/**
 * Format calendar days into strings to display
 */
public interface DayFormatter {

	/**
	 * The default DayFormatter. Labels the days with their day of month
	 */
	DayFormatter DEFAULT_FORMATTER = new DayNumberFormatter();

	/**
	 * @param day
	 *            day to return label for
	 * @return Label for the day
	 */
	String formatDay(CalendarDay day);
}
