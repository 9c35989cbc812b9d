package format;

import com.prolificinteractive.materialcalendarview.CalendarDay;

/**
 * Format a day to be used as the title
 */
public interface TitleFormatter {

	/**
	 * @param day
	 *            day to return title for
	 * @return A label to be displayed for the entire month
	 */
	CharSequence formatTitle(CalendarDay day);
}
