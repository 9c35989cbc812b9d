package format;

/**
 * Format the column header weekdays for the calendar
 */
public interface WeekdayFormatter {

	/**
	 * The default formatter. Uses {@link java.util.Calendar#DAY_OF_WEEK} to format the displayed
	 * weekday. Value 1 is converted to sunday, 2 will be monday, etc
	 */
	WeekdayFormatter DEFAULT_FORMAT = new CalendarWeekdayFormatter(com.prolificinteractive.materialcalendarview.CalendarUtils.getInstance());

	/**
	 * @param dayOfWeek
	 *            Day of week. ranging from 1 to 7 where 1 is whichever day is
	 *            first
	 * @return label to place in a column header
	 */
	CharSequence format(int dayOfWeek);
}
