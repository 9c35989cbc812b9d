package format;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Format the title with the month name and the 4 digit year
 */
public class MonthTitleFormatter implements TitleFormatter {

	private final DateFormat formatter;

	public MonthTitleFormatter() {
		// "LLLL" is the standalone month name, so languages with inflected months get the
		// nominative form.
		formatter = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
	}

	@Override
	public CharSequence formatTitle(CalendarDay day) {
		return formatter.format(day.getDate());
	}
}
