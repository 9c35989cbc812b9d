/*
 * Shows one library book as a list row or grid card in a FlexibleAdapter and keeps it in step with
 * download progress and a per-book count. The item stores the book, its layout, the count and the
 * last progress and status. Its view holder maps either of two view bindings onto one set of
 * fields and fills them, asking a BookListener for cover URLs, selectability and click handling.
 * Once bound, item and holder point at each other, so setCount and updateProgress push changes
 * straight to the visible views. When the item has no holder they only update stored state, which
 * the next bindItem applies.
 */
package adapters;

import R.AppLog;
import R.AppUtils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.data.AppState;
import app.data.LibraryDataStore;
import app.model2.BookRecord;
import app.ui.PriorityAsyncTask;
import app.ui.binding.MediaItemBinding;
import app.ui.binding.MediaItemExtendedBinding;

import com.dormedex.digitallibrary.service.DownloadService;
import com.bumptech.glide.Glide;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class LibraryBookItem extends AbstractFlexibleItem {

	/**
	 * Callbacks through which the owning screen decides selectability and whether the open button
	 * shows, handles taps, and supplies and stores cover URLs keyed by book id.
	 */
	public interface BookListener {
		boolean isSelectable(LibraryBookItem item);

		boolean showsDownloadButton(LibraryBookItem bookItem);

		void onReadClick(BookRecord book);

		void onDownloadClick(BookRecord book);

		void onCountClick(BookRecord book);

		String getCoverUrl(String volume);

		void onCoverSaved(String volume, String path);
	}

	public final BookListener listener;
	public final BookRecord book;

	/**
	 * Fixed at construction; it selects the layout, the binding and the hash, so one book in list
	 * form and in grid form gives two distinct items.
	 */
	private final boolean listLayout;
	private int count;
	private float progress;
	/**
	 * 0 means no status; bindProgress draws a nonzero status with progress below 1 as a running
	 * download.
	 */
	private int status = 0;
	private BookViewHolder holder;

	public LibraryBookItem(final BookRecord book, final boolean listLayout, final int count, final BookListener listener) {
		this.book = book;
		this.listener = listener;
		this.listLayout = listLayout;
		this.count = count;
	}

	@Override
	public boolean isSelectable() {
		// check if current selection mode allows this item
		if (listener == null) return false;
		// Without a listener the item is never selectable.
		return listener.isSelectable(this);
	}

	@Override
	public int getLayoutRes() {
		// list or grid layout
		return listLayout ? 2131492941 : 2131492940;
	}

	@Override
	public boolean equals(final Object o) {
		return (o instanceof LibraryBookItem && o.hashCode() == this.hashCode());
	}

	@Override
	public int hashCode() {
		// Example: a grid item for book id "b1" hashes the string "library_book_grid_b1".
		return ("library_book_" + (this.listLayout ? "list_" : "grid_") + this.book.id).hashCode();
	}

	@Override
	public void bindViewHolder(final FlexibleAdapter adapter, final RecyclerView.ViewHolder holder, final int position, final List payloads) {
		bindHolder(adapter, (BookViewHolder) holder, position, payloads);
	}

	public void bindHolder(final FlexibleAdapter adapter, final BookViewHolder holder, final int position, final List payloads) {

		// The views are filled before the links are swapped.
		holder.bindItem(this);

		// detach the item previously bound to this holder
		if (holder.boundItem != null && holder.boundItem.holder == holder) holder.boundItem.holder = null;

		this.holder = holder;
		holder.boundItem = this;

	}

	@Override
	public BookViewHolder createViewHolder(final View view, final FlexibleAdapter adapter) {
		return new BookViewHolder(view, adapter, false, this.listLayout);
	}

	public View getHolderView() {
		// Null while the item is not bound to a holder.
		return this.holder== null ? null : this.holder.itemView;
	}

	public void setCount(final int count) {
		// An equal count returns early, so no views are touched.
		if (this.count == count) return;
		this.count = count;

		// apply now if we're onscreen
		if (this.holder != null) this.holder.bindCount(this, this.book, count);

	}

	/**
	 * A force call with a nonzero stored status resets the stored status to 0, keeps the stored
	 * progress and redraws. Example: stored status 3, then force with progress 0.4 and status 3
	 * stores status 0 but draws the holder with 0.4 and 3. Otherwise an unchanged progress and
	 * status skip the redraw, and any change stores both values.
	 */
	public void updateProgress(final float progress, final int status, final boolean force, final Integer count) {

		boolean update;
		if (force && this.status != 0) {

			// clear status
			this.status = 0;
			update = true;

		} else if (this.progress == progress && this.status == status) {

			// no change
			update = false;

		} else {

			// status change
			this.progress = progress;
			this.status = status;
			update = true;

		}

		// apply count if provided
		if (count != null) this.setCount(count);

		if (update && this.holder != null) {
			this.holder.bindProgress(this.book, progress, status);
		}

	}

	public static class BookViewHolder extends FlexibleViewHolder {

		public LibraryBookItem boundItem;
		/**
		 * Set while a download is shown; bindCount reads it to keep the count button hidden during
		 * a download.
		 */
		private boolean downloading;
		private final TextView titleText;
		private final Button actionButton;
		private final Button openButton;
		private final ImageView statusIcon;
		private final TextView subtitle;
		private final ProgressBar progressBar;
		private final TextView progressText;
		private final ImageView cover;

		private final ImageView badge;
		private final ViewGroup overlay;
		private final RelativeLayout root;
		private final TextView countView;
		private boolean lastListLayout;
		private final Context context;

		/**
		 * The two layouts name their views differently. The list form has a subtitle but no status
		 * icon, and the grid form has the reverse, so the code checks the layout or null before
		 * touching subtitle or statusIcon.
		 */
		public BookViewHolder(final View itemView, final FlexibleAdapter adapter, final boolean compactMode, final boolean listLayout) {
			super(itemView, adapter, compactMode);
			if(listLayout){
				MediaItemExtendedBinding binding = MediaItemExtendedBinding.bind(itemView);
				this.context = binding.getRoot().getContext();
				this.root = binding.getRoot();
				this.openButton = binding.actionButton;
				this.cover = binding.thumbnail;
				this.actionButton = binding.secondaryButton;
				this.subtitle = binding.footerText;
				this.statusIcon = null;
				this.titleText = binding.titleText;
				this.badge = binding.icon;
				this.progressText = binding.subtitleText;
				this.progressBar = binding.progressBar;
				this.overlay = binding.contentLayout;
				this.countView = binding.detailText;
			} else {
				MediaItemBinding binding = MediaItemBinding.bind(itemView);
				this.context = binding.getRoot().getContext();
				this.root = binding.getRoot();
				this.openButton = binding.actionButton;
				this.cover = binding.thumbnail;
				this.actionButton = binding.secondaryButton;
				this.subtitle = null;
				this.statusIcon = binding.icon2;
				this.titleText = binding.titleText;
				this.badge = binding.icon1;
				this.progressText = binding.subtitleText;
				this.progressBar = binding.progressBar;
				this.overlay = binding.contentLayout;
				this.countView = binding.detailText;
			}
		}



		/**
		 * A nonempty URL from the listener is loaded with Glide unless the ImageView's tag shows
		 * that URL was already requested. Otherwise any pending Glide request is cleared and the
		 * book's image name selects a drawable resource, falling back to the placeholder.
		 */
		private void loadCover(final LibraryBookItem item, final BookRecord book) {

			final String photo = item.listener == null ? null : item.listener.getCoverUrl(book.id);
			final Context ctx = this.cover.getContext();
			if (!TextUtils.isEmpty(photo)) {

				//load image from url
				final Object lastUrl = this.cover.getTag();
				// The tag records the last requested URL, so rebinding the same book does not
				// restart the load.
				if (lastUrl == null || !AppUtils.nullSafeEquals(photo, lastUrl)) {

					this.cover.setTag(photo); // save for next time
					try {

						Glide.with(ctx)
								.load(photo)
								.placeholder (2131230875)
								.into(this.cover);

					} catch (final Exception e) {
						AppLog.error("FlexItemLibraryBook", e);
					}

				}

				// In grid form a real cover replaces the title and subtitle text.
				if(!item.listLayout) {
					titleText.setVisibility(View.GONE);

					if(this.subtitle!=null)
						subtitle.setVisibility(View.GONE);
				}
			} else {

				Glide.with(ctx).clear(this.cover);
				this.cover.setTag(null);

				final String iconName = book.image;
				if (iconName != null) {

					// built-in drawable named after the icon file (without extension)
					final int pos = iconName.indexOf(".");
					// Example: "subscription.png" becomes the resource name "subscription".
					final String png = pos == -1 ? iconName : iconName.substring(0, pos);
					final String resource = "com.dormedex.digitallibrary:drawable/" + png;
					// getIdentifier returns 0 when no drawable of that name exists.
					final int drawable = ctx.getResources().getIdentifier(resource, null, null);

					this.cover.setImageResource(drawable);
					if(!item.listLayout) {

						// In grid form the text color depends on whether the icon is the
						// subscription image.
						if (book.image.equals("subscription.png")) {
							titleText.setTextColor(ContextCompat.getColor(ctx, 2131100506));
							progressText.setTextColor(ContextCompat.getColor(ctx, 2131100506));
						} else {
							titleText.setTextColor(ContextCompat.getColor(ctx, 2131100527));
							progressText.setTextColor(ContextCompat.getColor(ctx, 2131100527));
						}

					}
				} else {

					// no icon, show the placeholder
					this.cover.setImageResource(2131230875);
				}
			}
		}

		private static void onOpenClicked(final LibraryBookItem item, final View view) {
			if(item.listener!=null)
			item.listener.onReadClick(item.book);
		}

		private static void onCountClicked(final LibraryBookItem item, final BookRecord book, final View view) {
			if(item.listener!=null)
			item.listener.onCountClick(book);
		}
		private static void onDownloadClicked(final LibraryBookItem item, final BookRecord book, final View view) {
			if(item.listener!=null)
			item.listener.onDownloadClick(book);
		}



		/**
		 * A count above 0 shows the number and the action button wired to onCountClick. Otherwise
		 * the number keeps its space as INVISIBLE and the button is removed. An active download
		 * hides the button in either case.
		 */
		private void bindCount(final LibraryBookItem item, final BookRecord book, final int count) {

			if (count > 0) {

				this.countView.setText(String.format(Locale.getDefault(), "%d", count));
				this.countView.setVisibility(View.VISIBLE);

				this.actionButton.setVisibility(View.VISIBLE);
				this.actionButton.setOnClickListener(view -> onCountClicked(item, book, view));
			} else {
				this.countView.setVisibility(View.INVISIBLE);
				this.actionButton.setVisibility(View.GONE);
			}

			if (this.downloading) {
				this.actionButton.setVisibility(View.GONE);
			}

		}

		public void showOpenButton() {
			this.openButton.setVisibility(View.VISIBLE);
		}

		/**
		 * A nonzero status with progress below 1 is drawn from the passed values. Otherwise the
		 * download service is asked for a queued task for this book, and if one exists its own
		 * status and progress are shown. Progress is a 0–1 fraction, so 0.37 becomes bar value 37.
		 */
		public void bindProgress(final BookRecord book, final float progress, final int status) {

			if (status != 0 && progress < 1) {

				// download in progress
				this.downloading = true;
				this.progressText.setVisibility(View.VISIBLE);
				this.progressBar.setVisibility(View.VISIBLE);

				// show progress in real time
				this.progressText.setText(BookRecord.formatStatus(this.progressText.getContext(), status));
				this.progressBar.setProgress((int)(100 * progress));

				// and temporarily hide count while download is in-progress
				this.actionButton.setVisibility(View.GONE);

			} else {

				// no change in status
				// check to see if download is in progress

				final BookRecord task = DownloadService.findTask(book.id, null);
				if (task != null) {

					this.downloading = true;
					this.progressText.setVisibility(View.VISIBLE);
					this.progressBar.setVisibility(View.VISIBLE);

					// show progress in real time
					this.progressText.setText(BookRecord.formatStatus(this.progressText.getContext(), task.getStatus()));
					this.progressBar.setProgress((int)(100 * task.getProgress()));

				} else {

					this.downloading = false;
					this.progressText.setVisibility(View.GONE);
					this.progressBar.setVisibility(View.GONE);

				}

			}
		}

		@Override
		public void onActionStateChanged(final int action, final int where) {
			super.onActionStateChanged(action, where);
			if (where == 2) {
				// scale up and fade the item while in this state
				if (null != root) {

					// List rows scale by 1% and grid cards by 5%, and both fade to 85% opacity
					// over 200 ms.
					if (this.lastListLayout) {
						root.animate().scaleX(1.01f).scaleY(1.01f).alpha(.85f).setDuration(200).start();
					} else {
						root.animate().scaleX(1.05f).scaleY(1.05f).alpha(.85f).setDuration(200).start();
					}
				}
			}
		}

		@Override
		public void onItemReleased(final int action) {
			super.onItemReleased(action);
			// Returns the view to full size and opacity.
			if(null!=root)
			root.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(200).start();
		}

		/**
		 * Every view is rebound from the item, because a recycled holder may still show another
		 * book. Progress visibility and the downloading flag are set before bindCount, which reads
		 * that flag. bindProgress then reapplies the item's stored progress and status.
		 */
		public void bindItem(final LibraryBookItem item) {

			final Context ctx = this.context;

			if (!item.listLayout) {
				// In grid form the status icon shows whether this book is the one AppState reports
				// as current.
				if (AppState.getCurrentSku() != null && AppState.getCurrentSku().equals(item.book.id))
					this.statusIcon.setImageResource(2131231239);
				 else
					this.statusIcon.setImageResource(2131231238);
			}

			this.openButton.setOnClickListener(view -> onOpenClicked(item, view));
			final BookRecord book = item.book;

			// check sort order
			if (book.sortOrder < 0) {

				// a favorite
				this.badge.setImageResource(2131230847);

			} else {

				final String state = book.type;
				if (state != null && state.equals("partial")) {

					this.badge.setImageResource(2131230848);

				} else {

					if (book.title.toUpperCase(Locale.US).contains("SAMPLE")) {

						// a sample
						this.badge.setImageResource(2131230849);

					} else {

						final String iconName = book.image;
						if (iconName != null && (iconName.equals("subscription.png") || book.image.equals("cdte"))) {

							// a subscription
							this.badge.setImageResource(2131230846);

						} else this.badge.setImageDrawable(null);
					}
				}
			}

			// figure out the cover photo or icon
			this.titleText.setText(book.title);
			this.titleText.setVisibility(View.VISIBLE);
			if(this.subtitle!=null)
			this.subtitle.setText(book.subtitle);

			// A non-null URL, even an empty one, goes to loadCover; only a null URL starts the
			// background lookup.
			if (item.listener != null && item.listener.getCoverUrl(book.id) != null) {
				loadCover(item, book);
			} else {
				// try to find it locally (in the background)
				Glide.with(ctx).clear(this.cover);
				this.cover.setTag(null);
				cover.setImageResource(2131230875);
				(new PriorityAsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(final Void... voids) {
						final String graphic = LibraryDataStore.getVolumeGraphic (ctx, book.id);
						if (graphic != null && !AppUtils.nullSafeEquals(graphic, "book.png")) {
							final String name = graphic + ".png";
							final File dst = LibraryDataStore.exportFileToDisk (ctx, name, true, false);
							return (dst == null) ? null : Uri.fromFile(dst).toString ();
						}
						return null;
					}
					@Override
					protected void onResult(final String result) {
						// A missing graphic is reported to the listener as an empty string rather
						// than null.
						final String graphic = (result == null) ? "" : result;

						// save it for the list adapter
						if (item.listener != null) item.listener.onCoverSaved (book.id, graphic);

						// reload the cover if this holder still shows the same book
						final LibraryBookItem current = BookViewHolder.this.boundItem;
						if (current != null && AppUtils.nullSafeEquals (current.book.id, book.id))
                            loadCover (item, book);
					}
				}).execute((Void)null);
			}

			//reset state
			this.downloading = false;
			// check status (if already in downloads queue)
			final BookRecord task = DownloadService.findTask(book.id, null);
			if (task != null) {

				// show progress
				this.downloading = true;
				this.progressText.setVisibility(View.VISIBLE);
				this.progressBar.setVisibility(View.VISIBLE);
				this.progressText.setText(BookRecord.formatStatus(ctx, task.getStatus()));
				this.progressBar.setProgress ((int)(100 * task.getProgress()));

			} else {

				// hide progress
				this.downloading = false;
				this.progressText.setVisibility(View.GONE);
				this.progressBar.setVisibility(View.GONE);

			}

			bindCount(item, book, item.count);

			// determine if book is downloaded or not
			final boolean accessible = LibraryDataStore.hasAccessToBook (ctx, book.id);
			this.overlay.setVisibility(accessible ? View.GONE : View.VISIBLE);

			// if in grid view and not available locally, then shade/grey the image
			if(!item.listLayout){
			if (!accessible) {
				this.cover.setAlpha (0.50f);
				this.statusIcon.setAlpha(0.50f);
			} else {
				this.cover.setAlpha (1.00f);
				this.statusIcon.setAlpha(1.00f);
			}
			}

			// and reset progress per item state
			this.bindProgress (book, item.progress, item.status);

			// The open button shows only when a listener exists and asks for it.
			if(item.listener!=null && item.listener.showsDownloadButton (item)) {
				showOpenButton();
			}else hideOpenButton();
			// add click handler for both download (and item icon)
			final View.OnClickListener downloadHandler = view -> onDownloadClicked (item, book, view);
			// List rows take the download tap on the whole row, grid cards only on the cover.
			if (item.listLayout) this.root.setOnClickListener (downloadHandler);
			else this.cover.setOnClickListener (downloadHandler);
			// Remembered so that onActionStateChanged can pick the scale for this layout.
			this.lastListLayout = item.listLayout;
		}

		public void hideOpenButton() {
			this.openButton.setVisibility(View.GONE);
		}
	}

}
