/*
 * A pop-up view for creating and editing a bookmark, highlight or note, with stacked cards for
 * picking a category, tags, an icon or a highlight color, and editor cards for creating or
 * renaming those entries. openBookmark and openSavedBookmark copy the bookmark's fields and
 * current selections into this view and call showBookmarkEditor, which inflates a card by record
 * type and loads the lists in a PriorityAsyncTask. Each picker or editor hides the current card,
 * pushes it on viewStack and adds its own; popView removes the top card and shows the one below.
 * The selected* fields are shared by every card and read by saveBookmark. When owner is set, the
 * view sits inside a BookmarkEditFragment: cards fill their parent, arrows are not placed and
 * dismissal goes to the owner.
 */
package com.dormedex.digitallibrary;

import R.AppLog;
import R.AppUtils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import app.data.BookmarkService;
import app.data.ContentHelper;
import app.model2.BookmarkRecord;
import app.model2.Category;
import app.model2.HighlightColor;
import app.model2.IconRecord;
import app.model2.Tag;
import app.style.WebApi;
import app.ui.PriorityAsyncTask;
import app.ui.ReorderArrayAdapter;

import com.dormedex.digitallibrary.db.DB_Bnh;
import com.zenrirex.widget.AutoImageButton;
import com.zenrirex.widget.DragNDropListView;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class PopUpBNHView extends AbstractPopUpView {
	/**
	 * Active categories loaded by reloadCategories; the category adapter reads this field on each
	 * call, so replacing the list and notifying is enough to refresh it.
	 */
	private ArrayList<Category> categories;
	private Category selectedCategory;
	private ArrayList<Tag> tags;
	/**
	 * Tag ids (tagId values, not rowIds) that will be attached on save. Created empty or filled
	 * from the bookmark's tag links by the open methods; the standalone tag editor checks it for
	 * null because openTagEditor does not create it.
	 */
	private ArrayList<String> selectedTagIds;
    private ArrayList<IconRecord> icons;
	/**
	 * iconKey of the chosen icon; when still null once icons are loaded, the bookmark card picks
	 * the first icon's key.
	 */
	private String selectedIcon;
	private ArrayList<HighlightColor> highlightColors;
	/**
	 * Chosen highlight color. Null means none chosen yet, in which case the lists draw the first
	 * color as selected and ColorGridAdapter adopts it while rendering.
	 */
	private HighlightColor selectedHighlight;
	/**
	 * Reader fragment that receives closePopUp when this view is not embedded in an owner, and is
	 * passed on to citation formatting and save/delete calls.
	 */
	private ReaderFragment bookmarkHost;
	/**
	 * Location and identity fields of the bookmark being edited, copied either from a stored
	 * record or from openBookmark's arguments and handed unchanged to
	 * BookmarkService.saveBookmark.
	 */
	private String sectionName, pageRange, displayMode, bookmarkType, bookmarkNote, bookId, bookmarkUrl, locationLabel;
	/**
	 * Database row of the bookmark; null when creating a new one.
	 */
	private Integer bookmarkRowId;
	/**
	 * Card now on screen; the other cards still attached are hidden entries of viewStack.
	 */
	private View currentView;
	/**
	 * Cards hidden beneath currentView, newest on top. It may hold null, pushed when a picker or
	 * editor opens with no current card; popView then finds nothing to show.
	 */
	private Stack viewStack;
	/**
	 * Edit mode shared by whichever list picker is open; every picker resets it to false when it
	 * opens, and it changes the adapters' row counts.
	 */
	private boolean editing;
	private HighlightColorAdapter highlightColorAdapter;
	private CategoryListAdapter categoryAdapter;
	private TagListAdapter tagAdapter;
	private IconListAdapter iconAdapter;
	private ColorGridAdapter colorGridAdapter;
	private AutoImageButton iconButton;
    /**
     * Set when the view is embedded in a BookmarkEditFragment; addView, setBelow,
     * showBookmarkEditor and dismissBookmarkView branch on it.
     */
    private BookmarkEditFragment owner;
    private BookmarkRecord bookmark;
	/**
	 * Positioning callback from openBookmark, run by refreshBelow after each card change and
	 * posted after the bookmark card is built.
	 */
	private Runnable afterLayout;

	public PopUpBNHView(Context context) {
		super(context);
	}
	
	public PopUpBNHView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PopUpBNHView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Lists tags with a checkbox for each tag in selectedTagIds; outside edit mode one extra row
	 * is appended for adding a tag.
	 */
	private class TagListAdapter extends BaseAdapter {
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public Tag getItem(int position) {
			return tags.get(position);
		}
		
		@Override
		public int getCount() {
			// Outside edit mode the count includes the trailing add row, e.g. 3 tags give 4 rows;
			// in edit mode only the 3 tags with delete buttons are shown.
			return editing ? tags.size() : tags.size() + 1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.pop_up_view_bnh_check_list_item, parent, false);
			}
			
			CheckBox checkbox = (CheckBox)convertView.findViewById(R.id.pop_up_view_reorder_check_list_item_checkbox);
			TextView tagName = (TextView)convertView.findViewById(R.id.pop_up_view_reorder_check_list_item_text);
			ImageView delete = (ImageView)convertView.findViewById(R.id.pop_up_view_bookmark_delete);
			// The edit button is held as a plain View; only its visibility, focusability and click
			// listener are used.
			View edit = (AutoImageButton)convertView.findViewById(R.id.pop_up_view_reorder_check_list_item_edit);

            // Buttons inside a list row are made unfocusable so a tap on the row still reaches the
            // ListView's item click listener.
            edit.setFocusable(false);
            delete.setFocusable(false);
			
			// The last row outside edit mode is the add row: no checkbox or edit button, and a
			// fixed string resource as its text.
			if (!editing && position == getCount() - 1) {
				edit.setVisibility(View.GONE);
				checkbox.setVisibility(View.GONE);
				convertView.setBackgroundResource(R.drawable.pop_up_view_grid_selector);
				tagName.setText(2131886283);
			}
			else {
				checkbox.setVisibility(View.VISIBLE);
				
				final Tag tag = getItem(position);
				tagName.setText(tag.getLocalizedTitle(activity));
				// A tag is checked by membership of its tagId, so the same tag stays checked
				// across reloads that build new Tag objects.
				if (selectedTagIds.contains(tag.tagId))
					checkbox.setChecked(true);
				else
					checkbox.setChecked(false);
				
				if (editing) {
					delete.setVisibility(View.VISIBLE);
					edit.setVisibility(View.GONE);
	
					delete.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The tag leaves the selection before it is deleted so a later save
							// does not attach a removed tag; reloadTags then requeries active tags
							// and refreshes this list.
							if (selectedTagIds.contains(tag.tagId))
								selectedTagIds.remove(tag.tagId);
							
							BookmarkService.deleteTag(activity, tag.tagId);
							
							reloadTags();
						}
					});
				}
				else {
					delete.setVisibility(View.GONE);
					edit.setVisibility(View.VISIBLE);
					edit.setOnClickListener(new OnClickListener() {	
						@Override
						public void onClick(View v) {
							// The editor loads the tag by "_id = ?", so the rowId is passed as a
							// string; passing null instead opens an empty editor for a new tag.
							showTagEditor(Integer.toString(tag.rowId));
						}
					});
				}
			}
			
			return convertView;
		}
	}
	
	/**
	 * Single-choice list of categories, checked by comparing rowId with selectedCategory; outside
	 * edit mode a trailing row opens the editor for a new category.
	 */
	private class CategoryListAdapter extends BaseAdapter {
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public Category getItem(int position) {
			return categories.get(position);
		}
		
		@Override
		public int getCount() {
			return editing ? categories.size() : categories.size() + 1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.pop_up_view_bnh_check_list_item, parent, false);
			}
			
			CheckBox checkbox = (CheckBox)convertView.findViewById(R.id.pop_up_view_reorder_check_list_item_checkbox);
			TextView categoryName = (TextView)convertView.findViewById(R.id.pop_up_view_reorder_check_list_item_text);
			ImageView delete = (ImageView)convertView.findViewById(R.id.pop_up_view_bookmark_delete);
			View edit = (AutoImageButton)convertView.findViewById(R.id.pop_up_view_reorder_check_list_item_edit);
			
            edit.setFocusable(false);
            delete.setFocusable(false);
			
			if (!editing && position == getCount() - 1) {
				edit.setVisibility(View.GONE);
				checkbox.setVisibility(View.GONE);
				convertView.setBackgroundResource(R.drawable.pop_up_view_grid_selector);
				categoryName.setText(2131886282);
			}
			else {
				checkbox.setVisibility(View.VISIBLE);
				
				final Category category = getItem(position);
				categoryName.setText(category.getLocalizedTitle(activity));
				// Both the selection and the row may carry a null rowId, hence the null-safe
				// comparison.
				if (selectedCategory != null && AppUtils.nullSafeEquals(category.rowId, selectedCategory.rowId))
					checkbox.setChecked(true);
				else
					checkbox.setChecked(false);
				
				if (editing) {
					delete.setVisibility(View.VISIBLE);
					edit.setVisibility(View.GONE);
	
					delete.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// A deleted category that was selected is cleared first so the
							// bookmark is not saved with it; the delete call uses categoryId while
							// selection uses rowId.
							if (selectedCategory != null && AppUtils.nullSafeEquals(selectedCategory.rowId, category.rowId))
								selectedCategory = null;
							
							BookmarkService.deleteCategory(activity, category.categoryId);
							
							reloadCategories();
						}
					});
				}
				else {
					delete.setVisibility(View.GONE);
					edit.setVisibility(View.VISIBLE);
					edit.setOnClickListener(new OnClickListener() {	
						@Override
						public void onClick(View v) {
							showCategoryEditor(Integer.toString(category.rowId));
						}
					});
				}
			}
			
			return convertView;
		}
	}
	
	/**
	 * Icon list with no add row and no edit mode; each row's check mark shows whether its iconKey
	 * equals selectedIcon.
	 */
	private class IconListAdapter extends BaseAdapter {
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public IconRecord getItem(int position) {
			return icons.get(position);
		}
		
		@Override
		public int getCount() {
			return icons.size();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.pop_up_view_bnh_check_image_list_item, parent, false);
			}
			
			CheckBox checkbox = (CheckBox)convertView.findViewById(R.id.pop_up_view_reorder_check_list_item_checkbox);
			ImageView image = (ImageView)convertView.findViewById(R.id.pop_up_view_reorder_flat_list_item_color);
			
			IconRecord icon = getItem(position);
			
			// Icons are stored by drawable resource name and resolved to an id at draw time
			// through Resources.getIdentifier in this app's package.
			int resId = getResources().getIdentifier(icon.resourceName, "drawable", getContext().getPackageName());
			image.setImageResource(resId);
			
			if (AppUtils.nullSafeEquals(selectedIcon, icon.iconKey))
				checkbox.setChecked(true);
			else
				checkbox.setChecked(false);
			
			return convertView;
		}
	}
	
	/**
	 * Reorderable list of highlight colors for drag-and-drop; ReorderArrayAdapter's order array
	 * maps a displayed position to an index in highlightColors. Outside edit mode one trailing add
	 * row is appended.
	 */
	private class HighlightColorAdapter extends ReorderArrayAdapter {
		public HighlightColorAdapter(Context context, int resource, List objects, int dragButton) {
			super(context, resource, objects, dragButton);
		}

		@Override
		public int getCount() {
			return editing ? highlightColors.size() : highlightColors.size() + 1;
		}

		@Override
		public HighlightColor getItem(int position) {
			// A dragged list shows colors through the order array, e.g. order {2, 0, 1} makes
			// position 0 show highlightColors[2].
			return highlightColors.get(getOrder()[position]);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.pop_up_view_bnh_flat_order_list_item, parent, false);
			}
			
			ImageView colorRect = (ImageView)convertView.findViewById(R.id.pop_up_view_reorder_flat_list_item_color);
			TextView name = (TextView)convertView.findViewById(R.id.pop_up_view_reorder_check_list_item_text);
			ImageView delete = (ImageView)convertView.findViewById(R.id.pop_up_view_bookmark_delete);
			ImageView dragButton = (ImageView)convertView.findViewById(R.id.pop_up_view_reorder_flat_list_item_dragButton);
			View edit = (AutoImageButton)convertView.findViewById(R.id.pop_up_view_reorder_check_list_item_edit);

            edit.setFocusable(false);
            delete.setFocusable(false);
            // The drag handle is unfocusable like the other row buttons, so taps on the row still
            // fire the item click listener.
            dragButton.setFocusable(false);
			
			// Outside edit mode the last row is the add row, with its swatch and edit button
			// hidden and a fixed string resource as its label.
			if (!editing && position == getCount() - 1) {
				colorRect.setVisibility(View.GONE);
				edit.setVisibility(View.GONE);
				convertView.setBackgroundResource(R.drawable.pop_up_view_grid_selector);
				name.setText(2131886139);
			}
			else {
				colorRect.setVisibility(View.VISIBLE);
				
				final HighlightColor color = getItem(position);
				// Stored colors may lack the leading '#', e.g. "FFCC00" becomes "#FFCC00" so
				// Color.parseColor accepts it; a value that still fails to parse leaves the swatch
				// as it was and only prints the stack trace.
				String hex = color.color;
				
				if (!hex.startsWith("#"))
					hex = "#" + color.color;
				
				try {
					int hexColor = Color.parseColor(hex);
					colorRect.setImageDrawable(new ColorDrawable(hexColor));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				name.setText(color.formatTitle(activity));
				
				// A row is marked selected when its rowId matches selectedHighlight, or, with
				// nothing chosen, when it is the first row.
				if ((selectedHighlight != null && AppUtils.nullSafeEquals(color.rowId, selectedHighlight.rowId)) || (selectedHighlight == null && position == 0)) {
					convertView.setBackgroundResource(R.drawable.pop_up_view_grid_selected);
				}
				else {
					convertView.setBackgroundResource(R.drawable.pop_up_view_grid_selector);
				}
				
				// Delete and drag handle appear only in edit mode; outside it the edit button
				// opens the highlight editor for this row.
				if (editing) {
					delete.setVisibility(View.VISIBLE);
					dragButton.setVisibility(View.VISIBLE);
					edit.setVisibility(View.GONE);
	
					delete.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Clearing a deleted selection makes the lists fall back to the first
							// color as selected.
							if (selectedHighlight != null && AppUtils.nullSafeEquals(selectedHighlight.rowId, color.rowId))
								selectedHighlight = null;
							
							BookmarkService.deleteHighlightColor(activity, color.highlightColorId);
							
							reloadHighlightColors();
						}
					});
				}
				else {
					delete.setVisibility(View.GONE);
					dragButton.setVisibility(View.GONE);
					edit.setVisibility(View.VISIBLE);
					edit.setOnClickListener(new OnClickListener() {	
						@Override
						public void onClick(View v) {
							showHighlightEditor(Integer.toString(color.rowId));
						}
					});
				}
			}
			
			return convertView;
		}
	}
	
	/**
	 * Grid of quick color choices on the bookmark card: up to five colors followed by one cell
	 * that opens the full highlight picker.
	 */
	private class ColorGridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// The last cell is the picker cell, e.g. 8 colors give min(9, 6) = 6 cells with colors
			// 0 to 4 and the picker cell at 5; with no colors there is just the picker cell.
			return Math.min(highlightColors.size() + 1, 6);
		}

		@Override
		public HighlightColor getItem(int position) {
			// The picker cell has no color behind it, so it yields null.
			if (position == getCount() - 1)
				return null;
			
			return highlightColors.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.pop_up_view_bnh_flat_list_item, parent, false);
			}
			
			ImageView colorRect = (ImageView)convertView.findViewById(R.id.pop_up_view_reorder_flat_list_item_color);
			TextView name = (TextView)convertView.findViewById(R.id.pop_up_view_reorder_check_list_item_text);
			
			// The picker cell hides the swatch and shows a fixed string resource.
			if (position == getCount() - 1) {
				colorRect.setVisibility(View.GONE);
				
				convertView.setBackgroundResource(R.drawable.pop_up_view_grid_selector);
				
				name.setText(2131886581);
			}
			else {
				colorRect.setVisibility(View.VISIBLE);
				
				final HighlightColor color = getItem(position);
				String hex = color.color;
				
				if (!hex.startsWith("#"))
					hex = "#" + color.color;
				
				try {
					int hexColor = Color.parseColor(hex);
					colorRect.setImageDrawable(new ColorDrawable(hexColor));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				name.setText(color.formatTitle(activity));
				
				// With no color chosen, the first cell is drawn as selected and becomes
				// selectedHighlight, so saving without touching the grid stores the first color.
				if ((selectedHighlight != null && AppUtils.nullSafeEquals(color.rowId, selectedHighlight.rowId)) || (selectedHighlight == null && position == 0)) {
					convertView.setBackgroundResource(R.drawable.pop_up_view_grid_selected);
					
					if (selectedHighlight == null)
						selectedHighlight = color;
				}
				else {
					convertView.setBackgroundResource(R.drawable.pop_up_view_grid_selector);
				}
			}
			
			return convertView;
		}
	}
	
	/**
	 * Opens the tag picker card over the current card; the hidden card is pushed so cancel or
	 * popView can return to it.
	 */
	private void showTagPicker() {
		if (currentView != null)
			currentView.setVisibility(View.GONE);
		
		viewStack.push(currentView);
		editing = false;
		
		currentView = LayoutInflater.from(getContext()).inflate(R.layout.pop_up_view_bnh_flat_list_card, this, false);
		
		addView(currentView);
		// The new card is laid out against the same anchor side as before, so its arrows are
		// placed again.
		refreshBelow(below);
		
		View cancel = (Button)currentView.findViewById(R.id.pop_up_view_edit_card_cancel);
		final Button edit = (Button)currentView.findViewById(R.id.pop_up_view_tag_picker_card_edit);
		ListView listView = (ListView)currentView.findViewById(R.id.pop_up_view_tag_picker_card_list);
		TextView heading = (TextView)currentView.findViewById(R.id.pop_up_view_edit_card_heading);
		
		// When embedded in the owner fragment, the list stretches to fill the card.
		if (owner != null)
			listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		heading.setText(2131888095);
		
		// One listener serves both cancel and the edit toggle; toggling swaps the button's label
		// between two string resources and reloads tags, since edit mode changes the row count and
		// the row controls.
		OnClickListener ocl = new OnClickListener() {	
			private void toggleEditMode() {
				editing = !editing;
				
				if (editing)
					edit.setText(2131886320);
				else
					edit.setText(2131886329);
				
				reloadTags();
			}
			
			@Override
			public void onClick(View v) {
				switch (v.getId())
				{
				case R.id.pop_up_view_edit_card_cancel:
					popView();
					break;
				case R.id.pop_up_view_tag_picker_card_edit:
					toggleEditMode();
					break;
				}
			}
		};
		
		cancel.setOnClickListener(ocl);
		edit.setOnClickListener(ocl);
		
		tagAdapter = new TagListAdapter();
		listView.setAdapter(tagAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view,
					int position, long id) {
				// Row taps do nothing in edit mode, where only the delete buttons act.
				if (editing)
					return;
				
				// Position tags.size() is the trailing add row, present only outside edit mode.
				if (position == tags.size()) {
					showTagEditor(null);
				}
				else {
					Tag tag = tags.get(position);
					// Tapping toggles the tag in or out of the selection; the picker stays open so
					// several tags can be chosen.
					if (selectedTagIds.contains(tag.tagId))
						selectedTagIds.remove(tag.tagId);
					else
						selectedTagIds.add(tag.tagId);
					
					tagAdapter.notifyDataSetInvalidated();
				}
			}
			});
	}
	
	/**
	 * Opens the category picker card; like the tag picker, it hides and pushes the current card
	 * and starts outside edit mode.
	 */
	private void showCategoryPicker() {
		if (currentView != null)
			currentView.setVisibility(View.GONE);
		
		viewStack.push(currentView);
		editing = false;
		
		currentView = LayoutInflater.from(getContext()).inflate(R.layout.pop_up_view_bnh_flat_list_card, this, false);
		
		addView(currentView);
		refreshBelow(below);
		
		View cancel = (Button)currentView.findViewById(R.id.pop_up_view_edit_card_cancel);
		final Button edit = (Button)currentView.findViewById(R.id.pop_up_view_tag_picker_card_edit);
		ListView listView = (ListView)currentView.findViewById(R.id.pop_up_view_tag_picker_card_list);
		
		if (owner != null)
			listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// The edit toggle swaps the button label and reloads categories so the add row and delete
		// buttons appear or disappear.
		OnClickListener ocl = new OnClickListener() {	
			private void toggleEditMode() {
				editing = !editing;
				
				if (editing)
					edit.setText(2131886320);
				else
					edit.setText(2131886329);
				
				reloadCategories();
			}
			
			@Override
			public void onClick(View v) {
				switch (v.getId())
				{
				case R.id.pop_up_view_edit_card_cancel:
					popView();
					break;
				case R.id.pop_up_view_tag_picker_card_edit:
					toggleEditMode();
					break;
				}
			}
		};
		
		cancel.setOnClickListener(ocl);
		edit.setOnClickListener(ocl);
		
		categoryAdapter = new CategoryListAdapter();
		listView.setAdapter(categoryAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view,
					int position, long id) {
				if (editing)
					return;
				
				// Position categories.size() is the trailing add row, which opens an empty
				// category editor.
				if (position == categories.size()) {
					showCategoryEditor(null);
				}
				else {
					Category category = categories.get(position);
					// Tapping the selected category clears the selection and keeps the picker
					// open; tapping another one selects it and returns to the previous card.
					if (selectedCategory != null && AppUtils.nullSafeEquals(selectedCategory.rowId, category.rowId)) {
						selectedCategory = null;
						categoryAdapter.notifyDataSetInvalidated();
					}
					else {
						selectedCategory = category;
						categoryAdapter.notifyDataSetInvalidated();
						
						popView();
					}
				}
			}});
	}
	
	
	/**
	 * Opens the icon picker card; the edit button is hidden because icons cannot be edited here.
	 */
	private void showIconPicker() {
		if (currentView != null)
			currentView.setVisibility(View.GONE);
		
		viewStack.push(currentView);
		
		currentView = LayoutInflater.from(getContext()).inflate(R.layout.pop_up_view_bnh_flat_list_card, this, false);
		
		addView(currentView);
		refreshBelow(below);
		
		View cancel = (Button)currentView.findViewById(R.id.pop_up_view_edit_card_cancel);
		View edit = (Button)currentView.findViewById(R.id.pop_up_view_tag_picker_card_edit);
		ListView listView = (ListView)currentView.findViewById(R.id.pop_up_view_tag_picker_card_list);
		TextView heading = (TextView)currentView.findViewById(R.id.pop_up_view_edit_card_heading);
		
		if (owner != null)
			listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		edit.setVisibility(View.GONE);
		heading.setText(2131886426);
		
		cancel.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				switch (v.getId())
				{
				case R.id.pop_up_view_edit_card_cancel:
					popView();
					break;
				}
			}
		});
		
		iconAdapter = new IconListAdapter();
		listView.setAdapter(iconAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view,
					int position, long id) {
				// Choosing an icon also updates the icon button on the bookmark card, if that card
				// has one, before returning to it.
				IconRecord icon = icons.get(position);
				selectedIcon = icon.iconKey;
				
				if (iconButton != null) {
					int resId = getResources().getIdentifier(icon.resourceName, "drawable", getContext().getPackageName());
					iconButton.setImageResource(resId);
				}
				
				iconAdapter.notifyDataSetInvalidated();
				
				popView();
			}
			});
	}
	
	/**
	 * Card for creating a tag (rowId null) or renaming the tag stored in that row; the existing
	 * tag is read through the content resolver.
	 */
	private void showTagEditor(String rowId) {
		if (currentView != null)
			currentView.setVisibility(View.GONE);
		
		viewStack.push(currentView);
		
		currentView = LayoutInflater.from(getContext()).inflate(R.layout.pop_up_view_bnh_edit_card, this, false);
		
		addView(currentView);
		refreshBelow(below);
		
		View cancel = (Button)currentView.findViewById(R.id.pop_up_view_edit_card_cancel);
		View done = (Button)currentView.findViewById(R.id.pop_up_view_edit_card_done);
		final EditText name = (EditText)currentView.findViewById(R.id.pop_up_view_edit_card_name);
		TextView heading = (TextView)currentView.findViewById(R.id.pop_up_view_edit_card_heading);
		
		heading.setText(2131888095);
		
		// existingTag decides on save whether BookmarkService creates a new tag or updates this
		// one.
		final Tag existingTag;
		if (rowId != null) {
			String selection = "_id = ?";
			String[] selectionArgs = { rowId };
		    Cursor cursor = getContext().getContentResolver().query(DB_Bnh.BnhTable.TAG.getUri(), null, selection, selectionArgs, null);
		    if (cursor != null)
		    {
		    	cursor.moveToFirst();
		    	existingTag = new Tag(cursor);
		    	cursor.close();
		    	name.setText(existingTag.title);
		    }
		    else
		    	existingTag = null;
		}
		else {
			existingTag = null;
		}
		
		OnClickListener ocl = new OnClickListener() {	
			@Override
			public void onClick(View v) {
				switch (v.getId())
				{
				case R.id.pop_up_view_edit_card_cancel:
					// A stack of one entry is what openTagEditor leaves, since it starts with a
					// fresh stack, so cancel then closes the whole view; otherwise it returns to
					// the card beneath.
					if (viewStack.size() == 1) {
						dismissBookmarkView(false);
					}
					else {
						popView();
					}
					break;
				case R.id.pop_up_view_edit_card_done:
					Tag tag;
					if (existingTag == null)
						tag = BookmarkService.createTag(activity, name.getText().toString());
					else
						tag = BookmarkService.updateTag(activity, name.getText().toString(), existingTag);
					
					// The saved tag is selected right away; the standalone opener leaves
					// selectedTagIds null, hence the check.
					if (selectedTagIds != null)
						selectedTagIds.add(tag.tagId);
					
					// Reloading makes a picker beneath this editor show the new or renamed tag.
					reloadTags();
					
					if (viewStack.size() == 1) {
						dismissBookmarkView(false);
					}
					else {
						popView();
					}
					
					break;
				}
			}
		};
		
		cancel.setOnClickListener(ocl);
		done.setOnClickListener(ocl);
	}
    
    /**
     * Entry point for editing a tag from BookmarkEditFragment; owner is set before the card is
     * added so addView sizes it to fill the parent, and the stack starts empty.
     */
    public void openTagEditor(BookmarkEditFragment owner, String rowId) {
        this.owner = owner;
        activity = owner.mainActivity;
        viewStack = new Stack();
        showTagEditor(rowId);
    }
	
	/**
	 * Card for creating a category (rowId null) or renaming an existing one, built the same way as
	 * the tag editor.
	 */
	private void showCategoryEditor(String rowId) {
		if (currentView != null)
			currentView.setVisibility(View.GONE);
		
		viewStack.push(currentView);
		
		currentView = LayoutInflater.from(getContext()).inflate(R.layout.pop_up_view_bnh_edit_card, this, false);
		
		addView(currentView);
		refreshBelow(below);
		
		View cancel = (Button)currentView.findViewById(R.id.pop_up_view_edit_card_cancel);
		View done = (Button)currentView.findViewById(R.id.pop_up_view_edit_card_done);
		final EditText name = (EditText)currentView.findViewById(R.id.pop_up_view_edit_card_name);
		
		final Category existingCategory;
		if (rowId != null) {
			String selection = "_id = ?";
			String[] selectionArgs = { rowId };
		    Cursor cursor = getContext().getContentResolver().query(DB_Bnh.BnhTable.CATEGORY.getUri(), null, selection, selectionArgs, null);
		    if (cursor != null)
		    {
		    	cursor.moveToFirst();
		    	existingCategory = new Category(cursor);
		    	cursor.close();
		    	name.setText(existingCategory.title);
		    }
		    else
		    	existingCategory = null;
		}
		else {
			existingCategory = null;
		}
		
		OnClickListener ocl = new OnClickListener() {	
			@Override
			public void onClick(View v) {
				switch (v.getId())
				{
				case R.id.pop_up_view_edit_card_cancel:
					// A stack of one entry means openCategoryEditor started this card, so cancel
					// closes the whole view.
					if (viewStack.size() == 1) {
						dismissBookmarkView(false);
					}
					else {
						popView();
					}
					break;
				case R.id.pop_up_view_edit_card_done:
					Category category;
					if (existingCategory == null)
						category = BookmarkService.createCategory(activity, name.getText().toString());
					else
						category = BookmarkService.updateCategory(activity, name.getText().toString(), existingCategory);
					
					// The saved category becomes the selection, replacing any previous one.
					selectedCategory = category;
					
					reloadCategories();
					
					if (viewStack.size() == 1) {
						dismissBookmarkView(false);
					}
					else {
						popView();
					}
					
					break;
				}
			}
		};
		
		cancel.setOnClickListener(ocl);
		done.setOnClickListener(ocl);
	}
	
	/**
	 * Entry point for editing a category from BookmarkEditFragment, with owner set first and a
	 * fresh stack.
	 */
	public void openCategoryEditor(BookmarkEditFragment owner, String rowId) {
		this.owner = owner;
		activity = owner.mainActivity;
		viewStack = new Stack();
		showCategoryEditor(rowId);
	}
	
	/**
	 * Card for creating or editing a highlight color: a name, a style chosen by two radio buttons,
	 * and a swatch that opens a color picker.
	 */
	private void showHighlightEditor(final String rowId) {
		if (currentView != null)
			currentView.setVisibility(View.GONE);
		
		viewStack.push(currentView);
		
		currentView = LayoutInflater.from(getContext()).inflate(R.layout.pop_up_view_bnh_edit_highlight_card, this, false);
		
		addView(currentView);
		refreshBelow(below);
		
		View cancel = (Button)currentView.findViewById(R.id.pop_up_view_edit_card_cancel);
		View done = (Button)currentView.findViewById(R.id.pop_up_view_edit_card_done);
		final EditText name = (EditText)currentView.findViewById(R.id.pop_up_view_edit_highlight_card_name);
		final RadioButton highlight = (RadioButton)currentView.findViewById(R.id.pop_up_view_edit_card_highlight);
		final RadioButton underline = (RadioButton)currentView.findViewById(R.id.pop_up_view_edit_card_underline);
		final ImageView colorRect = (ImageView)currentView.findViewById(R.id.pop_up_view_edit_card_color);
		
		final HighlightColor existingHighlightColor;
		if (rowId != null) {
			String selection = "_id = ?";
			String[] selectionArgs = { rowId };
		    Cursor cursor = getContext().getContentResolver().query(DB_Bnh.BnhTable.HIGHLIGHTCOLOR.getUri(), null, selection, selectionArgs, null);
		    if (cursor != null)
		    {
		    	cursor.moveToFirst();
		    	existingHighlightColor = new HighlightColor(cursor);
		    	cursor.close();
		    	name.setText(existingHighlightColor.title);
		    	
		    	// Any stored style other than "underline" is shown as highlight.
		    	boolean isUnderline = AppUtils.nullSafeEquals(existingHighlightColor.style, "underline");
		    	highlight.setChecked(!isUnderline);
		    	underline.setChecked(isUnderline);
		    	
		    	String hex = existingHighlightColor.color;
		    	
				if (!hex.startsWith("#"))
					hex = "#" + hex;
		    	
		    	int hexColor = Color.parseColor(hex);
		    	colorRect.setImageDrawable(new ColorDrawable(hexColor));
		    }
		    else
		    	existingHighlightColor = null;
		}
		else {
			existingHighlightColor = null;
		}
		
		// New colors start with a white swatch, so the swatch always holds a ColorDrawable, which
		// the save and picker code cast it to.
		if (existingHighlightColor == null)
			colorRect.setImageDrawable(new ColorDrawable(Color.WHITE));
		
		OnClickListener ocl = new OnClickListener() {	
			@Override
			public void onClick(View v) {
				switch (v.getId())
				{
				case R.id.pop_up_view_edit_card_cancel:
					// A stack of one entry means openHighlightEditor started this card, so cancel
					// closes the whole view.
					if (viewStack.size() == 1) {
						dismissBookmarkView(false);
					}
					else {
						popView();
					}
					break;
				case R.id.pop_up_view_edit_card_done:
					// The swatch's ARGB value is masked to RGB and written as six uppercase hex
					// digits, e.g. 0xFF3366CC becomes "#3366CC"; alpha is not stored.
					String hexColor = String.format("#%06X", 0xFFFFFF & ((ColorDrawable)colorRect.getDrawable()).getColor());
					String style = underline.isChecked() ? "underline" : "highlight";
					HighlightColor color;
					if (existingHighlightColor == null)
						color = BookmarkService.createHighlightColor(activity, name.getText().toString(), style, hexColor);
					else
						color = BookmarkService.updateHighlightColor(activity, name.getText().toString(), style, hexColor, existingHighlightColor);
					
					// The saved color becomes the selection, and reloadHighlightColors refreshes
					// the grid and the picker if they exist.
					selectedHighlight = color;
					
					reloadHighlightColors();
					
					if (viewStack.size() == 1) {
						dismissBookmarkView(false);
					}
					else {
						popView();
					}
					
					break;
				}
			}
		};
		
		cancel.setOnClickListener(ocl);
		done.setOnClickListener(ocl);
		
		// Tapping the swatch opens ColorPickerDialog at the current color; each change replaces
		// the swatch drawable, which is read again on save.
		colorRect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int color = ((ColorDrawable)colorRect.getDrawable()).getColor();
				ColorPickerDialog picker = new ColorPickerDialog(getContext(), color);
				picker.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
					
					@Override
					public void onColorChanged(int color) {
						colorRect.setImageDrawable(new ColorDrawable(color));
					}
				});
				
				picker.show();
			}
		});
	}
	
	/**
	 * Entry point for editing a highlight color from BookmarkEditFragment, with owner set first
	 * and a fresh stack.
	 */
	public void openHighlightEditor(BookmarkEditFragment owner, String rowId) {
		this.owner = owner;
		activity = owner.mainActivity;
		viewStack = new Stack();
		showHighlightEditor(rowId);
	}
	
	/**
	 * Opens the full highlight color list, which can be reordered by dragging in edit mode, on top
	 * of the bookmark card.
	 */
	private void showHighlightPicker() {
		if (currentView != null)
			currentView.setVisibility(View.GONE);
		
		viewStack.push(currentView);
		editing = false;
		
		currentView = LayoutInflater.from(getContext()).inflate(R.layout.pop_up_view_bnh_flat_order_card, this, false);
		
		addView(currentView);
		refreshBelow(below);
		
		View cancel = (Button)currentView.findViewById(R.id.pop_up_view_edit_card_cancel);
		final Button edit = (Button)currentView.findViewById(R.id.pop_up_view_tag_picker_card_edit);
		DragNDropListView listView = (DragNDropListView)currentView.findViewById(R.id.pop_up_view_highlight_picker_card_list);
		
		if (owner != null)
			listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		OnClickListener ocl = new OnClickListener() {	
			private void toggleEditMode() {
				editing = !editing;
				
				if (editing)
					edit.setText(2131886320);
				else
					edit.setText(2131886329);
				
				reloadHighlightColors();
			}
			
			@Override
			public void onClick(View v) {
				switch (v.getId())
				{
				case R.id.pop_up_view_edit_card_cancel:
					popView();
					break;
				case R.id.pop_up_view_tag_picker_card_edit:
					toggleEditMode();
					break;
				}
			}
		};
		
		cancel.setOnClickListener(ocl);
		edit.setOnClickListener(ocl);
		
		// The adapter receives the drag handle id so DragNDropListView can start drags from that
		// view.
		highlightColorAdapter = new HighlightColorAdapter(activity, R.layout.pop_up_view_bnh_flat_list_item, highlightColors, R.id.pop_up_view_reorder_flat_list_item_dragButton);
		listView.setDragNDropAdapter(highlightColorAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view,
					int position, long id) {
				if (editing)
					return;
				
				// The last row outside edit mode is the add row, which opens an empty highlight
				// editor.
				if (position == highlightColorAdapter.getCount() - 1) {
					showHighlightEditor(null);
				}
				else {
					// Choosing a color redraws the bookmark card's grid, so colorGridAdapter must
					// already exist; it is created with the grid in showBookmarkEditor, whose last
					// cell opens this picker.
					selectedHighlight = highlightColors.get(position);
					colorGridAdapter.notifyDataSetInvalidated();
					
					popView();
				}
			}});
		
		listView.setOnItemDragNDropListener(new DragNDropListView.OnItemDragNDropListener() {
			@Override
			public void onItemDrop(DragNDropListView parent, View view,
					int startPosition, int endPosition, long id) {
				// After a drop, every color's sort_order is rewritten in one UPDATE with a CASE
				// for each _id, e.g. order {1, 0} sets the row of highlightColors[1] to 0 and the
				// row of highlightColors[0] to 1. Rows are flagged with sync_status = 1 before
				// WebApi.syncAll runs.
				int[] order = highlightColorAdapter.getOrder();
				
				String sql = "UPDATE highlightcolor SET sync_status = 1, sort_order = CASE ";

				// Drag handles appear only in edit mode, where getCount equals
				// highlightColors.size(), so the loop covers each color once.
				for (int i = 0; i < highlightColorAdapter.getCount(); i++) {
					int index = order[i];
					HighlightColor color = highlightColors.get(index);
					color.sortOrder = Integer.toString(i);
					sql = sql + String.format("WHEN _id=%d THEN %s ", color.rowId, color.sortOrder);
				}

				sql = sql + "END WHERE is_active = 1";

				// The SQL goes through a query call on the raw query URI, with the statement
				// passed as the selection argument.
				activity.getContentResolver().query(DB_Bnh.RAW_QUERY_URI, null, sql, null, null);
				WebApi.syncAll(activity);
			}
			
			@Override
			public void onItemDrag(DragNDropListView parent, View view,
					int position, long id) {
			}
			
			@Override
			public void onItemMoved(DragNDropListView parent, View view,
					int startPosition, int endPosition, long id) {
				// Redraws the rows while an item moves so the list follows the adapter's current
				// order.
				highlightColorAdapter.notifyDataSetInvalidated();
			}
		});
	}
	
	/**
	 * Replaces the category list with the active rows and refreshes the category adapter if one
	 * exists; an empty or null cursor leaves an empty list.
	 */
	private void reloadCategories() {
		categories = new ArrayList<Category>();
		Cursor cursor = getContext().getContentResolver().query(DB_Bnh.BnhTable.CATEGORY.getUri(), null, "is_active = 1", null, null);
		
		if (cursor != null) {
			while (cursor.moveToNext()) {
				categories.add(new Category(cursor));
			}
		
			cursor.close();
		}
		
		if (categoryAdapter != null)
			categoryAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Reloads active highlight colors sorted by sort_order, the column the drag-and-drop update
	 * writes, and refreshes both color adapters.
	 */
	private void reloadHighlightColors() {
		highlightColors = new ArrayList<HighlightColor>();
		Cursor cursor = getContext().getContentResolver().query(DB_Bnh.BnhTable.HIGHLIGHTCOLOR.getUri(), null, "is_active = 1", null, "sort_order");
		
		if (cursor != null) {
			while (cursor.moveToNext()) {
				highlightColors.add(new HighlightColor(cursor));
			}
			
			cursor.close();
		}
		
		if (colorGridAdapter != null)
			colorGridAdapter.notifyDataSetChanged();
		
		if (highlightColorAdapter != null)
			highlightColorAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Loads every icon row, with no active filter, for the icon picker and the bookmark card's
	 * icon button.
	 */
	private void reloadIcons() {
		icons = new ArrayList<IconRecord>();
		Cursor cursor = getContext().getContentResolver().query(DB_Bnh.BnhTable.ICON.getUri(), null, null, null, null);
		
		if (cursor != null) {
			while (cursor.moveToNext()) {
				icons.add(new IconRecord(cursor));
			}
		
			cursor.close();
		}
		
		if (iconAdapter != null)
			iconAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Replaces the tag list with the active rows; the tag adapter reads the field, so notifying it
	 * is enough.
	 */
	private void reloadTags() {
		tags = new ArrayList<Tag>();
		Cursor cursor = getContext().getContentResolver().query(DB_Bnh.BnhTable.TAG.getUri(), null, "is_active = 1", null, null);
		
		if (cursor != null) {
			while (cursor.moveToNext()) {
				tags.add(new Tag(cursor));
			}
		
			cursor.close();
		}
		
		if (tagAdapter != null)
			tagAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Reads the text fields from currentView, so it must run while the bookmark card is on top.
	 * The ..._edit_note field supplies bodyText and the ..._edit_text field, which not every card
	 * has, supplies noteText or null.
	 */
	private void saveBookmark() {
		String bodyText = ((EditText)currentView.findViewById(R.id.pop_up_view_bookmark_edit_note)).getText().toString();
		String noteText = currentView.findViewById(R.id.pop_up_view_bookmark_edit_text) != null ? ((EditText)currentView.findViewById(R.id.pop_up_view_bookmark_edit_text)).getText().toString() : null;
		
		// Every selection made in the pickers is passed along with the location fields; a null
		// bookmarkRowId leaves BookmarkService to decide between creating and updating.
		BookmarkService.saveBookmark(activity, bookmarkRowId, sectionName, pageRange, displayMode, bookmarkType, bookmarkNote, bookmarkUrl, locationLabel, 
				selectedHighlight, selectedCategory, selectedTagIds, selectedIcon, bodyText, noteText, bookmark, bookmarkHost, true);
		
		dismissBookmarkView(true);
	}
	
	/**
	 * An embedded view hands control back to the owner fragment; a standalone one asks the reader
	 * fragment to close this pop-up, passing the bookmark origin and the flag.
	 */
	private void dismissBookmarkView(boolean saveChanges) {
        if (owner != null)
        {
            owner.isBackHandled();
        }
        else
        {
            bookmarkHost.closePopUp(bookmarkUrl, this, saveChanges);
        }
	}

    /**
     * Arrow placement applies only to the standalone pop-up; the arrow views are taken from the
     * current card before the base class positions them.
     */
    @Override
    public void setBelow(boolean flag)
    {
        if (owner == null)
        {
            if (currentView != null) {
                leftArrow = currentView.findViewById(R.id.pop_up_view_bnh_card_arrow_left);
                rightArrow = currentView.findViewById(R.id.pop_up_view_bnh_card_arrow_right);
            }

            super.setBelow(flag);
        }
    }

    /**
     * Opens a stored bookmark for editing from BookmarkEditFragment: copies the record's fields
     * and selections, loads its tag links and shows the editor with delete enabled and no citation
     * reformatting. bookId is not set here.
     */
    public void openSavedBookmark(MainActivity activity, final BookmarkEditFragment owner, final BookmarkRecord bookmark)
    {
        this.bookmark = bookmark;
        this.activity = activity;
        this.owner = owner;

        final String bookmarkType = bookmark.recordType;

        bookmarkRowId = bookmark.rowId;
        sectionName = bookmark.pageId;
        pageRange = bookmark.location;
        displayMode = bookmark.bookmarkType;
        this.bookmarkType = bookmarkType;
        bookmarkNote = bookmark.title;
        bookmarkUrl = bookmark.origin;
        locationLabel = bookmark.subtitle;
        // Color and category are looked up from the record and can be null when it has none.
        selectedHighlight = bookmark.getHighlightColor(getContext());
        selectedCategory = bookmark.getCategory(getContext());

        // Get note and body text
        String note = bookmark.note;
        String text = bookmark.citation;

        // Get icon
        if (bookmark.iconKey != null)
            selectedIcon = bookmark.iconKey;

        // Get tags
        String tagSelection = "bookmark_id = ?";
        String[] tagSelectionArgs = { bookmark.bookmarkId };
        Cursor tagsCursor = getContext().getContentResolver().query(DB_Bnh.BnhTable.BOOKMARK_TAGS.getUri(), null, tagSelection, tagSelectionArgs, null);

        selectedTagIds = new ArrayList<String>();

        if (tagsCursor != null)
        {
            while (tagsCursor.moveToNext())
            {
                // Tag links are read by bookmark_id and keep only the tag_id column, matching the
                // tagId values the tag picker checks.
                selectedTagIds.add(tagsCursor.getString(tagsCursor.getColumnIndexOrThrow("tag_id")));
            }

            tagsCursor.close();
        }

        showBookmarkEditor(bookmarkType, text, note, true, false, null, null, null);
    }
	
	/**
	 * Builds the bookmark card for record type "H", "N" or "B". Lists and citation text are
	 * prepared in a background task, and the result step fills the fields and wires the buttons.
	 * The card's optional views (grid, icon button, indicator, note field) are looked up and used
	 * only when that layout has them.
	 */
	private void showBookmarkEditor(String bookmarkType, final String text, final String noteText, final boolean deleteMode, final boolean displayCitation, final Runnable afterLayout, final String book_number, final String citation_text)
	{
        if (currentView != null)
        {
            // Any card stack left from an earlier edit is removed from the layout before the new
            // card is added.
            removeAllViews();
        }

		switch (bookmarkType) {
			case "H":
				currentView = LayoutInflater.from(getContext()).inflate(R.layout.pop_up_view_bnh_edit_highlight_note_card, this, false);
				break;
			case "N":
				currentView = LayoutInflater.from(getContext()).inflate(R.layout.pop_up_view_bnh_edit_note_card, this, false);
				break;
			case "B":
				currentView = LayoutInflater.from(getContext()).inflate(R.layout.pop_up_view_bnh_edit_bookmark_card, this, false);
				break;
			default:
				break;
		}

        // With no matching layout and no earlier card held, the error is reported and nothing is
        // shown.
        if (currentView == null) {
            AppLog.reportErrorQuiet("Null currentView, bookmarkType = " + bookmarkType, true);
            return;
        }

		addView(currentView);
		// afterLayout is stored so refreshBelow can rerun it on later card changes, and it is
		// posted now to run after this layout pass.
		this.afterLayout = afterLayout;
		
		if (afterLayout != null)
			post(afterLayout);

        final AutoImageButton ib = (AutoImageButton)currentView.findViewById(R.id.pop_up_view_bookmark_anchor_icon);
        // The pullout is also stored in contentView for the base class, and is made visible only
        // once the task has filled it.
        final View pullout = contentView = currentView.findViewById(R.id.pop_up_view_bookmark_edit_pullout);

        // Embedded in the owner fragment, the card opens collapsed and its anchor button is
        // hidden.
        if (owner != null)
        {
            expand(false);

            if (ib != null)
                ib.setVisibility(View.GONE);
        }

		new PriorityAsyncTask<Void, Void, Void>() {
			private View editView;
			private EditText textView;
			private EditText noteTextView;
			private Button save;
			private Button cancel;
			private GridView colorGrid;
			private AutoImageButton delete;
			private AutoImageButton categories;
			private AutoImageButton tags;
            private TextView bookIndicator;
			private String citationText;
			private String bodyText;
			
			// Model
			@Override
			protected Void doInBackground(Void... params) {
                editView = currentView.findViewById(R.id.pop_up_view_bookmark_edit_view);
				cancel = (Button)currentView.findViewById(R.id.pop_up_view_bookmark_cancel);
				save = (Button)currentView.findViewById(R.id.pop_up_view_bookmark_save);
				textView = (EditText)currentView.findViewById(R.id.pop_up_view_bookmark_edit_note);
				colorGrid = (GridView)currentView.findViewById(R.id.pop_up_view_bookmark_colors);
				delete = (AutoImageButton)currentView.findViewById(R.id.pop_up_view_bookmark_delete);
				categories = (AutoImageButton)currentView.findViewById(R.id.pop_up_view_bookmark_select_category);
				tags = (AutoImageButton)currentView.findViewById(R.id.pop_up_view_bookmark_select_tags);
				noteTextView = (EditText)currentView.findViewById(R.id.pop_up_view_bookmark_edit_text);
				bookIndicator = (TextView)currentView.findViewById(R.id.pop_up_view_bookmark_edit_book_indicator);
                iconButton = (AutoImageButton)currentView.findViewById(R.id.pop_up_view_bookmark_select_icon);
				
				// Each bookmark card starts a fresh stack, so pickers opened from it return to
				// this card.
				viewStack = new Stack();
				
				bodyText = text;
				
				// New bookmarks replace the body with a citation built from book_number and
				// citation_text; both branches format it the same way.
				if (displayCitation)
				{
                    if (AppUtils.nullSafeEquals(displayMode, "single"))
                        bodyText = ContentHelper.formatCitation(bookmarkHost, activity, book_number, citation_text, sectionName, bookId, pageRange, displayMode, locationLabel, true);
                    else
                        bodyText = ContentHelper.formatCitation(bookmarkHost, activity, book_number, citation_text, sectionName, bookId, pageRange, displayMode, locationLabel, true);
				}

				if (bookIndicator != null) {
                    if (AppUtils.nullSafeEquals(displayMode, "single"))
                        citationText = ContentHelper.formatCitation(bookmarkHost, activity, pageRange, pageRange, sectionName, bookId, pageRange, displayMode, locationLabel, false);
                    else
                    {
                        // Outside "single" mode pageRange is split at the colon, e.g. "3:7" gives
                        // "3" and "7"; a value without a colon would leave no range[1].
                        String[] range = pageRange.split(":");
                        citationText = ContentHelper.formatCitation(bookmarkHost, activity, range[0], range[1], sectionName, bookId, pageRange, displayMode, locationLabel, false);
                    }
				}
				
				reloadCategories();
				reloadTags();
				
				// Highlight colors and the grid adapter are prepared only when the card has a
				// color grid, so colorGridAdapter stays null on cards without one.
				if (colorGrid != null) {
					reloadHighlightColors();
					colorGridAdapter = new ColorGridAdapter();
				}
				
                if (iconButton != null)
                    reloadIcons();

				return null; 
			}
			
			// View
			@Override
			protected void onResult(Void result) {
				textView.setText(bodyText);
				
				if (deleteMode)
					delete.setVisibility(View.VISIBLE);
				else
					delete.setVisibility(View.GONE);
				
				if (bookIndicator != null) {
                    // The book indicator is hidden, along with a ScrollView that wraps it, when
                    // the body text already contains the citation, so the citation is not shown
                    // twice.
                    boolean noteInBody = (bodyText != null && citationText != null && bodyText.contains(citationText));
                    if (noteInBody)
                    {
                        bookIndicator.setVisibility(View.GONE);
                        if (bookIndicator.getParent() instanceof ScrollView)
                            ((ScrollView)bookIndicator.getParent()).setVisibility(View.GONE);
                    }
                    else
                    {
                        bookIndicator.setVisibility(View.VISIBLE);
                        if (bookIndicator.getParent() instanceof ScrollView)
                            ((ScrollView)bookIndicator.getParent()).setVisibility(View.VISIBLE);
					    bookIndicator.setText(citationText);
                    }
				}
				
				if (noteTextView != null)
					noteTextView.setText(noteText == null ? "" : noteText);
				
				if (colorGrid != null) {
					colorGrid.setAdapter(colorGridAdapter);
					colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView parent, View view,
								int position, long id) {
							// The last grid cell opens the full highlight picker; any other cell
							// selects its color and redraws the grid.
							if (position == colorGridAdapter.getCount() - 1) {
								showHighlightPicker();
							}
							else {
								selectedHighlight = highlightColors.get(position);
								colorGridAdapter.notifyDataSetInvalidated();
							}
						}});
				}
				
				OnClickListener ocl = new OnClickListener() {	
					@Override
					public void onClick(View v) {
						switch (v.getId())
						{
						case R.id.pop_up_view_bookmark_cancel:
							// Cancel closes the pop-up without saving and passes true to the close
							// call.
							dismissBookmarkView(true);
							break;
						case R.id.pop_up_view_bookmark_save:
							saveBookmark();
							break;
						case R.id.pop_up_view_bookmark_delete:
							// Deleting removes the stored row by bookmarkRowId and then closes the
							// pop-up; the delete button is visible only in delete mode.
							BookmarkService.deleteBookmark(activity, bookmarkRowId, bookmarkHost, bookmarkUrl, true);
							dismissBookmarkView(true);
							break;
						case R.id.pop_up_view_bookmark_select_category:
							showCategoryPicker();
							break;
						case R.id.pop_up_view_bookmark_select_tags:
							showTagPicker();
							break;
                        case R.id.pop_up_view_bookmark_select_icon:
                            showIconPicker();
                            break;
						case R.id.pop_up_view_edit_card_cancel:
							popView();
							break;
						// The anchor button toggles the pullout between expanded and collapsed and
						// swaps between a filled and an outlined pencil image to match.
						case R.id.pop_up_view_bookmark_anchor_icon:
                            if (expanded)
                            {
                                collapse();

                                if (ib != null)
                                    ib.setImageResource(R.drawable.ic_pencil_gray_26dp);
                            }
                            else
                            {
                                expand(true);

                                if (ib != null)
                                    ib.setImageResource(R.drawable.ic_pencil_fill_gray_26dp);
                            }

                            break;
						}
					}				
				};
				
				save.setOnClickListener(ocl);
				cancel.setOnClickListener(ocl);
				categories.setOnClickListener(ocl);
				delete.setOnClickListener(ocl);
				tags.setOnClickListener(ocl);

                if (ib != null)
                    ib.setOnClickListener(ocl);

                if (iconButton != null)
                {
                    iconButton.setOnClickListener(ocl);
                    
                    // With no stored icon, the first loaded icon becomes the default, and the
                    // button shows the drawable whose key matches the selection.
                    if (selectedIcon == null && icons.size() > 0)
                        selectedIcon = icons.get(0).iconKey;

                    for (IconRecord icon : icons)
                    {
                        if (AppUtils.nullSafeEquals(icon.iconKey, selectedIcon))
                        {
                            int resId = getResources().getIdentifier(icon.resourceName, "drawable", getContext().getPackageName());
                            iconButton.setImageResource(resId);
                            break;
                        }
                    }
                }

				pullout.setVisibility(View.VISIBLE);

                // The pullout is shown while editView stays hidden; afterLayout is posted again
                // because the card's size changes once it is filled.
                editView.setVisibility(View.GONE);

                if (afterLayout != null)
                    post(afterLayout);
			}
		}.executeUrgent(new Void[]{null});
	}

    /**
     * Repositions the pop-up's arrows for the current card and reruns afterLayout both now and
     * after the next layout pass; it does nothing while arrows are hidden, and any exception is
     * logged rather than thrown.
     */
    public void refreshBelow(boolean flag)
    {
        try
        {
            if (arrowsHidden)
                return;

            setBelow(flag);

            if (afterLayout != null)
            {
                afterLayout.run();
                post(afterLayout);
            }
        }
        catch (Exception ex)
        {
            AppLog.logException(ex);
        }
    }

    /**
     * Every card added here is sized through its pullout or, failing that, its content area, so
     * each inflated card must contain one of those two ids.
     */
    @Override
    public void addView(View child)
    {
        super.addView(child);

        View target = child.findViewById(R.id.pop_up_view_bookmark_edit_pullout);
        if (target == null)
            target = child.findViewById(R.id.pop_up_view_bnh_card_content_area);

        ViewGroup.LayoutParams params = target.getLayoutParams();

        // Embedded cards fill the owner and are made draggable; standalone cards take the fixed
        // pop-up width and wrap their height.
        if (owner != null)
        {
            setDraggableView(true, null);

            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            target.setLayoutParams(params);
        }
        else
        {
            // A clickable card consumes touches so they do not fall through to views behind the
            // pop-up.
            child.setClickable(true);

            params.width = getResources().getDimensionPixelSize(R.dimen.pop_up_view_width);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            target.setLayoutParams(params);
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
    {
        try
        {
            // A size change moves the anchor geometry, so the arrows are placed again before the
            // base class handles the change.
            refreshBelow(below);
        }
        catch (Exception ex)
        {
            AppLog.logException(ex);
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Releases the base view, removes all cards and drops every reference held here; an open
     * method must run again before the view can be used.
     */
    @Override
    public void release() {
        super.release();
        
        try
        {
        	removeAllViews();
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }

        categories = null;
        selectedCategory = null;
        tags = null;
        selectedTagIds = null;
        icons = null;
        selectedIcon = null;
        highlightColors = null;
        selectedHighlight = null;
        bookmarkHost = null;
        sectionName = null;
        pageRange = null;
        displayMode = null;
        bookmarkType = null;
        bookmarkNote = null;
        bookId = null;
        bookmarkUrl = null;
        locationLabel = null;
        bookmarkRowId = null;
        currentView = null;
        viewStack = null;
        highlightColorAdapter = null;
        categoryAdapter = null;
        tagAdapter = null;
        iconAdapter = null;
        colorGridAdapter = null;
        iconButton = null;
        owner = null;
        bookmark = null;
        afterLayout = null;
    }
	
	/**
	 * Removes the top card and shows the one beneath it, returning false when the stack is empty
	 * or holds only a null entry pushed at the start.
	 */
	public boolean popView() {
		if (currentView != null) {
			removeView(currentView);
		}
		
		currentView = null;
		
		if (viewStack.size() > 0)
			currentView = (View) viewStack.pop();
		
		if (currentView != null) {
			currentView.setVisibility(View.VISIBLE);
			refreshBelow(below);

            View target = null;

            // The drag handle id is chosen by searching the whole pop-up, then taken from the
            // restored card.
            if (findViewById(R.id.pop_up_view_bookmark_edit_anchor_icon) != null)
                target = currentView.findViewById(R.id.pop_up_view_bookmark_edit_anchor_icon);
            else
                target = currentView.findViewById(R.id.pop_up_view_edit_card_anchor_icon);

			setDraggableView(true, target);
			
			return true;
		}
		else {
			return false;
		}
	}
    
    /**
     * Opens the editor from the reader: an existing bookmark (newBookmark false and a record
     * given) loads its stored fields, selections and tags and allows deletion; otherwise the
     * arguments describe a new bookmark with empty selections and a body built from the citation.
     */
    public void openBookmark(MainActivity activity,
            final ReaderFragment targetFragment, final String sectionName, final String book_number, final String citation_text, final String pageRange,
            final String displayMode, final String bookmarkUrl, final String bookmarkType, final String note, final String bookId,
            final String locationLabel, final BookmarkRecord bookmark, final boolean newBookmark, PageListener pageListener, final Runnable afterLayout)
    {
    	// Arrows are unhidden first, since refreshBelow does nothing while they are hidden.
    	setArrowsHidden(false);
		
        this.activity = activity;
        bookmarkHost = targetFragment;
        this.pageListener = pageListener;
        
        String noteText = null;
        String bodyText = null;
        boolean deleteMode = false;
        boolean displayCitation = true;
        
        if (!newBookmark && bookmark != null) {
            bookmarkRowId = bookmark.rowId;
            this.sectionName = bookmark.pageId;
            this.pageRange = bookmark.location;
            this.displayMode = bookmark.bookmarkType;
            this.bookmarkType = bookmark.recordType;
            this.bookmarkNote = bookmark.title;
            // bookId comes from the argument even for a stored record, since the record's fields
            // copied here do not include it.
            this.bookId = bookId;
            this.bookmarkUrl = bookmark.origin;
            this.locationLabel = bookmark.subtitle;
            selectedHighlight = bookmark.getHighlightColor(getContext());
            selectedCategory = bookmark.getCategory(getContext());
            
            // Get note and body text
            noteText = bookmark.note;
            bodyText = bookmark.citation;
            
            // Get icon
            if (bookmark.iconKey != null)
                selectedIcon = bookmark.iconKey;
            
            // Get tags
            String selection = "bookmark_id = ?";
            String[] selectionArgs = { bookmark.bookmarkId };
            Cursor cursor = getContext().getContentResolver().query(DB_Bnh.BnhTable.BOOKMARK_TAGS.getUri(), null, selection, selectionArgs, null);
            selectedTagIds = new ArrayList<String>();
            
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    selectedTagIds.add(cursor.getString(cursor.getColumnIndexOrThrow("tag_id")));
                }
                
                cursor.close();
            }
            
            // Show delete button
            deleteMode = true;
            
            // Don't need to show book and citation
            displayCitation = false;
        }
        else {
            bookmarkRowId = null;
            this.sectionName = sectionName;
            this.pageRange = pageRange;
            this.displayMode = displayMode;
            this.bookmarkType = bookmarkType;
            this.bookmarkNote = note;
            this.bookId = bookId;
            this.bookmarkUrl = bookmarkUrl;
            this.locationLabel = locationLabel;
            // A new bookmark starts with no category, color, icon or tags; the color grid later
            // adopts its first color as the default.
            selectedCategory = null;
            selectedHighlight = null;
            selectedIcon = null;
            selectedTagIds = new ArrayList<String>();
        }
        
        // bodyText and noteText are still null for a new bookmark, so the body comes from the
        // formatted citation.
        showBookmarkEditor(this.bookmarkType, bodyText, noteText, deleteMode, displayCitation, afterLayout, book_number, citation_text);
    }
}
