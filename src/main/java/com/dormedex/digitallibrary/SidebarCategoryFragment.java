/*
 * Shows the active bookmark categories in a sidebar list, followed by one extra row for creating a
 * new category. onRestoreManagedState finds the header views, hooks up the button bar and list
 * listeners, then calls loadCategories, which reads the rows into the shared categories list and
 * installs a fresh CategoryAdapter. The adapter and the click handlers all treat the position just
 * past the last category as the creation row. Tapping a category opens SidebarBookmarkFragment for
 * it, long-press offers a delete that reloads the list, and both the edit button and the creation
 * row open BookmarkEditFragment.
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.data.BookmarkService;
import app.model2.Category;
import com.dormedex.digitallibrary.db.DB_Bnh;
import com.zenrirex.app.managed.CustomManagedFragment;
import com.zenrirex.widget.AutoFitTextView;
import com.zenrirex.widget.AutoImageButton;

import java.util.ArrayList;

public class SidebarCategoryFragment extends AppFragment2 {

    private Button backButton;
    private Button helpButton;

    private ViewGroup buttonBar;
    private AutoFitTextView titleView;

    private ListView categoryList;
    private CategoryAdapter categoryAdapter;

    /**
     * Opened by the help button through mainActivity.openUrl.
     */
    private String categoryUrl = "http://kb.vendor.example/category/114/";

    /**
     * Rebuilt on every loadCategories call; the adapter and the click listeners read it by
     * position, so positions 0 to size-1 map straight to entries here.
     */
    private ArrayList<Category> categories;

    @Override
    protected void onRestoreManagedState(Bundle savedInstanceState, CustomManagedFragment.StateFlags flags) {
        super.onRestoreManagedState(savedInstanceState, flags);

        // Views are looked up here rather than at inflate time, so they are bound again whenever
        // managed state is restored.
        buttonBar = (ViewGroup) findViewByIdSafe(R.id.button_bar);
        backButton = (Button) findViewByIdSafe(R.id.button_back);
        titleView = (AutoFitTextView) findViewByIdSafe(R.id.TitleText);
        helpButton = (Button) findViewByIdSafe(R.id.button_help);
        helpButton.setVisibility(View.VISIBLE);
        findViewByIdSafe(R.id.button_reader_settings).setVisibility(View.GONE);

        // One shared listener covers every Button or ImageButton directly inside the bar and
        // dispatches on the view id, so other children are left without it.
        ButtonClickListener buttonClickListener = new ButtonClickListener();
        for (int i = 0; i < buttonBar.getChildCount(); i++) {
            View view = buttonBar.getChildAt(i);
            if (view instanceof Button || view instanceof ImageButton) {
                view.setOnClickListener(buttonClickListener);
            }
        }

        TextView titleTV = (TextView) findViewByIdSafe(R.id.TitleText);
        titleTV.setText(R.string.app_bnh_categories);

        categoryList = (ListView) findViewByIdSafe(R.id.left_list);
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last row is the "create new category" entry
                Bundle args = new Bundle();
                // With 3 categories the adapter count is 4, so position 3 is the creation row and
                // positions 0 to 2 index categories.
                if (position == categoryAdapter.getCount() - 1) {
                    args.putBoolean("ARG_KEY_FOR_NEW_CAT", true);
                    pushFragmentClass(BookmarkEditFragment.class, args);
                }
                else {
                    // The browse screen gets the category's string categoryId plus its localized
                    // title, not the numeric id used for editing.
                    args.putString("ARG_KEY_CAT", categories.get(position).categoryId);
                    args.putString("ARG_KEY_TITLE", categories.get(position).getLocalizedTitle(mainActivity));
                    pushFragmentClass(SidebarBookmarkFragment.class, args);
                }
            }
        });
        categoryList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The creation row gets no menu, but the long-press is still consumed.
                if (position != categoryAdapter.getCount() - 1) {
                    PopupMenu menu = new PopupMenu(mainActivity, view);
                    menu.getMenu().add(0, 1, 0, R.string.app_delete_confirm_title);
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == 1) {
                                // The position captured at long-press picks the category; after
                                // deletion the list is reloaded from the provider, so positions
                                // are renumbered.
                                String catId = categories.get(position).categoryId;
                                BookmarkService.deleteCategory(mainActivity, catId);
                                loadCategories();
                            }
                            return true;
                        }
                    });
                    menu.show();
                }
                // Returning true consumes the long-press so no item click follows it.
                return true;
            }
        });

        loadCategories();
    }

    private void loadCategories() {
        categories = new ArrayList<>();
        // Only rows with is_active = 1 are read, with no sort order given, so they appear in
        // provider order.
        Cursor cursor = mainActivity.getContentResolver().query(DB_Bnh.BnhTable.CATEGORY.getUri(), null, "is_active = 1", null, null);
        while (cursor.moveToNext()) {
            categories.add(new Category(cursor));
        }
        // The cursor is closed once each row has been copied into a Category.
        cursor.close();
        // A new adapter is set on each reload so the list reflects the rebuilt categories list.
        categoryAdapter = new CategoryAdapter();
        categoryList.setAdapter(categoryAdapter);
    }

    @Override
    protected View onCreateManagedView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, since the returned view is attached by the fragment
        // host.
        View layout = inflater.inflate(R.layout.fragment_sidebar_bnh_categories_list, container, false);
        return layout;
    }

    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                // Back returns to the previous screen; help opens categoryUrl.
                case R.id.button_back: {
                    navigateBack();
                    return;
                }
                case R.id.button_help: {
                    mainActivity.openUrl(categoryUrl);
                }
            }
        }
    }

    private class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One more than the number of categories, to make room for the trailing creation row.
            return categories.size() + 1;
        }

        @Override
        public Category getItem(int position) {
            return categories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every branch below resets visibility, text and
            // listener.
            if (convertView == null) {
                convertView = LayoutInflater.from(mainActivity).inflate(R.layout.list_item_left, parent, false);
            }
            TextView titleTv = (TextView) convertView.findViewById(R.id.title);
            AutoImageButton editBtn = (AutoImageButton) convertView.findViewById(R.id.edit);
            // Rows alternate backgrounds by position: 0 dark, 1 light, 2 dark.
            convertView.setBackgroundResource(position % 2 == 0 ? R.drawable.row_dark : R.drawable.row_light);
            // Keeping the edit button unfocusable lets the row itself still receive list item
            // clicks.
            editBtn.setFocusable(false);
            if (position == getCount() - 1) {
                editBtn.setVisibility(View.GONE);
                // Clears any icon on the title, so the creation row shows text only.
                titleTv.setCompoundDrawables(null, null, null, null);
                titleTv.setText(R.string.app_create_new_bnh_category);
            }
            else {
                final Category category = getItem(position);
                titleTv.setText(category.getLocalizedTitle(mainActivity));
                editBtn.setVisibility(View.VISIBLE);
                editBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle args = new Bundle();
                        // Editing is keyed by the numeric id converted to a string, e.g. id 7
                        // becomes "7".
                        args.putString("ARG_KEY_EDIT_CAT_ID", Integer.toString(category.id.intValue()));
                        pushFragmentClass(BookmarkEditFragment.class, args);
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Title and screen name return the same fixed string.
     */
    @Override
    public String getScreenTitle() {
        return "SidebarBNHCatFragment";
    }

    @Override
    public String getScreenName() {
        return "SidebarBNHCatFragment";
    }
}
