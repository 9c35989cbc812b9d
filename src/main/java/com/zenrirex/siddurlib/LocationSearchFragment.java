/*
 * Lets the user find a place, either by typing a query or by turning the host's current addresses
 * into search terms, then lists the matches from GeoSearch and opens LocationEditFragment for the
 * one tapped. onRestoreManagedState looks up the views and, when the state is not restored, builds
 * the adapter and wires the list, GPS button and keyboard search action. searchLocations switches
 * the list, spinner and message views around the asynchronous search, and its callback fills the
 * adapter. onTransitionReady keeps the GPS icon in step with the host's location status.
 */
package com.zenrirex.siddurlib;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrirex.app.managed.CustomManagedFragment;

import java.util.List;
import java.util.Locale;

import api.GeoSearch;
import app.location.GeoLocation;
import app.location.LocationProvider;
import R.AlertHelper;
import R.AppLog;

public class LocationSearchFragment extends BaseScreenFragment
{


	private ImageView gpsButton;
	private ProgressBar gpsProgressBar;
	private EditText locationEditText;
	private TextView noResultsView;
	private ListView resultsList;
	private ProgressBar listProgressBar;
	private LocationAdapter locationAdapter;
	
	
	/**
	 * Each entry of addresses is sent as one search term, together with the default locale's
	 * country and language codes (for example "US" and "en" for en_US). The list stays hidden
	 * until a callback fills the adapter or shows the no-results text.
	 */
	private void searchLocations(String[] addresses)
	{
		AlertHelper.hideKeyboard(this.activity);
		resultsList.setVisibility(View.GONE);
		listProgressBar.setVisibility(View.VISIBLE);
		noResultsView.setVisibility(View.INVISIBLE);
		
		String fullLocale = Locale.getDefault().getCountry();
		String preferredLanguage = Locale.getDefault().getLanguage();
		
		listProgressBar.setVisibility(View.VISIBLE);
		noResultsView.setVisibility(View.GONE);
		GeoSearch.search(activity, addresses, fullLocale, preferredLanguage, new GeoSearch.SearchCallback()
		{

			@Override
			public void onSuccess(Object result)
			{
				// The cast relies on GeoSearch passing a List of GeoLocation to onSuccess.
				showResults((List<GeoLocation>)result);
			}

			@Override
			public void onNoResults()
			{
				// Clearing the adapter drops rows from an earlier search, so getCount returns 0
				// while the message is shown.
				locationAdapter.setLocations(null);
				resultsList.setVisibility(View.GONE);
				listProgressBar.setVisibility(View.GONE);
				noResultsView.setText(AppResources.StringIds.no_results);
				noResultsView.setVisibility(View.VISIBLE);
			}

			public void showResults(List<GeoLocation> results)
			{

				locationAdapter.setLocations(results);
				resultsList.setVisibility(View.VISIBLE);
				listProgressBar.setVisibility(View.GONE);
				
			}

		});
	}
	
	/**
	 * When the host has addresses, the first one fills the text box, and each address becomes one
	 * search term, all searched in a single call. With no addresses, the icon is set to off and
	 * the host is asked for a location, but only while this fragment is visible.
	 */
	private void updateFromAddresses()
	{
		if(getCallbacks().getLocations() != null && !getCallbacks().getLocations().isEmpty())
		{
			gpsButton.setImageResource(AppResources.DrawableIds.ic_action_gps_fixed);
			locationEditText.setText(LocationProvider.formatAddress(getCallbacks().getLocations().get(0)));

			int addressCount = getCallbacks().getLocations().size();
			String[] searchTerms = new String[addressCount];
			for (int i = 0; i < addressCount; i++)
			{
				String locality = getCallbacks().getLocations().get(i).getLocality();
				String subLocality = getCallbacks().getLocations().get(i).getSubLocality();
				String postalCode = getCallbacks().getLocations().get(i).getPostalCode();
				String countryCode = getCallbacks().getLocations().get(i).getCountryCode();
				String adminArea = getCallbacks().getLocations().get(i).getAdminArea();
				
				// Parts are added in order with a leading space and trimmed at the end: a null
				// subLocality with "Brooklyn", "NY", "11201" and "US" gives " Brooklyn NY 11201
				// US", which becomes "Brooklyn NY 11201 US". An address with every part null gives
				// an empty term.
				searchTerms[i] = "";
				
				if(subLocality != null)
					searchTerms[i] += " " + subLocality;
				if(locality != null)
					searchTerms[i] += " " + locality;
				if(adminArea != null)
					searchTerms[i] += " " + adminArea;
				if(postalCode != null)
					searchTerms[i] += " " + postalCode;
				if (countryCode != null)
					searchTerms[i] += " " + countryCode;
				
				searchTerms[i] = searchTerms[i].trim();
				
			}

			searchLocations(searchTerms);
		}
		else
		{
			gpsButton.setImageResource(AppResources.DrawableIds.ic_action_gps_off);
			if(this.isVisible())
				getCallbacks().requestLocation();
		}
	}
	
	
	/**
	 * Does nothing when there are no callbacks. A status outside the listed cases leaves the icon
	 * as it is.
	 */
	@Override
	public void onTransitionReady()
	{
		super.onTransitionReady();
		
		if(getCallbacks() == null)
			return;
		
		switch(getCallbacks().getStatus())
		{
		case STOPPED:
		case FAILED:
			gpsButton.setImageResource(AppResources.DrawableIds.ic_action_gps_off);
			break;
		case SEARCHING:
			gpsButton.setImageResource(AppResources.DrawableIds.ic_action_gps_not_fixed);
			break;
		case SUCCESS:
			gpsButton.setImageResource(AppResources.DrawableIds.ic_action_gps_fixed);
			break;
		default:
			break;
		}
	}
	
