/*
 * Entry screen for the misheberach feature: a two-row list, My List and Public List, where each
 * row pushes its own fragment. When the user is not signed in, the screen replaces itself with
 * SignInFragment, outside the back stack. It passes along its own class name and arguments under
 * ARG_KEY_BASE_FRAGMENT keys and returns before any view is set up.
 */
package com.zenrirex.siddurlib;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrirex.app.managed.CustomManagedFragment;
import app.navigation.FragmentTransitionOptions;

/**
 * Misheberach main fragment
 */
public class MisheberachFragment extends BaseScreenFragment {
    /**
     * Array order sets row order. The values are string resource ids, used both as row labels and
     * to choose the destination in the click handler.
     */
    public static int[] LIST_OPTIONS = {AppResources.StringIds.my_list, AppResources.StringIds.public_list};

    private ListView listView;

    @Override
    protected void onRestoreManagedState(Bundle savedInstanceState, CustomManagedFragment.StateFlags stateFlags) {
        super.onRestoreManagedState(savedInstanceState, stateFlags);

        setScreenTracking(true, "Misheberach");

        if (!DramebexSettings.isUserLoggedIn(activity)) {
            Bundle args = new Bundle();

            args.putString("ARG_KEY_BASE_FRAGMENT", MisheberachFragment.class.getName());
            args.putBundle("ARG_KEY_BASE_FRAGMENT_ARGS", getArguments());
            args.putBoolean("ARG_KEY_HIDE_SKIP", true);
            args.putBoolean("ARG_KEY_SHOW_REQUIRED", true);

            // The sign-in screen is shown with addToBackStack false; the early return leaves
            // listView unbound.
            transitionToClass(SignInFragment.class, args, new FragmentTransitionOptions().setAddToBackStack(false));
            return;
        }

        listView = (ListView) findViewByIdSafe(AppResources.Id.listView);

        ListTypeAdapter listAdapter = new ListTypeAdapter();
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The destination is chosen by comparing the resource id at that position, not the
                // position itself, so it still holds if the array is reordered.
                int type = LIST_OPTIONS[position];

                if (type == AppResources.StringIds.my_list)
                    pushFragmentClass(MisheberachMyListFragment.class, null);
                else if (type == AppResources.StringIds.public_list)
                    pushFragmentClass(MisheberachPublicFragment.class, null);
            }
        });

        // This check is skipped when the arguments carry ARG_KEY_COMING_BACK_FROM_SIGN_IN set to
        // true.
        if (getArguments() == null || !getArguments().getBoolean("ARG_KEY_COMING_BACK_FROM_SIGN_IN")) {
            if (!DramebexSettings.isUserLoggedIn(activity) && DramebexSettings.isPromptForRegistration(activity))
                pushFragmentClass(SignInFragment.class, null);
        }
    }

    @Override
    public View onCreateManagedView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(AppResources.Layout2.view_simple_cardlist, container, false);
        return v;
    }

    @Override
    public String getSubtitleText(Context context) {
        return context.getString(AppResources.StringIds.misheberach);
    }

    private class ListTypeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return LIST_OPTIONS.length;
        }

        @Override
        public Object getItem(int position) {
            return LIST_OPTIONS[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            // Reuses the recycled row view and inflates a new one only when none is given.
            view = convertView;
            if (view == null)
                view = LayoutInflater.from(activity).inflate(AppResources.Layout2.item_simple_row, parent, false);

            TextView textView = (TextView) view.findViewById(AppResources.Id.text1);
            // The int overload of setText treats the value as a string resource id.
            textView.setText(LIST_OPTIONS[position]);

            return view;
        }
    }

    @Override
    public String getScreenName() {
        return "DramebexLib - Misheberach";
    }
}
