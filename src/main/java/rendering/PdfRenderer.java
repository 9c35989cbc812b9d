/*
 * Keeps at most one open document per named slot, in a map guarded by its own lock. Opening a new
 * file into a slot closes the document the slot held. getRenderTask reuses a slot's document while
 * it is open and the resolved file matches. Each PdfRenderTask wraps an engine Document and its
 * loaded Pages behind the task's own monitor, and close(true) also removes it from its slot.
 */
package rendering;

import android.content.Context;
import android.graphics.Bitmap;

import com.dormedex.digitallibrary.AppDirectory;
import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

import java.io.File;
import java.util.HashMap;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import R.AppLog;

/**
 * The app's PDF documents over the PDF engine (com.radaee.pdf): each document is opened into a
 * named slot ("vilna_pdf" for the page view, "dedication_pop_up" for a dedication), and opening
 * another file into a slot closes the one it held. A file name without a directory is looked up in
 * the book storage (AppDirectory).
 */
public class PdfRenderer {
	private final Context context;
	private final HashMap<String, PdfRenderTask> slots = new HashMap<>();

	public PdfRenderer(Context context) {
		// Keeps the application context where there is one, so the renderer does not hold on to an
		// activity.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * Opens path into the slot, closing what the slot held. Null when the file is missing or is
	 * not a PDF the engine can open.
	 */
	public PdfRenderTask openDocument(String slot, String path) {
		File file = resolve(path);
		// Opening happens outside the slots lock, so a slow open does not block other slots. A
		// failed open still empties the slot below.
		PdfRenderTask task = file == null ? null : PdfRenderTask.open(this, slot, file);
		synchronized (slots) {
			// A null slot keeps nothing: the task is returned but never tracked, so closeAll does
			// not close it.
			PdfRenderTask old = slot == null ? null : slots.remove(slot);
			if (old != null && old != task)
				old.close(false);
			if (task != null && slot != null)
				slots.put(slot, task);
		}
		return task;
	}

	/**
	 * The document open in the slot when it is the same file and still open, otherwise the file
	 * opened anew into the slot (see openDocument).
	 */
	public PdfRenderTask getRenderTask(String slot, String path) {
		File file = resolve(path);
		synchronized (slots) {
			PdfRenderTask current = slots.get(slot);
			if (current != null && !current.isClosed() && file != null && current.file.equals(file))
				return current;
		}
		// Any mismatch, including a closed document or a missing file, falls through to
		// openDocument, which closes the slot's old document.
		return openDocument(slot, path);
	}

	/** Closes every open document (when the activity goes away). */
	public void closeAll() {
		synchronized (slots) {
			for (PdfRenderTask task : slots.values())
				task.close(false);
			slots.clear();
		}
	}

	private File resolve(String path) {
		if (path == null || path.length() == 0)
			return null;
		File file = new File(path);
		if (!file.isAbsolute()) {
			try {
				// A relative path is taken under the book storage, or under the app's files
				// directory when getStorageDir throws IllegalStateException.
				file = new File(AppDirectory.getStorageDir(), path);
			} catch (IllegalStateException e) {
				// no storage directory yet
				file = new File(context.getFilesDir(), path);
			}
		}
		// Only an existing regular file passes; a directory or a missing path yields null, and
		// openDocument then returns null.
		return file.isFile() ? file : null;
	}

	private void forget(String slot, PdfRenderTask task) {
		synchronized (slots) {
			// Removes the slot only while it still maps to this task, so a newer document opened
			// into the same slot stays.
			if (slot != null && slots.get(slot) == task)
				slots.remove(slot);
		}
	}

	/**
	 * What openPage(…).subscribe takes: the page, or the error, delivered on the main thread.
	 */
	public interface ResultCallback<T> extends SingleObserver<T> {
	}

	/**
	 * One open PDF document: page count and sizes in PDF units, pages loaded once and kept, and
	 * rendering of a page into a bitmap through a matrix. The engine is not thread-safe, so every
	 * call holds the task's lock.
	 */
	public static class PdfRenderTask {
		private final PdfRenderer owner;
		private final String slot;
		final File file;
		private Document document;
		private final HashMap<Integer, Page> pages = new HashMap<>();

		private PdfRenderTask(PdfRenderer owner, String slot, File file, Document document) {
			this.owner = owner;
			this.slot = slot;
			this.file = file;
			this.document = document;
		}

		static PdfRenderTask open(PdfRenderer owner, String slot, File file) {
			Document doc = new Document();
			int result = doc.Open(file.getAbsolutePath(), null);
			// Any non-zero result from Open counts as failure: the code is logged and the Document
			// closed before null is returned.
			if (result != 0) {
				AppLog.log("PdfRenderer: can't open " + file.getName() + " (" + result + ")");
				doc.Close();
				return null;
			}
			return new PdfRenderTask(owner, slot, file, doc);
		}

		public synchronized boolean isClosed() {
			return document == null;
		}

		public synchronized int getPageCount() {
			return document == null ? 0 : document.GetPageCount();
		}

		public synchronized float getPageWidth(int page) {
			return document == null ? 0 : document.GetPageWidth(page);
		}

		public synchronized float getPageHeight(int page) {
			return document == null ? 0 : document.GetPageHeight(page);
		}

		/** The page (loaded on first use and kept), or null when closed or out of range. */
		public synchronized Page loadPage(int page) {
			if (document == null)
				return null;
			Page p = pages.get(page);
			if (p == null) {
				// The engine's GetPage result is cached only when it is non-null, so a failed load
				// is tried again on the next call.
				p = document.GetPage(page);
				if (p != null)
					pages.put(page, p);
			}
			return p;
		}

		/**
		 * Loads the page off the main thread; the page (or an error when it can't be loaded)
		 * arrives on the main thread.
		 */
		public Single<Page> openPage(int page) {
			return Single.fromCallable(() -> {
						Page p = loadPage(page);
						if (p == null)
							throw new IllegalArgumentException("no page " + page + " in " + file.getName());
						return p;
					})
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread());
		}

		/**
		 * Draws the page into bitmap; matrix maps PDF units (y up) to the bitmap's pixels.
		 */
		public synchronized void renderPage(Bitmap bitmap, Matrix matrix, int page) {
			Page p = loadPage(page);
			// Reached when the document was closed or the page is out of range; the message tells
			// which.
			if (p == null)
				throw new IllegalStateException(document == null ? "document closed" : "no page " + page);
			p.RenderToBmp(bitmap, matrix);
		}

		/**
		 * Closes the pages and the document. With release, the renderer also gives up the slot,
		 * so the next request for it opens the file again.
		 */
		public void close(boolean release) {
			// Pages are closed before the document that owns them; a second close finds nothing
			// left to close.
			synchronized (this) {
				for (Page p : pages.values())
					p.Close();
				pages.clear();
				if (document != null)
					document.Close();
				document = null;
			}
			// forget runs after the task's lock is released. openDocument holds the slots lock
			// while close takes a task's lock, so taking the two locks the other way round here
			// could deadlock.
			if (release)
				owner.forget(slot, this);
		}
	}
}
