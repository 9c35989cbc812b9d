/*
 * Displays one PDF page at a time as a zoomable, pannable image, drawing from two kinds of bitmap.
 * A low-quality bitmap of the whole page, rendered at renderScale, becomes the view's drawable and
 * is the fallback while the high-quality image is not usable. Two high-quality buffers, each up to
 * twice the view size, hold a render of the visible area at the current zoom plus padding around
 * it. updateHighQuality renders into the buffer not on screen in a background task and swaps the
 * buffers on success, and onDraw shows the on-screen buffer while the image stays within its
 * padding at the same scale. onLayout and the page-turning methods reset the bitmaps and start a
 * new low-quality render, and destroy frees everything under renderLock.
 */
package com.zenrirex.widget;

import gestureview.GestureImageView;

import gestures.GestureListener;

import app.rx.BackgroundAction;

import R.AppLog;

import app.ui.ViewClickListener;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

import com.zenrirex.gesture.GesturableViewTouchListener;
import com.zenrirex.gesture.GesturableViewTouchListener.DoubleTapType;

import rendering.PdfRenderer.ResultCallback;

import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import app.highlight.PageListener;

import rendering.PdfRenderer;

import app.navigation.BaseActivity;

public class TouchPdfView extends AppCompatImageView implements GestureImageView {

	private GestureListener gesturableListener;
	private GesturableViewTouchListener gestureListener;
	private ViewClickListener onRenderListener;

	/**
	 * Factor by which the high-quality buffer is drawn enlarged when computeBufferSizes had to
	 * make it smaller than twice the view size; 1 means the buffer is drawn pixel for pixel.
	 */
	private float hqScale = 1;
	/**
	 * Pixels per page unit in the low-quality bitmap; init sets it per platform, getLQBitmap
	 * lowers it until the page fits, and the coordinate conversions and both render matrices use
	 * it, so it must match the bitmap being shown.
	 */
	protected float renderScale = 2f;


	/**
	 * The two high-quality buffers; activeBuffer picks the one drawn on screen and the other is
	 * the render target, and both are created lazily at hqBufferWidth by hqBufferHeight.
	 */
	private Bitmap hq0Bitmap;
	private Bitmap hq1Bitmap;
	/**
	 * Whole-page low-quality render, which also becomes the view's drawable when startLqRender
	 * succeeds.
	 */
	private Bitmap lqBitmap;
	/**
	 * True once a high-quality buffer holds a finished render; cleared when the image leaves its
	 * padding, on a horizontal layout change and when a new low-quality render completes.
	 */
	private boolean hqReady;
	/**
	 * The movement test in updateHighQuality only compares against hqTargetRect while this is
	 * true.
	 */
	private boolean hqRegionValid;
	private Matrix hqMatrix;
	private Matrix lqMatrix;
	/**
	 * Image position and view size of the render now in the active buffer, copied from
	 * hqTargetRect when a render completes.
	 */
	private RectF hqRenderedRect = new RectF();
	/**
	 * Image position and view size asked for by the latest high-quality render, whether or not it
	 * has finished.
	 */
	private RectF hqTargetRect = new RectF();
	/**
	 * Extra view pixels rendered on each side of the visible area, half the gap between the
	 * desired buffer size and the view size, so a 1080-wide view gets 540.
	 */
	private int hqPaddingX;
	private int hqPaddingY;
	private int hqBufferWidth;
	private int hqBufferHeight;

	/**
	 * Scale of the render in the active buffer; onDraw only draws that buffer while getScale()
	 * equals it exactly.
	 */
	private float lastRenderedScale;
	private BackgroundAction hqTask;
	private BackgroundAction lqTask;
	/**
	 * Collects the disposables of the render tasks so destroy can dispose them together.
	 */
	private CompositeDisposable taskTracker;

	/**
	 * Pixel budgets for the high-quality buffers and the low-quality bitmap, derived in init from
	 * the large memory class.
	 */
	private double hqMaxPixels;
	private double lqMaxPixels;


	/**
	 * Margins in unscaled image units, added to the image position before scaling in drawing and
	 * in both coordinate conversions.
	 */
	protected int offsetLeft;
	protected int offsetRight;
	protected int offsetTop;
	protected int offsetBottom;

	/**
	 * True while a high-quality render is scheduled or running; updateHighQuality then only
	 * replaces it once the image has moved a full padding from its target.
	 */
	private boolean updatingHQ;
	/**
	 * While true, onDraw draws nothing, so the view stays as it is until the low-quality render
	 * finishes.
	 */
	private boolean updatingLQ;

	private boolean destroyed;
	/** Held while a page renders into a buffer and while destroy frees the buffers and matrices. */
	private final Object renderLock = new Object();
	/**
	 * Largest bitmap sides the canvas accepts, read in onDraw while pendingInit is set; if they
	 * are still zero, getLQBitmap seeds them from the first page size it computes.
	 */
	private int maxBitmapHeight;
	private int maxBitmapWidth;
	/**
	 * Scale captured when a high-quality render is requested, copied to lastRenderedScale when
	 * that render completes.
	 */
	private float pendingScale;
	/**
	 * Scratch point reused by pageRectToView for both corners.
	 */
	private float[] tmpPoints;

