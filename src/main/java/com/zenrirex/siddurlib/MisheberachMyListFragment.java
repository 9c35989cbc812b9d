/*
 * Shows the user's own misheberach records, meaning the local rows not marked deleted. The list is
 * queried off the main thread while the progress bar, the list and the empty-results card are
 * switched on and off. A tap opens the record for editing; a long press offers edit or delete.
 * Delete is soft: it saves locally, reloads the list and pushes the record when it has a guid.
 * Export runs a fresh query in the background to build styled text, then opens an email. The
 * cursor field backs both the adapter and the click handlers; it is replaced on each load and
 * closed in onDestroy.
 */
package com.zenrirex.siddurlib;

import app.sync.HttpRequest;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.cursoradapter.widget.CursorAdapter;

import app.db.ModelDbHelper;
import app.db.BaseModel;
import app.model.PersonRecord;
import app.dramebex.DramebexTable;
import app.sync.CloudSync;
import com.zenrirex.app.managed.CustomManagedFragment;
import R.DateFormats;
import R.AppLog;
import R.IntentUtils;
import R.StyledTextBuilder;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;

public class MisheberachMyListFragment extends BaseScreenFragment {
    private ProgressBar progressBar;
    private CardView noResultsCard;
    private TextView overlayText;
    private ListView listView;
    /**
     * Shared by the adapter and the click handlers, which move it to the clicked row. It is null
     * until the first load succeeds; each new load closes the previous one.
     */
    private Cursor cursor;

    /**
     * Runs off the main thread and walks a cursor of its own, so the list's cursor is not moved.
     */
    private StyledTextBuilder buildExportText() {
        StyledTextBuilder sb = new StyledTextBuilder();
        Cursor cursor = queryMyList();

        // With two rows the text is built as: header, blank line, name1, name2, blank line, the
        // "brought to you by" line, then the web address.
        sb.appendBold(getString(AppResources.StringIds.the_misheberach_list_is_as_follows_)).appendNewline();

        if (cursor != null && cursor.getCount() > 0) {
            // Goes to position -1 so the first moveToNext lands on row 0.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                PersonRecord item = (PersonRecord) BaseModel.fromCursor(PersonRecord.class, cursor);
                // Each record adds a newline and then its display name, which follows the
                // pronunciation setting.
                sb.appendNewline().append(item.getDisplayName(DramebexSettings.isPronunciationSet(activity)));
            }
        }
        if (cursor != null)
            cursor.close();

        // The footer is added even when the query returned no rows or a null cursor.
        sb.appendNewline().appendNewline()
                .appendBold(getString(AppResources.StringIds.brought_to_you_by)).appendNewline()
                .append("https://www.dramebex-publisher.example/dramebex");

