/*
 * Edits a named event with a type and a date, where the date is chosen on two pager pages, a
 * Gregorian picker and a Hebrew picker, that share the selected year, month and day through
 * setSelectedDate. On restore, the starting date comes from the event passed in the arguments,
 * from three start-date arguments, or from today. The done item runs saveEvent, which checks the
 * name, reloads the stored row, copies the form into it, converts the date and saves. The delete
 * item runs markDeleted after a confirmation. Both then create the record remotely or push it,
 * depending on whether it has a guid, and go back without waiting for the sync.
 */
package com.zenrirex.siddurlib;

import app.sync.HttpRequest;
import com.zenrirex.web.ApiClient;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenrirex.app.managed.CustomManagedFragment;
import com.zenrirex.jewishutil.CustomDatePicker;
import com.zenrirex.jewishutil.CustomHebrewDatePicker;
import com.zenrirex.widget.StrictScrollViewPager;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import app.sync.CloudSync;
import hebrew.calendar.CalendarFactory;
import app.db.ModelDbHelper;
import app.db.BaseModel;
import jewishdate.HebrewDate;
import app.model.HebrewDateRecord;
import app.dramebex.DramebexTable;
import R.DateFormats;
import R.AppLog;

/**
 * Adds a luach event, or edits one when ARG_KEY_ITEM carries a record bundle. Saving and deleting
 * write to the local table first and then sync through CloudSync.
 */
public class LuachEventEditFragment extends BaseScreenFragment
{

	private EditText nameEdit;
	private RadioButton yahrzeitButton;
	private RadioButton birthdayButton;
	private RadioButton anniversaryButton;

	private TabPageIndicator tabIndicator;
	private StrictScrollViewPager pager;
	private CustomHebrewDatePicker hebrewDatePicker;
	private CustomDatePicker gregorianDatePicker;
	private HebrewDateRecord event;
	/**
	 * The shared date as Calendar fields: Gregorian year, zero-based month (from Calendar.MONTH),
	 * and day of month.
	 */
	private int selectedMonth, selectedDay, selectedYear;
	
	/**
	 * Pushes the date into whichever pickers exist. The pickers are created by the pager, may
	 * still be null here, and read these fields when they are set up. Each picker's listener calls
	 * back into this method, so a change in one picker also sets the other.
	 */
	private void setSelectedDate(int year, int month, int day)
	{
		this.selectedDay = day;
		this.selectedMonth = month;
		this.selectedYear = year;
		
		if(hebrewDatePicker != null)
			hebrewDatePicker.setDate(selectedYear, selectedMonth, selectedDay);
		if(gregorianDatePicker != null)
			gregorianDatePicker.setDate(selectedYear, selectedMonth, selectedDay);
	}
	
	/**
	 * Deletes softly: the row stays in the table with isDeleted set and dateModified set to the
	 * current UTC time. If there is no event at all, a new record marked deleted is saved.
	 */
	private void markDeleted()
	{
		// Reloads the stored row by id, as saveEvent does, so a guid a sync gave it is kept.
		reloadEvent();
		if(this.event == null)
		{
			this.event = new HebrewDateRecord();
			this.event.guid = null;
			this.event.syncStatus = this.event.isDeleted = false;
			this.event.dateLastSynced= null;
		}
		
		this.event.isDeleted = true;
		this.event.dateModified = DateFormats.utcDateTimeFormat().format(new Date());
		
		ModelDbHelper helper = new ModelDbHelper(DramebexTable.luach.getUri());
		helper.save(this.activity, this.event);
		
		// A null guid means the record has no remote copy yet, so it is created remotely.
		// Otherwise it is pushed as a one-element list, and the response is not used.
		if(this.event.guid == null)
		{
			CloudSync.createLifecycleEvent(activity, this.event);
		}
		else
		{
			ArrayList<HebrewDateRecord> events = new ArrayList<HebrewDateRecord>(1);
			events.add(this.event);
			
			CloudSync.pushLifecycleEvents(activity, events, new ApiClient.ResponseCallback() {

				@Override
				public void finished(ApiClient.ResponseHandler response) {
					this.handleResult((HttpRequest.ApiResponse) response);
				}
				
				public void handleResult(HttpRequest.ApiResponse result)
				{
				}

			});
		}
		
		// Goes back right away. The sync calls above do not hold the screen.
		navigateBack();
		
	}
	