	/**
	 * Static flags, cleared by destroy and onLayout as well as by the getters; a getter that finds
	 * its flag set spins until it turns false.
	 */
	static boolean lqBusy;
	static boolean hq0Busy;
	static boolean hq1Busy;
	/**
	 * Horizontal bounds from the previous layout; onLayout resets the bitmaps only when one of
	 * them changes, so a height-only change keeps them.
	 */
	private int lastLeft;
	private int lastRight;
	/**
	 * Only onLayout sets this; the next onDraw then reads the canvas limits and starts the
	 * low-quality render.
	 */
	private boolean pendingInit;
	/**
	 * Index, 0 or 1, of the on-screen high-quality buffer; swapBuffers flips it.
	 */
	private int activeBuffer;
	/**
	 * Forces the next high-quality pass even when the target rectangle matches the last render;
	 * set on a page change and cleared at the end of each onDraw.
	 */
	private boolean hqRedrawRequested;


	/**
	 * Saved state
	 */
	protected SavedState savedState;
	/**
	 * Top-left of the image in view pixels, applied before scaling when drawing.
	 */
	private float imageX = 0f;
	private float imageY = 0f;

	/**
	 * The current scale
	 */
	private float scale = 1.0f;

	/**
	 * The type of scaling to use for the image
	 */
	private ScaleType scaleType;

	private boolean fitToView = false;

	/**
	 * Whether unsupported calls throw instead of being ignored
	 */
	private boolean strict = false;
	private int bgColor;
	private DoubleTapType doubleTapType = DoubleTapType.TOGGLE_LARGER_SMALLER_ZOOM;

	protected int currentPage;
	protected PdfRenderer.PdfRenderTask document;

	private int totalPages;

	/**
	 * Round trip with pageToView: with scale 2, imageX -100, offsetLeft 0 and renderScale 2,
	 * screen x 300 becomes 150, minus the offset -50 gives 200, and page x 100; pageToView maps
	 * 100 back to 300.
	 */
	public float[] screenToPage(float sx, float sy) {
		// Image offset in page coordinates
		float mtCx = getImageX()/getScale() + offsetLeft;
		float mtCy = getImageY()/getScale() + offsetTop;
		float viewX = sx / getScale();
		float viewY = sy / getScale();
		// subtract the image offset (reverse of pageToView)
		viewX -= mtCx;
		viewY -= mtCy;
		// reverse the renderScale
		return new float[]{viewX / renderScale, viewY / renderScale};
	}

	/**
	 * Marks the view destroyed so onDraw and new renders stop, cancels both render tasks and
	 * disposes the tracker on the calling thread, then frees the matrices and bitmaps in a
	 * background task once any render holding renderLock has finished.
	 */
	@SuppressLint("StaticFieldLeak")
	public void destroy() {
		destroyed = true;
		AppLog.debug("TouchPdfView", "destroy");
		if (hqTask != null)
			hqTask.cancel();
		if (lqTask != null)
			lqTask.cancel();
		if (taskTracker != null)
			taskTracker.dispose();

		BackgroundAction<Void, Void, Void> destroyTask = new BackgroundAction<Void, Void, Void>() {
			// Not added to taskTracker, which was disposed above.
			@Override
			protected void onSubscribe(Disposable handle) {}

			@Override
			protected Void doInBackground(Void[] params) {
				// ensure any background tasks are stopped
				if (hqTask != null)
					hqTask.cancel();
				if (lqTask != null)
					lqTask.cancel();
				// Waits for a render in progress, so nothing it draws with is freed under it.
				synchronized (renderLock) {
					if (hqMatrix != null)
						hqMatrix.Destroy();
					if (lqMatrix != null)
						lqMatrix.Destroy();

					if (lqBitmap != null)
						lqBitmap.recycle();
					if (hq0Bitmap != null)
						hq0Bitmap.recycle();
					if (hq1Bitmap != null)
						hq1Bitmap.recycle();

					lqBitmap = null;
					hq0Bitmap = null;
					hq1Bitmap = null;
				}
				// Reset outside the lock; these flags are shared with other views.
				lqBusy = false;
				hq0Busy = false;
				hq1Busy = false;

				// With document null, isDocumentClosed reports true from here on.
				onRenderListener = null;
				document = null;
				return null;
			}
		};
		destroyTask.execute(new Void[]{null});
	}

	/**
	 * Position, scale and view size captured by saveState; restoreState uses the size to keep the
	 * same point at the centre.
	 */
	public class SavedState {
		public float savedWidth;
		public float savedHeight;
		public float savedX;
		public float savedY;
		public float savedScale;

		@Override
		public String toString() {
			return "saveScale: " + savedScale + "\nx: " + savedX + "\ny: " + savedY +
					"\nwidth: " + savedWidth + "\nheight: " + savedHeight;
		}
	}

	/**
	 * A disposed CompositeDisposable disposes anything added to it, so a fresh one is made after
	 * destroy or an earlier dispose.
	 */
	private void trackTask(Disposable disposable) {
		if (taskTracker == null || taskTracker.isDisposed())
			taskTracker = new CompositeDisposable();
		taskTracker.add(disposable);
	}

	/**
	 * Also clears updatingHQ, so the next updateHighQuality call schedules a new render.
	 */
	private void cancelHqTask() {
		if (hqTask != null)
			hqTask.cancel();
		setUpdatingHQ(false);
	}

