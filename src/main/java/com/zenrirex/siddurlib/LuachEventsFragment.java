/*
 * Shows the luach events that are not deleted, in date_english order. Tapping one opens it for
 * editing, and the user can add a new one or email a text export of all of them. loadEvents
 * queries on an AsyncTask and stores the cursor in a field that the list adapter, the row click
 * handler and onDestroy all share. The export runs its own query on an RxJava io thread and builds
 * styled text. After loading, the screen may redirect to sign-in.
 */
package com.zenrirex.siddurlib;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.cursoradapter.widget.CursorAdapter;

import com.zenrirex.app.managed.CustomManagedFragment;

import app.db.BaseModel;
import jewishdate.HebrewMonths;
import app.model.HebrewDateRecord;
import app.dramebex.DramebexTable;
import R.AppLog;
import R.IntentUtils;
import R.StyledTextBuilder;

public class LuachEventsFragment extends BaseScreenFragment {

	private ProgressBar progressBar;
	private CardView noResultsCard;
	private ListView eventsList;
	private TextView overlayText;
	private Cursor cursor;
	

	private void findViews() {
		progressBar = (ProgressBar) findViewByIdSafe(AppResources.Id.progress_list);
		noResultsCard = (CardView) findViewByIdSafe(AppResources.Id.cardNoResults);
		overlayText = (TextView) findViewByIdSafe(AppResources.Id.overlay_text);
		eventsList = (ListView) findViewByIdSafe(AppResources.Id.listView);
	}
	
	/**
	 * The document is built on an io thread and delivered on the main thread. The Disposable is
	 * registered in onSubscribe, where the host's progress is shown, and every path ends by hiding
	 * it.
	 */
	private void exportToEmail()
	{
		Single.fromCallable(() -> this.buildExportDocument())
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			// Leaving the screen drops the export (onDestroyView disposes it); the host's progress
			// is not left shown.
			.doFinally(() -> getDramebexHost().showProgress(false))
			.subscribe(new SingleObserver<StyledTextBuilder>() {
				@Override
				public void onSubscribe(Disposable d) {
					addDisposable(d);
					getDramebexHost().showProgress(true);
					
				}
				
				@Override
				public void onSuccess(StyledTextBuilder result) {
					getDramebexHost().showProgress(false);
					IntentUtils.sendEmailWithRichText(activity, null, getString(AppResources.StringIds.luach_events_export), result);
				}
				
				@Override
				public void onError(Throwable throwable) {
					getDramebexHost().showProgress(false);
					AppLog.error("FragmentLuachEvents_1", throwable);
				}
			});
	}
	
	/**
	 * Writes one block per event: the name, then "day month year" with the month name taken from
	 * HebrewMonths.names, then the type. For example, a Birthday named "Grandfather" on day 5 of
	 * year 5780 gives three lines. A credit line and a web address close the document, and an
	 * empty table gives only those.
	 */
	private StyledTextBuilder buildExportDocument()
	{
		StyledTextBuilder sb = new StyledTextBuilder();
		Cursor cursor = queryEvents();

		if (cursor != null && cursor.getCount() > 0) {
			// This cursor is separate from the one the list adapter uses on the main thread.
			// Rewinding to -1 makes the first moveToNext land on row 0.
			cursor.moveToPosition(-1);

			while (cursor.moveToNext()) {

				HebrewDateRecord ev = (HebrewDateRecord) BaseModel.fromCursor(HebrewDateRecord.class, cursor);
				// getHebrewMonth(true) indexes HebrewMonths.names, the same lookup bindView uses
				// for the list rows.
				int hebrewMonth = ev.getHebrewMonth(true);
				sb.appendNewlineIfNeeded()
						.append(ev.name)
						.appendLine()
						.append(Integer.toString(ev.hebrewDay))
						.appendSpacer()
						.append(HebrewMonths.names[hebrewMonth])
						.appendSpacer()
						.append(Integer.toString(ev.hebrewYear))
						.appendLine()
						.append(ev.type)
						.appendLine();
			}

		}
		// The export's own cursor is closed whether or not it had rows.
		if (cursor != null) {
			cursor.close();
		}

		sb.appendNewlineIfNeeded().appendNewlineIfNeeded().append(getString(AppResources.StringIds.brought_to_you_by))
				.appendLine()
				.append("https://www.publisher.example/dramebex");

		return sb;
	}

	/**
	 * Returns only rows whose isDeleted is 0, with every column, sorted by date_english. Used both
	 * for the list and for the export.
	 */
	private Cursor queryEvents()
	{
		String[] args = new String[] { "0" };

		return activity.getContentResolver().query(DramebexTable.luach.getUri(), null, "isDeleted = ?" , args, "date_english");
	}

