package app.highlight;

import reader.js.JSInterface;
import app.model2.BookmarkRecord;
import app.model2.PopUpStyle;
import app.ui.DragGestureListener;
import app.ui.ViewClickListener;

import android.content.ContentValues;

import com.dormedex.digitallibrary.AbstractPopUpView;
import com.dormedex.digitallibrary.MainActivity;
import com.dormedex.digitallibrary.ReaderFragment;
import com.zenrirex.widget.DraggableLinearLayout;

import java.util.ArrayList;

/**
 * Contract for the pop-up that shows phrases, footnotes and lists for the reader.
 */
public interface PopUpView  extends AbstractPopUpView.PopUpContent {
    void clearView2();
    /** Marks a bookmark at the word of the style. */
    void showPhrase(BookmarkRecord result, PopUpStyle style);
    /**
     * The two lists are read as parallel, one style per record.
     */
    void showPhrases(ArrayList<BookmarkRecord> results, ArrayList<PopUpStyle> popups);
    /** Marks a highlight over the listed words of the page. */
    void showList(BookmarkRecord anchor,
                  final ArrayList results);
    /** Marks a note's icon at the word of the style. */
    void showFootnote(BookmarkRecord result, PopUpStyle style);
    void reset();
    void destroy();
    void hide3();
    boolean isEnabled();
    boolean isVisible();
    void setDoubleTapZoomEnabled(boolean value) ;
    void setTextZoom(int value) ;
    /**
     * Opens the pop-up with all page, zoom and layout settings passed in at once, so the caller
     * owns these values and the pop-up keeps no defaults of its own.
     */
    void open(MainActivity mainActivity, ReaderFragment reader, int textZoom, boolean webViewFitContent, String htmlMain, String basePath, String base, ContentValues result, int maxLines, String[] italicStyles, DraggableLinearLayout parentLl, DraggableLinearLayout mDraggableLinearLayout, PageListener pageGestureListener) ;
    JSInterface getJSInterface();
    void setOnTapListener(final DragGestureListener tapListener);
    void setOnRenderListener(final ViewClickListener renderListener);

    void setColorCodingMode(int hebrewColor);

    void setPageTitleLayout(android.view.View layout);
    /**
     * Removes the bookmark, note and highlight marks drawn by the view itself. Web views keep
     * their marks in the page script, so only the PDF view (which draws its own) overrides it.
     */
    default void clearBookmarks() { }
}
