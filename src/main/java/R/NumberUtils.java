/*
 * Numeric helpers that never throw: clamping to a range, and integer parsing that falls back to a
 * default.
 */
package R;

public abstract class NumberUtils {

    public static double clamp(double value, double min, double max) {
        // For example, clamp(5, 0, 3) gives 3 and clamp(-1, 0, 3) gives 0. When min exceeds max,
        // min wins.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Leading and trailing blanks are ignored; null or non-numeric text gives 0.
     */
    public static int parseInt(String text) {
        return parseInt(text, 0);
    }

    public static int parseInt(String text, int defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            // Out-of-range text such as "99999999999" also throws NumberFormatException and gives
            // the default.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
