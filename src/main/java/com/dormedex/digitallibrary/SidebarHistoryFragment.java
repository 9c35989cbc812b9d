/*
 * Shows the reading history as a sectioned list, grouped by day or by tractate according to two
 * radio buttons. Each choice loads records from LibraryDataStore in a background task, then builds
 * a new HistoryAdapter that adds a header whenever the grouping label differs from the previous
 * record's. The groupByDate flag, set by whichever load ran last, lets a late result from an
 * earlier choice be dropped, and it is also passed to every row's ListItem.
 */
package com.dormedex.digitallibrary;

import R.AppUtils;
import R.DateFormats;

import app.data.LibraryDataStore;
import app.ui.PriorityAsyncTask;
import app.ui.SectionedArrayAdapter;

import com.zenrirex.app.managed.CustomManagedFragment;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class SidebarHistoryFragment extends AppFragment2 {

  /**
   * Raw ContentValues rows of the view now shown, replaced by each accepted load.
   */
  private ArrayList historyRecords;
  private HistoryAdapter historyAdapter;
  private ListView historyList;
  /**
   * Today's date in the activity's date format, computed on each state restore. A date header
   * equal to it shows the today string instead, and it is passed to every ListItem.
   */
  private String todayLabel;

  /**
   * False while the by-date view is selected and true for the by-tractate view.
   */
  private boolean groupByDate;

  @Override
  protected View onCreateManagedView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_history, container, false);
  }


  /**
   * Wires the toolbar, title and radio buttons, then always loads the by-date view at the end,
   * whichever radio button is checked.
   */
  @Override
  protected void onRestoreManagedState(Bundle savedInstanceState,
      CustomManagedFragment.StateFlags changes) {
    super.onRestoreManagedState(savedInstanceState, changes);

    // This listener only acts on homeButton, so other toolbar buttons get it but do nothing.
    HomeClickListener listener = new HomeClickListener();

    ViewGroup buttonContainer = (ViewGroup) findViewByIdSafe(R.id.bottomToolbar);
    // set listeners on buttons so we can catch button clicks
    for (int i = 0; i < buttonContainer.getChildCount(); i++) {
      View view = buttonContainer.getChildAt(i);
      if (view instanceof Button || view instanceof ImageButton) {
        view.setOnClickListener(listener);
      }
    }
    TextView titleText = (TextView) findViewByIdSafe(R.id.titleTextView);
    titleText.setText(R.string.title_fragment_history);
    historyList  = (ListView) findViewByIdSafe(R.id.historyList);
    RadioButton byDateButton = (RadioButton) findViewByIdSafe(R.id.byDateButton);
    RadioButton byTractateButton = (RadioButton) findViewByIdSafe(R.id.byTractateButton);
    todayLabel = DateFormats.getDateFormat(mainActivity)
        .format(new Date());
    byDateButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Only a change to checked starts a load, so unchecking a button does nothing.
        if (b) {
          loadHistoryByDate();
        }
      }
    });
    byTractateButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (b) {
          loadHistoryByTractate();
        }
      }
    });
    loadHistoryByDate();
  }

  private void loadHistoryByDate() {
    // Set before the task starts, so a by-tractate result that arrives later sees false and is
    // dropped.
    groupByDate = false;
    PriorityAsyncTask historyLoadTask
        = new PriorityAsyncTask<Void, Void, ArrayList>() {

          @Override
          protected ArrayList doInBackground(Void... voids) {
            // Loaded off the UI thread and handed to onResult, which keeps it only while the
            // by-date view is still selected.
            return LibraryDataStore.getAllHistory(
                mainActivity);
          }

          @Override
          protected void onResult(ArrayList result) {
            if (groupByDate) {
              return;
            }
            historyRecords = result;
            historyAdapter = new HistoryAdapter();
            String lastDate = null;

            // Records are grouped in list order: a header is added only when the label differs
            // from the previous record's, so equal labels that are not next to each other get
            // separate headers.
            for (ContentValues values : (ArrayList<ContentValues>) historyRecords) {
              try {
                String dateTime = values.getAsString("date_added");
                // A record whose date_added fails to parse is skipped entirely and leaves lastDate
                // unchanged.
                Date date = DateFormats.dateTimeFormat.parse(dateTime);
                String formatted = DateFormats.getDateFormat(mainActivity).format(date);
                // e.g. a record added today formats to the same string as todayLabel, so its
                // header reads the today string instead of the date.
                if (formatted.equals(todayLabel)) {
                  formatted = mainActivity.getString(R.string.datebehav_today);
                }
                if (!AppUtils.nullSafeEqualsOrDefault(formatted, lastDate, false)) {
                  historyAdapter.addHeader(formatted);
                  lastDate = formatted;
                }
                historyAdapter.add(values);
              } catch (ParseException e) {
                e.printStackTrace();
              }
            }
            // A new adapter replaces the old one instead of updating it.
            historyList.setAdapter(historyAdapter);
          }
        };
    historyLoadTask.executeUrgent(new Void[]{null});
  }

  private void loadHistoryByTractate() {
    // Set before the task starts, so a by-date result that arrives later sees true and is dropped.
    groupByDate = true;
    PriorityAsyncTask historyLoadTask
        = new PriorityAsyncTask<Void, Void, ArrayList>() {

          @Override
          protected ArrayList doInBackground(Void... voids) {

            return LibraryDataStore.getHistoryList(mainActivity, null);
          }

          @Override
          protected void onResult(ArrayList result) {
            if (!groupByDate) {
              return;
            }
            historyRecords = result;
            historyAdapter = new HistoryAdapter();
            String lastTractate = null;

            for (ContentValues values : (ArrayList<ContentValues>) historyRecords) {
              String tractate = values.getAsString("tractate");
              // Same adjacency rule as the by-date view: a tractate gets one header only if
              // getHistoryList returns its rows together.
              if (!AppUtils.nullSafeEqualsOrDefault(tractate, lastTractate, false)) {
                historyAdapter.addHeader(tractate);
                lastTractate = tractate;
              }
              historyAdapter.add(values);
            }
            historyList.setAdapter(historyAdapter);
          }
        };
    historyLoadTask.executeUrgent(new Void[]{null});
  }

  @Override
  public String getScreenTitle() {
    return "SidebarHistoryFragment";
  }

  @Override
  public String getScreenName() {
    return "SidebarHistoryFragment";
  }

  /**
   * Handles the home button click.
   */
  private class HomeClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
      switch (view.getId()) {
        case R.id.homeButton:
          goHome();
          break;
      }
    }
  }

  /**
   * Section adapter whose rows are built by ListItem from each ContentValues record. Its headers
   * come from the addHeader calls in the two load methods.
   */
  private class HistoryAdapter extends SectionedArrayAdapter {
    public HistoryAdapter() {
      super(mainActivity, R.layout.list_item_section_stripe,
          R.layout.list_section_header);
    }

    @Override
    public View getItemView(Object item, LayoutInflater inflater,
        ViewGroup parent) {
      return buildRowView((ContentValues) item, inflater, parent);
    }

    public View buildRowView(ContentValues values, LayoutInflater inflater,
        ViewGroup parent) {
      // groupByDate is read when each row is built, so rows built after a switch use the new
      // value.
      ListItem item = ListItem.fromContentValues(mainActivity, values, groupByDate,
          todayLabel, false, false);
      View view = item.getView(mainActivity, SidebarHistoryFragment.this,
          inflater, parent, false);
      // hide arrow
      view.findViewById(R.id.arrow).setVisibility(View.GONE);
      return view;
    }
  }
}