	/**
	 * Hides the list and the empty card and shows the spinner until the query returns.
	 */
	private void loadEvents()
	{

		this.progressBar.setVisibility(View.VISIBLE);
		this.eventsList.setVisibility(View.GONE);
		this.noResultsCard.setVisibility(View.GONE);

		// A reload replaces the cursor, so the previous one is closed first.
		if (cursor != null) {
			cursor.close();
		}

		new AsyncTask<Void, Void, Cursor>()
		{

			@Override
			protected Cursor doInBackground(Void... params) {
				// Storing the result in the field lets the item click handler and onDestroy use
				// the same cursor.
				cursor = queryEvents();

				return cursor;
			}

			@Override
			protected void onPostExecute(Cursor result) {
				// Runs on the main thread, so touching the views here is allowed.
				showEvents(result);
			}

			protected void showEvents(Cursor result) {
				progressBar.setVisibility(View.GONE);

				// With no rows the empty card is shown, and tapping it opens a blank edit screen.
				// Otherwise a new adapter wraps the cursor, and flags 0 means it neither requeries
				// nor watches for content changes, so changes show up only on the next loadEvents.
				if (result.getCount() == 0) {
					noResultsCard.setVisibility(View.VISIBLE);
				} else {
					noResultsCard.setVisibility(View.GONE);
					eventsList.setVisibility(View.VISIBLE);
					eventsList.setAdapter(new EventsCursorAdapter(activity, result, 0));
				}

			}

		}.execute((Void) null);
	}

	@Override
	protected void onRestoreManagedState(Bundle savedInstanceState, CustomManagedFragment.StateFlags stateFlags) {
		super.onRestoreManagedState(savedInstanceState, stateFlags);

		setScreenTracking(true, "Luach Events");

		findViews();

		// The click reads the row from the field cursor at the tapped position. That matches the
		// list because the adapter wraps the same cursor. The record goes to the edit screen under
		// ARG_KEY_ITEM.
		eventsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				cursor.moveToPosition(position);
				HebrewDateRecord ev = (HebrewDateRecord) BaseModel.fromCursor(HebrewDateRecord.class, cursor);
				Bundle args = new Bundle();
				args.putBundle("ARG_KEY_ITEM", ev.toBundle());
				pushFragmentClass(LuachEventEditFragment.class, args);
			}
		});

		// The overlay shows the new-event label with a "+ " prefix.
		overlayText.setText("+ " + activity.getString(AppResources.StringIds.menu_new_event));
		noResultsCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pushFragmentClass(LuachEventEditFragment.class, null);
			}
		});

		// Events start loading before the sign-in check, which may push SignInFragment on top.
		loadEvents();

		checkSignInRedirect();

	}

	@Override
	public View onCreateManagedView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(AppResources.LayoutIds.view_loading_cardlist, container, false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(AppResources.MenuIds.menu_fragment_luach_events, menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The last cursor is closed here; loadEvents closes the ones before it.
		if (cursor != null) {
			cursor.close();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Add opens an empty edit screen, and export starts the email export. Both still fall
		// through to the superclass's result.
		if (item.getItemId() == AppResources.Id.menu_add) {
			pushFragmentClass(LuachEventEditFragment.class, null);
		} else if (item.getItemId() == AppResources.Id.menu_export_to_email) {
			exportToEmail();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public String getSubtitleText(Context context) {
		return context.getString(AppResources.StringIds.luach_events);
	}

	private class EventsCursorAdapter extends CursorAdapter {

		public EventsCursorAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(activity).inflate(AppResources.LayoutIds.item_luach_row, parent, false);
		}

		/**
		 * A model is built from the current cursor row for each bound view. The bottom line reads
		 * "day monthName year", as in the export.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView top = (TextView) view.findViewById(AppResources.Id.textTop);
			TextView bottom = (TextView) view.findViewById(AppResources.Id.textBottom);
			TextView right = (TextView) view.findViewById(AppResources.Id.textRight);
			HebrewDateRecord ev = (HebrewDateRecord) BaseModel.fromCursor(HebrewDateRecord.class, cursor);
			top.setText(ev.name);
			int hebrewMonth = ev.getHebrewMonth(true);
			bottom.setText(ev.hebrewDay + " " + HebrewMonths.names[hebrewMonth] + " " + ev.hebrewYear);
			right.setText(ev.type);
		}

	}

	@Override
	public String getScreenName() {
		return "DramebexLib - Luach Events";
	}

	/**
	 * Redirects to sign-in only when the user is not logged in and registration prompting is on. A
	 * screen opened with ARG_KEY_COMING_BACK_FROM_SIGN_IN set to true skips the redirect, so
	 * returning from sign-in does not push it again.
	 */
	public void checkSignInRedirect() {
		if ((getArguments() == null || !getArguments().getBoolean("ARG_KEY_COMING_BACK_FROM_SIGN_IN"))
				&& !DramebexSettings.isUserLoggedIn(activity)
				&& DramebexSettings.isPromptForRegistration(activity)) {
			pushFragmentClass(SignInFragment.class, null);
		}
	}
}
