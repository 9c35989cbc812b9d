/*
 * A callback that reports progress as a current and a target value, with optional detail.
 */
package app.style;

public interface ProgressListener {

    public class ProgressDetail {
        public Integer remaining = null;

        public ProgressDetail() {
        }
    }

    boolean onProgress(float currentValue, float targetValue, ProgressDetail detail);
}