	/**
	 * Aims for twice the view size, shrinks both sides by one ratio to fit hqMaxPixels, then
	 * clamps to the canvas limits on hardware-accelerated views. For a 1080 by 1920 view the aim
	 * is 2160 by 3840, 8,294,400 pixels; with a budget of 4,194,304 the ratio is 2048/2880, about
	 * 0.711, giving roughly 1536 by 2730 and hqScale about 1.407.
	 */
	private void computeBufferSizes() {
		int vw = getWidth();
		int vh = getHeight();
		int desiredWidth = vw * 2;
		int desiredHeight = vh * 2;
		AppLog.verboseIf(false, "desiredWidth: " + desiredWidth);
		AppLog.verboseIf(false, "desiredHeight: " + desiredHeight);
		hqBufferWidth = desiredWidth;
		hqBufferHeight = desiredHeight;
		// Padding comes from the unshrunk aim, so it stays in view pixels even when the buffer is
		// smaller.
		hqPaddingX = Math.max(0, (hqBufferWidth - vw) / 2);
		hqPaddingY = Math.max(0, (hqBufferHeight - vh) / 2);

		if(hqBufferWidth * hqBufferHeight > hqMaxPixels) {
			double ratio = Math.sqrt(hqMaxPixels / ((double) hqBufferWidth * hqBufferHeight));
			AppLog.verboseIf(false, "ratio: " + ratio);
			hqBufferWidth = (int) (hqBufferWidth * ratio);
			hqBufferHeight = (int) (hqBufferHeight * ratio);
			AppLog.verboseIf(false, "hqBufferWidth: " + hqBufferWidth);
			AppLog.verboseIf(false, "hqBufferHeight: " + hqBufferHeight);
		}

		if (isHardwareAccelerated()) {
			if (hqBufferHeight > maxBitmapHeight)
				hqBufferHeight = maxBitmapHeight;
			if (hqBufferWidth > maxBitmapWidth)
				hqBufferWidth = maxBitmapWidth;
		}

		// Compute how much to scale the render matrix to fill the buffer
		if (hqBufferWidth < desiredWidth || hqBufferHeight < desiredHeight)
			hqScale = Math.max((float) desiredWidth / (float) hqBufferWidth,
					(float) desiredHeight / (float) hqBufferHeight);

		// When neither side was reduced, hqScale keeps its earlier value, which is 1 unless a
		// previous call shrank the buffer.
		AppLog.verboseIf(false, "hqScale: " + hqScale);
	}

	/**
	 * Returns the buffer onDraw shows, creating it on first use; null if the buffer size is still
	 * zero after computeBufferSizes.
	 */
	private Bitmap getActiveHQBuffer() {
		if (activeBuffer == 0) {
			AppLog.verboseIf(false, "Active: 0");
			return getHQBuffer0();
		} else {
			AppLog.verboseIf(false, "Active: 1");
			return getHQBuffer1();
		}
	}

