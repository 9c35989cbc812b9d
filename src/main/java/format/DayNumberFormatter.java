/*
 * Labels a calendar day with its day of month by formatting the day's date through one
 * SimpleDateFormat built per instance.
 */
package format;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Label days with only their numbers (day of month)
 */
public class DayNumberFormatter implements DayFormatter {

	private final DateFormat formatter;

	public DayNumberFormatter() {
		// The pattern "d" prints the day without padding, so the ninth prints as 9.
		formatter = new SimpleDateFormat("d", Locale.getDefault());
	}

	@Override
	public String formatDay(CalendarDay day) {
		return formatter.format(day.getDate());
	}
}
