/*
 * Hosts a PopUpBNHView inside the layout's holder and, depending on the arguments, uses it either
 * as a highlight-colour, tag or category editor or to show one saved bookmark read from the
 * bookmark table by _id. onCreateManagedView creates popUpView, and onRestoreManagedState relies
 * on it, so the view must be created first. Back presses go to the pop-up view first and reach the
 * base fragment only when it has nothing left to pop. Save opens the loaded bookmark in the main
 * activity and closes the sidebar.
 */
package com.dormedex.digitallibrary;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import app.model2.BookmarkRecord;
import com.dormedex.digitallibrary.db.DB_Bnh;
import com.zenrirex.app.managed.CustomManagedFragment;
import com.zenrirex.widget.AutoImageButton;

public class BookmarkEditFragment extends AppFragment2 {
    private Button backButton;
    private AutoImageButton saveButton;
    private PopUpBNHView popUpView;
    private BookmarkRecord bookmark;
    private LinearLayout popUpContainer;

    /**
     * Handles both toolbar buttons; any other view id is ignored.
     */
    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch(view.getId()) {
                case R.id.back_button:
                    isBackHandled();
                    break;
                case R.id.save_button:
                    // The save button is hidden in every editor branch and when no row is found,
                    // so it stays visible only after loadBookmark has set bookmark.
                    mainActivity.openBookmark(bookmark, true);
                    mainActivity.closeSidebar();
                    break;
            }
        }
    }

    private void loadBookmark(){
        // Only reached when none of the editor arguments is set.
        String bookmarkId = getArguments().getString("ARG_KEY_BOOKMARK_ID");
        String selection = "_id = ?";
        String[] selectionArgs = { bookmarkId };
        Cursor c = mainActivity.getContentResolver().query(DB_Bnh.BnhTable.BOOKMARK.getUri(), null, selection, selectionArgs, null);
        // The _id match is expected to return exactly one row; with no row, nothing is opened
        // and the save button is hidden.
        if (!c.moveToFirst()) {
            c.close();
            saveButton.setVisibility(View.GONE);
            return;
        }
        bookmark = new BookmarkRecord(c);
        c.close();

        popUpView.openSavedBookmark(mainActivity, this, bookmark);
    }

    //Lets the pop-up view go back one level before the fragment itself is closed.
    @Override
    public boolean isBackHandled(){
        // popView returning true means the pop-up view stepped back within itself, so the fragment
        // stays open.
        if(popUpView.popView())
            return true;
        return super.isBackHandled();
    }


    @Override
    protected void onRestoreManagedState(
            Bundle savedInstanceState, CustomManagedFragment.StateFlags changedFlags) {
        super.onRestoreManagedState(savedInstanceState, changedFlags);

        // Both buttons come from popup_bnh, which onCreateManagedView has already inflated.
        backButton = (Button)findViewByIdSafe(R.id.back_button);
        saveButton = (AutoImageButton)findViewByIdSafe(R.id.save_button);

        ButtonClickListener buttonListener = new ButtonClickListener();
        backButton.setOnClickListener(buttonListener);
        saveButton.setOnClickListener(buttonListener);

        ///args: ARG_KEY_FOR_NEW_HIGHLIGHT_COLOR, ARG_KEY_EDIT_HIGHLIGHT_COLOR_ID, ARG_KEY_FOR_NEW_TAG, ARG_KEY_EDIT_TAG_ID, ARG_KEY_FOR_NEW_CAT, ARG_KEY_EDIT_CAT_ID
        if(getArguments().getBoolean("ARG_KEY_FOR_NEW_HIGHLIGHT_COLOR")){
            saveButton.setVisibility(View.GONE);
            popUpView.openHighlightEditor(this, getArguments().getString("ARG_KEY_EDIT_HIGHLIGHT_COLOR_ID"));
        }
        else if(getArguments().getBoolean("ARG_KEY_FOR_NEW_TAG")){
            saveButton.setVisibility(View.GONE);
            popUpView.openTagEditor(this, getArguments().getString("ARG_KEY_EDIT_TAG_ID"));
        }
        else if(getArguments().getBoolean("ARG_KEY_FOR_NEW_CAT")){
            saveButton.setVisibility(View.GONE);
            popUpView.openCategoryEditor(this, getArguments().getString("ARG_KEY_EDIT_CAT_ID"));
        }
        else if(getArguments().getString("ARG_KEY_EDIT_HIGHLIGHT_COLOR_ID") != null) {
            saveButton.setVisibility(View.GONE);
            popUpView.openHighlightEditor(this, getArguments().getString("ARG_KEY_EDIT_HIGHLIGHT_COLOR_ID"));
        }
        else if(getArguments().getString("ARG_KEY_EDIT_TAG_ID") != null){
            saveButton.setVisibility(View.GONE);
            popUpView.openTagEditor(this, getArguments().getString("ARG_KEY_EDIT_TAG_ID"));
        }
        else if(getArguments().getString("ARG_KEY_EDIT_CAT_ID") != null){
            saveButton.setVisibility(View.GONE);
            popUpView.openCategoryEditor(this, getArguments().getString("ARG_KEY_EDIT_CAT_ID"));
        }
        else
            loadBookmark();
    }

    @Override
    protected View onCreateManagedView(LayoutInflater inflater,
                                       ViewGroup container, Bundle savedInstanceState) {
        View existingView = inflater.inflate(R.layout.popup_bnh, container, false);

        // popUpView is created here so onRestoreManagedState and loadBookmark can use it.
        popUpView = new PopUpBNHView(this.getActivity());
        popUpContainer = (LinearLayout)existingView.findViewById(R.id.holder);
        popUpContainer.addView(popUpView);

        return existingView;
    }

    @Override
    public String getScreenTitle() {
        return "SidebarBNHPopUpFragment";
    }

    @Override
    public String getScreenName() {
        return "SidebarBNHPopUpFragment";
    }

}
