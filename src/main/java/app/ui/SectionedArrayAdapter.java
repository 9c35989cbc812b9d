/*
 * An array adapter that interleaves header rows with items in one flat list, keeping items and
 * headers in separate lists of its own. Each header records the flat position at which it was
 * added, so headers and items must be added in display order. A position maps back to an item by
 * subtracting the number of headers before it. getHeaderView builds the header rows, and they are
 * not enabled.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class SectionedArrayAdapter extends ArrayAdapter {
	private Context context;
	private List items;
	private ArrayList headers;
	private ArrayList headerPositions;
	private int layoutRes;
	private int headerLayout;
	private LayoutInflater inflater;
	
	public SectionedArrayAdapter(Context context, int itemLayout, int headerLayout) {
		super(context, itemLayout);
		this.context = context;
		this.items = new ArrayList();
		this.headers = new ArrayList();
		this.headerPositions = new ArrayList();
		this.layoutRes = itemLayout;
		this.headerLayout = headerLayout;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void add(Object object) {
		items.add(object);
	}
	
	/**
	 * Add a header to the list.
	 * 
	 * You should add headers in the order they appear in the list.
	 */
	public void addHeader(Object object) {
		headers.add(object);
		// The header lands at the current end: addHeader A, then two items, then addHeader B puts
		// A at 0 and B at 3.
		int headerPosition = getCount() - 1;
		headerPositions.add(headerPosition);
	}
	
	/**
	 * Gets the view for the given header.
	 */
	public View getHeaderView(Object header, LayoutInflater inflater, ViewGroup parent) {
		// The root of the header layout must be a TextView, since it is cast and given the
		// header's text.
		View v = inflater.inflate(this.headerLayout, null);
		TextView textView = (TextView)v;
		textView.setText(header.toString());
		return v;
	}
	
	/**
	 * Gets the view for the given item.
	 */
	public abstract View getItemView(Object item, LayoutInflater inflater, ViewGroup parent);
	
	@Override
	public int getCount() {
		return items.size() + headers.size();
	}

	@Override
	public Object getItem(int position) {
		int headersCount = 0;
		for(Object index : headerPositions) {
			// With headers at 0 and 3, position 4 has two headers before it and maps to items
			// index 2.
			if ((int)index < position) {
				headersCount++;
			}
		}
		return items.get(position - headersCount);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// headerPositions and headers share indexes, so indexOf finds the matching header object.
		if (headerPositions.contains(position)) {
			int index = headerPositions.indexOf(position);
			return getHeaderView(headers.get(index), inflater, parent);
		}
		else {
			int headersCount = 0;
			for(Object index : headerPositions) {
				if ((int)index < position) {
					headersCount++;
				}
			}
			return getItemView(items.get(position - headersCount), inflater, parent);
		}
	}
	
	@Override
	public boolean isEnabled(int position) {
		if (headerPositions.contains(position)) {
			return false;
		}
		return super.isEnabled(position);
	}
}
