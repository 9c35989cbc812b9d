/*
 * Lays out several cursors as consecutive sections of one list, with a header row and its title
 * before each section. The constructor fixes the layout once: sectionStarts holds each header's
 * flat position and count holds the total number of rows, so later changes in cursor size are not
 * picked up. getView, getItemViewType and getCursorAt each map a flat position back to a section
 * by scanning sectionStarts. Header rows report view type 1 and are disabled, and data rows report
 * type 0.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class CursorSectionAdapter extends BaseAdapter {
	private ArrayList cursors;
	private ArrayList headers;
	/**
	 * Holds the flat position of each section's header, one per cursor, in ascending order.
	 */
	private ArrayList sectionStarts;
	private int count;
	
	public CursorSectionAdapter(Context context, ArrayList cursors, ArrayList headers) {
		this.cursors = cursors;
		this.headers = headers;
		
		if (this.cursors.size() != this.headers.size()) {
			throw new IllegalArgumentException("Must have equal number of cursors and headers");
		}
		
		int pos = 0;
		this.sectionStarts = new ArrayList(this.cursors.size());
        for (int i = 0; i < this.cursors.size(); i++) {
        	Cursor cursor = (Cursor)this.cursors.get(i);
        	this.sectionStarts.add(i, pos);
        	// Each section takes its header plus its rows, so cursors of 2 and 3 rows give starts
        	// 0 and 3 and a count of 7.
        	pos += (1 + cursor.getCount());
        }
        count = pos;
	}


	@Override
	public int getCount() {
		//First include each cursors count in the total, then add one per title header
		return count;
	}


	@Override
	public Object getItem(int position) {
		return null;
	}


	@Override
	public long getItemId(int position) {
		return 0;
	}


	@Override
	public int getItemViewType(int position) {
		if (sectionStarts.contains(position)) {
			return 1;
		} else {
			return 0;
		}
	}

	
	protected abstract View getHeaderView(View convertView, ViewGroup parent, String title);
	public abstract View getItemView(View convertView, ViewGroup parent, Cursor cursor, int cursorPosition, int position);
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Cursor cursor = null;
		int cursorPos = position;
		
		for (int i = 0; i < this.sectionStarts.size(); i++) {
			Integer sectionStart = (Integer)this.sectionStarts.get(i);
			
			// Later sections overwrite earlier matches, so the last start below position wins.
			// Position 4 gives cursor 1, row 0, and position 3 returns header 1.
			if (sectionStart == position) {
				//This is a header position, return the view for it
				return getHeaderView(convertView, parent, (String)headers.get(i));
			} else if (position > sectionStart) {
				//This is the cursor we want
				cursorPos = position - sectionStart - 1;
				cursor = (Cursor)cursors.get(i);
			}
		}
	
		// The cursor is passed without being moved, and cursorPos is the row that getItemView
		// should read.
		return getItemView(convertView, parent, cursor, cursorPos, position);
	}


	@Override
	public int getViewTypeCount() {
		return 2;
	}


	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == 0;
	}
	
	
	public Cursor getCursorAt(int position) {
		Cursor cursor = null;
		int cursorPos = position;
		
		for (int i = 0; i < this.sectionStarts.size(); i++) {
			Integer sectionStart = (Integer)this.sectionStarts.get(i);
			
			if (sectionStart == position) {
				//This is a header position
				return null;
			} else if (position > sectionStart) {
				//This is the cursor we want
				cursorPos = position - sectionStart - 1;
				cursor = (Cursor)cursors.get(i);
			}
		}
		
		// Moves the shared cursor, so the caller gets it positioned at the row for this flat
		// position.
		cursor.moveToPosition(cursorPos);
		
		return cursor;
	}
}