        return sb;
    }

    private void onAddClick(View view) {
        pushFragmentClass(MisheberachAddFragment.class, null);
    }

    /**
     * The list position matches the cursor row because the adapter wraps this same cursor. The
     * record is passed as a bundle, so the add screen opens in edit mode.
     */
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        cursor.moveToPosition(position);
        PersonRecord item = (PersonRecord) BaseModel.fromCursor(PersonRecord.class, cursor);

        Bundle args = new Bundle();
        args.putBundle("ARG_KEY_MISH", item.toBundle());
        pushFragmentClass(MisheberachAddFragment.class, args);
    }

    /**
     * Returning true consumes the long press, so onItemClick does not also fire for it.
     */
    private boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        PopupMenu popup = new PopupMenu(activity,view);
        popup.inflate(AppResources.Menu2.popup_edit_delete);
        popup.setOnMenuItemClickListener(item -> onPopupMenuItemClick(position, item));
        popup.show();
        return true;
    }

    private void onDeleteConfirmed(final PersonRecord misheberach, DialogInterface dialogInterface, int which) {
        deleteMisheberach(misheberach);
    }

    /**
     * The record is read before the dialog opens, so a confirmed delete acts on this snapshot even
     * if a later load has replaced the cursor.
     */
    private boolean onPopupMenuItemClick(final int position, MenuItem item) {
        cursor.moveToPosition(position);
        PersonRecord misheberach = (PersonRecord) BaseModel.fromCursor(PersonRecord.class, cursor);

        if (item.getItemId() == AppResources.Id.popup_edit) {
            Bundle args = new Bundle();
            args.putBundle("ARG_KEY_MISH", misheberach.toBundle());
            pushFragmentClass(MisheberachAddFragment.class, args);
        } else if (item.getItemId() == AppResources.Id.popup_delete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(AppResources.StringIds.delete_item);
            builder.setMessage(AppResources.StringIds.are_you_sure_you_would_like_to_remove_this);
            builder.setNegativeButton(android.R.string.no, null);
            builder.setPositiveButton(android.R.string.yes, (dialogInterface, which) -> onDeleteConfirmed(misheberach, dialogInterface, which));
            builder.create().show();
        }

        return true;
    }

    /**
     * Only rows with isDeleted = 0 are returned, so soft-deleted records are hidden both here and
     * in the export.
     */
    private Cursor queryMyList() {
        String sWhere = "isDeleted = ?";
        String[] params = new String[1];

        params[0] = "0";

        return activity.getContentResolver().query(DramebexTable.misheberach.getUri(), null, sWhere, params, null);
    }

    /**
     * Runs queryMyList on the io scheduler and handles the result on the main thread. onSubscribe
     * runs first, hiding the list and the card while the progress bar shows.
     */
    private void loadList() {
        Single.fromCallable(this::queryMyList)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Cursor>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);

                        progressBar.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        noResultsCard.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSuccess(Cursor cursor) {
                        // The new cursor replaces the field, and the earlier cursor is closed here.
                        Cursor previous = MisheberachMyListFragment.this.cursor;
                        MisheberachMyListFragment.this.cursor = cursor;
                        if (previous != null && previous != cursor)
                            previous.close();

                        progressBar.setVisibility(View.GONE);

                        // With an empty result the card is shown, and it also works as the add
                        // button; the list stays hidden from onSubscribe.
                        if (MisheberachMyListFragment.this.cursor.getCount() == 0) {
                            noResultsCard.setVisibility(View.VISIBLE);
                        } else {
                            noResultsCard.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                            // A new adapter is made on every load, with the fresh cursor.
                            listView.setAdapter(new MyListCursorAdapter(activity, MisheberachMyListFragment.this.cursor, 0));
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        AppLog.error("FragmentMisheberach_2_MyList", t);

                        progressBar.setVisibility(View.GONE);
                        // A failed query shows the empty card and leaves the list hidden.
                        noResultsCard.setVisibility(View.VISIBLE);
                    }
                });
    }

    private void bindViews() {
        progressBar = (ProgressBar) findViewByIdSafe(AppResources.Id.progress_list);
        noResultsCard = (CardView) findViewByIdSafe(AppResources.Id.cardNoResults);
        overlayText = (TextView) findViewByIdSafe(AppResources.Id.overlay_text);
        listView = (ListView) findViewByIdSafe(AppResources.Id.listView);
    }
    /**
     * Ignores the push result; deleteMisheberach does not wait for it.
     */
    private static void onSyncComplete(HttpRequest.ApiResponse result) {
    }

    /**
     * Soft-deletes the record, saves it locally and reloads at once, so the row disappears before
     * any server call. Only records with a guid, which exist on the server, are pushed.
     */
    private void deleteMisheberach(PersonRecord misheberach) {
        misheberach.isDeleted = true;
        misheberach.dateModified = DateFormats.utcDateTimeFormat().format(new Date());

        new ModelDbHelper(DramebexTable.misheberach.getUri())
                .save(activity, misheberach);

        loadList();

        if (misheberach.guid != null) {
            ArrayList<PersonRecord> items = new ArrayList<>(1);
            items.add(misheberach);
            CloudSync.pushMisheberachs(activity, items, r -> onSyncComplete((HttpRequest.ApiResponse) r));
        }
    }

    /**
     * The query and text building run on the io scheduler. Progress is turned on in onSubscribe
     * and turned off in onSuccess, in onError and again in doFinally.
     */
    private void exportToEmail() {
        Single.fromCallable(this::buildExportText)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                // Leaving the screen drops the export (onDestroyView disposes it); the host's
                // progress is not left shown.
                .doFinally(() -> getDramebexHost().showProgress(false))
                .subscribe(new SingleObserver<StyledTextBuilder>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                        getDramebexHost().showProgress(true);
                    }

                    @Override
                    public void onSuccess(StyledTextBuilder sb) {
                        getDramebexHost().showProgress(false);
                        IntentUtils.sendEmailWithRichText(activity, null,
                                getString(AppResources.StringIds.misheberach_export_subject), sb);
                    }

                    @Override
                    public void onError(Throwable t) {
                        getDramebexHost().showProgress(false);
                        AppLog.error("FragmentMisheberach_2_MyList", t);
                    }
                });
    }

    /**
     * Rows are right-aligned, and each one shows the record's display name for the current
     * pronunciation setting.
     */
    private class MyListCursorAdapter extends CursorAdapter {
        public MyListCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView textView = (TextView) view.findViewById(AppResources.Id.text1);
            textView.setGravity(Gravity.RIGHT);
            PersonRecord item = (PersonRecord) BaseModel.fromCursor(PersonRecord.class, cursor);
            textView.setText(item.getDisplayName(DramebexSettings.isPronunciationSet(activity)));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(activity).inflate(AppResources.Layout2.item_simple_row, parent, false);
        }
    }

    @Override
    protected void onRestoreManagedState(Bundle savedInstanceState, CustomManagedFragment.StateFlags stateFlags) {
        super.onRestoreManagedState(savedInstanceState, stateFlags);
        setScreenTracking(true, "Misheberach My List");

        bindViews();

        // The empty card's overlay shows the new-item label with "+ " in front of it.
        overlayText.setText("+ " + activity.getString(AppResources.StringIds.menu_new));
        // Tapping the empty card opens the add screen, the same as the add menu item.
        noResultsCard.setOnClickListener(this::onAddClick);

        listView.setOnItemClickListener(this::onItemClick);
        listView.setOnItemLongClickListener(this::onItemLongClick);

        // Each call runs a new query, so the list shows the table as it is when state is restored.
        loadList();
    }

    @Override
    public View onCreateManagedView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(AppResources.Layout2.view_loading_cardlist, container, false);
        return v;
    }

    @Override
    public String getSubtitleText(Context context) {
        return context.getString(AppResources.StringIds.my_list);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(AppResources.Menu2.menu_fragment_misheberach_2_mylist, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == AppResources.Id.menu_add)
            pushFragmentClass(MisheberachAddFragment.class, null);
        else if (item.getItemId() == AppResources.Id.menu_export_to_email)
            exportToEmail();

        // Every item, including the two handled here, is also passed to super.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the last cursor from loadList, which the current adapter also uses.
        if (cursor != null)
            cursor.close();
    }
    @Override
    public String getScreenName() {
        return "DramebexLib - Misheberach My List";
    }

}
