/*
 * Draws a PDF page with layers of page-unit rectangles over it, and turns taps, long presses and
 * handle drags into word selections, link openings and pop-ups. Callers feed rectangles in through
 * the phrase, color-coding, highlight, icon and search-result methods. onPreDraw and onPostDraw
 * convert each one to view pixels through pageRectToView and the shared scratchRect, then paint
 * it. open must run first: it stores the activity and reader, fetches the render task off the main
 * thread, and then initRenderer creates the paint and the view-sized mask. Single taps go to
 * statement badges, bookmark icons or handleTap; long presses start a selection whose two handles
 * and menu updateHandles and showSelectionMenu manage.
 */
package com.dormedex.digitallibrary.leaf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.dormedex.digitallibrary.AbstractPopUpView;
import com.dormedex.digitallibrary.MainActivity;
import com.dormedex.digitallibrary.PopUpHTMLView;
import com.dormedex.digitallibrary.PreferenceUtils;
import com.dormedex.digitallibrary.R;
import com.dormedex.digitallibrary.ReaderFragment;
import com.dormedex.digitallibrary.StoreFragment;
import com.dormedex.digitallibrary.db.DB_Bnh;
import com.radaee.pdf.Page;
import com.zenrirex.gesture.GesturableViewTouchListener;
import com.zenrirex.widget.CustomWebView;
import com.zenrirex.widget.DraggableLinearLayout;
import com.zenrirex.widget.PullPdfView;
import com.zenrirex.widget.TouchPdfView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import app.data.AppState;
import app.data.BookmarkService;
import app.data.ContentHelper;
import app.data.LibraryDataStore;
import gestures.GestureListener;
import reader.js.JSInterface;
import app.model2.BookmarkRecord;
import app.model2.FootnoteRef;
import app.model2.Phrase;
import app.model2.PhraseBounds;
import app.model2.PopUpStyle;
import app.highlight.PageListener;
import app.highlight.PopUpView;
import rendering.PdfRenderer;
import app.ui.CancellableTask;
import app.ui.DragGestureListener;
import app.ui.PriorityAsyncTask;
import R.AppLog;
import R.AppUtils;
import R.CollectionUtils;
import R.IntentUtils;
import R.IoUtils;

/**
 * A class for displaying PDFs.
 */
public class VilnaPdfView extends PullPdfView implements PopUpView, AbstractPopUpView.PopUpHost {
	/**
	 * mainActivity and reader are set in open and nulled in destroy, and several async callbacks
	 * check them before use.
	 */
	MainActivity mainActivity;
	ReaderFragment reader;
	private Paint paint;
	private boolean hebrewMode;
	/**
	 * Round badges placed by addStatementMarker, drawn in onPostDraw and hit-tested by
	 * findStatementAt; null until the first badge is added and again after clearStatements.
	 */
	private ArrayList statementMarkers;
	/**
	 * Parallel to talmudHighlightColors: the color at index i paints the rectangle at index i, so
	 * every add to one list is paired with an add to the other.
	 */
	private ArrayList talmudHighlightRects;
	private ArrayList talmudHighlightColors;
	/**
	 * User highlight rectangles from showList, with their colors in highlightColors at the same
	 * indexes; both are created together and nulled together by clearBookmarks.
	 */
	private ArrayList highlightRects;
	private ArrayList highlightColors;
	/**
	 * Fill rectangles for words matching highlightTexts, added by addBookmarkRects and painted in
	 * one preference color.
	 */
	private ArrayList bookmarkRects;
	/**
	 * Rectangles cut out of the mask in onPostDraw; while this list is null no mask is drawn.
	 */
	private ArrayList maskRects;
	/**
	 * Sized to the view by initRenderer and reused every masked frame as the layer that covers
	 * everything outside the holes.
	 */
	private Bitmap maskBitmap;
	private Canvas maskCanvas;
	/**
	 * Union of selection rectangles in page units, built off the main thread by setHandleWords and
	 * drawn with the page transform in onPreDraw.
	 */
	private Path handlePath;
	private CancellableTask handleTask;
	/**
	 * Decoded icon bitmaps keyed by drawable name, so an icon resource that decodes is not decoded
	 * again.
	 */
	private HashMap bitmapCache;
	/**
	 * Bookmark and footnote icons, each with a page rectangle and the key of its bitmap in
	 * bitmapCache.
	 */
	private ArrayList iconMarkers;
	private RectF tmpRect;
	private Rect tmpRectInt;
	/**
	 * Thin bar beside the Talmud part of a selection, in page units; set by setTalmudSelectionRect
	 * and drawn gray in onPostDraw.
	 */
	private float[] selectionRect;
	/**
	 * Per-category phrase rectangles rebuilt by showPhrases; commentaryRects and otherRects also
	 * act as holes in the mask.
	 */
	private ArrayList commentaryRects;
	private ArrayList otherRects;
	private ArrayList statementRects;
	/**
	 * One-unit-high underlines from addPhraseRect: primary for references flagged unresolved,
	 * secondary for the rest, each painted in its own color.
	 */
	private ArrayList primaryLinkRects;
	private ArrayList secondaryLinkRects;
	/**
	 * Scratch arrays allocated in init; every draw loop copies a rectangle into scratchRect and
	 * converts it in place, so drawing allocates no array per rectangle.
	 */
	private float[] tempRect;
	private float[] scratchRect;
	/**
	 * Current selection as PopUpStyle entries in page order; null means nothing is selected and
	 * makes updateHandles return at once.
	 */
	ArrayList selectedPhrases;
	/**
	 * The view stored as endHandle is placed at the first word of the range and startHandle at the
	 * last one; moveSelectionHandle and updateHandles rely on this pairing.
	 */
	private DraggableLinearLayout startHandle;
	private DraggableLinearLayout endHandle;
	private float startHandleX;
	private float startHandleY;
	private float endHandleX;
	private float endHandleY;
	/**
	 * Bounds of the edge words that anchor the two handles, recomputed by updateHandles when the
	 * selection changes.
	 */
	private PhraseBounds firstWord;
	private PhraseBounds lastWord;
	/**
	 * Entries that delimit the selected range within allPhrases; a handle drag moves one of them
	 * and the range is rebuilt between them.
	 */
	private PopUpStyle firstSelected;
	private PopUpStyle lastSelected;
	/**
	 * Type of the first selected entry; handle drags only consider entries of this type, so a
	 * selection stays inside one category.
	 */
	private String selectionCategory;
	private String[] highlightTexts;
	private String language;
	/**
	 * Set by setSearchResults with crossed names: allPhrases holds the words used for selection
	 * hits, allWords the fragments, and allFragments the group bounds used as tap targets.
	 */
	private ArrayList allPhrases;
	private ArrayList allWords;
	private ArrayList allFragments;
	/**
	 * Link underlines built from the page's URI annotations in onPageOpened; each PhraseBounds
	 * carries its URI in ownerId.
	 */
	private ArrayList annotationRects;

	public VilnaPdfView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Drops user highlights and icon markers only; Talmud highlights, statement badges, the mask
	 * and link underlines stay.
	 */
	@Override
	public void clearBookmarks() {
		highlightColors = null;
		highlightRects = null;
		iconMarkers = null;
		this.invalidate();
	}

