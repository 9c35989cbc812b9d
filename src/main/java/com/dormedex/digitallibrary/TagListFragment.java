/*
 * Shows the active tags (is_active = 1) from the tag table in a list with one extra last row for
 * adding a tag. Tapping a tag row pushes SidebarBookmarkFragment with that tag's id and localized
 * title. Tapping the last row pushes BookmarkEditFragment with the new-tag flag, and a row's edit
 * button pushes it with the tag's id. A long-press on a tag offers delete and then reloads. The
 * tags list is shared by the adapter and all listeners, and loadTags replaces both the list and
 * the adapter.
 */
package com.dormedex.digitallibrary;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.data.BookmarkService;
import app.model2.Tag;
import com.dormedex.digitallibrary.db.DB_Bnh;
import com.zenrirex.app.managed.CustomManagedFragment;
import com.zenrirex.widget.AutoFitTextView;
import com.zenrirex.widget.AutoImageButton;

import java.util.ArrayList;

public class TagListFragment extends AppFragment2{
    private ViewGroup buttonBar;
    private AutoFitTextView titleText;
    private Button closeButton;
    private Button addButton;

    private ListView tagList;
    private TagAdapter adapter;
    private String helpUrl = "http://kb.example/category/115/";
    /**
     * Index i here matches adapter position i. The position equal to tags.size() is the add row.
     */
    private ArrayList<Tag> tags;

    /**
     * Needs tagList assigned first. It rebuilds the list from a fresh query and sets a new
     * adapter, so rows show the database state after a delete.
     */
    private void loadTags(){
        tags = new ArrayList<Tag>();
        //get active tags
        String selection = "is_active = 1";
        Cursor c = mainActivity.getContentResolver().query(DB_Bnh.BnhTable.TAG.getUri(), null, selection, null, null);
        while(c.moveToNext())
            tags.add(new Tag(c));

        c.close();

        adapter = new TagAdapter();
        tagList.setAdapter(adapter);
    }





    @Override
    protected void onRestoreManagedState(
            Bundle savedInstanceState, CustomManagedFragment.StateFlags changedFlags) {
        super.onRestoreManagedState(savedInstanceState, changedFlags);

        buttonBar = (ViewGroup)findViewByIdSafe(R.id.nav_button_bar);
        closeButton = (Button)findViewByIdSafe(R.id.back_button);
        titleText = (AutoFitTextView)findViewByIdSafe(R.id.title_text);
        addButton = (Button)findViewByIdSafe(R.id.tag_add);
        // This screen shows the add button and hides the collection filter from list_with_toolbar.
        addButton.setVisibility(View.VISIBLE);
        findViewByIdSafe(R.id.collection_filter).setVisibility(View.GONE);

        ToolbarClickListener listener = new ToolbarClickListener();
        // Only Button or AutoImageButton children of the bar get the toolbar listener.
        for(int i = 0 ; i < buttonBar.getChildCount() ; i++) {
            View v = buttonBar.getChildAt(i);
            if(v instanceof Button || v instanceof AutoImageButton)
                v.setOnClickListener(listener);
        }

        ((TextView) findViewByIdSafe(R.id.title_text)).setText(R.string.annotations_menu_title_settings);

        //load tag list
        tagList = (ListView)findViewByIdSafe(R.id.tag_list);
        tagList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Bundle args = new Bundle();
                // The add row is the last one. With 3 tags the count is 4, so position 3 opens the
                // new-tag editor and positions 0 to 2 index into tags.
                if(i == adapter.getCount() - 1) {//last row adds a new tag

                    args.putBoolean("ARG_KEY_FOR_NEW_TAG", true);
                    pushFragmentClass(BookmarkEditFragment.class, args);
                }
                else {
                    args.putString("ARG_KEY_TAG", tags.get(i).tagId);
                    args.putString("ARG_KEY_TITLE", tags.get(i).getLocalizedTitle(mainActivity));
                    pushFragmentClass(SidebarBookmarkFragment.class, args);
                }
            }
        });
        tagList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                // A long-press on the add row shows no menu, but returning true still marks the
                // press as consumed.
                if(position == adapter.getCount() - 1)
                    ;
                else {
                    PopupMenu popup = new PopupMenu(mainActivity, view);
                    popup.getMenu().add(0, 1, 0, R.string.highlight_manager_delete);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            if (menuItem.getItemId() == 1) {//delete tag
                                // position was captured when the menu opened, and loadTags then
                                // replaces tags for later presses.
                                Tag tag = tags.get(position);
                                BookmarkService.deleteTag(mainActivity, tag.tagId);
                                loadTags();
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
                return true;
            }
        });


        loadTags();

    }


    @Override
    protected View onCreateManagedView(LayoutInflater inflater,
                                       ViewGroup container, Bundle savedInstanceState) {
        View existingView = inflater.inflate(R.layout.list_with_toolbar, container, false);

        return existingView;
    }

    @Override
    public String getScreenTitle() {
        return "SidebarBNHTagsFragment";
    }

    @Override
    public String getScreenName() {
        return "SidebarBNHTagsFragment";
    }

    private class TagAdapter extends BaseAdapter {

        @Override
        public Tag getItem(int i) {
            return tags.get(i);
        }

        @Override
        public int getCount() {
            // The extra count is the add row, which has no Tag behind it.
            return tags.size() + 1;
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id.
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            // Recycled rows are reused, so every branch below sets the button visibility and text
            // again.
            if (view == null)
                view = LayoutInflater.from(mainActivity).inflate(R.layout.pane_settings_single_row_with_button, viewGroup, false);

            TextView txt = (TextView) view.findViewById(R.id.name_text);
            AutoImageButton button = (AutoImageButton)view.findViewById(R.id.edit_menu_item_button);

            // Even and odd positions alternate between two backgrounds.
            view.setBackgroundResource(position%2 == 0 ? R.drawable.applegray_background_1 : R.drawable.bg_listitem_flipper);
            // A focusable button inside a list row would take focus and stop the ListView's item
            // clicks from firing.
            button.setFocusable(false);

            if(position == getCount()  - 1){
                button.setVisibility(View.GONE);
                // Clears any drawables on the text view, which may be a recycled row, for the add
                // row.
                txt.setCompoundDrawables(null, null, null, null);
                txt.setText(R.string.bnh_popup_tag_add);
            }
            else {
                final Tag tag = getItem(position);
                txt.setText(tag.getLocalizedTitle(mainActivity));
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle args = new Bundle();
                        // The edit button passes the numeric id as a string, while a row tap
                        // passes tagId.
                        args.putString("ARG_KEY_EDIT_TAG_ID", Integer.toString(tag.id));
                        pushFragmentClass(BookmarkEditFragment.class, args);
                    }
                });
            }

            return view;
        }
    }





    private class ToolbarClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.back_button:
                    navigateBack();
                    break;
                case R.id.tag_add:
                    // The tag_add button opens the page stored in helpUrl, not a tag editor.
                    mainActivity.openUrl(helpUrl);
                    break;
            }
        }
    }






}
