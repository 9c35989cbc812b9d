/*
 * Shows a read-only list of public records fetched from the sync service. After the views are
 * bound on restore, loadList shows only the progress bar and starts the request. The callback
 * hides the bar and then shows either the list or a no-results card. A successful response is
 * parsed from its JSON array into PersonRecord objects and wrapped in ResultAdapter. An error or
 * null response goes to the host's error handler and also ends on the no-results card.
 */
package com.zenrirex.siddurlib;

import app.sync.HttpRequest;
import com.zenrirex.web.ApiClient;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.zenrirex.app.managed.CustomManagedFragment;

import java.util.List;

import app.sync.CloudSync;
import app.db.BaseModel;
import app.model.PersonRecord;

public class MisheberachPublicFragment extends BaseScreenFragment {

    private ProgressBar progressBar;
    private CardView noResultsCard;
    private TextView overlayText;
    private ListView listView;

    private void bindViews() {
        progressBar = (ProgressBar) findViewByIdSafe(R.id.progress_list);
        noResultsCard = (CardView) findViewByIdSafe(R.id.cardNoResults);
        overlayText = (TextView) findViewByIdSafe(R.id.overlay_text);
        listView = (ListView) findViewByIdSafe(R.id.listView);
    }

    private void loadList() {
        // Only the progress bar stays visible while the request runs; the list and the empty card
        // are hidden so a reload shows no stale content.
        progressBar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        noResultsCard.setVisibility(View.GONE);

        CloudSync.getPublicMisheberachs(activity, 0, new ApiClient.ResponseCallback() {

            @Override
            public void finished(ApiClient.ResponseHandler mss) {
                // The callback receives a generic handler, and this cast assumes ApiClient always
                // answers with an HttpRequest.ApiResponse; a null result is handled below as an error.
                HttpRequest.ApiResponse result = (HttpRequest.ApiResponse)mss;
                progressBar.setVisibility(View.GONE);
                // An empty array on success and any failure both end on the same no-results card;
                // only the failure path also reports to the host.
                if (result != null && !result.isError()) {
                    List<PersonRecord> items = BaseModel.listFromJson(PersonRecord.class, result.getJsonArray());
                    if (items.size() == 0) {
                        noResultsCard.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        listView.setAdapter(new ResultAdapter(items));
                    }
                } else {
                    // The host receives the response as is, which may be null.
                    getDramebexHost().handleApiError(result);
                    noResultsCard.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onRestoreManagedState(Bundle savedState, CustomManagedFragment.StateFlags flags) {
        super.onRestoreManagedState(savedState, flags);
        setScreenTracking(true, "Misheberach Public");
        bindViews();
        // The list is fetched again on each managed-state restore, after bindViews has set the
        // fields that the callback uses.
        loadList();
    }

    @Override
    public View onCreateManagedView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(R.layout.view_loading_cardlist, container, false);
    }

    @Override
    public String getSubtitleText(Context c) {
        return c.getString(R.string.public_list);
    }

    /**
     * Adapter over the fetched PersonRecord list, indexed by position; the position also serves as
     * the row id.
     */
    private class ResultAdapter extends BaseAdapter {
        private List items;

        public ResultAdapter(List items)
        {
            this.items = items;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position); // The actual list item
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses the recycled row when one is given; the card's click state and foreground are
            // reset on every bind, so a recycled row never carries them over.
            if (view == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.item_simple_row, parent, false);
            }
            CardView cv = view.findViewById(R.id.cardView);
            cv.setClickable(false);
            cv.setForeground(null);
            TextView text1 = view.findViewById(R.id.text1);

            text1.setGravity(Gravity.RIGHT);
            // The pronunciation setting is read for each row, so every bind uses the current
            // setting to choose the display name.
            text1.setText(((PersonRecord)items.get(position)).getDisplayName(DramebexSettings.isPronunciationSet(activity)));

            return  view;
        }
    }

    @Override
    public String getScreenName() {
        return "DramebexLib - Misheberach Public";
    }
}
