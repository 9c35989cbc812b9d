/*
 * Shows several JSON arrays as consecutive sections of one list, each led by a header row taken
 * from the matching entry in headers. The constructor computes the section starts and the total
 * row count once from each array's length, so later changes in array length are not picked up.
 * Every lookup walks sectionStarts to turn a flat position into a section and an index within that
 * section's array. Header rows use view type 1 and are not enabled.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class JsonSectionAdapter extends BaseAdapter {
	private ArrayList arrays;
	private ArrayList headers;
	private ArrayList sectionStarts;
	private int count;
	
	public JsonSectionAdapter(Context context, ArrayList arrays, ArrayList headers) {
		this.arrays = arrays;
		this.headers = headers;
		
		if (this.arrays.size() != this.headers.size()) {
			throw new IllegalArgumentException("Must have equal number of cursors and headers");
		}
		
		int pos = 0;
		this.sectionStarts = new ArrayList(this.arrays.size());
        for (int i = 0; i < this.arrays.size(); i++) {
        	JSONArray array = (JSONArray)this.arrays.get(i);
        	this.sectionStarts.add(i, pos);
        	// An empty array still adds its header, so lengths 0 and 2 give starts 0 and 1 and a
        	// count of 4.
        	pos += (1 + array.length());
        }
        count = pos;
	}


	@Override
	public int getCount() {
		//First include each array's length in the total, then add one per title header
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
	protected abstract View getItemView(View convertView, ViewGroup parent, JSONArray array, int arrayPosition, int position);
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONArray array = null;
		int arrayPos = position;
		
		for (int i = 0; i < this.sectionStarts.size(); i++) {
			Integer sectionStart = (Integer)this.sectionStarts.get(i);
			
			// The scan keeps the last section whose start lies below position, so with starts 0
			// and 3, position 5 maps to array 1, index 1.
			if (sectionStart == position) {
				//This is a header position, return the view for it
				return getHeaderView(convertView, parent, (String)headers.get(i));
			} else if (position > sectionStart) {
				//This is the array we want
				arrayPos = position - sectionStart - 1;
				array = (JSONArray)arrays.get(i);
			}
		}
	
		// The whole array is passed along with the index within it, and getItemView reads the
		// element itself.
		return getItemView(convertView, parent, array, arrayPos, position);
	}


	@Override
	public int getViewTypeCount() {
		return 2;
	}


	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == 0;
	}
	
	
	public JSONObject getJsonObjectAt(int position) {
		int arrayPos = position;
		JSONArray array = null;
		
		for (int i = 0; i < sectionStarts.size(); i++) {
			Integer sectionStart = (Integer)sectionStarts.get(i);
			
			if (sectionStart == position) {
				//This is a header position
				return null;
			} else if (position > sectionStart) {
				//This is the array we want
				arrayPos = position - sectionStart - 1;
				array = (JSONArray)arrays.get(i);
			}
		}
		
		// optJSONObject returns null when the element at arrayPos is missing or is not a JSON
		// object.
		return array.optJSONObject(arrayPos);
	}
}
