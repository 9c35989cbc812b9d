/*
 * Builds a sidebar menu screen for notes and highlights. When managed state is restored, it looks
 * up its views and sends clicks from the back button, help button and action label to one
 * listener. It then fills a ListView with seven fixed entries. Each entry pairs a title and icon
 * resource with a fragment class name and optional arguments. The menuItems list is shared by the
 * adapter and the row click handler, so list positions map straight to entries, and tapping a row
 * asks mainActivity to put that fragment class into the container given by resolveContainerId().
 */
package com.dormedex.digitallibrary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrirex.app.managed.CustomManagedFragment;
import com.zenrirex.widget.AutoFitTextView;

import app.style.WebApi;

import java.util.ArrayList;

public class SidebarBnhFragment extends AppFragment2 {

	
	private ViewGroup buttonContainer;
	private Button backButton;
	private AutoFitTextView titleView;
	private Button helpButton;
	private ListView menuList;
	private TextView actionLabel;
	/**
	 * Raw list of SidebarItem; its insertion order is the on-screen row order, and both the
	 * adapter and the row click handler index it by position.
	 */
	private ArrayList menuItems;

	// Help page opened by the help button.
	private String helpUrl = "http://kb.publisher.example/category/35/";

	/**
	 * Runs the whole wiring on each restore, so listeners, the item list and the adapter are
	 * created fresh every time this is called.
	 */
	@Override
	protected void onRestoreManagedState(Bundle savedInstanceState, CustomManagedFragment.StateFlags stateFlags) {
		super.onRestoreManagedState(savedInstanceState, stateFlags);

		buttonContainer = (ViewGroup) findViewByIdSafe(R.id.button_container);

		backButton = (Button) findViewByIdSafe(R.id.back_button);
		titleView = (AutoFitTextView) findViewByIdSafe(R.id.title_label);
		helpButton = (Button) findViewByIdSafe(R.id.help_button);
		actionLabel = (TextView) findViewByIdSafe(R.id.action_label);
		// The help button is forced visible whatever the layout's default visibility is.
		helpButton.setVisibility(View.VISIBLE);

		SidebarClickListener clickListener = new SidebarClickListener();

		// now set all of the button listeners so all actions are handled here.
		for(int i=0; i < buttonContainer.getChildCount(); i++){
			View v = buttonContainer.getChildAt(i);
			// Only direct children of the container are checked, so a button nested inside another
			// group there gets no listener.
			if(v instanceof Button || v instanceof ImageButton){
				v.setOnClickListener(clickListener);
			}
		}
		// The action label is a plain TextView, so the loop above skips it and it is wired here;
		// tapping it starts a WebApi sync.
		actionLabel.setOnClickListener(clickListener);

		((TextView)findViewByIdSafe(R.id.title_label)).setText(R.string.my_notes_and_highlights);

		// Set up menu list items.
		menuList = (ListView) findViewByIdSafe(R.id.menu_list);
		menuItems = new ArrayList();
		menuItems.add(new SidebarItem(R.string.highlights, R.drawable.ic_my_highlights, SidebarBnhHighlightsFragment.class.getName(), null));
		// Notes, bookmarks and recently viewed all open SidebarBookmarkFragment and differ only in
		// ARG_KEY_TYPE: "N", "B" or "R".
		Bundle notesArgs = new Bundle();
		notesArgs.putString("ARG_KEY_TYPE", "N");
		menuItems.add(new SidebarItem(R.string.menu_notes, R.drawable.ic_notes, SidebarBookmarkFragment.class.getName(), notesArgs));
		Bundle bookmarkArgs = new Bundle();
		bookmarkArgs.putString("ARG_KEY_TYPE", "B");
		menuItems.add(new SidebarItem(R.string.bookmarks, R.drawable.ic_bookmarks, SidebarBookmarkFragment.class.getName(),
				bookmarkArgs));
		Bundle recentArgs = new Bundle();
		recentArgs.putString("ARG_KEY_TYPE", "R");
		menuItems.add(new SidebarItem(R.string.recently_viewed, R.drawable.ic_recently_viewed, SidebarBookmarkFragment.class.getName(), recentArgs));
		
		menuItems.add(new SidebarItem(R.string.rshi_tags, R.drawable.ic_rashi_tags, TagListFragment.class.getName(), null));
		menuItems.add(new SidebarItem(R.string.parshat_hashavua, R.drawable.ic_library, SidebarCategoryFragment.class.getName(), null));
		// Search also targets SidebarBookmarkFragment but passes null arguments, so that fragment
		// gets no ARG_KEY_TYPE for this row.
		menuItems.add(new SidebarItem(R.string.search, R.drawable.ic_search, SidebarBookmarkFragment.class.getName(), null));
		
		
		menuList.setAdapter(new SidebarAdapter());
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String className = ((SidebarItem)menuItems.get(position)).className;
				// Every entry built above has a class name, so for this list the null check never
				// skips a tap.
				if (className != null) {
					// The entry's Bundle is passed as is and may be null, as for the highlights,
					// tags, category and search rows.
					mainActivity.replaceFragment(resolveContainerId(), className, ((SidebarItem)menuItems.get(position)).arguments);
				}
			}
		});
		
		
	}

	@Override
	protected View onCreateManagedView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_sidebar_bnh, container, false);
	}

	/**
	 * Dispatches by view id; a click from any view whose id is not listed does nothing.
	 */
	private class SidebarClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.back_button:
				navigateBack();
				break;
			case R.id.help_button:
				mainActivity.openUrl(helpUrl);
				break;
			case R.id.action_label:
				WebApi.sync(mainActivity, true);
			}

		}

	}

	/**
	 * Immutable row data: title and icon resource ids, the fragment class name to open, and that
	 * fragment's arguments.
	 */
	private class SidebarItem {
		public final int titleRes;
		public final int iconRes;
		public final String className;
		public final Bundle arguments;

		public SidebarItem(int titleRes2, int iconRes2, String className, Bundle arguments) {
			titleRes = (titleRes2); this.iconRes=(iconRes2);
			this.className=(className); this.arguments = (arguments);
		}
	}
	
	/**
	 * Index-based adapter over menuItems; item ids are just positions.
	 */
	private class SidebarAdapter extends BaseAdapter {
		@Override
		public SidebarItem getItem(int position) {
			return (SidebarItem) menuItems.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public int getCount() {
			return menuItems.size();
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates only when the ListView has no recycled row to hand back.
			if (convertView == null) {
				convertView = LayoutInflater.from(mainActivity).inflate(
						R.layout.cell_sidebar_text_with_icon_container, parent, false);
			}
			// Rows alternate backgrounds by parity: position 0 uses row_a, 1 uses row_b, 2 uses
			// row_a again.
			int color = (position % 2 == 0) ? R.color.alternating_row_a
					: R.color.alternating_row_b;
			convertView.setBackgroundResource(color);
			SidebarItem item = getItem(position);
			// The cast requires the cell layout's root view to be a TextView; the icon goes in the
			// left drawable slot and 0 leaves the other slots empty.
			TextView tv = (TextView)convertView;
			tv.setText(item.titleRes);
			tv.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
			return convertView;
		}
	}


	@Override
	public String getScreenTitle() {
		return "SidebarBNHFragment";
	}

	@Override
	public String getScreenName() {
		return "SidebarBNHFragment";
	}

}
