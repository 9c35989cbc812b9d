/*
 * Form for adding or editing one PersonRecord in the misheberach table. In edit mode the record
 * arrives as a bundle under ARG_KEY_MISH, and the presence of that key also picks the subtitle and
 * whether the menu has a delete item. Done checks the input, saves the record locally through
 * ModelDbHelper, then either creates it on the server (no guid) or pushes it, and leaves the
 * screen right away. Delete, after the user confirms, marks the record deleted and saves it; it
 * then pushes the record and waits for the callback when a guid exists. Both paths reload the
 * stored row first.
 */
package com.zenrirex.siddurlib;

import app.sync.HttpRequest;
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

import androidx.appcompat.app.AlertDialog;

import app.db.ModelDbHelper;
import app.db.BaseModel;
import app.model.PersonRecord;
import app.dramebex.DramebexTable;
import app.sync.CloudSync;
import com.zenrirex.app.managed.CustomManagedFragment;
import R.DateFormats;

import java.util.ArrayList;
import java.util.Date;

public class MisheberachAddFragment extends BaseScreenFragment {
    private EditText firstNameEdit;
    private EditText mothersNameEdit;
    private RadioButton maleRadio;
    private RadioButton femaleRadio;
    private RadioButton publicYesRadio;
    private RadioButton publicNoRadio;
    /**
     * Null in add mode until Done creates it; after reloadEntry it holds the values from the
     * database row rather than from the bundle.
     */
    private PersonRecord entry;
    /**
     * Ignores the push result. The Done path uses it as its callback and navigates back without
     * waiting for it.
     */
    private static void onDeleteSynced(HttpRequest.ApiResponse result) {
    }

    private void onDeleteConfirmed(DialogInterface dialogInterface, int which) {
        saveEntry();
    }

    /**
     * Soft delete: sets isDeleted and a fresh UTC-formatted dateModified, then saves locally. A
     * record without a guid has no server copy, so the screen closes at once. Otherwise progress
     * is shown, and navigation waits for onSaveSynced.
     */
    private void saveEntry() {
        // Reloads so the deletion is applied to the latest stored values, not to the bundle copy.
        reloadEntry();
        entry.isDeleted = true;
        entry.dateModified = DateFormats.utcDateTimeFormat().format(new Date());

        new ModelDbHelper(DramebexTable.misheberach.getUri())
                .save(activity, entry);

        if (entry.guid == null) {
            navigateBack();
        } else {
            getDramebexHost().showProgress(true);

            ArrayList<PersonRecord> items = new ArrayList<>(1);
            items.add(entry);
            CloudSync.pushMisheberachs(activity, items, r -> onSaveSynced((HttpRequest.ApiResponse) r));
        }
    }

    /**
     * Runs whatever the result is; it hides the progress and leaves the screen without checking
     * for errors.
     */
    private void onSaveSynced(HttpRequest.ApiResponse result) {
        getDramebexHost().showProgress(false);
        navigateBack();
    }

    @Override
    protected void onRestoreManagedState(Bundle savedInstanceState, CustomManagedFragment.StateFlags stateFlags) {
        super.onRestoreManagedState(savedInstanceState, stateFlags);

        setScreenTracking(true, "Misheberach Add");

        firstNameEdit = (EditText) findViewByIdSafe(AppResources.Id.editText_firstName);
        mothersNameEdit = (EditText) findViewByIdSafe(AppResources.Id.editText_mothersName);
        maleRadio = (RadioButton) findViewByIdSafe(AppResources.Id.radioButton_gender_male);
        femaleRadio = (RadioButton) findViewByIdSafe(AppResources.Id.radioButton_gender_female);
        publicYesRadio = (RadioButton) findViewByIdSafe(AppResources.Id.radioButton_public_yes);
        publicNoRadio = (RadioButton) findViewByIdSafe(AppResources.Id.radioButton_public_no);

        // The bundle holds a PersonRecord that the list screen built with toBundle from one of its
        // rows.
        if (getArguments() != null)
            entry = (PersonRecord) BaseModel.fromBundle(PersonRecord.class, getArguments().getBundle("ARG_KEY_MISH"));

        if (entry != null) {
            firstNameEdit.setText(entry.firstName);
            mothersNameEdit.setText(entry.motherName);
            // Gender is expected to be "M" or "F"; any other value leaves both radio buttons
            // unchecked.
            maleRadio.setChecked(entry.gender.equals("M"));
            femaleRadio.setChecked(entry.gender.equals("F"));
            publicYesRadio.setChecked(entry.isPublic);
            publicNoRadio.setChecked(!entry.isPublic);
        }
    }