	/**
	 * Builds the buffer by decoding the resource pageResId and scaling it to the buffer size,
	 * computing that size first if unset; returns null while the view has no size.
	 */
	private Bitmap getHQBuffer0() {
		if (hq0Bitmap != null)
			return hq0Bitmap;

		// Busy-waits on a static flag that is shared by every instance and held while a buffer is
		// being allocated.
		while (hq0Busy)
			AppLog.verboseIf(false, "waiting for hq0");

		if (hqBufferWidth <= 0)
			computeBufferSizes();

		if (hqBufferWidth > 0 && hqBufferHeight > 0) {
			hq0Busy = true;
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), pageResId);
			hq0Bitmap = Bitmap.createScaledBitmap(bmp, hqBufferWidth, hqBufferHeight, false);
			hq0Busy = false;
			return hq0Bitmap;
		}
		return null;
	}

	/**
	 * Same as getHQBuffer0 for the second buffer, guarded by hq1Busy.
	 */
	private Bitmap getHQBuffer1() {
		if (hq1Bitmap != null)
			return hq1Bitmap;

		while (hq1Busy)
			AppLog.verboseIf(false, "waiting for hq1");

		if (hqBufferWidth <= 0)
			computeBufferSizes();

		if (hqBufferWidth > 0 && hqBufferHeight > 0) {
			hq1Busy = true;
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), pageResId);
			hq1Bitmap = Bitmap.createScaledBitmap(bmp, hqBufferWidth, hqBufferHeight, false);
			hq1Busy = false;
			return hq1Bitmap;
		}
		return null;
	}

	/**
	 * The off-screen buffer, which updateHighQuality renders into before swapBuffers makes it
	 * active.
	 */
	private Bitmap getInactiveHQBuffer() {
		if (activeBuffer == 1) {
			AppLog.verboseIf(false, "Inactive: 0");
			return getHQBuffer0();
		} else {
			AppLog.verboseIf(false, "Inactive: 1");
			return getHQBuffer1();
		}
	}

	/**
	 * Steps renderScale down by 0.1 until the whole page fits the canvas limits and lqMaxPixels,
	 * then builds the matrix and a mutable bitmap of that size; the y offset of screenHeight moves
	 * the negated y range back into the bitmap. A 612 by 792 page at scale 3.0 is 4,362,336
	 * pixels, over a 4,194,304 budget, while about 2.9 gives 1774 by 2296, 4,073,104, so it stops
	 * near 2.9. The lowered renderScale stays for later pages.
	 */
	private Bitmap getLQBitmap() {
		if (lqBitmap != null)
			return lqBitmap;
		while (lqBusy)
			AppLog.verboseIf(false, "waiting for lq");
		lqBusy = true;

		while (true) {
			int screenWidth = (int) (document.getPageWidth(currentPage) * renderScale);
			int screenHeight = (int) (document.getPageHeight(currentPage)  * renderScale);

			// Zero limits mean onDraw has not read them yet, so the first computed size becomes
			// the limit and passes the check below.
			if(maxBitmapWidth == 0)
				maxBitmapWidth = screenWidth;
			if(maxBitmapHeight == 0)
				maxBitmapHeight = screenHeight;

			if(screenWidth > maxBitmapWidth || screenHeight > maxBitmapHeight) {
				renderScale -= 0.1f;
				continue;
			}

			if (screenWidth * screenHeight > lqMaxPixels) {
				renderScale -= 0.1f;
				continue;
			}

			// Keeps a page that scales to zero pixels from producing a zero-sized bitmap.
			if (screenWidth == 0)
				screenWidth = 1;
			if (screenHeight == 0)
				screenHeight = 1;

			// Pdf rendering is upside-down and back-to-front without a transform.
			lqMatrix = new Matrix(renderScale, -renderScale, 0, screenHeight);

			Bitmap bmp = BitmapFactory.decodeResource(getResources(), pageResId);
			lqBitmap = Bitmap.createScaledBitmap(bmp, screenWidth, screenHeight, false);

			// eraseColor and renderPage need a mutable bitmap, so an immutable one is copied as
			// ARGB_8888.
			if (!lqBitmap.isMutable())
				lqBitmap = lqBitmap.copy(Bitmap.Config.ARGB_8888, true);

			lqBusy = false;
			return lqBitmap;
		}
	}

	/**
	 * False until a drawable is set and the view has been laid out.
	 */
	private boolean hasImageAndSize() {
		return getImageWidth() > 0 && getImageHeight() > 0 && getWidth() > 0 && getHeight() > 0;
	}

	private void setUpdatingHQ(boolean val) {
		updatingHQ = val;
	}

	private void setUpdatingLQ(boolean val) {
		updatingLQ = val;
	}

	private void swapBuffers() {
		if (activeBuffer == 0) {
			AppLog.verboseIf(false, "Swapping: 0 > 1");
			activeBuffer = 1;
		} else {
			AppLog.verboseIf(false, "Swapping: 1 > 0");
			activeBuffer = 0;
		}
	}

	/**
	 * Decides under the view's lock whether a new high-quality render is needed and records its
	 * target, then renders into the inactive buffer on a background task and swaps buffers on
	 * completion.
	 */
	@SuppressLint("StaticFieldLeak")
	private void updateHighQuality() {
		AppLog.verboseIf(false, "updateHQAsync");
		if (destroyed) {
			AppLog.verboseIf(false, "destroyCalled");
			return;
		}
		if (document.isClosed()) {
			return;
		}

		// Position and scale are captured once, so the task renders the state as it was when
		// requested even if the image moves meanwhile.
		final float curX;
		final float curY;
		final float curScale;

		synchronized (this) {
			curX = getImageX();
			curY = getImageY();
			curScale = getScale();

			boolean needsHQUpdate = false;
			if (hqRedrawRequested) {
				needsHQUpdate = true;
			} else if (!updatingHQ) {
				needsHQUpdate = true;
			} else if (hqRegionValid) {
				if (Math.abs(curX - hqTargetRect.left) >= hqPaddingX)
					needsHQUpdate = true;
				else if (Math.abs(curY - hqTargetRect.top) >= hqPaddingY)
					needsHQUpdate = true;
			}

			if (!needsHQUpdate) {
				AppLog.verboseIf(false, "updatingHQ already true");
				return;
			}

			setUpdatingHQ(true);

			if (hqTask != null) {
				hqTask.cancel();
				AppLog.verboseIf(false, "Cancelled Original Task");
			}

			hqRegionValid = false;
			int vw = getWidth();
			int vh = getHeight();
			pendingScale = getScale();
			// The target spans exactly the view at the current image position; the padding exists
			// only in the buffer.
			hqTargetRect.set(curX, curY, curX + vw, curY + vh);
			hqRegionValid = true;
		}

		BackgroundAction<Void, Void, Boolean> task = new BackgroundAction<Void, Void, Boolean>() {

			@Override
			protected void onSubscribe(Disposable disposable) {
				trackTask(disposable);
			}

			@Override
			protected Boolean doInBackground(Void[] params) {
				AppLog.verboseIf(false, "Starting High Quality Update");
				if(isCancelled())
					return false;
				// Skips the render when the active buffer already holds exactly this rectangle.
				if(!hqRedrawRequested && getActiveHQBuffer() != null && hqReady && hqRenderedRect.equals(hqTargetRect)) {
					return false;
				}
				Bitmap hqBitmap = getInactiveHQBuffer();
				// Clears what the buffer held from its previous render.
				hqBitmap.eraseColor(Color.TRANSPARENT);
				// Image offset in unscaled units, computed as in pageToView.
				float mtCx = (curX / curScale) + offsetLeft;
				float mtCy = (curY / curScale) + offsetTop;
				int pageHeight = Math.max(0, (int) (document.getPageHeight(currentPage) * renderScale));

				// Pdf rendering is upside-down and back-to-front without a transform.
				float bufferOffsetY_z = Math.max(0, pageHeight * curScale);

				// The matrix negates y, so the y translation adds the scaled page height; padding
				// is added on both axes and all is divided by hqScale because the buffer is drawn
				// enlarged by it. With scale 1, hqScale 1, imageX -100, offsetLeft 0 and padding
				// 540, hqTransX is 440: the page's left edge sits 100 pixels left of where the
				// visible area starts in the buffer.
				float hqTransY = -(mtCy * curScale);
				float hqTransX = mtCx * curScale;

				hqTransX += hqPaddingX;

				hqTransX /= hqScale;
				hqTransY = (bufferOffsetY_z - hqTransY + hqPaddingY) / hqScale;

				float scale = getScale();
				// Uses getScale() read now rather than curScale, divided by hqScale like the
				// translation.
				float hqRenderScale = scale * renderScale / hqScale;
				if(isCancelled())
					return false;
				hqMatrix = new Matrix(hqRenderScale, -hqRenderScale, hqTransX, hqTransY);
				if(isCancelled())
					return false;
				// Read once into a local so destroy nulling the field does not change it
				// mid-render.
				PdfRenderer.PdfRenderTask doc = document;
				if (doc != null) {
					try {
						synchronized (renderLock) {
							// destroy may have freed the buffer and matrix since they were taken
							if (!destroyed)
								doc.renderPage(hqBitmap, hqMatrix, currentPage);
						}
					} catch (Exception e) {
						AppLog.logException(e);
					}
				}
				// True after any render attempt, including one that threw or had no document, so
				// the buffers are swapped in those cases too.
				return true;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				AppLog.verboseIf(false, "postExec");
				// A cancelled task changes neither the buffers nor, below, updatingHQ; the view is
				// invalidated either way so onDraw re-checks its state.
				if(!isCancelled()) {
					if (success != null && success) {
						swapBuffers();
						lastRenderedScale = pendingScale;
						hqRenderedRect.set(hqTargetRect);
						hqReady = true;
					}
				}
				synchronized (this) {
					if(!isCancelled())
						setUpdatingHQ(false);
					invalidate();
				}
				super.onPostExecute(success);
			}
		};
		hqTask = task;
		task.execute(new Void[] { null });
	}

	/**
	 * Renders the whole page into the low-quality bitmap in the background and, on success, makes
	 * it the drawable, resets the zoom when there is no saved state and discards the high-quality
	 * render.
	 */
	@SuppressLint("StaticFieldLeak")
	private void startLqRender() {
		if (destroyed)
			return;

		setUpdatingLQ(true);
		if (lqTask != null)
			lqTask.cancel();

		BackgroundAction<Void, Void, Boolean> task = new BackgroundAction<Void, Void, Boolean>() {

			@Override
			protected void onSubscribe(Disposable disposable) {
				trackTask(disposable);
			}

			@Override
			protected Boolean doInBackground(Void[] params) {
				getLQBitmap();
				synchronized (renderLock) {
					// Every field is checked inside the lock because destroy may have freed or
					// nulled it.
					if (!destroyed && lqBitmap != null && document != null && lqMatrix != null) {
						lqBitmap.eraseColor(Color.TRANSPARENT);
						if(isCancelled())
							return false;
						try {
							document.renderPage(lqBitmap, lqMatrix, currentPage);
						} catch (Exception e) {
							AppLog.logException(e);
						}
					}
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				// Cleared even for a cancelled task, so onDraw resumes drawing.
				setUpdatingLQ(false);
				if(!isCancelled()) {
					if (success != null && success) {
						setImageBitmap(lqBitmap);
						// A page without a state to restore starts fitted to the view.
						if (savedState == null && gestureListener != null)
							gestureListener.resetZoom();
						// A high-quality render for the old page or size is cancelled and hqReady
						// cleared, so the next onDraw requests a fresh one.
						cancelHqTask();
						hqReady = false;
						invalidate();
					}
				}
				super.onPostExecute(success);
			}
		};
		lqTask = task;
		task.execute(new Void[] { null });
	}

	/**
	 * Scales the page point by renderScale into image units, adds the image offset and multiplies
	 * by the view scale; pt must hold at least two floats.
	 */
	public void pageToView(float px, float py, float[] pt) {
		// Image offset in page coordinates
		float mtCx = getImageX()/getScale() + offsetLeft;
		float mtCy = getImageY()/getScale() + offsetTop;

		// Compute point in page's unscaled coordinates
		pt[0] = px;
		pt[1] = py;
		pt[0] *= renderScale;
		pt[1] *= renderScale;
		pt[0] += mtCx;
		pt[1] += mtCy;
		pt[0] *= getScale();
		pt[1] *= getScale();
	}

	/**
	 * Converts a left, top, right, bottom page rectangle in place by mapping its two corners.
	 */
	public void pageRectToView(float[] rect) {
		float left = rect[0];
		float top = rect[1];
		float right = rect[2];
		float bottom = rect[3];
		pageToView(left, top, tmpPoints);
		rect[0] = tmpPoints[0];
		rect[1] = tmpPoints[1];
		pageToView(right, bottom, tmpPoints);
		rect[2] = tmpPoints[0];
		rect[3] = tmpPoints[1];
	}

	/**
	 * When a region given by its view top and bottom lies wholly below or above the view, scrolls
	 * it back in and returns how far imageY actually moved; null if nothing needed to move or
	 * there is no gesture listener. With height 1000 and vTop 1200, scrollBy is -200.
	 */
	public Integer scrollVertically(int vTop, int vBottom) {
		Integer scrollBy = null;
		if(vTop > getHeight()) {
			scrollBy = getHeight() - vTop;
		}else if(vBottom < 0){
			scrollBy = 0 - vBottom;
		}
		if(scrollBy != null && gestureListener != null) {
			float imgYBefore = getImageY();
			gestureListener.scrollBy(0, scrollBy);
			float imgYAfter = getImageY();
			invalidate();
			return (int)(imgYBefore - imgYAfter);
		}
		return null;
	}

	@Override
	public void invalidateView() {
		// postInvalidate may be called from any thread, unlike invalidate.
		postInvalidate();
	}

	protected void onPreDraw(Canvas canvas) {}

	protected void onPostDraw(Canvas canvas) {}

	/**
	 * This draws the fallback image (from load)
	 * @param canvas Canvas to draw on
	 * @return true if the document is closed or the image was drawn
	 */
	protected boolean drawFallbackImage(Canvas canvas) {
		if(document.isClosed())
			return true;
		Drawable drawable = getDrawable();
		if(drawable != null) {
			canvas.save();
			// Image position, then scale, then offsets in unscaled units, so a drawable pixel
			// lands where pageToView maps the matching page point.
			canvas.translate(imageX, imageY);
			if (scale != 1.0f)
				canvas.scale(scale, scale);
			canvas.translate(offsetLeft, offsetTop);
			drawable.draw(canvas);
			canvas.restore();
			return true;
		}
		return false;
	}

	public TouchPdfView(Context context, AttributeSet attrs, int defStyle) {
		// defStyle is ignored.
		this(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		if (gestureListener != null) {
			gestureListener.release();
		}
		super.onDetachedFromWindow();        
	}

	/**
	 * Draws nothing while a low-quality render runs, and the first draw after a layout change only
	 * reads the canvas limits and starts that render. Otherwise it draws the on-screen buffer
	 * while the image is within the padding of its rendered position at the same scale, and falls
	 * back to the drawable, requesting a new high-quality render, when it is not.
	 */
	@Override
	public void onDraw(Canvas c) {
		if(document == null || destroyed || c == null || document.isClosed())
			return;
		if(pendingInit) {
			// The canvas is only available here, so the bitmap limits and first render wait for a
			// draw.
			maxBitmapHeight = c.getMaximumBitmapHeight();
			maxBitmapWidth = c.getMaximumBitmapWidth();
			startLqRender();
			pendingInit = false;
			return;
		}
		if(!hasImageAndSize())
			return;
		// If we're in the middle of rendering low quality, just block for now
		if(updatingLQ)
			return;
		// This happens when we've loaded the page for the first time, but we
		// still need to restore the previous state if there is one
		if(hasImageAndSize() && savedState != null) {
			restoreState();
			return; // That method will invalidate and run again
		}
		c.save();
		onPreDraw(c);
		boolean restored = false;
		if(hqReady) {
			float tx = getImageX();
			float ty = getImageY();
			float currentScale = getScale();
			// The scale must match exactly, since the buffer was rendered for one zoom level.
			boolean inPadding = currentScale == lastRenderedScale &&
					Math.abs(tx - hqRenderedRect.left) <= hqPaddingX &&
					Math.abs(ty - hqRenderedRect.top) <= hqPaddingY;
			if(inPadding) {
				// Shifts the buffer by how far the image moved since the render, then back by the
				// padding so its centre lines up with the view; hqScale enlarges a reduced buffer.
				// With padding 540 and the image moved 200 left, the buffer is drawn from x -740.
				c.translate(tx - hqRenderedRect.left, ty - hqRenderedRect.top);
				c.translate(-hqPaddingX, -hqPaddingY);
				c.scale(hqScale, hqScale);
				c.drawBitmap(getActiveHQBuffer(), 0, 0, null);
				// A replacement is requested once the image has moved half the padding, 270 for a
				// padding of 540, while this buffer still covers the view.
				if (hqRedrawRequested || Math.abs(tx - hqRenderedRect.left) > (hqPaddingX / 2)
						|| Math.abs(ty - hqRenderedRect.top) > (hqPaddingY / 2)) {
					updateHighQuality();
				}
				restored = true;
			}else{
				AppLog.verboseIf(false, "outsidePadding");
				hqReady = false;
			}
		}
		if(!hqReady) {
			AppLog.verboseIf(false, "HQReady false");
			updateHighQuality();
			// The low-quality drawable covers the view until the high-quality render completes.
			restored = drawFallbackImage(c);
		}
		c.restore();
		onPostDraw(c);
		// Cleared after each draw; updateHighQuality above has already read it for its decision.
		hqRedrawRequested = false;
		// onRenderListener is notified only when something was actually drawn.
		if(restored) {
			if (onRenderListener != null)
				onRenderListener.onClick(this);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		gestureListener.onLayoutChanged(changed);
		// A left or right change saves state, zeroes the buffer sizes so they are recomputed,
		// drops the bitmaps, clears the busy flags and sets pendingInit so the next draw starts
		// over.
		if(changed && (left != lastLeft || right != lastRight)) {
			if(hasImageAndSize())
				saveState();
			hqBufferHeight = 0;
			hqBufferWidth = 0;
			cancelHqTask();
			hqReady = false;
			lqBitmap = null;
			hq0Bitmap = null;
			hq1Bitmap = null;
			lqBusy = false;
			hq0Busy = false;
			hq1Busy = false;
			// Screen size changed, so we're gonna need new bitmaps
			pendingInit = true;
			invalidate();
		}
		lastLeft = left;
		lastRight = right;
	}

	/**
	 * Restore the state of the view
	 */
	public void restoreState() {
		if(savedState == null)
			return;
		
		AppLog.debug("RESTORING", savedState.toString());
		setScale(savedState.savedScale);
		float restoreX = savedState.savedX;
		float restoreY = savedState.savedY;
		// Shifts the saved position by half the change in view size to keep the same image point
		// at the centre: saved width 1080 and new width 1920 give changeWidth -840, so x grows by
		// 420.
		float changeWidth = savedState.savedWidth - getWidth();
		float changeHeight = savedState.savedHeight - getHeight();
		restoreX -= changeWidth / 2;
		restoreY -= changeHeight / 2;
		imageX = restoreX;
		imageY = restoreY;
		gestureListener.applyRestore();
		// Cleared so onDraw stops restoring and draws normally after the invalidate below.
		savedState = null;
		invalidate();
	}

	/**
	 * Set up the state of things before a state change so it can be saved
	 */
	public void saveState() {
		gestureListener.prepareSave();
		SavedState state = new SavedState();
		state.savedScale = getScale();
		state.savedX = getImageX();
		state.savedY = getImageY();
		state.savedWidth = getWidth();
		state.savedHeight = getHeight();
		// Only keep valid values
		if(state.savedWidth != 0 && state.savedHeight != 0 && !Float.isNaN(state.savedScale))
			savedState = state;
	}

	/**
	 * Configures the scale types of the touch listener and their associated max scale.
	 * @param type1			The first type of scale
	 * @param maxScale1		The max scale for the first type of scale.
	 * @param type2			The second type of scale
	 * @param maxScale2		The max scale for the second type of scale.
	 */
	public void configureGestures(ScaleType type1, Float maxScale1, ScaleType type2, Float maxScale2) {
		if(gestureListener != null) {
			gestureListener.configure(type1, maxScale1, type2, maxScale2);
		}
	}
	
	/**
	 * Init
	 */
	protected void init(Context context) {

		AppLog.verboseIf(false, "construct");

		// The touch listener is installed through super because this class's setOnTouchListener
		// always throws.
		super.setClickable(true);
		// We are using a custom onTouchListener
		super.setOnTouchListener(gestureListener = new GesturableViewTouchListener(this)
				.setScaleType(scaleType).setDoubleTapType(doubleTapType));
		// The large memory class is in megabytes; above Lollipop each one allows 120,000 pixels
		// per bitmap at a starting renderScale of 10, while Lollipop and older allow 32,000 and
		// 30,000 at a scale of 2. A memory class of 512 gives 61,440,000 high-quality pixels,
		// which the cap below leaves unchanged, while the low-quality budget is capped at
		// 4,194,304.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			int memoryClass = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getLargeMemoryClass();
			hqMaxPixels = memoryClass * 120000;
			lqMaxPixels = hqMaxPixels;
			renderScale = 10f;
		}else {
			int memoryClass = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getLargeMemoryClass();
			hqMaxPixels = memoryClass * 32000;
			lqMaxPixels = memoryClass * 30000;
			renderScale = 2f;
		}

		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			hqMaxPixels = Math.min(268435456, hqMaxPixels);
			lqMaxPixels = Math.min(4194304, lqMaxPixels); 
		}else {
			hqMaxPixels = Math.min(4194304, hqMaxPixels);
			lqMaxPixels = Math.min(4194304, lqMaxPixels);
		}

		updatingHQ = false;
		updatingLQ = false;
		destroyed = false;
		bgColor = Color.WHITE;
		tmpPoints = new float[2];
	}		

	public void setDoubleTapType(DoubleTapType doubleTapType) {
		this.doubleTapType = doubleTapType;
		if(gestureListener != null)
			gestureListener.setDoubleTapType(doubleTapType);
	}

	public void setGesturableListener(GestureListener listener) {
		this.gesturableListener = listener;
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		// In strict mode no click listener can be set.
		if(strict)
			throw new UnsupportedOperationException("Not supported");
		super.setOnClickListener(listener);
	}

	public void setOnRenderListener(ViewClickListener l) {
		onRenderListener = l;
	}

	@Override
	public void setOnTouchListener(OnTouchListener l) {
		// Always throws, strict or not, so the gesture listener from init stays in place.
		throw new UnsupportedOperationException("Not supported");
	}

	@Override
	public void setScale(float scale) {
		this.scale = scale;
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		// Only these four types are kept and forwarded to the gesture listener; others are
		// ignored, or throw in strict mode.
		if(scaleType == ScaleType.FIT_START || scaleType == ScaleType.CENTER || scaleType == ScaleType.CENTER_CROP || scaleType == ScaleType.CENTER_INSIDE) {
			this.scaleType = scaleType;
			if(gestureListener != null)
				gestureListener.setScaleType(scaleType);
		}else if(strict){
			throw new UnsupportedOperationException("Not supported");
		}
	}
	
	/**
	 * Sets the strict property. If this is set to {@code true} and an unsupported call is made,
	 * an {@link UnsupportedOperationException} will be thrown. If this is set to {@code false}, such calls
	 * are ignored.
	 * @param strict Whether the view is in "Strict" mode.
	 */
	public void setStrict(boolean strict) {
		this.strict = strict;
	}

	public TouchPdfView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		// The attribute's integer is used as an index into ScaleType.values(). strict is read only
		// after setScaleType has run, so an unsupported type from XML is ignored rather than
		// thrown.
		String scaleTypeString = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "scaleType");
		if(scaleTypeString != null && scaleTypeString.trim().length() != 0){
			ScaleType scaleType = ScaleType.values()[attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "scaleType", ScaleType.CENTER_INSIDE.ordinal())];
			setScaleType(scaleType);
		}else{
			setScaleType(ScaleType.CENTER_INSIDE);
		}
		setStrict(attrs.getAttributeBooleanValue("http://schemas.gestureview.example/android", "strict", strict));
	}

	private int pageResId;
	/**
	 * Opens the first page, or the last when lastPage is set, and records the document, the
	 * resource id used to build bitmaps and the background colour. The listener gets
	 * onPreviousPage when the open starts, onFirstPage on success, and onNextPage on failure or
	 * when doc is null.
	 */
	public void openPage(BaseActivity activity, PdfRenderer.PdfRenderTask doc, int file, boolean lastPage, int bgColor, PageListener listener) {
		this.document = doc;
		if(doc == null) {
			listener.onNextPage();
			return;
		}

		int pageNumber;
		if(lastPage)
			pageNumber = doc.getPageCount() - 1;
		else
			pageNumber = 0;
		totalPages = document.getPageCount();
		pageResId = file;
		this.bgColor = bgColor;
		currentPage = pageNumber;
		document.openPage(pageNumber).subscribe(new ResultCallback<Page>() {

			@Override
			public void onSubscribe(Disposable disposable) {
				activity.addDisposable(disposable);
				listener.onPreviousPage();
			}

			@Override
			public void onSuccess(Page page) {
				listener.onFirstPage();
				onPageOpened(page);
				// Only invalidates; the low-quality render starts from onDraw once onLayout has
				// set pendingInit.
				invalidate();
			}

			@Override
			public void onError(Throwable throwable) {
				listener.onNextPage();
			}
		});
	}

	/**
	 * Hook for subclasses, called after the listener on a successful open.
	 */
	protected void onPageOpened(Page page) {}

	public int getBgColor() {
		return bgColor;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public DoubleTapType getDoubleTapType() {
		return doubleTapType;
	}

	/**
	 * 
	 * @return	The {@link GestureListener} for the view.
	 */
	@Override
	public GestureListener getGesturableListener() {
		return gesturableListener;
	}

	/**
	 * 
	 * @return	The {@link GesturableViewTouchListener} assigned as this view's onTouchListener.
	 */
	public GesturableViewTouchListener getGesturableViewTouchListener() {
		return gestureListener;
	}

	/**
	 * 
	 * @return	The current touch listener used for this view.
	 */
	public GesturableViewTouchListener getGestureableViewTouchListener() {
		return gestureListener;
	}

	@Override
	public int getImageHeight() {
		if (getDrawable() != null)
			return getDrawable().getIntrinsicHeight();
		return 0;
	}

	@Override
	public int getImageWidth() {
		if (getDrawable() != null)
			return getDrawable().getIntrinsicWidth();
		return 0;
	}

	@Override
	public float getImageX() {
		return imageX;
	}

	@Override
	public float getImageY() {
		return imageY;
	}

	public ViewClickListener getOnRenderListener() {
		return onRenderListener;
	}

	@Override
	public float getScale() {
		return scale;
	}

	@Override
	public ScaleType getScaleType() {
		return scaleType;
	}

	public int getTotalPageCount() {
		return totalPages;
	}

	@Override
	public boolean isClosed() {
		// A view with no document counts as closed.
		return isDocumentClosed();
	}

	public boolean isDocumentClosed() {
		return document == null || document.isClosed();
	}

	@Override
	public void setImagePosition(float x, float y) {
		imageX = x;
		imageY = y;
	}

	@Override
	public void setOffsets(int left, int top, int right, int bottom) {
		offsetLeft = left;
		offsetTop = top;
		offsetRight = right;
		offsetBottom = bottom;
	}

	@SuppressLint("StaticFieldLeak")
	public boolean goToNextPage(BaseActivity activity, PageListener listener) {
		if(document == null)
			return false;
		if(currentPage < document.getPageCount() - 1) {
			currentPage++;
			document.openPage(currentPage).subscribe(new ResultCallback<Page>() {

				@Override
				public void onSubscribe(Disposable disposable) {
					activity.addDisposable(disposable);
					listener.onPreviousPage();
				}

				@Override
				public void onSuccess(Page page) {
					listener.onFirstPage();
					onPageOpened(page);
					// Dropping lqBitmap makes getLQBitmap build one sized for the new page, and
					// the redraw flag forces a high-quality render even at an unchanged position.
					hqRedrawRequested = true;
					lqBitmap = null;
					hqReady = false;
					startLqRender();
				}

				@Override
				public void onError(Throwable throwable) {
					listener.onNextPage();
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * Mirror of goToNextPage stepping backwards; returns false with no document or on the first
	 * page.
	 */
	public boolean goToPreviousPage(BaseActivity activity, PageListener listener) {
		if(document == null)
			return false;
		if(currentPage > 0) {
			currentPage--;
			document.openPage(currentPage).subscribe(new ResultCallback<Page>() {

				@Override
				public void onSubscribe(Disposable disposable) {
					activity.addDisposable(disposable);
					listener.onPreviousPage();
				}

				@Override
				public void onSuccess(Page page) {
					listener.onFirstPage();
					onPageOpened(page);
					hqRedrawRequested = true;
					lqBitmap = null;
					hqReady = false;
					startLqRender();
				}

				@Override
				public void onError(Throwable throwable) {
					listener.onNextPage();
				}
			});
			return true;
		}
		return false;
	}

}
