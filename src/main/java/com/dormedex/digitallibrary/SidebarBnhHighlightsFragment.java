/*
 * Shows the active highlight colors, read in sort_order, in a drag-and-drop list with an edit mode
 * toggled by the edit button. Outside edit mode, two extra rows follow the colors: "no highlight"
 * and "add". Tapping a color row or the "no highlight" row opens SidebarBookmarkFragment, and
 * tapping the "add" row opens BookmarkEditFragment. In edit mode each row shows delete and drag
 * controls, and dropping a row writes the new order back as one SQL UPDATE and then syncs. The
 * colors list, the adapter and editMode are shared state: loadHighlightColors rebuilds the first
 * two, and getCount and getView read editMode.
 */
package com.dormedex.digitallibrary;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormedex.digitallibrary.db.DB_Bnh;
import com.zenrirex.app.managed.CustomManagedFragment;
import com.zenrirex.widget.AutoImageButton;
import com.zenrirex.widget.DragNDropListView;

import app.data.BookmarkService;
import app.model2.HighlightColor;
import app.style.WebApi;
import app.ui.ReorderArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class SidebarBnhHighlightsFragment extends AppFragment2 {

	/**
	 * HighlightColor rows in database sort order; display positions reach them through the
	 * adapter's getOrder() mapping.
	 */
	private ArrayList colors;
	private DragNDropListView highlightList;
	/**
	 * Changes both the row count and each row's controls, so the list has to be rebuilt whenever
	 * this flips.
	 */
	private boolean editMode = false;
	private HighlightColorAdapter adapter;

	/**
	 * Queries again and builds a new adapter on every call, so any drag order not yet saved is
	 * dropped and the drop listener is attached again.
	 */
	private void loadHighlightColors() {
		colors = new ArrayList();
		Cursor cursor = mainActivity.getContentResolver().query(
				DB_Bnh.BnhTable.HIGHLIGHTCOLOR.getUri(), null, "is_active = 1", null,
				"sort_order");
		while (cursor.moveToNext()) {
			colors.add(new HighlightColor(cursor));
		}
		cursor.close();
		adapter = new HighlightColorAdapter(mainActivity,
				R.layout.unit_drag_delete_list_item, colors,
				R.id.drag_handle);
		highlightList.setDragNDropAdapter(adapter);
		highlightList
				.setOnItemDragNDropListener(new DragNDropListView.OnItemDragNDropListener() {

					@Override
					public void onItemMoved(DragNDropListView parent, View view,
							int startPosition, int position, long id) {
						// Refreshes rows while an item is being dragged, so the list redraws in
						// the current order.
						adapter.notifyDataSetInvalidated();
					}

					@Override
					public void onItemDrag(DragNDropListView parent, View view,
							int startPosition, long id) {

					}

					@Override
					public void onItemDrop(DragNDropListView parent, View view,
							int startPosition, int endPosition, long id) {

						// order[i] is the colors index shown at display row i, and each color's
						// new sort order becomes i. For ids 7, 9, 4 with order {2,0,1}, the
						// statement is CASE WHEN _id=4 THEN 0 WHEN _id=7 THEN 1 WHEN _id=9 THEN 2
						// END.
						int[] order = adapter.getOrder();
						String updateStatement = "UPDATE highlightcolor SET sync_status = 1, sort_order = CASE ";
						for (int i = 0; i < adapter.getCount(); i++) {
							int position = order[i];
							HighlightColor color = (HighlightColor) colors.get(position);
							// Also updates the in-memory objects, so they match what is written to
							// the table.
							color.sortOrder = Integer.toString(i);
							updateStatement += String.format(
									"WHEN _id=%d THEN %s ", color.rowId,
									color.sortOrder);
						}
						updateStatement += "END WHERE is_active = 1";
						// The UPDATE runs through query() on the raw query URI, and the returned
						// value is not used.
						mainActivity.getContentResolver().query(
								DB_Bnh.RAW_QUERY_URI, null,
								updateStatement, null, null);
						// Starts a full sync after saving the new order.
						WebApi.syncAll(mainActivity);
					}
				});

	}

	/**
	 * Flips the mode and relabels the button, then reloads so getCount and the row layouts switch
	 * to the new mode.
	 */
	private void toggleEditMode() {
		editMode = !editMode;
		if (editMode) {
			((Button) findViewByIdSafe(R.id.edit_button))
					.setText(R.string.done_label);
		} else {
			((Button) findViewByIdSafe(R.id.edit_button))
					.setText(R.string.edit_button_label);
		}
		loadHighlightColors();

	}

	@Override
	protected void onRestoreManagedState(Bundle savedInstanceState,
			CustomManagedFragment.StateFlags stateFlags) {
		super.onRestoreManagedState(savedInstanceState, stateFlags);
		HighlightClickListener highlightClickListener = new HighlightClickListener();
		ViewGroup group = (ViewGroup) findViewByIdSafe(R.id.button_container);
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof Button || v instanceof ImageButton) {
				v.setOnClickListener(highlightClickListener);
			}
		}

		((TextView) findViewByIdSafe(R.id.title_label)).setText(R.string.my_book_highlights);
		highlightList = (DragNDropListView) findViewByIdSafe(R.id.highlight_list);
		highlightList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// In edit mode, row taps are ignored; only the delete control acts.
				if (editMode) {
					return;
				}
				Bundle bundle = new Bundle();

				// The last two rows are the extras. With 3 colors the count is 5: position 4 is
				// "add", position 3 is "no highlight" (type "H"), and positions 0 to 2 are colors.
				if (position == adapter.getCount() - 1) {
					bundle.putBoolean(
							"ARG_KEY_FOR_NEW_HIGHLIGHT_COLOR",
							true);
					pushFragmentClass(BookmarkEditFragment.class, bundle);
				} else if (position == adapter.getCount() - 2) {
					bundle.putString("ARG_KEY_TYPE",
							"H");
				} else {
					bundle.putString("ARG_KEY_COLOR", ((HighlightColor) colors.get(
							position)).highlightColorId);
					bundle.putString("ARG_KEY_TITLE", ((HighlightColor) colors.get(
							position)).formatTitle(mainActivity));

				}
				// Every row except "add" opens SidebarBookmarkFragment with the bundle built
				// above; "add" has already pushed its own fragment.
				if (!(position == adapter.getCount() - 1)) {
					pushFragmentClass(SidebarBookmarkFragment.class, bundle);
				}

			}
		});
		loadHighlightColors();
	}

	@Override
	protected View onCreateManagedView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// The shared base layout has to supply button_container, title_label, highlight_list and
		// edit_button, all of which are looked up on restore.
		return inflater.inflate(R.layout.fragment_sidebar_base, container,
				false);
	}

	/**
	 * Handles back and edit; clicks from other ids in the container do nothing.
	 */
	private class HighlightClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.back_button:
				navigateBack();
				break;
			case R.id.edit_button:
				toggleEditMode();
				break;
			}

		}

	}

	private class HighlightColorAdapter extends ReorderArrayAdapter {
		public HighlightColorAdapter(Context context, int resource,
				List objects, int handleId) {
			super(context, resource, objects, handleId);
		}

		/**
		 * Maps a display position through getOrder(), so rows follow the current drag order rather
		 * than the list order.
		 */
		@Override
		public HighlightColor getItem(int position) {
			return (HighlightColor) colors
					.get(getOrder()[position]);
		}

		// Outside edit mode two extra rows follow the colors: "no highlight" and "add".
		@Override
		public int getCount() {
			if (editMode) {
				return colors.size();
			}
			return colors.size() + 2;

		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mainActivity).inflate(
						R.layout.unit_drag_delete_list_item, parent, false);
			}
			FrameLayout swatch = (FrameLayout) convertView
					.findViewById(R.id.swatch);
			ImageView deleteButton = (ImageView) convertView
					.findViewById(R.id.trash_button);
			TextView text = (TextView) convertView.findViewById(R.id.text);
			FrameLayout addButtonSwatch = (FrameLayout) convertView
					.findViewById(R.id.add_button_swatch);
			View edit = (AutoImageButton) convertView
					.findViewById(R.id.edit_color_button);
			ImageView handle = (ImageView) convertView
					.findViewById(R.id.drag_handle);
			int color = (position % 2 == 0) ? R.color.alternating_row_a
					: R.color.alternating_row_b;
			convertView.setBackgroundResource(color);
			// Makes the inner controls unfocusable so the row itself can still take item clicks in
			// the ListView.
			edit.setFocusable(false);
			deleteButton.setFocusable(false);
			handle.setFocusable(false);
			// The special rows clear compound drawables because a recycled view may still carry a
			// color swatch.
			if (!editMode && position == getCount() - 2) {
				edit.setVisibility(View.GONE);
				text.setCompoundDrawables(null, null, null, null);
				text.setText(R.string.with_no_highlight);
			} else if (!editMode && position == getCount() - 1) {
				edit.setVisibility(View.GONE);
				text.setCompoundDrawables(null, null, null, null);
				text.setText(R.string.add_highlight);
			} else {
				final HighlightColor c = getItem(position);
				text.setText(c.formatTitle(mainActivity));
				String colorString = c.color;
				// Color.parseColor needs the leading '#', so a stored value such as "FFEE00"
				// becomes "#FFEE00".
				if (!colorString.startsWith("#")) {
					colorString = "#" + c.color;
				}
				int colorInt;
				try {
					colorInt = Color.parseColor(colorString);
					ColorDrawable d = new ColorDrawable(colorInt);
					// setCompoundDrawables uses the drawable's own bounds, so the swatch needs an
					// explicit 40 by 40 size to show at all.
					d.setBounds(0, 0, 40, 40);
					text.setCompoundDrawables(d, null, null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (editMode) {
					deleteButton.setVisibility(View.VISIBLE);
					handle.setVisibility(View.VISIBLE);
					edit.setVisibility(View.GONE);
					deleteButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							BookmarkService.deleteHighlightColor(mainActivity,
									c.highlightColorId);
							// Reloads after the delete so the removed color leaves the list and
							// the adapter is rebuilt.
							loadHighlightColors();
						}
					});
				} else {
					deleteButton.setVisibility(View.GONE);
					handle.setVisibility(View.GONE);
					edit.setVisibility(View.VISIBLE);
					edit.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle editArgs = new Bundle();
							editArgs.putString(
									"ARG_KEY_EDIT_HIGHLIGHT_COLOR_ID",
									Integer.toString(c.rowId));
							pushFragmentClass(BookmarkEditFragment.class,
									editArgs);
						}
					});
				}
			}
			return convertView;
		}

	}

	@Override
	public String getScreenTitle() {
		return "SidebarBNHHighlightsFragment";
	}

	@Override
	public String getScreenName() {
		return "SidebarBNHHighlightsFragment";
	}

}
