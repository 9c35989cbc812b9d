/*
 * Draws one fixed-height header view behind each row of LibraryBookItem entries in a RecyclerView.
 * The header is inflated and laid out by hand once per parent width. onDraw then draws it at the
 * top of each distinct row of book items, under the children.
 */
package adapters;

import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public class SectionHeaderDecoration extends RecyclerView.ItemDecoration {

	private View headerView;
	private int headerWidth;

	private void measureHeader (final RecyclerView parent) {
		// Inflates anew only when no header exists yet or the list width has changed.
		if (this.headerView == null || parent.getWidth() != headerWidth) {
			this.headerWidth = parent.getWidth ();
			this.headerView = LayoutInflater.from (parent.getContext ()).inflate (2131493025, parent, false);

			// measure and layout the header
			final int height = parent.getContext ().getResources ().getDimensionPixelSize (2131165273);
			final int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
			final int heightSpec = View.MeasureSpec.makeMeasureSpec (height, View.MeasureSpec.EXACTLY);
			this.headerView.measure(widthSpec, heightSpec);
			// The view is never attached to the parent, so it has to be measured and laid out here
			// before draw can render it.
			this.headerView.layout(0, 0, parent.getWidth(), height);
		}
	}

	@Override
	public void onDraw(final Canvas canvas, final RecyclerView parent, final RecyclerView.State state) {
		super.onDraw(canvas, parent, state);

		// (re)create the header view for the current width
		measureHeader (parent);

		// draw header over each visible book item
		canvas.save();
		// last holds the canvas's current vertical offset; translating by the difference moves the
		// origin to each new row top without a reset in between.
		int last = 0;
		boolean first = true;
		final int count = parent.getChildCount();
		for (int pos=0; pos<count; ++pos) {

			// check item type
			final View child = parent.getChildAt (pos);
			final int index = parent.getChildAdapterPosition (child);
			final RecyclerView.Adapter base = parent.getAdapter();
			if (base instanceof FlexibleAdapter && ((FlexibleAdapter) base).getItem(index) instanceof LibraryBookItem) {
				// Grid children in one row share a top, so comparing tops draws the header once
				// per row. Example: children at tops 0, 0 and 300 draw the header at 0, then
				// translate by 300 and draw again.
				if (first || child.getTop() != last) {
					first = false;
					canvas.translate(0, child.getTop() - last);
					last = child.getTop();
					headerView.draw(canvas);
				}
			}
		}
		// Undoes the accumulated translations.
		canvas.restore();

	}




}
