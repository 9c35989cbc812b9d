package gestures;

/**
 * The gesture callbacks as PullPdfView's forwarder implements them; the same set as
 * gestureview.GestureListener, so a forwarder can be handed to any GestureImageView.
 */
public interface GestureListener extends gestureview.GestureListener {
}
