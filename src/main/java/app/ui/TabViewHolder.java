/*
 * Pairs a view with a tab, whose id is fixed and whose title is resolved from a string resource
 * once, when the tab is created.
 */
package app.ui;

import android.content.Context;
import android.view.View;

public abstract class TabViewHolder {
	public static class Tab {
		final int id;
		final String title;
		
		public Tab(int id, Context context, int stringId) {
			this.id = id;
			this.title = context.getString(stringId);
		}
		
		public int getId() {
			return this.id;
		}
		
		public String getTitle() {
			return this.title;
		}
	}
	
	public Tab tab;
	private final View view;
	
	
	public TabViewHolder(View view, Tab tab) {
		super();
		this.view = view;
		this.tab = tab;
	}
}