	@Override
	public View onCreateManagedView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return inflater.inflate(AppResources.LayoutIds.fragment_location_search, container, false);
	}



	@Override
	public String getSubtitleText(Context context) {
		return context.getString(AppResources.StringIds.find_location);
	}
	
	@Override
	protected void onRestoreManagedState(Bundle savedInstanceState, CustomManagedFragment.StateFlags stateFlags)
	{
		super.onRestoreManagedState(savedInstanceState, stateFlags);

		this.setScreenTracking(true, "Find Location");
		
		// The views are looked up on every restore. The adapter and listeners below are set only
		// when the state is not restored.
		gpsButton = (ImageView) findViewByIdSafe(AppResources.Id.siddurlib_btn_gps);
		gpsProgressBar = (ProgressBar) findViewByIdSafe(AppResources.Id.siddurlib_progress_gps);
		
		locationEditText = (EditText) findViewByIdSafe(AppResources.Id.siddurlib_editText_location);
		resultsList = (ListView) findViewByIdSafe(AppResources.Id.siddurlib_listView1);
		listProgressBar = (ProgressBar) findViewByIdSafe(AppResources.Id.siddurlib_progress_list);
		noResultsView = (TextView) findViewByIdSafe(AppResources.Id.siddurlib_tv_noResults);
		
		if(!stateFlags.restored)
		{
			// The message view starts out showing instructions until the first search replaces
			// them.
			noResultsView.setVisibility(View.VISIBLE);
			noResultsView.setText(AppResources.StringIds.location_search_instructions);
			
			locationAdapter = new LocationAdapter();
			
			
			resultsList.setAdapter(locationAdapter);
			
			resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The chosen location is handed to the edit screen as a bundle under the key
					// "loc".
					GeoLocation location = (GeoLocation)parent.getItemAtPosition(position);
					Bundle bundle = new Bundle();
					bundle.putBundle("loc", location.toBundle());
					pushFragmentClass(LocationEditFragment.class, bundle);
				}
			});
			
			gpsButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					updateFromAddresses();
				}
			});
			
	        locationEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	            @Override
	            public boolean onEditorAction(TextView v, int actionId,
	                    KeyEvent event) {
	                // Only the search action runs a search, using the whole text as one term.
	                // Returning true consumes it, and any other action returns false so it gets
	                // its default handling.
	                if(actionId == EditorInfo.IME_ACTION_SEARCH){
	                    searchLocations(new String[] { locationEditText.getText().toString() });
	                return true;
	                }
	                return false;
	            }
	        });
	        
	        
	        // Posting the focus and keyboard request runs it later on the UI thread, after this
	        // restore method returns.
	        locationEditText.post(new Runnable() {
				
				@Override
				public void run() {
					locationEditText.requestFocus();
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(locationEditText, InputMethodManager.SHOW_IMPLICIT);
				}
			});
		}
		
		// Called directly so the icon matches the host's status as soon as the views are bound.
		onTransitionReady();
		
		
	}
	
	/**
	 * Backed by a list that may be null, which counts as zero rows. setLocations replaces the list
	 * and tells the ListView to redraw.
	 */
	private class LocationAdapter extends BaseAdapter
	{
		private List<GeoLocation> locations;
		
		
		@Override
		public GeoLocation getItem(int position)
		{
			return locations.get(position);
		}

		public void setLocations(List<GeoLocation> results)
		{
			locations = results;
			this.notifyDataSetChanged();
		}


		@Override
		public int getCount() {
			if(locations == null)
				return 0;
			return locations.size();
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A recycled row keeps its holder in its tag, so the title view is looked up only once
			// per row view.
			if(convertView == null)
				convertView = LayoutInflater.from(activity).inflate(AppResources.LayoutIds.item_list_location, parent, false); 
			
			LocationViewHolder holder;
			if(convertView.getTag() == null)
			{
				holder = new LocationViewHolder(convertView);
				convertView.setTag(holder);
			}
			else
			{
				holder = (LocationViewHolder) convertView.getTag();
			}
			
				GeoLocation l = getItem(position);
				if(holder == null || holder.titleView == null || l == null)
				{
					
					AppLog.debug("DEBUG", "qua?");
				}
				// Each row shows only the location's name field.
				holder.titleView.setText(l.name);
			
			return convertView;
		}


		@Override
		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}
		
		/**
		 * Keeps a row's title view so getView does not search the row's views again for every
		 * bind.
		 */
		private class LocationViewHolder   
		{
			private View itemView;
			private TextView titleView;
			
			public LocationViewHolder(View convertView)
			{
				this.itemView = convertView;
				this.titleView = (TextView) this.findView(AppResources.Id.siddurlib_textView1);
			}
			
			public View findView(int id)
			{
				return itemView.findViewById(id);
			}
		}
	}

	@Override
	public String getScreenName()
	{
		return "DramebexLib - Find Location";
	}
}