	/**
	 * Replaces the in-memory event with the stored row that has the same _id. If no row matches,
	 * the current object is kept, and an event with no id is left as it is.
	 */
	private void reloadEvent()
	{
		if(this.event != null && this.event.id != null)
		{
			String[] args = new String[] { Long.toString(this.event.id) };
			Cursor cursor = activity.getContentResolver().query(DramebexTable.luach.getUri(), null, "_id = ?", args, null);
			if(cursor.moveToFirst())
			{
				this.event = (HebrewDateRecord) BaseModel.fromCursor(HebrewDateRecord.class, cursor);
			}
			cursor.close();
		}
	}
	
	private void saveEvent()
	{
		// Only an empty name is rejected; a name made only of spaces passes.
		if(nameEdit.getText().toString().length() == 0)
		{
			Toast.makeText(activity, AppResources.StringIds.must_provide_name_, Toast.LENGTH_SHORT).show();
			return;
		}
		
		reloadEvent();
		
		// A brand-new record starts with no guid, no last-sync date, and syncStatus and isDeleted
		// both false.
		if(this.event == null)
		{
			this.event = new HebrewDateRecord();
			this.event.guid = null;
			this.event.syncStatus = this.event.isDeleted = false;
			this.event.dateLastSynced= null;
		}
		
		this.event.name = nameEdit.getText().toString();
		// If no type button is checked, type keeps its earlier value.
		if(anniversaryButton.isChecked())
			this.event.type = "Anniversary";
		else if(birthdayButton.isChecked())
			this.event.type = "Birthday";
		else if(yahrzeitButton.isChecked())
			this.event.type = "Yahrzeit";
		
		
		// The Hebrew picker's year, month and day are taken as Gregorian calendar fields, with a
		// zero-based month as GregorianCalendar expects, and turned into a Hebrew date here.
		int year = hebrewDatePicker.getYear();
		int month = hebrewDatePicker.getMonth();
		int day = hebrewDatePicker.getDayOfMonth();
		GregorianCalendar cal = new GregorianCalendar(year, month, day);
		HebrewDate hd = new HebrewDate(cal);
		
		
		this.event.hebrewDay = hd.getHebrewDay();
		// The stored month is one less than HebrewDate's month. The restore path adds one back
		// before building a HebrewDate.
		this.event.setHebrewMonth(hd.getHebrewMonth()-1, hd.isLeapYear());
		this.event.hebrewYear = hd.getHebrewYear();
		this.event.dateModified = DateFormats.utcDateTimeFormat().format(new Date());
		
		ModelDbHelper helper = new ModelDbHelper(DramebexTable.luach.getUri());
		helper.save(this.activity, this.event);
		
		// The same sync choice as in markDeleted: create when there is no guid, otherwise push the
		// single record.
		if(this.event.guid == null)
		{
			CloudSync.createLifecycleEvent(activity, this.event);
		}
		else
		{
			ArrayList<HebrewDateRecord> events = new ArrayList<HebrewDateRecord>(1);
			events.add(this.event);
			
			CloudSync.pushLifecycleEvents(activity, events, new ApiClient.ResponseCallback() {

				@Override
				public void finished(ApiClient.ResponseHandler response) {
					this.handleResult((HttpRequest.ApiResponse) response);
				}
				
				public void handleResult(HttpRequest.ApiResponse result)
				{
				}

			});
		}
		
		
		navigateBack();
		
	}
	

