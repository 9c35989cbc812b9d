/*
 * Edits one GeoLocation passed as a bundle under the "loc" argument. onRestoreManagedState
 * rebuilds the location, copies its fields into the form, and fills the time-zone spinner with
 * every ID TimeZone reports, selecting the location's current zone. When the done menu item is
 * chosen, the form is written back into the same object, dateModified is stamped, and the object
 * is saved to the rb_location table. A location without a sort order is then given one, the
 * callbacks are told of the change, and the screen pops back to LocationsFragment. The spinner
 * shows long display names, but its adapter returns raw zone IDs, so the saved value is always an
 * ID.
 */
package com.zenrirex.siddurlib;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import app.db.BaseModel;
import app.db.ModelDbHelper;
import app.location.GeoLocation;
import app.dramebex.DramebexTable;

import com.zenrirex.app.managed.CustomManagedFragment;
import com.zenrirex.siddurlib.AppResources.Id;
import com.zenrirex.siddurlib.AppResources.Layout2;
import com.zenrirex.siddurlib.AppResources.Menu2;
import com.zenrirex.siddurlib.AppResources.StringIds;
import R.DateFormats;
import com.zenrirex.siddurlib.db.DB_DramebexLib;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LocationEditFragment extends BaseScreenFragment
{
	private EditText nameField;
	private CheckBox inIsraelCheckBox;
	private EditText latitudeField;
	private EditText longitudeField;
	private EditText elevationField;
	private EditText candleOffsetField;
	private Spinner timeZoneSpinner;
	private TimeZoneAdapter timeZoneAdapter;
	/**
	 * The object being edited; fields not on the form, such as modelId and sortOrder, keep their
	 * restored values when it is saved.
	 */
	private GeoLocation location;

	@Override
	public String getSubtitleText(Context context){
		return context.getString(StringIds.edit_location);
	}

	@Override
	protected void onRestoreManagedState(Bundle savedInstanceState, CustomManagedFragment.StateFlags state){
		super.onRestoreManagedState(savedInstanceState, state);
		
		setScreenTracking(true, "Edit Location");
		
		this.nameField = (EditText)findViewByIdSafe(Id.siddurlib_editText_locName);
		this.inIsraelCheckBox = (CheckBox)findViewByIdSafe(Id.siddurlib_switch_inIsrael);
		this.latitudeField = (EditText)findViewByIdSafe(Id.siddurlib_editText_latitude);
		this.longitudeField= (EditText)findViewByIdSafe(Id.siddurlib_editText_longitude);
		this.elevationField = (EditText)findViewByIdSafe(Id.siddurlib_editText_elevation);
		this.candleOffsetField = (EditText)findViewByIdSafe(Id.siddurlib_editText_candleOffset);
		this.timeZoneSpinner = (Spinner)findViewByIdSafe(Id.siddurlib_spinner_timeZone);
		// The "loc" bundle is put in the arguments by LocationsFragment's edit action.
		this.location = (GeoLocation)BaseModel.fromBundle(GeoLocation.class, getArguments().getBundle("loc"));
		this.nameField.setText(location.name);
		this.latitudeField.setText(Double.toString(location.latitude));
		this.longitudeField.setText(Double.toString(location.longitude));
		this.elevationField.setText(Double.toString(location.elevation));
		this.candleOffsetField.setText(Integer.toString(location.candleLightingOffset));
		this.inIsraelCheckBox.setChecked(location.inIsrael);
		// The raw zone IDs form the backing array; only getItem turns them into display names.
		this.timeZoneAdapter = new TimeZoneAdapter(activity, android.R.layout.simple_spinner_dropdown_item, TimeZone.getAvailableIDs());
		this.timeZoneSpinner.setAdapter(this.timeZoneAdapter);
		// ArrayAdapter.getPosition searches the backing ID array, not the names from getItem, so
		// the stored ID can be looked up directly.
		this.timeZoneSpinner.setSelection(this.timeZoneAdapter.getPosition(location.timeZone));
	}

	@Override
	public View onCreateManagedView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		View v = inflater.inflate(Layout2.fragment_location_edit, container, false);
		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);
		// Adds the done item that onOptionsItemSelected watches for.
		inflater.inflate(Menu2.menu_with_done, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId() == Id.menu_done){
			location.name = nameField.getText().toString();
			// Each numeric field falls back to zero on any parse failure, including empty text:
			// latitude "abc" saves 0.0, and a candle offset of "18.5" saves 0 because
			// Integer.valueOf rejects decimals.
			try{ location.latitude = Double.valueOf(latitudeField.getText().toString()); } catch(Exception e){ location.latitude = 0.0; }
			try{ location.longitude = Double.valueOf(longitudeField.getText().toString()); } catch(Exception e){ location.longitude = 0.0; }
			try{ location.elevation = Double.valueOf(elevationField.getText().toString()); } catch(Exception e){ location.elevation = 0.0; }
			try{ location.candleLightingOffset = Integer.valueOf(candleOffsetField.getText().toString()); } catch(Exception e){ location.candleLightingOffset = 0; }
			location.inIsrael = inIsraelCheckBox.isChecked();
			// Stores the zone ID at the selected position, not the display name the spinner shows.
			location.timeZone = timeZoneAdapter.getTimeZoneId(timeZoneSpinner.getSelectedItemPosition());
			location.dateModified = DateFormats.dateTimeFormat().format(new Date());
			DramebexTable table = DramebexTable.rb_location;
			ModelDbHelper dbHelper = new ModelDbHelper(table.getUri());
			
			// Saving first ensures the row exists for the UPDATE below, which finds it by _id.
			dbHelper.save(activity, location);

			// Give a location without a sort order the next one
			if(location.sortOrder == null){
				// The row gets one more than the current highest sort_order; if that maximum is 4,
				// this location gets 5.
				String sql = "UPDATE rb_location set sort_order = ((SELECT max(sort_order) FROM rb_location)+1) WHERE _id = " + location.modelId;
				// The SQL is sent through query on the raw-query URI, and notifyChange on the
				// table URI then tells observers of rb_location that the data changed.
				activity.getContentResolver().query(DB_DramebexLib.getInstance().getRawQueryUri(), null, sql, null, null);
				activity.getContentResolver().notifyChange(table.getUri(), null);
			}
			
			// The callbacks hear about the change before the screen leaves.
			getCallbacks().onLocationChanged(location);
			popBackTo(LocationsFragment.class);
		}
		
		// The done case also reaches super, because it does not return true itself.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public String getScreenName(){
		return "DramebexLib - Edit Location";
	}
	
	/**
	 * The spinner displays whatever getItem returns, so the user sees names, while getTimeZoneId
	 * gives back the raw ID at the same position.
	 */
	private class TimeZoneAdapter extends ArrayAdapter
	{
		public TimeZoneAdapter(Context context, int resource, String[] timeZones) {
			super(context, resource, timeZones);
		}

		@Override
	    public String getItem(int position) {
	        TimeZone tz = TimeZone.getTimeZone((String)super.getItem(position));
			// The name is computed on every call, in the default locale, and it is the
			// daylight-time name when that zone is in daylight time at the moment of the call.
			return tz.getDisplayName(tz.inDaylightTime(new Date()), TimeZone.LONG, Locale.getDefault());
	    }
		
		public String getTimeZoneId(int position){
			return (String)super.getItem(position);
		}
	}
}
