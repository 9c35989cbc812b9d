/*
 * Lists the saved locations from a LocationLoader in a drag-to-reorder list. Outside action mode,
 * a tap records the tapped position and then goes back. Before going back, it reports the location
 * either to the target fragment, swapping an automatic entry for the callbacks' current automatic
 * location, or to getCallbacks().selectLocation. When add and edit are allowed, a long press
 * starts a contextual action mode with that row selected; taps then toggle selection, edit is
 * offered for exactly one selected row, and delete works on all selected rows. selectedIds is
 * shared by the listeners, the adapter and the action-mode callback. Dropping a dragged row
 * rewrites every row's sort_order in one SQL CASE update.
 */
package com.zenrirex.siddurlib;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;

import app.db.BaseModel;
import app.db.ModelDbHelper;
import app.loader.LoaderHelper;
import app.loader.LocationLoader;
import app.location.GeoLocation;
import app.dramebex.DramebexTable;
import app.ui.ReorderCursorAdapter;

import com.zenrirex.app.managed.CustomManagedFragment;
import com.zenrirex.siddurlib.AppResources.Id;
import com.zenrirex.siddurlib.AppResources.Layout2;
import com.zenrirex.siddurlib.AppResources.Menu2;
import com.zenrirex.siddurlib.AppResources.StringIds;
import R.DateFormats;
import R.AlertHelper;
import R.AppLog;
import com.zenrirex.siddurlib.db.DB_DramebexLib;
import com.zenrirex.widget.DragNDropListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class LocationsFragment extends BaseScreenFragment implements LoaderHelper.ResultListener
{
	private LoaderHelper loaderHelper;
	private DragNDropListView listView;
	private ProgressBar progressBar;
	private TextView noResultsView;
	/**
	 * Defaults to true when the argument is absent; it controls the add menu and the long-press
	 * listener.
	 */
	private boolean allowAddEdit;
	private LocationAdapter adapter;
	/**
	 * Holds the Integer modelIds of the selected rows; it is replaced with a new list when the
	 * action mode starts and when it ends.
	 */
	private ArrayList selectedIds;
	/**
	 * Set when a long press starts the contextual mode and cleared in onDestroyActionMode; while
	 * it is non-null, taps toggle selection instead of picking a location.
	 */
	private ActionMode actionMode;

	/**
	 * @param allowAddEdit
	 *            When true, the list offers the add menu and long-press
	 *            selection for editing and deleting locations.
	 * @param includeAuto
	 *            Passed to the loader to include the automatic location.
	 */
	public static LocationsFragment newInstance(boolean allowAddEdit, boolean includeAuto){
		Bundle args = new Bundle();
		args.putBoolean("ARG_KEY_ALLOW_ADD_EDIT_LOCATION", allowAddEdit);
		args.putBoolean("ARG_KEY_INCLUDE_AUTOMATIC", includeAuto);

		LocationsFragment frag = new LocationsFragment();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void navigateBack(){
		if(this.actionMode != null){
			this.actionMode.finish();
		}else{
			super.navigateBack();
		}
	}

	@Override
	protected void onRestoreManagedState(Bundle savedInstanceState, CustomManagedFragment.StateFlags state){
		super.onRestoreManagedState(savedInstanceState, state);

		setScreenTracking(true, "Locations");

		this.loaderHelper = new LocationLoader();

		this.listView = (DragNDropListView)findViewByIdSafe(Id.siddurlib_dragListView1);
		this.progressBar = (ProgressBar)findViewByIdSafe(Id.siddurlib_progress_list);
		this.noResultsView = (TextView)findViewByIdSafe(Id.siddurlib_tv_noResults);

		this.selectedIds = new ArrayList();

		// The click listeners and the adapter are only set up when the state was not restored.
		if(!state.restored){
			if(getArguments() != null && getArguments().containsKey("ARG_KEY_ALLOW_ADD_EDIT_LOCATION")){
				allowAddEdit = getArguments().getBoolean("ARG_KEY_ALLOW_ADD_EDIT_LOCATION");
			}else{
				allowAddEdit = true;
			}

			this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView parent, View view, int position, long id){
					// Header rows are subtracted so that pos indexes the adapter's rows.
					int pos = position - listView.getHeaderViewsCount();
					GeoLocation loc = adapter.getItem(pos);
					Integer modelId = loc.modelId;
					
					if(actionMode != null){
						// Rows that cannot be edited, such as ones with canEdit false, are never
						// added to the selection.
						if(!loc.canEdit) {
							return;
						}
						
						// modelId is an Integer, so remove(Object) removes that value and not the
						// element at an index.
						if(selectedIds.contains(modelId)){
							selectedIds.remove(modelId);
						}else{
							selectedIds.add(modelId);
						}

						// Deselecting the last row ends the mode; otherwise invalidate reruns
						// onPrepareActionMode so the edit item can appear or disappear.
						if(selectedIds.size() == 0){
							actionMode.finish();
						}else{
							actionMode.invalidate();
						}
						
						adapter.notifyDataSetInvalidated();						
					}else{
						loaderHelper.saveLoaderPosition(activity, pos);

						if(getTargetFragment() != null && getTargetFragment() instanceof OnLocationPickedListener){
							GeoLocation myLoc = loc;
							// An automatic row is swapped for the callbacks' current automatic
							// location before it is handed to the target.
							if(myLoc.isAuto){
								myLoc = getCallbacks().getAutoLocation();
							}

							((OnLocationPickedListener)getTargetFragment()).onLocationPicked(myLoc);
						}else{
							getCallbacks().selectLocation(modelId);
						}

						navigateBack();
					}
				}
			});

			if(allowAddEdit){
				this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
				{
					@Override
					public boolean onItemLongClick(AdapterView parent, View view, int position, long id){
						int pos = position - listView.getHeaderViewsCount();
						// A negative pos means a header row was pressed, so the press is not
						// consumed.
						if(pos < 0) return false;
						if(actionMode != null) {
							return false;
						}
						
						GeoLocation loc = adapter.getItem(pos);
						if(!loc.canEdit){
							return false;
						}
						
						selectedIds = new ArrayList();
						selectedIds.add(adapter.getItem(pos).modelId);
						adapter.notifyDataSetInvalidated();

						// Returning true consumes the press, so the item click listener does not
						// also fire for it.
						actionMode = activity.startSupportActionMode(actionModeCallback);
						return true;
					}
				});
			}

			// Only the "name" column is bound by the adapter; getView fills in the icon, the
			// overlay and the auto label.
			String[] from = new String[] { "name" };

			int[] to = new int[] { Id.siddurlib_textView1 };

			// Starts with no cursor; one is swapped in when loading finishes.
			this.adapter = new LocationAdapter(this.activity, Layout2.item_drag_list_location, null,
					from, to, Id.siddurlib_handle);

			this.listView.setDragNDropAdapter(adapter);
			this.listView.setOnItemDragNDropListener(new DragNDropListView.OnItemDragNDropListener()
			{
				@Override
				public void onItemDrag(DragNDropListView listView, View itemView, int position, long id){

				}

				@Override
				public void onItemMoved(DragNDropListView listView, View itemView, int position, int id,
						long idThree){
					adapter.notifyDataSetInvalidated();
				}

				@Override
				public void onItemDrop(DragNDropListView listView, View itemView, int startPosition,
						int endPosition, long id){
					// order[i] is the cursor position shown at list position i. With order
					// {2,0,1}, cursor row 2 gets sort_order 0, row 0 gets 1 and row 1 gets 2, all
					// in one UPDATE. Locale.US keeps the numbers in ASCII digits.
					int[] order = adapter.getOrder();
					String sql = "UPDATE rb_location SET sort_order = CASE ";
					for(int i = 0; i < adapter.getCount(); i++){
						int j = order[i];
						GeoLocation loc = adapter.getItem(j);
						loc.sortOrder = i;
						sql += String.format(Locale.US, "WHEN _id=%d THEN %d ", loc.modelId,
								loc.sortOrder);
					}
					sql += "END";

					// Save the changes to the database
					DB_DramebexLib db = DB_DramebexLib.getInstance();
					// The statement is run through query on the raw-query URI, and notifyChange
					// then signals that the rb_location data changed.
					activity.getContentResolver().query(db.getRawQueryUri(), null, sql,
							null, null);

					activity.getContentResolver().notifyChange(DramebexTable.rb_location.getUri(), null);
				}
			});
		}

		// The progress bar shows until onLoadFinished2 swaps in the cursor.
		this.listView.setVisibility(View.GONE);
		this.progressBar.setVisibility(View.VISIBLE);
		this.noResultsView.setVisibility(View.GONE);

		Bundle loaderArgs = new Bundle();
		// The fragment's "ARG_KEY_INCLUDE_AUTOMATIC" argument is passed to the loader under a
		// different key, "ARG_KEY_INCLUDE_AUTO".
		loaderArgs.putBoolean("ARG_KEY_INCLUDE_AUTO", getArguments().getBoolean("ARG_KEY_INCLUDE_AUTOMATIC"));
		
		loaderHelper.load(this, loaderArgs, this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);
		if(this.allowAddEdit)
			inflater.inflate(Menu2.menu_with_add, menu);
	}

	@Override
	public View onCreateManagedView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		View v = inflater.inflate(Layout2.fragment_location, container, false);
		return v;
	}

	@Override
	public void onLoadFinished2(Loader loader, Cursor cursor){
		this.listView.setVisibility(View.VISIBLE);
		this.progressBar.setVisibility(View.GONE);
		this.noResultsView.setVisibility(View.GONE);
		this.adapter.swapCursor(cursor);
		this.listView.setFastScrollEnabled(true);
	}

	@Override
	public void onLoaderReset(Loader cl){
		// Releases the adapter's cursor when the loader resets.
		this.adapter.swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId() == Id.menu_add){
			// The search screen is opened with no arguments.
			this.pushFragmentClass(LocationSearchFragment.class, null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class LocationAdapter extends ReorderCursorAdapter
	{
		public LocationAdapter(Context context, int layout, Cursor c, String[] from, int[] to,
				int dragHandleId){
			super(context, layout, c, from, to, dragHandleId);
		}

		@Override
		public GeoLocation getItem(int position){
			// Moves the adapter's shared cursor and builds a new GeoLocation on every call, so the
			// index is a cursor position, not a display position.
			getCursor().moveToPosition(position);
			return (GeoLocation)BaseModel.fromCursor(GeoLocation.class, getCursor());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			// This check only writes a debug log; it does not change the view.
			if(convertView != null && convertView.getVisibility() == View.INVISIBLE) {
				AppLog.debug("invisible: " + position);
			}
			
    		convertView = super.getView(position, convertView, parent);

    		TextView tvLocName = (TextView)convertView.findViewById(Id.siddurlib_textView1);
    		ImageView ivIcon = (ImageView)convertView.findViewById(Id.siddurlib_iv_icon);
    		ImageView ivHandle = (ImageView)convertView.findViewById(Id.siddurlib_handle);

			// getOrder maps the display position to a cursor position, so rows appear in their
			// dragged order.
			GeoLocation loc = getItem(getOrder()[position]);
			if(loc.isAuto){
				// Automatic rows show a fixed string resource instead of their stored name, along
				// with an icon tinted to match the text colour.
				tvLocName.setText(StringIds.automatic);

				// Set the icon image visible
				ivIcon.setVisibility(View.VISIBLE);
				AlertHelper.tintImage(activity, ivIcon, tvLocName.getCurrentTextColor());
			}else{
				// Set the icon image invisible
				ivIcon.setVisibility(View.GONE);
			}
			
			// The overlay shows while the row's modelId is in selectedIds, which is why selection
			// changes call notifyDataSetInvalidated.
			if(selectedIds.contains(getItem(getOrder()[position]).modelId)){
    			convertView.findViewById(Id.siddurlib_iv_selectedOverlay).setVisibility(View.VISIBLE);
    		}else{
    			convertView.findViewById(Id.siddurlib_iv_selectedOverlay).setVisibility(View.GONE);
    		}
			    		
    		//Color set of drag handle.
			AlertHelper.tintImage(activity, ivHandle, tvLocName.getCurrentTextColor());
			    		
			return convertView;
		}
	}
	
	private ActionMode.Callback actionModeCallback = new ActionMode.Callback(){
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu){
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(Menu2.context_edit_delete, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu){
			MenuItem edit = menu.findItem(Id.menu_edit);
			
			// Edit is only offered when exactly one row is selected; delete stays available for
			// any number.
			if(selectedIds.size() == 1){
				edit.setVisible(true);
			}else{
				edit.setVisible(false);
			}
			
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item){
			if(item.getItemId() == Id.menu_edit){
				int id = (Integer)selectedIds.get(0);
				
				GeoLocation loc = null;
				
				// Scans the rows by position for the single selected id.
				for(int pos = 0; pos < adapter.getCount(); pos++){
					loc = adapter.getItem(pos);
					
					if(loc.modelId.equals(id)){
						break;
					}
				}
							
				if(loc != null){
					Bundle args = new Bundle();
					args.putBundle("loc", loc.toBundle());
					
					pushFragmentClass(LocationEditFragment.class, args);
				}
				
				// Finishing the mode runs onDestroyActionMode, which clears the selection.
				mode.finish();
				
				return true;
			}else if(item.getItemId() == Id.menu_delete){
				for(int pos = 0; pos < adapter.getCount(); pos++){
					GeoLocation loc = adapter.getItem(pos);
					
					if(selectedIds.contains(loc.modelId)){
						// This is a soft delete: the row is flagged isDeleted, stamped and saved,
						// not removed here.
						loc.isDeleted = true;
						loc.dateModified = DateFormats.dateTimeFormat().format(new Date());
							
						ModelDbHelper modelDbHelper = new ModelDbHelper(DramebexTable.rb_location.getUri());
						modelDbHelper.save(activity, loc);
					}
				}
				
				// Passes null, because the delete may have covered several locations.
				getCallbacks().onLocationChanged(null);
					
				mode.finish();
				
				return true;
			}else{
				return false;
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode){
			// Resets the selection and nulls actionMode, so taps go back to picking locations.
			selectedIds = new ArrayList();
			adapter.notifyDataSetInvalidated();
			actionMode = null;
		}
	};

	@Override
	public String getSubtitleText(Context context){
		return context.getString(StringIds.locations);
	}
	
	@Override
	public String getScreenName(){
		return "DramebexLib - Locations";
	}
	
	/**
	 * Receives the picked location when this fragment has a target fragment.
	 */
	public interface OnLocationPickedListener
	{
		public abstract void onLocationPicked(GeoLocation location);
	}
	
	@Override
	public void setTargetFragment(Fragment fragment, int requestCode){
		// A target without the listener interface is rejected, and a null target fails instanceof
		// and is rejected too.
		if(!(fragment instanceof OnLocationPickedListener)) throw new IllegalArgumentException(
				"Must implement listener interface");

		super.setTargetFragment(fragment, requestCode);
	}
}