	public void initRenderer(MainActivity mainActivity, PdfRenderer.PdfRenderTask renderTask, int nextBtnId, boolean rtl, int page, PageListener listener) {
		// Runs from the result of open's background task, once the render task is known.
		super.openPage(mainActivity, renderTask, nextBtnId, rtl, page, listener);

		paint = new Paint();
		// Centered alignment lets onPostDraw pass a badge's horizontal center as the x of
		// drawText.
		paint.setTextAlign(Paint.Align.CENTER);

		int width = this.getWidth();
		int height = this.getHeight();

		// createScaledBitmap rejects a zero or negative size, which getWidth and getHeight report
		// before layout, so both are clamped to 1.
		if (width <= 0) {
			width = 1;
		}
		if (height <= 0) {
			height = 1;
		}
		AppLog.debug("width:" + width + " height:" + height);
		// The decoded drawable only seeds the mask; its pixels are erased at the start of every
		// masked frame.
		maskBitmap = BitmapFactory.decodeResource(this.getResources(), nextBtnId);

		// The mask has to match the size of the view.
		maskBitmap = Bitmap.createScaledBitmap(maskBitmap, width, height, false);

		// A Canvas can only wrap a mutable bitmap, so an immutable result is copied as ARGB_8888
		// first.
		if (!maskBitmap.isMutable()) {
			maskBitmap = maskBitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
		maskCanvas = new Canvas(maskBitmap);
	}

	/**
	 * Turns the given bounds into mask holes, using the same merge as addHighlightRects,
	 * showPhrases and showList but shifting both edges 4 units down. Example: a bound at left 100,
	 * right 200, top 50, bottom 62 and one on the next line at left 120, right 260, top 64, bottom
	 * 76 give the cross-line box [120, 54, 200, 80] plus the bound's own [100, 54, 200, 66].
	 * maskRects is only appended to here; clearStatements resets it.
	 */
	public void addTalmudHighlights(ArrayList copyPdfRects) {
		if (maskRects == null) maskRects = new ArrayList();
		PhraseBounds currentRect;
		PhraseBounds comparisonRect;
		ArrayList<PhraseBounds> rectList = copyPdfRects;
		for (Iterator<PhraseBounds> outerIterator = rectList.iterator(); outerIterator.hasNext(); ) {
			currentRect = outerIterator.next();
			// Reset before the scan so this rect's trim comes only from rects in this list.
			currentRect.segmentEndX = null;
			for (Iterator<PhraseBounds> innerIterator = rectList.iterator(); innerIterator.hasNext(); ) {
				comparisonRect = innerIterator.next();
				// A rect on the same line that reaches further right trims this one to end at that
				// rect's left edge; when several qualify, the last in list order wins. A rect
				// never trims itself, since its right is not greater than its own right.
				if (comparisonRect.top == currentRect.top && comparisonRect.right > currentRect.right) {
					currentRect.segmentEndX = comparisonRect.left;
				}
			}
			// For each rect on another line, the box spans both lines across their horizontal
			// overlap: the larger left, the smaller trimmed right, the smaller top and the larger
			// bottom.
			for (Iterator<PhraseBounds> innerIterator = rectList.iterator(); innerIterator.hasNext(); ) {
				comparisonRect = innerIterator.next();
				if (comparisonRect.top == currentRect.top) continue;
				Float left = currentRect.left;
				Float right = currentRect.segmentEndX != null ? currentRect.segmentEndX : currentRect.right;
				Float top = currentRect.top;
				Float bottom = currentRect.bottom;
				if (comparisonRect.bottom > currentRect.bottom) bottom = comparisonRect.bottom;
				if (comparisonRect.top < currentRect.top) top = comparisonRect.top;
				if (comparisonRect.left > left) left = comparisonRect.left;
				if ((comparisonRect.segmentEndX != null ? comparisonRect.segmentEndX : comparisonRect.right) < right) {
					right = comparisonRect.segmentEndX != null ? comparisonRect.segmentEndX : comparisonRect.right;
				}
				// Kept only when the overlap has positive width and the two lines span at most 35
				// page units, so rects on distant lines add nothing.
				if (right - left > 0 && bottom - top <= 35) {
					maskRects.add(new Float[]{left, top + 4, right, bottom + 4});
				}
			}
			// The rect itself is always added, cut at segmentEndX when a same-line neighbour set
			// it.
			if (currentRect.segmentEndX == null) {
				maskRects.add(new Float[]{currentRect.left, currentRect.top + 4, currentRect.right, currentRect.bottom + 4});
			} else {
				maskRects.add(new Float[]{currentRect.left, currentRect.top + 4, currentRect.segmentEndX, currentRect.bottom + 4});
			}
		}
	}

	/**
	 * Places a 13 by 10 page-unit badge for one statement at the edge of its first line and stores
	 * it with the statement's phrases for tap handling. phrases needs at least one talmud phrase,
	 * because top and left or right are unboxed below, and highlights must be non-null.
	 */
	public void addStatementMarker(ArrayList phrases, ArrayList highlights, int abs, String text, boolean isOverride) {
		if (statementMarkers == null) statementMarkers = new ArrayList();
		ArrayList statementRects = new ArrayList();
		ArrayList highlightedRects = new ArrayList();

		for (Iterator it = phrases.iterator(); it.hasNext(); ) {
			Phrase phrase = (Phrase) it.next();
			// Only Talmud bounds position the badge; other phrase types are ignored.
			if (phrase.type.equals("talmud")) {
				statementRects.addAll(phrase.bounds);
			}
		}
		highlightedRects.addAll(highlights);

		Float top = null;
		Float left = null;
		Float right = null;

		for (Iterator it = statementRects.iterator(); it.hasNext(); ) {
			PhraseBounds bound = (PhraseBounds) it.next();
			// top tracks the smallest top seen; left and right are only taken from bounds whose
			// top equals the running top, which aims the badge at the first line.
			if (top == null || bound.top < top) top = bound.top;
			if ((right == null || bound.right > right) && bound.top == top) right = bound.right;
			if ((left == null || bound.left < left) && bound.top == top) left = bound.left;
			// Highlight bounds on the same line as the current bound can widen that line's left
			// and right extent.
			for (Iterator innerIt = highlightedRects.iterator(); innerIt.hasNext(); ) {
				PhraseBounds highlightedRect = (PhraseBounds) innerIt.next();
				if (highlightedRect.top == bound.top) {
					if ((right == null || highlightedRect.right > right) && highlightedRect.top == top) right = highlightedRect.right;
					if ((left == null || highlightedRect.left < left) && highlightedRect.top == top) left = highlightedRect.left;
				}
			}
		}

		Float[] rect = new Float[4];

		// Not flagged: the badge sits left of the line, from 15 to 2 units before left and from 4
		// to 14 units below top.
		if (!isOverride) {
			rect[0] = left - 15;
			rect[1] = top + 4;
			rect[2] = left - 2;
			rect[3] = top + 14;

			// Each earlier badge on the same row (equal rect[1]) pushes the new one 15 units
			// further left, so three statements on one line sit at left-15, left-30 and left-45.
			for (Iterator it = this.statementMarkers.iterator(); it.hasNext(); ) {
				StatementMarker existingMarker = (StatementMarker) it.next();
				if (existingMarker.rect[1].equals(rect[1])) {
					rect[0] = rect[0] - 15;
					rect[2] = rect[2] - 15;
				}
			}
		} else {
			// Flagged: the badge sits right of the line, and existing badges on that row move 15
			// units right instead, so the newest stays nearest the text.
			rect[0] = right + 2;
			rect[1] = top + 4;
			rect[2] = right + 15;
			rect[3] = top + 14;

			for (Iterator it = this.statementMarkers.iterator(); it.hasNext(); ) {
				StatementMarker existingMarker = (StatementMarker) it.next();
				if (existingMarker.rect[1].equals(rect[1])) {
					existingMarker.rect[0] = existingMarker.rect[0] + 15;
					existingMarker.rect[2] = existingMarker.rect[2] + 15;
				}
			}
		}

		// The color passed as abs becomes the badge fill and text becomes its one-letter label.
		this.statementMarkers.add(new StatementMarker(rect, text, abs, phrases));
		this.invalidate();
	}

	/**
	 * Fills talmudHighlightRects with merged rectangles for all bounds of the given phrases, each
	 * paired with color pElement. The lists must exist, which clearStatements ensures and
	 * setColorCodingMode calls before any call here. Unlike addTalmudHighlights, the bottom edge
	 * is not shifted.
	 */
	public void addHighlightRects(ArrayList tPhrases, int pElement) {

		ArrayList tempPhraseBounds = new ArrayList();
		for (Iterator it = tPhrases.iterator(); it.hasNext(); ) {
			Phrase phrase = (Phrase) it.next();
			// Phrases without bounds contribute nothing.
			if (phrase.bounds == null) continue;
			tempPhraseBounds.addAll(phrase.bounds);
		}
		PhraseBounds br;
		PhraseBounds br2;
		ArrayList<PhraseBounds> tempBounds = tempPhraseBounds;
		// Same per-line trim and cross-line merge as addTalmudHighlights, run over the bounds of
		// all phrases at once, so boxes can join lines of different phrases.
		for (Iterator<PhraseBounds> it2 = tempBounds.iterator(); it2.hasNext(); ) {
			br = it2.next();
			br.segmentEndX = null;
			for (Iterator<PhraseBounds> it3 = tempBounds.iterator(); it3.hasNext(); ) {
				br2 = it3.next();
				if (br2.top == br.top && br2.right > br.right) {
					br.segmentEndX = br2.left;
				}
			}
			for (Iterator<PhraseBounds> it3 = tempBounds.iterator(); it3.hasNext(); ) {
				br2 = it3.next();
				if (br2.top == br.top) continue;
				Float left = br.left;
				Float right = br.segmentEndX != null ? br.segmentEndX : br.right;
				Float top = br.top;
				Float bottom = br.bottom;
				if (br2.bottom > br.bottom) bottom = br2.bottom;
				if (br2.top < br.top) top = br2.top;
				if (br2.left > left) left = br2.left;
				if ((br2.segmentEndX != null ? br2.segmentEndX : br2.right) < right) {
					right = br2.segmentEndX != null ? br2.segmentEndX : br2.right;
				}
				if (right - left > 0 && bottom - top <= 35) {
					// Each rectangle added gets a color at the same index so onPreDraw can pair
					// them.
					talmudHighlightRects.add(new Float[]{left, top + 4, right, bottom});
					talmudHighlightColors.add(pElement);
				}
			}
			if (br.segmentEndX == null) {
				talmudHighlightRects.add(new Float[]{br.left, br.top + 4, br.right, br.bottom});
				talmudHighlightColors.add(pElement);
			} else {
				talmudHighlightRects.add(new Float[]{br.left, br.top + 4, br.segmentEndX, br.bottom});
				talmudHighlightColors.add(pElement);
			}
		}
		this.invalidate();
	}

	/**
	 * Empty lists rather than null for the Talmud highlights, so addHighlightRects can append
	 * right after; nulling maskRects switches the mask off in onPostDraw.
	 */
	public void clearStatements() {
		talmudHighlightRects = new ArrayList();
		talmudHighlightColors = new ArrayList();
		statementMarkers = null;
		maskRects = null;
		this.invalidate();
	}

	/**
	 * Records a one-unit line along the bottom of the bounds, e.g. bottom 400 gives a strip from
	 * 400 to 401 in page units. The caller must invalidate; this method does not.
	 */
	public void addPhraseRect(PhraseBounds brd, boolean external) {
		Float[] tempArr = new Float[4];
		tempArr[0] = brd.left;
		tempArr[1] = brd.bottom;
		tempArr[2] = brd.right;
		tempArr[3] = brd.bottom + 1;
		if (external) {
			if (this.primaryLinkRects == null)
				this.primaryLinkRects = new ArrayList();
			this.primaryLinkRects.add(tempArr);
		} else {
			if (this.secondaryLinkRects == null)
				this.secondaryLinkRects = new ArrayList();
			this.secondaryLinkRects.add(tempArr);
		}

	}

	/**
	 * Once the pop-up's content has loaded, works out its height and top in view pixels and
	 * reports them through onPositionSettled. Content height plus web view padding, title bar,
	 * extra height and vertical padding give rawHeight, the height the content wants.
	 */
	@Override
	public void onPageLoaded(final PopUpHTMLView htmlPopup, final AbstractPopUpView.PositionListener listener) {
		int absoluteHeight = htmlPopup.getFrameHeight();
		int titleHeight = htmlPopup.getTopBarHeight();
		int contentMargin = htmlPopup.getExtraHeight();
		int verticalPadding = htmlPopup.getVerticalPadding();

		float[] rect;

		Phrase phrase = htmlPopup.getPhraseToAnchor();
		if (phrase != null) {
			// Word
			PhraseBounds b = phrase.mergedBounds;

			// The word's merged bounds are already top-down page values; they go into rect with
			// right first.
			float top = b.top;
			float bottom = b.bottom;
			float left = b.left;
			float right = b.right;

			rect = new float[]{right, top, left, bottom};
		} else {
			// Highlight
			RectF r = htmlPopup.getRectToAnchor();

			// Highlight rects use PDF space with y growing upward, so both edges are flipped
			// against the page height; on an 800-unit page, r.top 700 becomes 100.
			float top = this.document.getPageHeight(this.currentPage) - r.top;
			float bottom = this.document.getPageHeight(this.currentPage) - r.bottom;
			float left = r.left;
			float right = r.right;

			rect = new float[]{left, bottom, right, top};
		}

		CustomWebView wv = htmlPopup.getWebView();
		int contentHeight = wv.getRealContentHeight();
		int rawHeight = htmlPopup.getWebView().getPaddingBottom() + htmlPopup.getWebView().getPaddingTop() + contentHeight + titleHeight + contentMargin + verticalPadding;
		AppLog.verbose("RealContentHeight: " + rawHeight);

		// A stored preference equal to one resource string means the pop-up goes below the anchor
		// (isVert); otherwise it goes above.
		String pref = PreferenceUtils.getPrefString(mainActivity, 2131887196);
		boolean isVert = pref.equals(mainActivity.getString(2131887097));

		// Converts rect to view pixels in place; later code reads rect[1] and rect[3] as view y
		// values.
		pageRectToView(rect);

		// Space available: below the anchor's bottom when isVert, above its top otherwise.
		int top = (int) (isVert ? getHeight() - rect[3] : rect[1]);

		// Height is the wanted height limited by that space and by the frame, but not under half
		// the frame unless the content is smaller. Example: frame 800, content 1000, space 300:
		// the minimum gives 300, which is under 400, so height becomes min(400, 1000) = 400.
		int height = Math.min(top, rawHeight);
		if (height > absoluteHeight) {
			height = absoluteHeight;
		}

		if (height < (absoluteHeight / 2)) {
			height = Math.min((absoluteHeight / 2), rawHeight);
		}

		// A NaN or infinite coordinate means the page transform is not usable yet; the listener is
		// left uncalled and the web view is flagged instead.
		for (float f : rect) {
			if (Float.isInfinite(f) || Float.isNaN(f)) {
				wv.setExpectingWebRender(true);
				return;
			}
		}

		int expectedTop;
		int anchorTop;
		int expectedBottom;
		// Below: the top sits at the anchor's bottom. Above: the bottom sits at the anchor's top
		// and the top one height higher.
		if (isVert) {
			expectedTop = (int) rect[3];
			anchorTop = (int) rect[1];
			expectedBottom = expectedTop + height;
		} else {
			anchorTop = (int) rect[1] - height;
			expectedBottom = (int) rect[1];
			expectedTop = anchorTop;
		}

		// scrollVertically may shift the page to make room; a non-null result moves the planned
		// box by the same amount.
		Integer adjustment = this.scrollVertically(expectedBottom, anchorTop);
		if (adjustment != null) {
			expectedTop += adjustment;
			expectedBottom += adjustment;
		}

		int settledTop = 0;
		// Above the anchor with no room left at the top, the box is pinned to 0 and shortened.
		// Example: expectedBottom 250 and height 400 give top 0 and height 250.
		if (!isVert && expectedBottom - height < 0) {
			height = expectedBottom;
		} else {
			settledTop = expectedTop;
		}

		listener.onPositionSettled(settledTop, height, isVert);

	}

	/**
	 * Sets the pop-up's horizontal margins and width around the anchor before content loads, and
	 * reports them with a provisional top through onPositionChanged. Coordinates become relative
	 * to the pop-up frame by adding the on-screen offset between this view and the frame.
	 */
	@Override
	public void onPageStarted(PopUpHTMLView htmlPopup, AbstractPopUpView.PositionListener listener) {
		int globalMinimumWidth = htmlPopup.getGlobalMinimumWidth();
		int frameWidth = htmlPopup.getFrameWidth();
		int sidePadding = htmlPopup.getSidePadding();

		float[] rect;

		Phrase phrase = htmlPopup.getPhraseToAnchor();
		if (phrase != null) {
			// Word
			PhraseBounds b = phrase.mergedBounds;
			rect = new float[]{b.right, b.top, b.left, b.bottom};
		} else {
			// Highlight
			RectF r = htmlPopup.getRectToAnchor();
			// Same y flip against the page height as in onPageLoaded.
			float top = this.document.getPageHeight(this.currentPage) - r.top;
			float bottom = this.document.getPageHeight(this.currentPage) - r.bottom;
			rect = new float[]{r.left, bottom, r.right, top};
		}

		CustomWebView wv = htmlPopup.getWebView();
		pageRectToView(rect);

		// Horizontal distance between this view and the pop-up frame
		int[] location = new int[2];
		// One array serves both getLocationOnScreen calls, first for this view and then for the
		// frame, so viewX must be read in between.
		getLocationOnScreen(location);
		int viewX = location[0];
		htmlPopup.getFrame().getLocationOnScreen(location);
		int frameOffset = viewX - location[0];

		for (float f : rect) {
			if (Float.isInfinite(f) || Float.isNaN(f)) {
				wv.setExpectingWebRender(true);
				return;
			}
		}

		float offset = frameOffset;
		// rect[2] sets the left margin and rect[0] the space to the right; each margin is at least
		// sidePadding.
		int rightSpace = frameWidth - (int) (rect[0] + offset);
		int leftMargin = Math.max(sidePadding, (int) (rect[2] + offset));
		int rightMargin = Math.max(sidePadding, rightSpace);
		int widthAfterLeft = frameWidth - leftMargin;
		int available = widthAfterLeft - rightMargin;
		// When the gap is below the minimum width, the smaller margin gives up half the shortfall
		// and the other gives up whatever is still missing, neither going below sidePadding.
		// Example: frame 1000, padding 16, minimum 600, margins 300 and 400: left becomes 150,
		// right becomes 250, width 600.
		if (available < globalMinimumWidth) {
			int shortfall = globalMinimumWidth - available;
			if (leftMargin < rightMargin) {
				leftMargin = Math.max(sidePadding, leftMargin - shortfall / 2);
				rightMargin = Math.max(sidePadding, rightMargin - (globalMinimumWidth - (frameWidth - leftMargin - rightMargin)));
			} else {
				rightMargin = Math.max(sidePadding, rightMargin - shortfall / 2);
				leftMargin = Math.max(sidePadding, leftMargin - (globalMinimumWidth - (widthAfterLeft - rightMargin)));
			}
		}
		int width = frameWidth - leftMargin - rightMargin;
		MainActivity activity = this.mainActivity;
		// After destroy there is no activity, and nothing is reported.
		if (activity == null) {
			return;
		}
		boolean isVert = PreferenceUtils.getPrefString(activity, 2131887196).equals(this.mainActivity.getString(2131887097));
		// Above-anchor layout subtracts the content height at the current text zoom from the
		// anchor top to get a provisional top.
		listener.onPositionChanged(leftMargin, isVert ? (int) rect[3] : (int) rect[1] - htmlPopup.getContentHeight(htmlPopup.getWebView().getSettings().getTextZoom()), width,
				isVert);
	}

	/**
	 * Binds the view to its activity and reader, starts loading the renderer and installs drag and
	 * gesture handling. The page only opens after the background task finishes and initRenderer
	 * runs, so paint and the mask stay null until then.
	 */
	@Override
	public void open(MainActivity mainActivity, ReaderFragment reader, int nextBtnId, boolean rtl, String filepath, String startRange, String endRange, ContentValues values, int page, String[] highlightTexts, DraggableLinearLayout startHandle, DraggableLinearLayout endHandle, PageListener listener) {
		this.mainActivity = mainActivity;
		this.reader = reader;
		// hebrewMode, read from reader.boldTitle, picks the Hebrew label and typeface for
		// statement badges; language picks localized labels.
		this.hebrewMode = reader.boldTitle;
		this.language = reader.language2;
		this.endHandle = endHandle;
		this.startHandle = startHandle;
		this.highlightTexts = highlightTexts;

		// The render task is fetched off the main thread under the key vilna_pdf; both steps
		// return early when destroy has already nulled the activity.
		new PriorityAsyncTask() {
			@Override
			protected Object doInBackground(Object[] nothing) {
				return loadRenderer((Void[]) nothing);
			}

			@Override
			protected void onResult(Object result) {
				applyRenderer((PdfRenderer.PdfRenderTask) result);
			}

			protected PdfRenderer.PdfRenderTask loadRenderer(Void... nothing) {
				if (VilnaPdfView.this.mainActivity == null) return null;
				return VilnaPdfView.this.mainActivity.getPopupHelper().getRenderTask("vilna_pdf", filepath);
			}

			protected void applyRenderer(PdfRenderer.PdfRenderTask renderTask) {
				if (VilnaPdfView.this.mainActivity == null) return;
				initRenderer(VilnaPdfView.this.mainActivity, renderTask, nextBtnId, rtl, page, listener);
			}
		}.execute(new Void[]{null});

		DraggableLinearLayout.DragListener touchListener = new DraggableLinearLayout.DragListener() {
			private Float startX;
			private Float startY;
			// Handle moves within 35 pixels on both axes of the last processed position are
			// ignored, which limits how often the selection is recomputed during a drag.
			private int tolerance = 35;

			@Override
			public void onDragStart(View v) {
				startX = v.getX();
				startY = v.getY();
			}

			@Override
			public void onDragEnd(View v) {
				// When a drag ends, the handles snap to their edge words and the selection menu
				// opens.
				updateHandles(false, true, true);
			}

			@Override
			public void onDrag(View v) {
				float x = v.getX();
				float y = v.getY();
				// A null start (a drag without onDragStart) or a move past the tolerance on either
				// axis resets the baseline and processes the move.
				if (startX == null || Math.abs(startX - x) > tolerance) {
					startX = x;
					startY = y;
				} else if (startY == null || Math.abs(startY - y) > tolerance) {
					startX = x;
					startY = y;
				} else {
					return;
				}
				// Recomputes the range from the handle position, then rebuilds the edge words and
				// path without moving the handle under the finger and without a menu.
				moveSelectionHandle(v.equals(VilnaPdfView.this.endHandle));
				updateHandles(true, false, false);
			}
		};

		if (this.endHandle != null) {
			this.endHandle.setOnDragListener(touchListener);
		}
		if (this.startHandle != null) {
			this.startHandle.setOnDragListener(touchListener);
		}

		this.setGesturableListener(new GestureListener() {
			private Handler handler;

			@Override
			public void onDown(float x, float y) {
			}

			@Override
			public void onMove(float x, float y) {
				// The Handler is created on first use and binds to the looper of the thread that
				// calls it.
				if (handler == null) {
					handler = new Handler();
				}
				// Posting defers the handle update to a later message; it only runs while a
				// selection exists.
				handler.post(new Runnable() {
					public void run() {
						if (selectedPhrases != null) {
							updateHandles(false, true, false);
						}
					}
				});
			}

			@Override
			public void onUp(float x, float y) {
			}

			@Override
			public void onScale(float scale) {
				if (handler == null) {
					handler = new Handler();
				}
				handler.post(new Runnable() {
					public void run() {
						if (selectedPhrases != null) {
							updateHandles(false, true, false);
						}
					}
				});
			}

			@Override
			public boolean onDrag(float x, float y, float dx, float dy, boolean moved) {
				return false;
			}

			@Override
			public boolean onGestureEnd(boolean cancel, boolean complete, float x, float y) {
				return false;
			}

			// Consumes the double tap to show or hide the reader toolbar.
			@Override
			public boolean onDoubleTap(MotionEvent event) {
				VilnaPdfView.this.reader.toggleToolbar(true);
				return true;
			}

			@Override
			public void onLongPress(MotionEvent event) {
				// A long press selects the word under the finger through handleTap, in page units.
				float[] point = screenToPage(event.getX(), event.getY());
				handleTap(point, true, event.getX(), event.getY());
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent event) {
				// Any single tap clears the selection first; then a statement badge wins over
				// bookmark icons, and both win over words, fragments and links.
				hideHandles();
				float x = event.getX();
				float y = event.getY();
				float[] point = screenToPage(x, y);
				StatementMarker marker = findStatementAt(point);
				ArrayList bookmarks = findBookmarkAt(point);
				if (marker != null) {
					openStatement(marker);
				} else if (bookmarks != null) {
					// One bookmark opens directly; several overlapping icons get a single-choice
					// dialog listing their titles.
					if (bookmarks.size() == 1) {
						onPhraseSelected(((IconMarker) bookmarks.get(0)).getEntry());
					} else {

						AlertDialog.Builder builder = new AlertDialog.Builder(VilnaPdfView.this.mainActivity);
						builder.setTitle("Select:");
						BaseAdapter ba = new BaseAdapter() {
							@Override
							public BookmarkRecord getItem(int pos) {
								return ((IconMarker) bookmarks.get(pos)).getEntry();
							}

							@Override
							public int getCount() {
								return bookmarks.size();
							}

							@Override
							public long getItemId(int pos) {
								return pos;
							}

							@Override
							public View getView(int pos, View convertView, ViewGroup parent) {
								if (convertView == null)
									convertView = LayoutInflater.from(VilnaPdfView.this.mainActivity).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
								// String concatenation turns a null title into the text null
								// rather than throwing.
								String title = "" + getItem(pos).title;
								((TextView) convertView).setText(title);
								return convertView;
							}
						};
						builder.setSingleChoiceItems(ba, 0, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, final int pos) {
								BookmarkRecord selectedRecord = ((IconMarker) bookmarks.get(pos)).getEntry();
								onPhraseSelected(selectedRecord);
								dialog.dismiss();
							}
						});
						builder.create().show();
					}
				} else {
					handleTap(point, false, x, y);
				}
				// Returning false leaves the tap unconsumed.
				return false;
			}
		});
	}

	@Override
	public boolean isVisible() {
		return getVisibility() == View.VISIBLE;
	}

	/**
	 * A PDF page has no script bridge, so callers get null.
	 */
	@Override
	public JSInterface getJSInterface() {
		return null;
	}

	/**
	 * Rebuilds the three category lists from the given phrases, replacing earlier contents. Type
	 * talmud goes to statementRects, sectionType commentaries to commentaryRects, and everything
	 * else to otherRects. For each category, a stored preference equal to one resource string
	 * selects fill mode; any other value draws a one-unit underline at each bound's bottom.
	 */
	@Override
	public void showPhrases(ArrayList list, ArrayList arrayList2) {

		statementRects = new ArrayList();
		commentaryRects = new ArrayList();
		otherRects = new ArrayList();

		for (Iterator it = list.iterator(); it.hasNext(); ) {
			Phrase p = (Phrase) it.next();
			ArrayList tempPhraseBounds = new ArrayList();

			// Phrases without bounds are skipped before any copy is made.
			if (p.bounds == null) continue;

			tempPhraseBounds.addAll(p.bounds);

			if (p.bounds != null) {
				if (AppUtils.nullSafeEquals(p.type, "talmud")) {
					// Talmud fill uses the same per-line trim and cross-line merge as
					// addHighlightRects, but only across the bounds of this one phrase.
					if (AppUtils.nullSafeEquals(PreferenceUtils.getPrefString(this.getContext(), 2131887182), this.getResources().getString(2131887071))) {
						ArrayList<PhraseBounds> tempBounds = tempPhraseBounds;
						PhraseBounds br2;
						PhraseBounds br;
						for (Iterator<PhraseBounds> it2 = tempBounds.iterator(); it2.hasNext(); ) {
							br = it2.next();
							br.segmentEndX = null;
							for (Iterator<PhraseBounds> it3 = tempBounds.iterator(); it3.hasNext(); ) {
								br2 = it3.next();
								if (br2.top == br.top && br2.right > br.right) {
									br.segmentEndX = br2.left;
								}
							}
							for (Iterator<PhraseBounds> it3 = tempBounds.iterator(); it3.hasNext(); ) {
								br2 = it3.next();
								if (br2.top == br.top) continue;
								Float left = br.left;
								Float right = br.segmentEndX != null ? br.segmentEndX : br.right;
								Float top = br.top;
								Float bottom = br.bottom;
								if (br2.bottom > br.bottom) bottom = br2.bottom;
								if (br2.top < br.top) top = br2.top;
								if (br2.left > left) left = br2.left;
								if ((br2.segmentEndX != null ? br2.segmentEndX : br2.right) < right) {
									right = br2.segmentEndX != null ? br2.segmentEndX : br2.right;
								}
								if (right - left > 0 && bottom - top <= 35) {
									statementRects.add(new Float[]{left, top + 4, right, bottom});
								}
							}
							if (br.segmentEndX == null) {
								statementRects.add(new Float[]{br.left, br.top + 4, br.right, br.bottom});
							} else {
								statementRects.add(new Float[]{br.left, br.top + 4, br.segmentEndX, br.bottom});
							}
						}
					} else {
						// Underline mode: a bound with bottom 300 gives a strip from 300 to 301.
						for (Iterator it2 = p.bounds.iterator(); it2.hasNext(); ) {
							PhraseBounds br2 = (PhraseBounds) it2.next();
							statementRects.add(new Float[]{br2.left, (float) br2.bottom, br2.right, (float) br2.bottom + 1});
						}
					}
				} else if (AppUtils.nullSafeEquals(p.sectionType, "commentaries")) {
					// Commentary and other fills use the raw bounds, without merging.
					if (AppUtils.nullSafeEquals(PreferenceUtils.getPrefString(this.getContext(), 2131887178), this.getResources().getString(2131887071))) {
						for (Iterator it2 = p.bounds.iterator(); it2.hasNext(); ) {
							PhraseBounds br2 = (PhraseBounds) it2.next();
							commentaryRects.add(new Float[]{br2.left, br2.top, br2.right, (float) br2.bottom});
						}
					} else {
						for (Iterator it2 = p.bounds.iterator(); it2.hasNext(); ) {
							PhraseBounds br2 = (PhraseBounds) it2.next();
							commentaryRects.add(new Float[]{br2.left, (float) br2.bottom, br2.right, (float) br2.bottom + 1});
						}
					}
				} else {
					if (AppUtils.nullSafeEquals(PreferenceUtils.getPrefString(this.getContext(), 2131887177), this.getResources().getString(2131887071))) {
						for (Iterator it2 = p.bounds.iterator(); it2.hasNext(); ) {
							PhraseBounds br2 = (PhraseBounds) it2.next();
							otherRects.add(new Float[]{br2.left, br2.top, br2.right, (float) br2.bottom});
						}
					} else {
						for (Iterator it2 = p.bounds.iterator(); it2.hasNext(); ) {
							PhraseBounds br2 = (PhraseBounds) it2.next();
							otherRects.add(new Float[]{br2.left, (float) br2.bottom, br2.right, (float) br2.bottom + 1});
						}
					}
				}
			}
		}
		this.invalidate();
	}

	/**
	 * Sets a bar 3 units wide beside the Talmud part of a selection, spanning from its highest top
	 * to its lowest bottom. Empty or null input, or a selection without Talmud phrases, clears the
	 * bar.
	 */
	public void setTalmudSelectionRect(ArrayList selectedPhrases, ArrayList pdfRects, boolean isStartHandle) {
		if (selectedPhrases == null || selectedPhrases.size() == 0 || pdfRects == null || pdfRects.size() == 0) {
			this.selectionRect = null;
			this.invalidate();
			return;
		}

		ArrayList sQAIPRects = new ArrayList();
		ArrayList highlightedRects = new ArrayList();

		for (Iterator it = selectedPhrases.iterator(); it.hasNext(); ) {
			Phrase phrase = (Phrase) it.next();
			if (phrase.type.equals("talmud")) {
				sQAIPRects.addAll(phrase.bounds);
			}
		}

		if (sQAIPRects.size() == 0) {
			this.selectionRect = null;
			this.invalidate();
			return;
		}

		// Talmud phrases in pdfRects widen the extent when one of their bounds shares a top with a
		// selected bound.
		for (Iterator it = pdfRects.iterator(); it.hasNext(); ) {
			Phrase phrase = (Phrase) it.next();
			if (AppUtils.nullSafeEquals(phrase.type, "talmud")) {
				highlightedRects.addAll(phrase.bounds);
			}
		}

		Float top = null;
		Float bottom = null;
		Float right = null;
		Float left = null;

		for (Iterator it = sQAIPRects.iterator(); it.hasNext(); ) {
			PhraseBounds bound = (PhraseBounds) it.next();
			if (top == null || bound.top < top) top = bound.top;
			if (bottom == null || bound.bottom > bottom) bottom = bound.bottom;
			if (right == null || bound.right > right) right = bound.right;
			if (left == null || bound.left < left) left = bound.left;
			for (Iterator innerIt = highlightedRects.iterator(); innerIt.hasNext(); ) {
				PhraseBounds highlightedRect = (PhraseBounds) innerIt.next();
				if (highlightedRect.top == bound.top) {
					if (right == null || highlightedRect.right > right) right = highlightedRect.right;
					if (left == null || highlightedRect.left < left) left = highlightedRect.left;
				}
			}
		}

		if (top == null || bottom == null) {
			return;
		}

		if (this.selectionRect == null) {
			this.selectionRect = new float[4];
		}

		// Start side: the bar runs from left-8 to left-5; end side: from right+5 to right+8. With
		// left 120, the start bar covers x 112 to 115.
		if (isStartHandle) {
			this.selectionRect[0] = left - 8;
			this.selectionRect[1] = top;
			this.selectionRect[2] = left - 5;
			this.selectionRect[3] = bottom;
		} else {
			this.selectionRect[0] = right + 5;
			this.selectionRect[1] = top;
			this.selectionRect[2] = right + 8;
			this.selectionRect[3] = bottom;
		}

		this.invalidate();
	}

	/**
	 * Empties the category lists; an active mask then keeps only its maskRects holes.
	 */
	@Override
	public void clearView2() {

		statementRects = new ArrayList();
		commentaryRects = new ArrayList();
		otherRects = new ArrayList();
		this.invalidate();
	}

	/**
	 * Hides both handles and clears the selection; setHandleWords(null) cancels any pending path
	 * build and removes the drawn path.
	 */
	public void hideHandles() {
		if (startHandle != null) {
			startHandle.setVisibility(View.GONE);
		}
		if (endHandle != null) {
			endHandle.setVisibility(View.GONE);
		}
		this.selectedPhrases = null;
		this.setHandleWords(null);
	}

	/**
	 * Paints the overlay layers in a fixed order, so later ones cover earlier ones: Talmud
	 * highlights, user highlights, search matches, statement, commentary and other rectangles, the
	 * selection path, icons, link underlines and annotation underlines. Each rectangle is copied
	 * into scratchRect and converted from page units to view pixels in place before drawing.
	 */
	@Override
	protected void onPreDraw(Canvas canvas) {

		if (talmudHighlightRects != null) {
			for (int i = 0; i < talmudHighlightRects.size(); i++) {
				Float[] rect = (Float[]) talmudHighlightRects.get(i);
				this.scratchRect[0] = rect[0];
				this.scratchRect[1] = rect[1];
				this.scratchRect[2] = rect[2];
				this.scratchRect[3] = rect[3];
				this.pageRectToView(this.scratchRect);
				// The color list and rect list share indexes; the Integer unboxes to the ARGB
				// paint color.
				this.paint.setColor((int) talmudHighlightColors.get(i));
				canvas.drawRect(this.scratchRect[0], this.scratchRect[1], this.scratchRect[2], this.scratchRect[3], this.paint);
			}
		}
		if (highlightRects != null) {
			for (int i = 0; i < highlightRects.size(); i++) {
				Float[] rect = (Float[]) highlightRects.get(i);
				this.scratchRect[0] = rect[0];
				this.scratchRect[1] = rect[1];
				this.scratchRect[2] = rect[2];
				this.scratchRect[3] = rect[3];
				this.pageRectToView(this.scratchRect);
				this.paint.setColor((int) highlightColors.get(i));
				canvas.drawRect(this.scratchRect[0], this.scratchRect[1], this.scratchRect[2], this.scratchRect[3], this.paint);
			}
		}
		if (this.bookmarkRects != null) {
			// Search matches and statement rectangles share one preference color.
			this.paint.setColor(PreferenceUtils.getPrefInt(this.getContext(), 2131887174));
			for (int i = 0; i < this.bookmarkRects.size(); i++) {
				Float[] rect = (Float[]) bookmarkRects.get(i);
				this.scratchRect[0] = rect[0];
				this.scratchRect[1] = rect[1];
				this.scratchRect[2] = rect[2];
				this.scratchRect[3] = rect[3];

				this.pageRectToView(this.scratchRect);
				canvas.drawRect(this.scratchRect[0], this.scratchRect[1], this.scratchRect[2], this.scratchRect[3], this.paint);
			}
		}
		if (this.statementRects != null) {
			this.paint.setColor(PreferenceUtils.getPrefInt(this.getContext(), 2131887174));
			for (Iterator it = this.statementRects.iterator(); it.hasNext(); ) {
				Float[] rect = (Float[]) it.next();
				this.scratchRect[0] = rect[0];
				this.scratchRect[1] = rect[1];
				this.scratchRect[2] = rect[2];
				this.scratchRect[3] = rect[3];

				this.pageRectToView(this.scratchRect);
				canvas.drawRect(this.scratchRect[0], this.scratchRect[1], this.scratchRect[2], this.scratchRect[3], this.paint);
			}
		}
		if (this.commentaryRects != null) {
			this.paint.setColor(PreferenceUtils.getPrefInt(this.getContext(), 2131887170));
			for (Iterator it = this.commentaryRects.iterator(); it.hasNext(); ) {
				Float[] rect = (Float[]) it.next();
				this.scratchRect[0] = rect[0];
				this.scratchRect[1] = rect[1];
				this.scratchRect[2] = rect[2];
				this.scratchRect[3] = rect[3];
				this.pageRectToView(this.scratchRect);
				canvas.drawRect(this.scratchRect[0], this.scratchRect[1], this.scratchRect[2], this.scratchRect[3], this.paint);
			}
		}
		if (this.otherRects != null) {
			this.paint.setColor(PreferenceUtils.getPrefInt(this.getContext(), 2131887169));
			for (Iterator it = this.otherRects.iterator(); it.hasNext(); ) {
				Float[] rect = (Float[]) it.next();
				this.scratchRect[0] = rect[0];
				this.scratchRect[1] = rect[1];
				this.scratchRect[2] = rect[2];
				this.scratchRect[3] = rect[3];

				this.pageRectToView(this.scratchRect);
				canvas.drawRect(this.scratchRect[0], this.scratchRect[1], this.scratchRect[2], this.scratchRect[3], this.paint);
			}
		}

		// The handle path color is set even when no path exists; the icon layer draws with no
		// paint and ignores it.
		this.paint.setColor(getResources().getColor(2131099800));
		if (this.handlePath != null) {
			canvas.save();

			// The handle path is in page coordinates: undo the view transform, then apply the render scale
			float scaledOffsetLeft = this.getImageX() / this.getScale() + this.offsetLeft;
			float scaledOffsetTop = this.getImageY() / this.getScale() + this.offsetTop;

			// Canvas operations apply to the path in reverse order: renderScale first, then the
			// translate in scaled units, then the view scale; dividing the image offset by the
			// scale makes it land as whole pixels after the final scaling.
			canvas.scale(this.getScale(), this.getScale());
			canvas.translate(scaledOffsetLeft, scaledOffsetTop);

			canvas.scale(this.renderScale, this.renderScale);

			canvas.drawPath(this.handlePath, this.paint);

			// restore drops the transforms so later layers draw in plain view pixels.
			canvas.restore();
		}

		if (this.iconMarkers != null) {
			for (int i = 0; i < iconMarkers.size(); i++) {
				Float[] rect = ((IconMarker) iconMarkers.get(i)).rect;
				this.scratchRect[0] = rect[0];
				this.scratchRect[1] = rect[1];
				this.scratchRect[2] = rect[2];
				this.scratchRect[3] = rect[3];
				this.pageRectToView(this.scratchRect);
				// Icon bitmaps come from bitmapCache under the marker's imageName. showPhrase and
				// showFootnote only add a marker after its bitmap is cached.
				Bitmap bitmap = (Bitmap) this.bitmapCache.get(((IconMarker) iconMarkers.get(i)).imageName);
				// The source is the whole bitmap, stretched to the marker's converted rectangle.
				Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
				RectF r = new RectF(this.scratchRect[0], this.scratchRect[1], this.scratchRect[2], this.scratchRect[3]);
				canvas.drawBitmap(bitmap, src, r, null);
			}
		}

		if (this.primaryLinkRects != null) {
			this.paint.setColor(getResources().getColor(2131100528));
			for (Iterator it = this.primaryLinkRects.iterator(); it.hasNext(); ) {
				Float[] rect = (Float[]) it.next();
				this.scratchRect[0] = rect[0];
				this.scratchRect[1] = rect[1];
				this.scratchRect[2] = rect[2];
				this.scratchRect[3] = rect[3];
				this.pageRectToView(this.scratchRect);
				canvas.drawRect(this.scratchRect[0], this.scratchRect[1], this.scratchRect[2], this.scratchRect[3], this.paint);
			}
		}

		if (this.secondaryLinkRects != null) {
			this.paint.setColor(getResources().getColor(2131100471));
			for (Iterator it = this.secondaryLinkRects.iterator(); it.hasNext(); ) {
				Float[] rect = (Float[]) it.next();
				this.scratchRect[0] = rect[0];
				this.scratchRect[1] = rect[1];
				this.scratchRect[2] = rect[2];
				this.scratchRect[3] = rect[3];
				this.pageRectToView(this.scratchRect);
				canvas.drawRect(this.scratchRect[0], this.scratchRect[1], this.scratchRect[2], this.scratchRect[3], this.paint);
			}
		}

		if (this.annotationRects != null) {
			for (Iterator it = this.annotationRects.iterator(); it.hasNext(); ) {
				PhraseBounds rect = (PhraseBounds) it.next();
				// Only a one-unit band from bottom-3 to bottom-2 is drawn, just above the link's
				// bottom edge and across its width.
				this.scratchRect[0] = rect.right;
				this.scratchRect[1] = rect.bottom - 2;
				this.scratchRect[2] = rect.left;
				this.scratchRect[3] = rect.bottom - 3;
				// Links marked unavailable use the primary link color; the rest use the secondary
				// one.
				if (AppUtils.toBoolean(rect.unavailable)) {
					this.paint.setColor(getResources().getColor(2131100528));
				} else {
					this.paint.setColor(getResources().getColor(2131100471));
				}
				this.pageRectToView(this.scratchRect);
				canvas.drawRect(this.scratchRect[0], this.scratchRect[1], this.scratchRect[2], this.scratchRect[3], this.paint);
			}
		}
	}

	/**
	 * Draws the mask, the selection bar and the statement badges, in that order.
	 */
	@Override
	protected void onPostDraw(Canvas canvas) {
		if (maskRects != null && maskBitmap != null) {
			// The mask covers the page except for the holes clipped out below
			maskCanvas.save();
			// The bitmap is cleared each frame because holes move with pan and zoom.
			maskBitmap.eraseColor(Color.TRANSPARENT);

			int left;
			int top;
			int right;
			int bottom;
			for (Iterator it = maskRects.iterator(); it.hasNext(); ) {
				Float[] rect = (Float[]) it.next();
				//Convert PDF page coordinates to screen coordinates
				this.scratchRect[0] = rect[0];
				this.scratchRect[1] = rect[1];
				this.scratchRect[2] = rect[2];
				this.scratchRect[3] = rect[3];
				this.pageRectToView(this.scratchRect);
				left = (int) this.scratchRect[0];
				top = (int) this.scratchRect[1];
				right = (int) this.scratchRect[2];
				bottom = (int) this.scratchRect[3];
				// DIFFERENCE removes the rectangle from the area that can be painted; coordinates
				// are truncated to whole pixels.
				maskCanvas.clipRect(left, top, right, bottom, Region.Op.DIFFERENCE);
			}
			// Other and commentary phrase rectangles are holes too, so those phrases stay visible
			// under an active mask; statementRects are not cut out.
			if (otherRects != null) {
				for (Iterator it = otherRects.iterator(); it.hasNext(); ) {
					Float[] rect = (Float[]) it.next();
					//Convert PDF page coordinates to screen coordinates
					this.scratchRect[0] = rect[0];
					this.scratchRect[1] = rect[1];
					this.scratchRect[2] = rect[2];
					this.scratchRect[3] = rect[3];
					this.pageRectToView(this.scratchRect);
					left = (int) this.scratchRect[0];
					top = (int) this.scratchRect[1];
					right = (int) this.scratchRect[2];
					bottom = (int) this.scratchRect[3];
					maskCanvas.clipRect(left, top, right, bottom, Region.Op.DIFFERENCE);
				}
			}
			if (commentaryRects != null) {
				for (Iterator it = commentaryRects.iterator(); it.hasNext(); ) {
					Float[] rect = (Float[]) it.next();
					//Convert PDF page coordinates to screen coordinates
					this.scratchRect[0] = rect[0];
					this.scratchRect[1] = rect[1];
					this.scratchRect[2] = rect[2];
					this.scratchRect[3] = rect[3];
					this.pageRectToView(this.scratchRect);
					left = (int) this.scratchRect[0];
					top = (int) this.scratchRect[1];
					right = (int) this.scratchRect[2];
					bottom = (int) this.scratchRect[3];
					maskCanvas.clipRect(left, top, right, bottom, Region.Op.DIFFERENCE);
				}
			}

			// Only the area outside every hole receives the background color; the bitmap is then
			// drawn over the whole view.
			maskCanvas.drawColor(this.getBgColor());
			canvas.drawBitmap(maskBitmap, 0, 0, null);
			maskCanvas.restore();
		}

		if (this.selectionRect != null) {
			this.paint.setColor(Color.GRAY);
			this.scratchRect[0] = this.selectionRect[0];
			this.scratchRect[1] = this.selectionRect[1];
			this.scratchRect[2] = this.selectionRect[2];
			this.scratchRect[3] = this.selectionRect[3];
			this.pageRectToView(this.scratchRect);
			canvas.drawRect(this.scratchRect[0], this.scratchRect[1], this.scratchRect[2], this.scratchRect[3], this.paint);
		}

		// Each badge is a rounded rect with radius half its height, giving semicircular ends, with
		// its label centered in black at a text size equal to the badge height.
		if (this.statementMarkers != null) {
			for (Iterator it = this.statementMarkers.iterator(); it.hasNext(); ) {
				StatementMarker sm = (StatementMarker) it.next();
				this.scratchRect[0] = sm.rect[0];
				this.scratchRect[1] = sm.rect[1];
				this.scratchRect[2] = sm.rect[2];
				this.scratchRect[3] = sm.rect[3];
				this.pageRectToView(this.scratchRect);
				this.paint.setColor(sm.color);
				this.tmpRect.set(this.scratchRect[0], this.scratchRect[1], this.scratchRect[2], this.scratchRect[3]);
				float h = this.scratchRect[3] - this.scratchRect[1];
				float r = h / 2;
				canvas.drawRoundRect(this.tmpRect, r, r, this.paint);

				this.paint.setColor(Color.BLACK);
				float x = this.tmpRect.left + this.tmpRect.width() / 2;
				float y = this.tmpRect.top + this.tmpRect.height() / 2 - ((this.paint.descent() + this.paint.ascent()) / 2);
				this.paint.setTextSize(this.tmpRect.height());

				// The cached Hebrew typeface stays on the paint for later drawing.
				if (this.hebrewMode) {
					this.paint.setTypeface(this.mainActivity.getCachedTypeface("SHEAHB__.ttf"));
				}

				canvas.drawText(sm.getLabel(), x, y, this.paint);
			}
		}
	}

	/**
	 * Collects the page's URI annotations as underline and tap targets and resets any zoom.
	 * annotationRects is replaced before the null check, so a null page leaves an empty list
	 * rather than the previous page's links.
	 */
	@Override
	protected void onPageOpened(Page page) {
		super.onPageOpened(page);
		annotationRects = new ArrayList();
		if (page == null) {
			return;
		}
		GesturableViewTouchListener touchListener = getGesturableViewTouchListener();
		if (touchListener.isZoomed()) {
			touchListener.resetZoom();
		}
		page.ObjsStart();
		if (page.GetAnnotCount() > 0) {
			float pageHeight = this.document.getPageHeight(this.currentPage);
			Context context = getContext();
			boolean externalLinksPref = PreferenceUtils.getPrefBoolean(context, 2131887305);
			boolean fullAccess = AppUtils.isFullAccess(context);
			for (int i = 0; i < page.GetAnnotCount(); i++) {
				Page.Annotation annotation = page.GetAnnot(i);
				if (annotation != null) {
					float[] annotRect = annotation.GetRect();
					// GetRect returns PDF space with y growing upward, so the bounds are flipped
					// against the page height. On an 800-unit page, an annotation from y 100 to
					// 120 becomes top 680, bottom 700.
					RectF r = new RectF(annotRect[0], annotRect[1], annotRect[2], annotRect[3]);
					String uri = annotation.GetURI();
					if (uri != null) {
						PhraseBounds link = new PhraseBounds();
						link.right = r.right;
						link.top = pageHeight - r.bottom;
						link.left = r.left;
						link.bottom = pageHeight - r.top;
						link.phraseType = "link";
						link.ownerId = uri;
						// URIs containing FUTURE- are dropped; URIs naming either of two external
						// sites are kept only when the external-links preference is set; all other
						// URIs are kept.
						if (!uri.contains("FUTURE-")
								&& (!uri.contains("sefaria") && !uri.contains("hebrewbooks") || externalLinksPref && fullAccess || externalLinksPref)) {
							// For links into the app's own content on a device without full
							// access, the link is marked unavailable when its target is missing
							// locally.
							if (uri.contains("applinker.library.example") && !fullAccess) {
								// Mark links to content that is not available on the device
								if (uri.contains("tanachpage")) {
									Cursor cursor = LibraryDataStore.getBookCursor(context, "TANACH");
									if (cursor == null || cursor.getCount() == 0) {
										link.unavailable = Boolean.TRUE;
									}
									IoUtils.closeQuietly(cursor);
								} else if (!uri.contains("rambampage")) {
									// For other pages the XMLID parameter names the file: a
									// parameter XMLID=abc gives abc.xml. Only the first parameter
									// containing XMLID= is used.
									String xmlFile = null;
									for (String param : uri.split("&")) {
										if (param.contains("XMLID=")) {
											xmlFile = param.split("=")[1] + ".xml";
											break;
										}
									}
									if (xmlFile != null && !LibraryDataStore.hasFileRecord(context, xmlFile)) {
										link.unavailable = Boolean.TRUE;
									}
								} else {
									Cursor cursor = LibraryDataStore.getBookCursor(context, "RAMBAM");
									if (cursor == null || cursor.getCount() == 0) {
										link.unavailable = Boolean.TRUE;
									}
									IoUtils.closeQuietly(cursor);
								}
							}
							// Kept links are added whether or not they were marked unavailable;
							// the flag only changes their color in onPreDraw.
							annotationRects.add(link);
						}
					}
				}
			}
		}
	}

	/**
	 * Stores the page's words, fragments and groups, turns extref footnotes into tap targets and
	 * underlines, and marks each word whose text equals one of highlightTexts. addExternalLinks
	 * appends to the group list passed in, so the stored allFragments includes the new link
	 * targets.
	 */
	public void setSearchResults(ArrayList groups, ArrayList words, ArrayList fragments) {
		this.allPhrases = words;
		this.allWords = fragments;
		this.allFragments = groups;

		this.addExternalLinks(fragments, groups);

		if (this.highlightTexts != null) {
			ArrayList toHighlight = new ArrayList();
			ArrayList wv = words;
			for (Iterator it = wv.iterator(); it.hasNext(); ) {
				PopUpStyle hv = (PopUpStyle) it.next();

				// A word equal to two entries of highlightTexts is added twice.
				for (int i = 0; i < this.highlightTexts.length; i++) {
					if (AppUtils.nullSafeEquals(hv.text, this.highlightTexts[i])) {
						toHighlight.add(hv);
					}
				}
			}
			// Nothing is invalidated here; the rectangles appear at the next redraw.
			this.addBookmarkRects(toHighlight);
		}
	}

	/**
	 * For each enabled extref footnote in one of six categories, copies each of its rectangles
	 * into a new PhraseBounds tagged extref, owned by the phrase and referring to the footnote,
	 * adds it to allgroups for tapping and underlines it. Entries of allwords must be Phrase
	 * objects; footnotes with links disabled or no rectangles are skipped.
	 */
	public void addExternalLinks(ArrayList allwords, ArrayList allgroups) {
		for (Iterator it = allwords.iterator(); it.hasNext(); ) {
			Phrase w = (Phrase) it.next();

			if (w.footnotes == null) continue;

			for (Iterator it2 = w.footnotes.iterator(); it2.hasNext(); ) {
				FootnoteRef fn = (FootnoteRef) it2.next();

				if (fn.linksEnabled == false || fn.rects == null) continue;

				if (AppUtils.nullSafeEquals(fn.kind, "extref") &&
						(
								AppUtils.nullSafeEquals(fn.category, "talmud") ||
										AppUtils.nullSafeEquals(fn.category, "tanach") ||
										AppUtils.nullSafeEquals(fn.category, "rambam") ||
										AppUtils.nullSafeEquals(fn.category, "mishnah") ||
										AppUtils.nullSafeEquals(fn.category, "sa") ||
										AppUtils.nullSafeEquals(fn.category, "sefaria")
						)
				) {
					// Each fragment of the link becomes a clickable rectangle
					for (Iterator it1 = fn.rects.iterator(); it1.hasNext(); ) {
						PhraseBounds br1 = (PhraseBounds) it1.next();
						PhraseBounds fragment = new PhraseBounds();
						fragment.right = br1.right;
						fragment.top = br1.top;
						fragment.left = br1.left;
						fragment.bottom = br1.bottom;
						fragment.phraseId = fn.phraseId;
						fragment.phraseType = "extref";
						fragment.ownerId = w.id;
						fragment.refs = new ArrayList();
						fragment.refs.add(fn);
						allgroups.add(fragment);
						// Unresolved footnotes go to the primary underline list, the rest to the
						// secondary one.
						this.addPhraseRect(fragment, fn.unresolved);
					}
				}

			}
		}
	}

	/**
	 * Returns every icon marker that strictly contains the page point, or null when none does; the
	 * tap handler tests for null, not for an empty list. Points on an edge do not count.
	 */
	public ArrayList findBookmarkAt(float[] point) {
		if (iconMarkers == null) return null;
		ArrayList tempArr = new ArrayList();


		for (Iterator it = iconMarkers.iterator(); it.hasNext(); ) {
			IconMarker im = (IconMarker) it.next();

			if (point[0] < im.rect[2] && point[0] > im.rect[0] && point[1] > im.rect[1] && point[1] < im.rect[3]) {
				tempArr.add(im);
			}
		}
		if (tempArr.size() > 0) return tempArr;
		return null;
	}

	/**
	 * Returns the first badge in insertion order that strictly contains the page point, or null.
	 */
	public StatementMarker findStatementAt(float[] point) {
		if (statementMarkers == null) return null;

		for (Iterator it = statementMarkers.iterator(); it.hasNext(); ) {
			StatementMarker sm = (StatementMarker) it.next();

			if (point[0] < sm.rect[2] && point[0] > sm.rect[0] && point[1] > sm.rect[1] && point[1] < sm.rect[3]) {
				return sm;
			}
		}
		return null;
	}

	/**
	 * Rebuilds the selection path off the main thread. A pending build is cancelled first, so an
	 * older, slower build cannot replace a newer path; null or empty input clears the path at
	 * once.
	 */
	public void setHandleWords(ArrayList<PopUpStyle> phrases) {


		if (handleTask != null) {
			handleTask.cancel();
			handleTask = null;
		}
		if (phrases == null || phrases.size() == 0) {
			handlePath = null;
			this.invalidate();
			return;
		}

		(handleTask = new CancellableTask() {
			protected Path buildPath(Void... nothing) {
				Path path = new Path();

				ArrayList rects = new ArrayList();
				ArrayList stackRects = new ArrayList();
				for (Iterator it = phrases.iterator(); it.hasNext(); ) {
					// cancelled is checked inside the loops so a cancelled build stops early.
					if (cancelled) return null;
					PopUpStyle style = (PopUpStyle) it.next();
					if (style.bounds != null) {
						rects.add(style.bounds);
					}
				}
				for (Iterator it = rects.iterator(); it.hasNext(); ) {
					if (cancelled) return null;
					PhraseBounds br = (PhraseBounds) it.next();
					stackRects.clear();
					br.segmentEndX = null;

					// Same-line rects trim this one as in the other merges; rects on other lines
					// within 35 units of its top are kept as merge candidates, so distant lines
					// are skipped before the cross-line step.
					for (Iterator it2 = rects.iterator(); it2.hasNext(); ) {
						PhraseBounds innerBr = (PhraseBounds) it2.next();
						if (innerBr.top == br.top) {
							if (innerBr.right > br.right) {
								br.segmentEndX = innerBr.left;
							}
						} else {
							if (Math.abs(innerBr.top - br.top) < 35) {
								stackRects.add(innerBr);
							}
						}
					}

					// Cross-line and own rectangles match addHighlightRects, but they all go into
					// one Path, so overlapping parts are covered once by drawPath instead of
					// stacking like separate drawRect calls.
					for (Iterator it3 = stackRects.iterator(); it3.hasNext(); ) {
						if (cancelled) return null;
						PhraseBounds innerBr = (PhraseBounds) it3.next();
						if (innerBr.top == br.top) continue;
						Float left = br.left;
						Float right = br.segmentEndX != null ? br.segmentEndX : br.right;
						Float top = br.top;
						Float bottom = br.bottom;
						if (innerBr.bottom > br.bottom) bottom = innerBr.bottom;
						if (innerBr.top < br.top) top = innerBr.top;
						if (innerBr.left > left) left = innerBr.left;
						if ((innerBr.segmentEndX != null ? innerBr.segmentEndX : innerBr.right) < right) {
							right = innerBr.segmentEndX != null ? innerBr.segmentEndX : innerBr.right;
						}
						if (right - left > 0 && bottom - top <= 35) {
							path.addRect(left, top + 4, right, bottom, Path.Direction.CW);
						}
					}
					if (br.segmentEndX == null) {
						path.addRect(br.left, br.top + 4, br.right, br.bottom, Path.Direction.CW);
					} else {
						path.addRect(br.left, br.top + 4, br.segmentEndX, br.bottom, Path.Direction.CW);
					}
				}
				return path;
			}

			protected void applyPath(Path path) {
				// A build cancelled after finishing its work does not install its path.
				if (cancelled) return;
				handlePath = path;
				invalidate();
			}

			@Override
			protected Object doInBackground(Object[] nothing) {
				return buildPath((Void[]) nothing);
			}

			@Override
			protected void onPostExecute(Object result) {
				applyPath((Path) result);
			}
		}).execute(new Void[]{null});
	}

	/**
	 * Rebuilds the Talmud highlight layer from the reader's bookmark groups, each a list of
	 * phrases. Mode 2 paints all groups in one preference color; modes 1 and 3 color each group by
	 * the statementType of its first phrase, and mode 3 also masks the page around the reader's
	 * highlights and adds a badge per typed group. Nothing happens without a reader, when it has
	 * no groups, or for an unknown mode.
	 */
	@Override
	public void setColorCodingMode(int mode) {
		ArrayList gWords;
		if (this.reader == null) return;
		gWords = this.reader.getBookmarks();

		if (gWords == null) return;
		switch (mode) {
			case 0: { //Disable all highlighting
				clearStatements();
				return;
			}
			case 1: { //Draw statements
				clearStatements();
				break;
			}
			case 2: { //Phrase highlighting (disables statement marks)
				clearStatements();
				int h2Color = PreferenceUtils.getPrefInt(mainActivity, 2131886942);
				for (Iterator it = gWords.iterator(); it.hasNext(); ) {
					ArrayList tempphrases = (ArrayList) it.next();
					if (tempphrases.size() > 0 && tempphrases.get(0) != null) {
						this.addHighlightRects(tempphrases, h2Color);
					}
				}
				return;
			}
			case 3: { //Statement Highlighting (enables statement marks)
				clearStatements();
				addTalmudHighlights(this.reader.getHighlights());
				break;
			}
			default:
				return;
		}
		// color starts at 0 and a null statementType sets it to 0, which paints fully transparent.
		int color = 0;
		ArrayList tempPhrases;
		for (Iterator it = gWords.iterator(); it.hasNext(); ) {
			tempPhrases = (ArrayList) it.next();
			if (tempPhrases.size() > 0 && tempPhrases.get(0) != null) {
				String st = ((Phrase) tempPhrases.get(0)).statementType;
				if (AppUtils.nullSafeEquals(st, "statement")) {
					color = PreferenceUtils.getPrefInt(mainActivity, 2131886943);
				} else if (AppUtils.nullSafeEquals(st, "question")) {
					color = PreferenceUtils.getPrefInt(mainActivity, 2131886940);
				} else if (AppUtils.nullSafeEquals(st, "answer")) {
					color = PreferenceUtils.getPrefInt(mainActivity, 2131886933);
				} else if (AppUtils.nullSafeEquals(st, "inquiry")) {
					color = PreferenceUtils.getPrefInt(mainActivity, 2131886937);
				} else if (AppUtils.nullSafeEquals(st, "proof")) {
					color = PreferenceUtils.getPrefInt(mainActivity, 2131886939);
				} else if (st == null) {
					color = 0;
				}

				this.addHighlightRects(tempPhrases, color);
				// Badges need a statement type; they use the group's color, the reader's
				// highlights for placement and the reader's flag for the side.
				if (mode == 3 && st != null) {
					this.addStatementMarker(tempPhrases, this.reader.getHighlights(), color, st, this.reader.isFlagged());
				}
			}
		}
	}

	/**
	 * Appends fill rectangles for the given words, with the top shifted 4 units down as in the
	 * other fills; words without bounds are skipped, and nothing is redrawn here.
	 */
	public void addBookmarkRects(ArrayList book) {
		if (bookmarkRects == null) {
			bookmarkRects = new ArrayList();
		}

		PopUpStyle style;
		PhraseBounds rb;
		for (Iterator<PopUpStyle> it = book.iterator(); it.hasNext(); ) {
			style = it.next();
			if (style.bounds != null) {
				rb = style.bounds;
				bookmarkRects.add(new Float[]{(float) rb.left, (float) rb.top + 4, (float) rb.right, (float) rb.bottom});
			}
		}
	}

	@Override
	public void setPageTitleLayout(View view) {
	}

	/**
	 * Turns double-tap zoom between larger and smaller scale on or off.
	 */
	@Override
	public void setDoubleTapZoomEnabled(boolean isEnabled) {
		if (isEnabled) {
			setDoubleTapType(GesturableViewTouchListener.DoubleTapType.TOGGLE_LARGER_SMALLER_ZOOM);
		} else {
			setDoubleTapType(GesturableViewTouchListener.DoubleTapType.NONE);
		}
	}

	@Override
	public void setTextZoom(int scale) {
	}

	/**
	 * Selects the words covered by a bookmark and opens the bookmark pop-up beside them. A single
	 * bookmark names one word; any other keeps its range as start:end. Walking allPhrases,
	 * collection starts at the first entry whose id or phraseId matches the start and stops after
	 * the one matching the end; with location w3:w5 the entries w3, w4 and w5 are taken, and a
	 * missing end takes everything to the list's end.
	 */
	public void onPhraseSelected(BookmarkRecord entry) {
		// Bookmarks of type R open nothing here.
		if (AppUtils.nullSafeEquals(entry.type, "R")) {
			return;
		}
		String startIdentifier, endIdentifier;
		if (AppUtils.nullSafeEquals(entry.bookmarkType, "single")) {
			startIdentifier = entry.location;
			endIdentifier = entry.location;
		} else {
			String[] ids = entry.location.split(":");
			startIdentifier = ids[0];
			endIdentifier = ids[1];
		}
		ArrayList phrases2 = new ArrayList();

		Iterator it = this.allPhrases.iterator();
		boolean appending = false;
		while (true) {
			if (!it.hasNext()) break;
			PopUpStyle style = (PopUpStyle) it.next();
			if (appending || AppUtils.nullSafeEquals(style.id, startIdentifier) || AppUtils.nullSafeEquals(style.phraseId, startIdentifier)) {
				phrases2.add(style);
				if (AppUtils.nullSafeEquals(style.id, endIdentifier) || AppUtils.nullSafeEquals(style.phraseId, endIdentifier)) {
					break;
				}
				appending = true;
			}
		}
		// false: the handles are shown but no selection menu, since the bookmark pop-up takes its
		// place.
		this.setSelection(phrases2, false);

		ArrayList sW = new ArrayList();

		for (Iterator it4 = this.selectedPhrases.iterator(); it4.hasNext(); ) {
			PopUpStyle w = (PopUpStyle) it4.next();
			if (w.bounds == null) continue;
			sW.add(w.bounds);
		}

		int handleWidth = mainActivity.getResources().getDimensionPixelSize(2131166028);
		Float top = null;
		Float bottom = null;
		Float left = null;
		Float right = null;

		for (Iterator it4 = sW.iterator(); it4.hasNext(); ) {
			PhraseBounds word = (PhraseBounds) it4.next();
			if (top == null || word.top < top) top = word.top;
			if (bottom == null || word.bottom > bottom) bottom = word.bottom;
			if (right == null || word.right > right) right = word.right;
			if (left == null || word.left < left) left = word.left;
		}

		// left, top, right and bottom are unboxed here, so the selection needs at least one entry
		// with bounds.
		float[] rect = new float[]{left, top, right, bottom};

		pageRectToView(rect);

		float startX = rect[0];
		float startY = rect[1];
		float width = rect[2] - rect[0];
		// The box grows by half a handle above and below: top 100, bottom 140 and handle 40 give
		// height 80 starting at y 80.
		float height = rect[3] + handleWidth / 2 - (rect[1] - handleWidth / 2);

		this.reader.showPopUpNearView(this.reader.bnhPopUp, entry.type, false, entry.location, entry.location, AppState.getCurrentPageId(), entry.bookmarkId, null, entry.location, "single", "phrase", entry, entry.sectionCode, startX, startY - handleWidth / 2, width, height, this);
	}

	/**
	 * Decides what a tap on overlapping fragments opens. The first extref and the first other
	 * fragment in the list are taken; when only one kind is present it opens directly, when the
	 * phrase already refers to the Talmud the reference opens, and otherwise a three-item menu
	 * lets the user choose.
	 */
	private void showPhraseChoices(ArrayList phrases, boolean isStart, boolean single, boolean pageTap, float x, float y) {
		PhraseBounds ref = null;
		PhraseBounds phrase = null;
		for (Iterator it = phrases.iterator(); it.hasNext(); ) {
			PhraseBounds p = (PhraseBounds) it.next();
			if (AppUtils.nullSafeEquals(p.phraseType, "extref")) {
				if (ref == null) ref = p;
			} else {
				if (phrase == null) phrase = p;
			}
		}

		if (ref == null || phrase == null) {
			if (ref != null) {
				this.activatePhrase(ref, isStart, single, pageTap, x, y);
			} else if (phrase != null) {
				this.activatePhrase(phrase, isStart, single, pageTap, x, y);
			}
			return;
		}
		// A phrase that already refers to the Talmud opens the reference without a menu
		if (phrase.refs != null) {
			if (CollectionUtils.find(phrase.refs, item -> isTalmudEntry((FootnoteRef) item)) != null) {
				this.activatePhrase(ref, isStart, single, pageTap, x, y);
				return;
			}
		}

		// The header's menu button is moved to the tap point and shrunk to zero size so the popup
		// menu appears at the finger.
		View menuView = reader.headerView.findViewById(R.id.button_menu);
		PopupMenu popup = new PopupMenu(this.mainActivity, menuView);
		menuView.setX(x);
		menuView.setY(y);
		menuView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
		popup.getMenu().add(1, 1, 1, 2131888040);
		popup.getMenu().add(2, 2, 2, 2131888042);
		popup.getMenu().add(3, 3, 3, 2131886216);
		PhraseBounds selectedRef = ref;
		PhraseBounds selectedPhrase = phrase;
		popup.setOnMenuItemClickListener(item -> this.onPhraseMenuItem(selectedRef, isStart, single, pageTap, x, y, selectedPhrase, item));
		popup.show();
	}

	/**
	 * Item 1 opens the reference and item 2 the phrase; any other item, including the third, just
	 * closes the menu. Every branch reports the click as handled.
	 */
	private boolean onPhraseMenuItem(PhraseBounds ref, boolean isStart, boolean single, boolean pageTap, float x, float y, PhraseBounds phrase, MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				this.activatePhrase(ref, isStart, single, pageTap, x, y);
				return true;
			case 2:
				this.activatePhrase(phrase, isStart, single, pageTap, x, y);
				return true;
			default:
				return true;
		}
	}

	/**
	 * Matches footnotes whose linkType is talmud.
	 */
	private static boolean isTalmudEntry(FootnoteRef se) {
		return AppUtils.nullSafeEquals(se.linkType, "talmud");
	}

	/**
	 * Opens a tapped fragment. An extref fragment becomes a map of link attributes from its first
	 * footnote; unresolved ones push the store page for their page, and the rest open an HTML
	 * pop-up anchored on the fragment's bounds. Any other fragment toggles the selected state of
	 * its phrase, or forces it on when isStart, then the reader shows it and highlights or clears
	 * the current phrase text.
	 */
	private void activatePhrase(PhraseBounds ref, boolean isStart, boolean contin, boolean pageTap, float x, float y) {
		Phrase phrase = this.reader.findPhrase(ref.phraseId);
		if (AppUtils.nullSafeEquals(ref.phraseType, "extref")) {
			HashMap vals = new HashMap();
			FootnoteRef fn = (FootnoteRef) ref.refs.get(0);
			vals.put("link-type", fn.linkType);
			vals.put("content-type", fn.contentType);
			vals.put("rid", fn.rid);
			vals.put("lid", fn.lid);
			vals.put("category", fn.category);
			vals.put("rxmlpage", fn.rxmlPage);
			vals.put("rxmlpage-prefix", fn.rxmlPagePrefix);
			vals.put("book", fn.book);
			vals.put("idformat", fn.idFormat);
			vals.put("verse-id", fn.verseId);
			vals.put("tobuy", fn.unresolved ? "1" : "0");
			// The anchor x is the fragment's right edge and y its top, stored as strings.
			vals.put("x", Float.toString(ref.right));
			vals.put("y", Float.toString(ref.top));
			vals.put("uri", fn.uri);

			// tobuy was just set from unresolved, so this branch is taken exactly for unresolved
			// references.
			if (vals.get("tobuy") != null && ((String) vals.get("tobuy")).equals("1")) {
				Bundle b = new Bundle();
				b.putString("ARG_KEY_URL", "store-daf.php?id=" + ((String) vals.get("rxmlpage")));
				this.reader.pushFragmentClass(StoreFragment.class, b);
			} else {
				Phrase p = new Phrase();
				p.mergedBounds = ref;
				this.mainActivity.showAdsDialogIfNeeded();
				this.reader.htmlPopUp.showPhrase(vals, p, null, this, false);
			}
			return;
		} else if (phrase != null) {
			boolean wasSelected = phrase.selected;
			// The old state is read before clearPhraseSelection, so tapping a selected phrase
			// unselects it instead of reselecting it.
			this.reader.clearPhraseSelection();
			phrase.selected = !wasSelected;
			if (isStart) phrase.selected = true;
		}
		this.reader.showPhrase(phrase, true, ref.phraseId);
		if (this.reader.currentPhrase != null) {
			this.reader.highlightPhrase(this.reader.currentPhrase.text, true, false, true);
		} else {
			this.reader.highlightPhrase(null, false, false, true);
		}
	}

	/**
	 * Resolves a page point in up to three steps. A long press over a word selects it with the
	 * menu and stops. Otherwise fragments strictly containing the point go to showPhraseChoices,
	 * and URI annotations containing it open the first one's URI; a point inside both a fragment
	 * and a link triggers both.
	 */
	public void handleTap(float[] point, boolean longTap, float x, float y) {
		if (longTap && this.allPhrases != null) {
			for (Iterator it = this.allPhrases.iterator(); it.hasNext(); ) {
				PopUpStyle style = (PopUpStyle) it.next();
				PhraseBounds br = style.bounds;
				if (br == null) continue;

				// Word hits include the edges; the fragment and link hits below do not.
				if (br.right >= point[0] && br.left <= point[0] && br.top <= point[1] && br.bottom >= point[1]) {
					ArrayList phrases = new ArrayList();
					phrases.add(style);
					this.setSelection(phrases, true);
					return;
				}
			}
		}

		if (this.allFragments != null) {
			ArrayList bounds = new ArrayList();
			for (Iterator it = this.allFragments.iterator(); it.hasNext(); ) {
				PhraseBounds br = (PhraseBounds) it.next();

				if (point[0] < br.right && point[0] > br.left && point[1] > br.top && point[1] < br.bottom) {
					bounds.add(br);
				}
			}
			if (bounds.size() > 0) {
				ArrayList sortedBounds = new ArrayList();
				for (Iterator it = bounds.iterator(); it.hasNext(); ) {
					PhraseBounds bound = (PhraseBounds) it.next();
					if (AppUtils.nullSafeEquals(bound.phraseType, "cchar") || AppUtils.nullSafeEquals(bound.phraseType, "extref")) {
						// Inserting at 0 puts cchar and extref fragments ahead of the rest, in
						// reverse hit order: hits A (plain), B (extref), C (cchar) become C, B, A.
						sortedBounds.add(0, bound); // cchars come first
					} else {
						sortedBounds.add(bound);
					}
				}
				this.showPhraseChoices(sortedBounds, false, false, longTap, x, y);
			}
		}
		if (this.annotationRects != null) {
			ArrayList bounds = new ArrayList();
			for (Iterator it = this.annotationRects.iterator(); it.hasNext(); ) {
				PhraseBounds br = (PhraseBounds) it.next();

				if (point[0] < br.right && point[0] > br.left && point[1] > br.top && point[1] < br.bottom) {
					bounds.add(br);
				}
			}
			if (bounds.size() > 0) {
				PhraseBounds b = (PhraseBounds) bounds.get(0);
				mainActivity.resolveUrl(b.ownerId, reader, this, b.text, null, false);
			}
		}
	}

	/**
	 * Makes the entries the selection, remembering its ends for handle drags, closes any HTML
	 * pop-up and positions the handles; empty or null input leaves the previous selection as it
	 * was.
	 */
	private void setSelection(ArrayList entries, boolean updateMenu) {

		if (entries == null || entries.size() == 0) {
			return;
		}

		this.selectedPhrases = entries;
		this.firstSelected = (PopUpStyle) entries.get(0);
		this.lastSelected = (PopUpStyle) entries.get(entries.size() - 1);

		if (this.reader.htmlPopUp != null) {
			this.reader.htmlPopUp.hide2();
		}

		// The first entry's type limits later handle drags to that category.
		this.selectionCategory = ((PopUpStyle) entries.get(0)).type;

		this.updateHandles(true, true, updateMenu);
	}

	/**
	 * Opens the action menu for the selection, anchored on the header's menu button moved over the
	 * selection's box. Bookmarks are looked up twice, once by entry id range and once by phraseId
	 * range, and merged per kind; the kinds found decide which items appear.
	 */
	private void showSelectionMenu() {
		if (this.selectedPhrases == null || this.selectedPhrases.size() == 0) return;

		View menuView = reader.headerView.findViewById(R.id.button_menu);

		ArrayList sW = new ArrayList();
		for (Iterator it4 = this.selectedPhrases.iterator(); it4.hasNext(); ) {
			PopUpStyle w = (PopUpStyle) it4.next();
			if (w.bounds == null) continue;
			sW.add(w.bounds);
		}

		int handleWidth = mainActivity.getResources().getDimensionPixelSize(2131166028);
		Float top = null;
		Float bottom = null;
		Float left = null;
		Float right = null;

		for (Iterator it4 = sW.iterator(); it4.hasNext(); ) {
			PhraseBounds word = (PhraseBounds) it4.next();
			if (top == null || word.top < top) top = word.top;
			if (bottom == null || word.bottom > bottom) bottom = word.bottom;
			if (right == null || word.right > right) right = word.right;
			if (left == null || word.left < left) left = word.left;
		}

		// As in onPhraseSelected, this needs at least one selected entry with bounds.
		float[] rect = new float[]{left, top, right, bottom};

		pageRectToView(rect);

		menuView.setX((int) rect[0]);
		// The anchor sits half a handle height above the box's top; endHandle must exist.
		menuView.setY((int) rect[1] - endHandle.getHeight() / 2);
		float width = rect[2] - rect[0];
		float height = rect[3] + handleWidth / 2 - (rect[1] - handleWidth / 2);
		menuView.setLayoutParams(new FrameLayout.LayoutParams((int) width, (int) height));

		PopUpStyle first = (PopUpStyle) this.selectedPhrases.get(0);
		PopUpStyle last = (PopUpStyle) this.selectedPhrases.get(this.selectedPhrases.size() - 1);

		String startPage;
		String pageType;

		// Ranges are start:end, or one id with type single; ids w3 and w5 give w3:w5 and range.
		if (first.id.equals(last.id)) {
			startPage = first.id;
			pageType = "single";
		} else {
			startPage = first.id + ":" + last.id;
			pageType = "range";
		}

		String wordRange;
		String wordType;

		String from = first.phraseId;
		String to = last.phraseId;

		if (AppUtils.nullSafeEquals(from, to)) {
			wordRange = from;
			wordType = "single";
		} else {
			wordRange = from + ":" + to;
			wordType = "range";
		}

		Phrase phrase = this.reader.findPhrase(from);

		String phraseSection = null;
		String phraseGroup = null;

		if (phrase != null) {
			phraseSection = phrase.type;
			phraseGroup = phrase.sectionType;
		}

		String selectedPageId = AppState.getCurrentPageId();
		ArrayList copyBookmarks = BookmarkService.getBookmarksForPageRange(mainActivity, selectedPageId, startPage, pageType, "N", null, "O", true);
		ArrayList highlightBookmarks = BookmarkService.getBookmarksForPageRange(mainActivity, selectedPageId, startPage, pageType, "H", null, "O", true);
		ArrayList typeBookmarks = BookmarkService.getBookmarksForPageRange(mainActivity, selectedPageId, startPage, pageType, "B", null, "O", true);

		copyBookmarks.addAll(BookmarkService.getBookmarksForPageRange(mainActivity, selectedPageId, wordRange, wordType, "N", null, "O", true));
		highlightBookmarks.addAll(BookmarkService.getBookmarksForPageRange(mainActivity, selectedPageId, wordRange, wordType, "H", null, "O", true));
		typeBookmarks.addAll(BookmarkService.getBookmarksForPageRange(mainActivity, selectedPageId, wordRange, wordType, "B", null, "O", true));

		PopupMenu popup = new PopupMenu(this.mainActivity, menuView);

		// Item 1 exists only when the selection started in a Talmud entry.
		if (AppUtils.nullSafeEquals(this.selectionCategory, "talmud")) {
			popup.getMenu().add(0, 1, 0, 2131886744);
		}

		if (highlightBookmarks.size() >= 1) {
			popup.getMenu().add(0, 2, 0, mainActivity.getString(2131886342));
		}

		// One match adds a plain item; several add a submenu whose item ids are list indexes, in
		// group 3 for copyBookmarks and group 2 for typeBookmarks; both lists go to the listener.
		if (copyBookmarks.size() == 1) {
			popup.getMenu().add(0, 3, 0, mainActivity.getString(2131886345));
		} else if (copyBookmarks.size() > 1) {
			Menu submenu = popup.getMenu().addSubMenu(mainActivity.getString(2131886345));
			for (int i = 0; i < copyBookmarks.size(); i++) {
				submenu.add(3, i, 0, ((BookmarkRecord) copyBookmarks.get(i)).title);
			}
		}

		if (typeBookmarks.size() == 1) {
			popup.getMenu().add(0, 4, 0, mainActivity.getString(2131886340));
		} else if (typeBookmarks.size() > 1) {
			Menu submenu = popup.getMenu().addSubMenu(mainActivity.getString(2131886340));
			for (int i = 0; i < typeBookmarks.size(); i++) {
				submenu.add(2, i, 0, ((BookmarkRecord) typeBookmarks.get(i)).title);
			}
		}

		// Fixed actions 5 to 11, then 99 last.
		popup.getMenu().add(0, 5, 0, 2131886138);
		popup.getMenu().add(0, 6, 0, 2131886141);
		popup.getMenu().add(0, 7, 0, 2131886136);
		popup.getMenu().add(0, 8, 0, 2131887992);
		popup.getMenu().add(0, 9, 0, 2131887990);
		popup.getMenu().add(0, 10, 0, 2131886276);
		popup.getMenu().add(0, 11, 0, 2131888027);
		popup.getMenu().add(0, 99, 0, 2131886216);

		// The listener gets the same box the pop-up code uses: x at the left, y half a handle
		// above the top, height grown by one handle in total.
		float menuX = rect[0];
		float menuY = rect[1];
		width = rect[2] - menuX;
		height = rect[3] + handleWidth / 2 - (menuY - handleWidth / 2);

		popup.setOnMenuItemClickListener(new VilnaPdfMenuListener(this, typeBookmarks, copyBookmarks, highlightBookmarks, from, to, selectedPageId, phraseGroup, phraseSection, startPage, pageType, menuX, menuY - handleWidth / 2, width, height));
		popup.show();
	}

	/**
	 * Moves one end of the selection to the word under a dragged handle, then rebuilds the range
	 * between firstSelected and lastSelected in allPhrases order. Dragging the view stored as
	 * endHandle scans forward and moves firstSelected, stopping at lastSelected, so the start
	 * cannot pass the end; startHandle scans backward and moves lastSelected, stopping at
	 * firstSelected.
	 */
	private void moveSelectionHandle(boolean isEndHandle) {
		// The handles sit in the parent's coordinates, which updateHandles offsets by getLeft(),
		// so the offset is removed before converting to page units.
		int offset = getLeft();
		int handleWidth = mainActivity.getResources().getDimensionPixelSize(2131166028);
		int margin = 4;

		if (isEndHandle) {
			for (int i = 0; i < this.allPhrases.size(); i++) {
				PopUpStyle w = (PopUpStyle) this.allPhrases.get(i);
				if (w.bounds == null) continue;
				if (!AppUtils.nullSafeEquals(this.selectionCategory, w.type)) continue;
				// The probe point lies below the handle by its width plus 4 pixels; for
				// startHandle it is at the handle's right edge, 4 pixels above it.
				float[] current = this.screenToPage(this.endHandle.getX() - offset, this.endHandle.getY() + handleWidth + 4.0F);
				PhraseBounds br = w.bounds;
				if (AppUtils.nullSafeEquals(w.id, lastSelected.id)) {
					firstSelected = w;
					break;
				}
				// A word matches when the point is within 4 page units of it on both axes.
				// Example: point (300, 500) and a word from x 290 to 330, y 490 to 510 match.
				if (br.bottom > current[1] - margin && br.top < current[1] + margin && br.right > current[0] - margin && br.left < current[0] + margin) {
					firstSelected = w;
					break;
				}
			}
		} else {
			for (int i = this.allPhrases.size() - 1; i >= 0; i--) {
				PopUpStyle w = (PopUpStyle) this.allPhrases.get(i);
				if (w.bounds == null) continue;
				if (!AppUtils.nullSafeEquals(this.selectionCategory, w.type)) continue;
				float[] current = this.screenToPage(this.startHandle.getX() + handleWidth - offset, this.startHandle.getY() - 4.0F);
				PhraseBounds br = w.bounds;
				if (AppUtils.nullSafeEquals(w.id, firstSelected.id)) {
					lastSelected = w;
					break;
				}
				if (br.bottom > current[1] - margin && br.top < current[1] + margin && br.right > current[0] - margin && br.left < current[0] + margin) {
					lastSelected = w;
					break;
				}
			}
		}

		boolean begun = false;
		ArrayList newPhrases = new ArrayList();
		for (int i = 0; i < this.allPhrases.size(); i++) {
			PopUpStyle w = (PopUpStyle) this.allPhrases.get(i);
			if (begun || AppUtils.nullSafeEquals(w.id, firstSelected.id)) {
				begun = true;
				newPhrases.add(w);
				if (AppUtils.nullSafeEquals(w.id, lastSelected.id)) {
					break;
				}
			}
		}

		// An empty rebuild keeps the previous selection.
		if (newPhrases.size() > 0) {
			this.selectedPhrases = newPhrases;
		}
	}

	/**
	 * Places both handles from the selection's edge words: repositionWords recomputes the edge
	 * words and path, repositionHandles moves the handle views, updateMenu opens the selection
	 * menu. Needs both handle views and does nothing without a selection.
	 */
	private void updateHandles(boolean repositionWords, boolean repositionHandles, boolean updateMenu) {
		if (this.selectedPhrases == null || this.selectedPhrases.size() == 0) return;

		if (repositionWords || this.firstWord == null || this.lastWord == null) {
			ArrayList sW = new ArrayList();
			for (Iterator it4 = this.selectedPhrases.iterator(); it4.hasNext(); ) {
				PopUpStyle w = (PopUpStyle) it4.next();
				if (w.bounds == null) continue;
				sW.add(w.bounds);
			}

			this.firstWord = null;
			this.lastWord = null;

			// firstWord is the highest word, ties going to the larger right edge; lastWord is the
			// lowest, ties going to the smaller left edge, so on a shared line the first is the
			// rightmost word and the last the leftmost.
			for (Iterator it4 = sW.iterator(); it4.hasNext(); ) {
				PhraseBounds word = (PhraseBounds) it4.next();
				if (this.firstWord != null) {
					if (word.top < this.firstWord.top || (word.top == this.firstWord.top && word.right >= this.firstWord.right)) {
						this.firstWord = word;
					}
				} else {
					this.firstWord = word;
				}
				if (this.lastWord != null) {
					if (word.bottom > this.lastWord.bottom || (word.bottom == this.lastWord.bottom && word.left <= this.lastWord.left)) {
						this.lastWord = word;
					}
				} else {
					this.lastWord = word;
				}
			}

			this.setHandleWords(this.selectedPhrases);
		}

		this.startHandle.setVisibility(View.VISIBLE);
		this.endHandle.setVisibility(View.VISIBLE);

		int handleWidth = mainActivity.getResources().getDimensionPixelSize(2131166028);

		float[] first = new float[]{this.firstWord.left, this.firstWord.top, this.firstWord.right, this.firstWord.bottom};
		int offset = getLeft();

		pageRectToView(first);

		// getLeft() is added to view x to get the parent's coordinate, where the handles live.
		first[0] = first[0] + offset;
		first[2] = first[2] + offset;

		// Start point: the first word's right edge, a handle width above its vertical middle.
		// Example: top 100, bottom 130, right 260, offset 10 and handle 40 give x 270, y 75.
		this.startHandleX = first[2];
		this.startHandleY = first[1] + (first[3] - first[1]) / 2 - handleWidth;

		float[] last = new float[]{this.lastWord.left, this.lastWord.top, this.lastWord.right, this.lastWord.bottom};

		pageRectToView(last);

		last[0] = last[0] + offset;
		last[2] = last[2] + offset;

		// End point: a handle width left of the last word's left edge, at its vertical middle.
		this.endHandleX = last[0] - handleWidth;
		this.endHandleY = last[1] + (last[3] - last[1]) / 2;

		if (repositionHandles) {
			// endHandle goes to the start point and startHandle to the end point, the pairing
			// moveSelectionHandle expects.
			this.endHandle.setX(startHandleX);
			this.endHandle.setY(startHandleY);

			this.startHandle.setX(endHandleX);
			this.startHandle.setY(endHandleY);
		}

		if (updateMenu) {
			this.showSelectionMenu();
		}

		// The computed Y values are handed to the handles as drag bounds, even when the views were
		// not moved.
		this.endHandle.setBottomBound(this.endHandleY);
		this.startHandle.setTopBound(this.startHandleY);
	}

	/**
	 * Copies the selection's reference text and confirms with a toast; no selection, or empty
	 * text, does nothing.
	 */
	final void copySelectedText() {
		String contents = buildSelectionReference();
		if (!TextUtils.isEmpty(contents)) {
			AppUtils.copyToClipboard(this.mainActivity, contents);
			Toast.makeText(this.mainActivity, "Copied", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds share text for the selection: the entry ids as one id or a start:end range, the
	 * phraseIds of both ends and the current page id go to the reader. Returns null without a
	 * selection.
	 */
	private String buildSelectionReference() {
		PopUpStyle first = null;
		PopUpStyle last = null;
		if (this.selectedPhrases != null && this.selectedPhrases.size() > 0) {
			first = (PopUpStyle) this.selectedPhrases.get(0);
			last = (PopUpStyle) this.selectedPhrases.get(this.selectedPhrases.size() - 1);
		}
		if (first == null || last == null) {
			return null;
		}
		String pageRange;
		String rangeType;
		if (first.id.equals(last.id)) {
			pageRange = first.id;
			rangeType = "single";
		} else {
			pageRange = first.id + ":" + last.id;
			rangeType = "range";
		}
		String wordFrom = first.phraseId;
		String wordTo = last.phraseId;
		String book = AppState.getCurrentPageId();
		return this.reader.buildShareText(pageRange, book, "O", rangeType, "words", wordFrom, wordTo);
	}

	/**
	 * Collects the distinct phraseIds of the selection and passes them comma-joined to goToPage; a
	 * HashSet has no order, so the ids need not follow the selection.
	 */
	final void copySelectedBooks() {
		if (this.selectedPhrases != null && this.selectedPhrases.size() > 0) {
			HashSet setbooks = new HashSet();
			for (Iterator it = this.selectedPhrases.iterator(); it.hasNext(); ) {
				PopUpStyle style = (PopUpStyle) it.next();
				setbooks.add(style.phraseId);
			}
			String titles = AppUtils.joinIterable(setbooks, ",");
			if (!TextUtils.isEmpty(titles)) {
				this.reader.goToPage(1, titles);
			}
		}
	}

	/**
	 * Shares the same reference text that copySelectedText copies.
	 */
	final void shareSelectionText() {
		String contents = buildSelectionReference();
		if (!TextUtils.isEmpty(contents)) {
			IntentUtils.shareText(this.mainActivity, null, contents);
		}
	}

	/**
	 * Joins the texts of the selected entries with single spaces, trims the ends and opens them
	 * through the activity.
	 */
	final void shareSelection() {
		if (this.selectedPhrases != null && this.selectedPhrases.size() > 0) {
			StringBuilder phrase = new StringBuilder();
			for (Iterator iterator = this.selectedPhrases.iterator(); iterator.hasNext(); ) {
				PopUpStyle style = (PopUpStyle) iterator.next();
				phrase.append(style.text).append(" ");
			}
			String text = phrase.toString().trim();
			if (!TextUtils.isEmpty(text)) {
				this.mainActivity.openOpenerPage(1, text, false);
			}
		}
	}

	/**
	 * Drops references to the activity, reader, bitmaps and all overlay data, then lets the base
	 * class clean up. Cancelling the handle task keeps a late build from installing a path; the
	 * async renderer load checks the nulled activity.
	 */
	@Override
	public void destroy() {
		this.mainActivity = null;
		this.reader = null;
		this.paint = null;
		this.statementMarkers = null;
		this.talmudHighlightRects = null;
		this.talmudHighlightColors = null;
		this.highlightRects = null;
		this.highlightColors = null;
		this.bookmarkRects = null;
		this.maskRects = null;
		this.maskBitmap = null;
		this.maskCanvas = null;
		this.handlePath = null;
		if (this.handleTask != null) {
			this.handleTask.cancel();
			this.handleTask = null;
		}
		this.bitmapCache = null;
		this.iconMarkers = null;
		this.tmpRect = null;
		this.tmpRectInt = null;
		this.selectionRect = null;
		this.commentaryRects = null;
		this.otherRects = null;
		this.statementRects = null;
		this.primaryLinkRects = null;
		this.secondaryLinkRects = null;
		this.tempRect = null;
		this.scratchRect = null;
		this.selectedPhrases = null;
		this.startHandle = null;
		this.endHandle = null;
		this.firstWord = null;
		this.lastWord = null;
		this.firstSelected = null;
		this.lastSelected = null;
		this.selectionCategory = null;
		this.highlightTexts = null;
		this.allPhrases = null;
		this.allWords = null;
		this.allFragments = null;
		super.destroy();

	}

	/**
	 * A change of height alone does not reach the base class; only width changes run its size
	 * handling. The mask bitmap is not rebuilt here.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w == oldw) {
			return;
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Caps zoom at 10 and allocates the scratch rectangles that every draw pass reuses.
	 */
	@Override
	protected void init(Context context) {
		super.init(context);
		this.setMaxScale(10);
		this.tempRect = new float[4];
		this.scratchRect = new float[4];
		this.tmpRect = new RectF();
		this.tmpRectInt = new Rect();
	}

	private void setMaxScale(float scale) {
		getGesturableViewTouchListener().setMaximumScale(scale);
	}

	@Override
	public void setOnTapListener(DragGestureListener listener) {
	}

	/**
	 * Adds a bookmark clip icon at the word's lower right corner: a 5 by 5 page-unit box from
	 * right to right+5 and bottom-5 to bottom. The drawable is looked up by name and cached; a
	 * failed decode adds no marker. Nothing is redrawn here.
	 */
	@Override
	public void showPhrase(BookmarkRecord entry, PopUpStyle word) {
		if (word == null || word.bounds == null) return;
		if (this.bitmapCache == null) {
			this.bitmapCache = new HashMap();
		}
		Bitmap bitmap = (Bitmap) this.bitmapCache.get("bookmark_clip");
		if (bitmap == null) {
			int resID = this.getResources().getIdentifier("bookmark_clip", "drawable", getContext().getPackageName());
			bitmap = BitmapFactory.decodeResource(this.getResources(), resID);
			this.bitmapCache.put("bookmark_clip", bitmap);
		}
		if (bitmap == null) return;
		if (this.iconMarkers == null) this.iconMarkers = new ArrayList();
		PhraseBounds word2 = word.bounds;
		this.iconMarkers.add(new IconMarker(new Float[]{(float) word2.right, (float) word2.bottom - 5, (float) word2.right + 5, (float) word2.bottom}, entry, "bookmark_clip"));
	}

	/**
	 * Adds an icon marker for a footnote bookmark with the same geometry as showPhrase, but the
	 * image comes from the icon table: the entry's icon id selects a row whose image_filename
	 * names the drawable. No row, or a drawable that does not decode, adds nothing.
	 */
	@Override
	public void showFootnote(BookmarkRecord entry, PopUpStyle word) {
		if (word == null || word.bounds == null || entry == null || entry.icon == null) return;

		String[] selectionArgs = new String[1];
		selectionArgs[0] = entry.icon;
		Cursor cursor = this.getContext().getContentResolver().query(DB_Bnh.BnhTable.ICON.getUri(), null, "icon_id = ?", selectionArgs, null);
		String imageName = null;
		if (cursor.moveToFirst()) {
			int imageIndex = cursor.getColumnIndexOrThrow("image_filename");
			imageName = cursor.getString(imageIndex);
		}
		cursor.close();
		if (imageName == null) return;
		if (this.bitmapCache == null) {
			this.bitmapCache = new HashMap();
		}

		Bitmap bitmap = (Bitmap) this.bitmapCache.get(imageName);
		if (bitmap == null) {
			int resID = this.getResources().getIdentifier(imageName, "drawable", getContext().getPackageName());
			bitmap = BitmapFactory.decodeResource(this.getResources(), resID);
			this.bitmapCache.put(imageName, bitmap);
		}
		if (bitmap == null) return;
		if (this.iconMarkers == null) this.iconMarkers = new ArrayList();
		PhraseBounds word2 = word.bounds;
		this.iconMarkers.add(new IconMarker(new Float[]{(float) word2.right, (float) word2.bottom - 5, (float) word2.right + 5, (float) word2.bottom}, entry, imageName));
	}

	/**
	 * Adds a user highlight for one bookmark over the given words, giving every rectangle the
	 * color at the same index. The bookmark's color is parsed as hex with # prefixed when missing,
	 * so ffcc00 and #ffcc00 give the same color.
	 */
	@Override
	public void showList(BookmarkRecord entry, ArrayList book) {
		if (this.highlightRects == null) {
			this.highlightRects = new ArrayList();
			this.highlightColors = new ArrayList();
		}

		ArrayList newRects = new ArrayList();
		// Without a color there is nothing to draw, though the lists may already have been created
		// empty.
		if (entry == null || entry.getHighlightColor(getContext()) == null || entry.getHighlightColor(getContext()).color == null)
			return;

		int color;
		PhraseBounds rb;
		PhraseBounds br1;
		PhraseBounds br2;

		String colorHex = entry.getHighlightColor(getContext()).color;
		if (!colorHex.startsWith("#")) {
			colorHex = "#" + colorHex;
		}
		color = Color.parseColor(colorHex);

		for (Iterator it2 = book.iterator(); it2.hasNext(); ) {
			PopUpStyle br = (PopUpStyle) it2.next();
			if (br.bounds != null) {
				rb = br.bounds;
				newRects.add(rb);
			}
		}
		// A style other than empty or highlight draws a one-unit underline per word from its left
		// to its trimmed right; otherwise words are filled with the shared merge.
		if (!TextUtils.isEmpty(entry.getHighlightColor(getContext()).style) && !entry.getHighlightColor(getContext()).style.equals("highlight")) {
			// Underline under each word
			for (Iterator it = newRects.iterator(); it.hasNext(); ) {
				br1 = (PhraseBounds) it.next();
				br1.segmentEndX = null;
				for (Iterator it2 = newRects.iterator(); it2.hasNext(); ) {
					br2 = (PhraseBounds) it2.next();
					if (br2.top == br1.top) {
						if (br2.right > br1.right) {
							br1.segmentEndX = br2.left;
						}
					}
				}
				Float left = br1.left;
				Float right = br1.segmentEndX != null ? br1.segmentEndX : br1.right;
				Float bottom = br1.bottom;

				if (br1.segmentEndX == null) {
					this.highlightRects.add(new Float[]{left, bottom, right, bottom + 1});
					this.highlightColors.add(color);
				} else {
					this.highlightRects.add(new Float[]{left, bottom, right, bottom + 1});
					this.highlightColors.add(color);
				}
			}
		} else {
			ArrayList<PhraseBounds> tempBounds = newRects;
			for (Iterator<PhraseBounds> it = tempBounds.iterator(); it.hasNext(); ) {
				br1 = it.next();
				br1.segmentEndX = null;
				for (Iterator<PhraseBounds> it2 = tempBounds.iterator(); it2.hasNext(); ) {
					br2 = it2.next();
					if (br2.top == br1.top) {
						if (br2.right > br1.right) {
							br1.segmentEndX = br2.left;
						}
					}
				}
				for (Iterator<PhraseBounds> it2 = tempBounds.iterator(); it2.hasNext(); ) {
					br2 = it2.next();
					if (br2.top == br1.top) continue;
					Float left = br1.left;
					Float right = br1.segmentEndX != null ? br1.segmentEndX : br1.right;
					Float top = br1.top;
					Float bottom = br1.bottom;
					if (br2.bottom > br1.bottom) bottom = br2.bottom;
					if (br2.top < br1.top) top = br2.top;
					if (br2.left > left) left = br2.left;
					if ((br2.segmentEndX != null ? br2.segmentEndX : br2.right) < right) {
						right = br2.segmentEndX != null ? br2.segmentEndX : br2.right;
					}
					if (right - left > 0 && bottom - top <= 35) {
						this.highlightRects.add(new Float[]{left, top + 4, right, bottom});
						this.highlightColors.add(color);
					}
				}
				if (br1.segmentEndX == null) {
					this.highlightRects.add(new Float[]{br1.left, br1.top + 4, br1.right, br1.bottom});
					this.highlightColors.add(color);
				} else {
					this.highlightRects.add(new Float[]{br1.left, br1.top + 4, br1.segmentEndX, br1.bottom});
					this.highlightColors.add(color);
				}
			}
		}
	}

	@Override
	public void onStateChanged(boolean isRightHanded, boolean ex) {
	}

	/**
	 * Raises the saved zoom to at least the minimum scale before the base class restores it; saved
	 * 1.2 with minimum 1.5 restores 1.5.
	 */
	@Override
	public void restoreState() {
		if (this.savedState != null) {
			float startingScale = getStartingScale();
			TouchPdfView.SavedState state = this.savedState;
			if (startingScale > state.savedScale) {
				state.savedScale = getStartingScale();
			}
		}
		super.restoreState();
	}

	private float getStartingScale() {
		GesturableViewTouchListener listener = this.getGesturableViewTouchListener();
		return listener.getMinScale();
	}

	/**
	 * Opens the pop-up for a tapped statement badge. The statement id loses its last two
	 * hyphen-separated parts to give the page id, so abc-4-7 gives abc-4 and then abc; the id
	 * needs at least two hyphens. The pop-up anchors at the right and top of the last phrase's
	 * first bound and receives the badge color as a decimal string.
	 */
	private void openStatement(StatementMarker marker) {
		if (marker == null || marker.getPhrases() == null || marker.getPhrases().size() == 0) {
			return;
		}

		mainActivity.showAdsDialogIfNeeded();

		ArrayList phrases = marker.getPhrases();
		String statementId = ((Phrase) phrases.get(0)).statementId;
		String type = ((Phrase) phrases.get(0)).statementType;
		String id = statementId.substring(0, statementId.lastIndexOf("-"));
		String pageId = id.substring(0, id.lastIndexOf("-"));
		HashMap vals = new HashMap();
		vals.put("content-type", "st");
		vals.put("rid", statementId);
		vals.put("category", "talmud");
		vals.put("rxmlpage", pageId);
		vals.put("source", "SQAIP");
		vals.put("statementType", type);
		vals.put("rxmlpage-prefix", pageId);
		PhraseBounds lastBounds = (PhraseBounds) ((Phrase) phrases.get(phrases.size() - 1)).bounds.get(0);
		vals.put("x", Float.toString(lastBounds.right));
		vals.put("y", Float.toString(lastBounds.top));
		vals.put("statementColor", Integer.toString(marker.getColor2()));
		Phrase p;
		// The preference that places pop-ups below the anchor also picks the last phrase as the
		// anchor phrase; otherwise the first is used.
		if (PreferenceUtils.getPrefString(this.mainActivity, 2131887196).equals(this.mainActivity.getString(2131887097))) {
			p = (Phrase) phrases.get(phrases.size() - 1);
		} else {
			p = (Phrase) phrases.get(0);
		}

		this.reader.htmlPopUp.showExtRefSimple(vals, p, null, this, false, false, false);
	}

	/**
	 * Moves to the next page, hiding the reader's loading overlay on the first-page and next-page
	 * callbacks and showing it on the previous-page one; reader is checked because destroy may
	 * clear it before a callback.
	 */
	public boolean nextPage() {
		boolean isAbleToG = goToNextPage(mainActivity, new PageListener() {
			@Override
			public void onFirstPage() {
				if (reader != null) {
					reader.hideLoadingOverlay();
				}
			}

			@Override
			public void onPreviousPage() {
				if (reader != null)
					reader.showOverlay();
			}

			@Override
			public void onNextPage() {
				if (reader != null)
					reader.hideLoadingOverlay();
			}
		});
		return isAbleToG;
	}

	/**
	 * Same callbacks as nextPage, for the previous page.
	 */
	public boolean previousPage() {
		boolean isAbleToG = goToPreviousPage(mainActivity, new PageListener() {
			@Override
			public void onFirstPage() {
				if (reader != null)
					reader.hideLoadingOverlay();
			}

			@Override
			public void onPreviousPage() {
				if (reader != null)
					reader.showOverlay();
			}

			@Override
			public void onNextPage() {
				if (reader != null)
					reader.hideLoadingOverlay();
			}
		});
		return isAbleToG;
	}

	@Override
	public void reset() {
	}

	/**
	 * Hiding the view clears the selection and its handles.
	 */
	@Override
	public void hide3() {
		hideHandles();
	}

	/**
	 * A drawn icon: its page rectangle, the bookmark a tap on it opens, and the bitmapCache key of
	 * its image.
	 */
	public class IconMarker {
		Float[] rect;
		BookmarkRecord entry;
		String imageName;

		public IconMarker(Float[] rect, BookmarkRecord entry, String imageName) {
			this.rect = rect;
			this.entry = entry;
			this.imageName = imageName;
		}

		public BookmarkRecord getEntry() {
			return this.entry;
		}
	}

	/**
	 * A statement badge: page rectangle, one-letter label, fill color and the phrases whose pop-up
	 * a tap opens. It is an inner class so the label can follow the view's hebrewMode and language
	 * when created.
	 */
	public class StatementMarker {
		Float[] rect;
		String text;
		String label;
		int color;
		ArrayList phrases;

		public StatementMarker(Float[] rect, String text, int color, ArrayList phrases) {
			this.rect = rect;
			this.text = text;
			// The label is the first character of the type name after translation: Hebrew mode
			// uses the Hebrew replacement, another non-English language its localized text in
			// upper case, and English the type's own first letter, so question gives Q.
			if (hebrewMode) {
				this.label = ContentHelper.stringByReplacingContentTypesWithHebrew(text);
				this.label = this.label.substring(0, 1);
			} else if (language != null && !language.equals("eng")) {
				this.label = ContentHelper.stringByReplacingContentTypesForLanguage(text, language);
				this.label = this.label.substring(0, 1).toUpperCase(Locale.getDefault());
			} else {
				this.label = text.substring(0, 1).toUpperCase(Locale.US);
			}
			this.color = color;
			this.phrases = phrases;
		}

		public String getLabel() {
			return this.label;
		}

		public int getColor2() {
			return this.color;
		}

		public ArrayList getPhrases() {
			return this.phrases;
		}
	}
}