	@Override
	protected void onRestoreManagedState(Bundle savedInstanceState, CustomManagedFragment.StateFlags stateFlags) {
		super.onRestoreManagedState(savedInstanceState, stateFlags);

		this.setScreenTracking(true, "Luach Events Edit");
		
		nameEdit = (EditText) findViewByIdSafe(AppResources.Id.editText_name);
		yahrzeitButton = (RadioButton) findViewByIdSafe(AppResources.Id.radioButton_type_yahrzeit);
		birthdayButton = (RadioButton) findViewByIdSafe(AppResources.Id.radioButton_type_birthday);
		anniversaryButton = (RadioButton) findViewByIdSafe(AppResources.Id.radioButton_type_anniversary);
		
		tabIndicator = (TabPageIndicator) findViewByIdSafe(AppResources.Id.titles);
		pager = (StrictScrollViewPager) findViewByIdSafe(AppResources.Id.pager);
		
		
		if(this.getArguments() != null)
		{
			// The record to edit arrives as a bundle under ARG_KEY_ITEM. Without arguments the
			// event stays null and the screen adds a new record.
			this.event = (HebrewDateRecord) BaseModel.fromBundle(HebrewDateRecord.class, this.getArguments().getBundle("ARG_KEY_ITEM"));
		}
		
		if(this.event != null)
		{
			nameEdit.setText(this.event.name);
			
			// Each button is checked only when type equals its string exactly, so an unknown type
			// leaves all three unchecked.
			anniversaryButton.setChecked(this.event.type.equals("Anniversary"));
			birthdayButton.setChecked(this.event.type.equals("Birthday"));
			yahrzeitButton.setChecked(this.event.type.equals("Yahrzeit"));
			
			// The stored Hebrew date is turned back into Gregorian fields for the pickers. If
			// HebrewDate rejects it with IllegalArgumentException, the error is logged and today's
			// date is used.
			try
			{
				int heb_mo = this.event.getHebrewMonth(true);
				HebrewDate hd = new HebrewDate(this.event.hebrewYear, heb_mo+1,this.event.hebrewDay);
				Date dt = hd.toGregorianDate();
				Calendar cal = CalendarFactory.create();
				cal.setTime(dt);
				
				int day = cal.get(Calendar.DAY_OF_MONTH);
				int month = cal.get(Calendar.MONTH);
				int year = cal.get(Calendar.YEAR);
				
				
				this.setSelectedDate(year, month, day);
			}
			catch(IllegalArgumentException iae)
			{
				AppLog.logException(iae);
				
				Calendar cal = CalendarFactory.create();
				int day = cal.get(Calendar.DAY_OF_MONTH);
				int month = cal.get(Calendar.MONTH);
				int year = cal.get(Calendar.YEAR);
				
				this.setSelectedDate(year, month, day);
			}

			
		}
		else if(this.getArguments() != null && 
				this.getArguments().containsKey("ARG_KEY_START_DAY") &&
				this.getArguments().containsKey("ARG_KEY_START_MONTH") &&
				this.getArguments().containsKey("ARG_KEY_START_YEAR"))
		{
			// Used only when all three start keys are present. The month is passed as given, so it
			// is expected to be zero-based like Calendar.MONTH.
			this.setSelectedDate(this.getArguments().getInt("ARG_KEY_START_YEAR"),
					this.getArguments().getInt("ARG_KEY_START_MONTH"),
					this.getArguments().getInt("ARG_KEY_START_DAY"));

		}
		else
		{
			Calendar cal = CalendarFactory.create();
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);
			this.setSelectedDate(year, month, day);
		}

