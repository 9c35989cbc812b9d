package format;

/**
 * Use an array of existing CharSequences
 */
public class ArrayWeekdayFormatter implements WeekdayFormatter {

	private final CharSequence[] labels;

	/**
	 * @param labels
	 *            Not null and contain exactly 7 entries. Day 1 of the week will
	 *            be the first entry
	 */
	public ArrayWeekdayFormatter(final CharSequence[] labels) {
		if (labels == null) {
			throw new IllegalArgumentException("Cannot be null");
		}
		if (labels.length != 7) {
			throw new IllegalArgumentException("Array must contain exactly 7 elements");
		}
		this.labels = labels;
	}

	@Override
	public CharSequence format(int dayOfWeek) {
		// dayOfWeek runs 1..7, so 1 maps to labels[0]; 0 or 8 throws
		// ArrayIndexOutOfBoundsException.
		return labels[dayOfWeek-1];
	}
}
