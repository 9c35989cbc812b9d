package format;

import android.text.SpannableStringBuilder;

import com.prolificinteractive.materialcalendarview.CalendarDay;

/**
 * Format the title using an array of strings
 */
public class MonthArrayFormatter implements TitleFormatter {

	private final CharSequence[] labels;

	/**
	 * @param labels
	 *            Array of at least 12 strings to be used as labels for months
	 */
	public MonthArrayFormatter(final CharSequence[] labels) {
		if (labels == null) {
			throw new IllegalArgumentException("Label array cannot be null");
		}
		// Only a minimum is checked; longer arrays are accepted.
		if (labels.length < 12) {
			throw new IllegalArgumentException("Label array is too short");
		}
		this.labels = labels;
	}

	@Override
	public CharSequence formatTitle(CalendarDay day) {
		// Indexes labels by day.getMonth() directly, so that value must stay below labels.length; extra
		// entries past 12 are never reached unless it does.
		return new SpannableStringBuilder().append(labels[day.getMonth()]).append(" ").append(String.valueOf(day.getYear()));
	}
}