		// Page 0 is the Gregorian picker and page 1 is the Hebrew one. An offscreen limit of 5 is
		// above the page count, so both pages are kept while the user swipes between them.
		pager.setAdapter(new DatePagerAdapter());
		pager.setCurrentItem(0, false);
		pager.setOffscreenPageLimit(5);
		tabIndicator.setViewPager(pager);
		
		

	
	}
	
	@Override
	public View onCreateManagedView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return inflater.inflate(AppResources.LayoutIds.fragment_luach_add, container, false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(AppResources.MenuIds.menu_fragment_luach_events_2_add, menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		
		// Delete only shows a confirmation. markDeleted runs only if the user picks yes, and
		// picking no just closes the dialog.
		if(item.getItemId() == AppResources.Id.menu_delete)
		{
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(AppResources.StringIds.delete_luach_event);
			builder.setMessage(AppResources.StringIds.are_you_sure_you_would_like_to_remove_this);
			builder.setNegativeButton(android.R.string.no, null);
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					markDeleted();
					
				}	
			});
			
			builder.create().show();
			
			
			return true;
		}
		else if(item.getItemId() == AppResources.Id.menu_done)
		{
			this.saveEvent();
			
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/*****
	 *  Pager Adapter
	 *
	 */
	private class DatePagerAdapter extends PagerAdapter
	{

		
		/**
		 * The page view itself is the key returned by instantiateItem, so it is removed directly.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			((ViewPager) container).removeView((View) object);
		}
		
		@Override
		public CharSequence getPageTitle(int position)
		{
			// The title indexes follow the page positions: 0 secular, 1 Hebrew.
			switch(position)
			{
			case 0:
				return getString(AppResources.StringIds.secular);
			case 1:
				return getString(AppResources.StringIds.hebrew);
			case 2:
				return getString(AppResources.StringIds.upcoming);
			}
			
			return null;
			
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
				
			LayoutInflater inflater = LayoutInflater.from(activity);
			
			View view;
			// Position 1 gets the Hebrew picker and every other position gets the Gregorian one.
			// The view is inflated without a parent, added to the pager by hand, and returned as
			// its own key, which isViewFromObject compares.
			if(position == 1)
			{
				view = inflater.inflate(AppResources.LayoutIds.page_hebrew_date_picker, null);
				setupHebrewPicker((CustomHebrewDatePicker) view);
			}
			else
			{
				view = inflater.inflate(AppResources.LayoutIds.page_date_picker, null);		
				setupGregorianPicker((CustomDatePicker)view);
			}

			
			((ViewPager) container).addView(view);
			return view;
		}
		
		private void setupGregorianPicker(CustomDatePicker view) {
			// Storing the picker in the field lets setSelectedDate and saveEvent reach it. init
			// seeds it from the shared date.
			gregorianDatePicker = view;
			gregorianDatePicker.init(selectedYear, selectedMonth, selectedDay, new CustomDatePicker.DateChangeListener() {
				@Override
				public void onDateChanged(CustomDatePicker view, int year, int monthOfYear, int dayOfMonth) {
					setSelectedDate(year, monthOfYear, dayOfMonth);
				}
			});
		}

		private void setupHebrewPicker(CustomHebrewDatePicker view) {
			hebrewDatePicker = view;
			hebrewDatePicker.init(selectedYear, selectedMonth, selectedDay, new CustomHebrewDatePicker.DateChangeListener() {
				@Override
				public void onDateChanged(CustomHebrewDatePicker view, int year, int monthOfYear, int dayOfMonth) {
					setSelectedDate(year, monthOfYear, dayOfMonth);
				}
			});
		}

		/**
		 * Determines whether a page View is associated with a specific key object
		 * as returned by instantiateItem(ViewGroup, int). This method is required
		 * for a PagerAdapter to function properly.
		 * 
		 * @param view
		 *            Page View to check for association with object
		 * @param object
		 *            Object to check for association with view
		 * @return true if view is associated with the key object object
		 */
		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view.equals(object);
		}

		

		

		/**
		 * Return the number of views available.
		 */
		@Override
		public int getCount()
		{
			return 2;
		}

	}

	@Override
	public String getScreenName() {
		return "DramebexLib - Luach Events Edit";
	}
	
	@Override
	public String getSubtitleText(Context context)
	{
		// The subtitle reads "edit" only when an item bundle was passed, matching how
		// onRestoreManagedState loads the event.
		if(this.getArguments() != null && this.getArguments().containsKey("ARG_KEY_ITEM"))
		{
			return context.getString(AppResources.StringIds.edit_event);
		}
		else
			return context.getString(AppResources.StringIds.add_event);
	}
	
}