    @Override
    public View onCreateManagedView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(AppResources.Layout2.fragment_misheberach_add, container, false);
        return v;
    }

    @Override
    public String getSubtitleText(Context context) {
        // Edit mode is decided only by the argument key being present, the same test that
        // onCreateOptionsMenu uses.
        if (getArguments() != null && getArguments().containsKey("ARG_KEY_MISH"))
            return context.getString(AppResources.StringIds.edit_misheberach);

        return context.getString(AppResources.StringIds.add_misheberach);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (getArguments() != null && getArguments().containsKey("ARG_KEY_MISH"))
            inflater.inflate(AppResources.Menu2.menu_with_done_delete, menu);
        else
            inflater.inflate(AppResources.Menu2.menu_with_done, menu);
    }

    /**
     * Queries the content provider for the row with entry's _id and replaces entry with it. If the
     * cursor is null or has no row, entry stays as it was. Nothing happens when entry is null (add
     * mode).
     */
    private void reloadEntry() {
        if (entry != null) {
            String sWhere = "_id = ?";
            String[] args = new String[1];
            // The id goes through intValue() before it is turned into the string argument for the
            // _id placeholder.
            args[0] = Long.toString(entry.id.intValue());

            Cursor cursor = activity.getContentResolver().query(DramebexTable.misheberach.getUri(), null, sWhere, args, null);
            if (cursor != null) {
                if (cursor.moveToFirst())
                    entry = (PersonRecord) BaseModel.fromCursor(PersonRecord.class, cursor);

                cursor.close();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == AppResources.Id.menu_done) {
            // Public entries need a signed-in account. This check runs before validation, and
            // nothing is saved when it fails.
            if (publicYesRadio.isChecked() && !DramebexSettings.isUserLoggedIn(activity)) {
                AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
                dlg.setMessage(AppResources.StringIds._zenrirex_account_required_to_save_to_public_list)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return true;
            }

            // Reloading first means that fields not on the form, such as guid and the sync fields,
            // come from the stored row.
            reloadEntry();

            if (firstNameEdit.getText().toString().length() == 0) {
                Toast.makeText(activity, AppResources.StringIds.must_provide_first_name_, Toast.LENGTH_SHORT).show();
                return true;
            }

            if (mothersNameEdit.getText().toString().length() == 0) {
                Toast.makeText(activity, AppResources.StringIds.must_provide_mother_s_name_, Toast.LENGTH_SHORT).show();
                return true;
            }

            // A new record gets a null guid, which marks it as not yet on the server and sends it
            // to createMisheberach below.
            if (entry == null) {
                entry = new PersonRecord();
                entry.guid = null;
                entry.isDeleted = false;
                entry.syncStatus = false;
                entry.dateLastSynced = null;
            }

            entry.dateModified = DateFormats.utcDateTimeFormat().format(new Date());
            entry.firstName = firstNameEdit.getText().toString();
            // Only the male radio is checked; if neither button is selected, "F" is saved.
            entry.gender = maleRadio.isChecked() ? "M" : "F";
            entry.isPublic = publicYesRadio.isChecked();
            entry.motherName = mothersNameEdit.getText().toString();

            new ModelDbHelper(DramebexTable.misheberach.getUri())
                    .save(activity, entry);

            // The local save has already happened; navigateBack below runs right away without
            // waiting for either server call.
            if (entry.guid == null) {
                CloudSync.createMisheberach(activity, entry);
            } else {
                ArrayList<PersonRecord> items = new ArrayList<>(1);
                items.add(entry);
                CloudSync.pushMisheberachs(activity, items, r -> onDeleteSynced((HttpRequest.ApiResponse) r));
            }

            navigateBack();
            return true;
        } else if (item.getItemId() == AppResources.Id.menu_delete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(AppResources.StringIds.delete_item);
            builder.setMessage(AppResources.StringIds.are_you_sure_you_would_like_to_remove_this);
            builder.setNegativeButton(android.R.string.no, null);
            // Confirming leads through onDeleteConfirmed to saveEntry, which performs the soft
            // delete.
            builder.setPositiveButton(android.R.string.yes, this::onDeleteConfirmed);
            builder.create().show();
        }

        // Done has already returned true above; the delete branch and any other item fall through
        // to super.
        return super.onOptionsItemSelected(item);
    }
    @Override
    public String getScreenName() {
        return "DramebexLib - Misheberach Add";
    }
}
