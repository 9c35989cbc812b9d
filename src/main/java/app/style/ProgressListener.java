package app.style;

public interface ProgressListener {

    public class ProgressDetail {
        public Integer value = null;

        public ProgressDetail() {
        }
    }

    boolean onCoordinate(float f, float f2, ProgressDetail progressDetail);
}
