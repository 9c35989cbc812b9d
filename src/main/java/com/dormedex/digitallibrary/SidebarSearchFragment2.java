/*
 * Sidebar screen that hosts a search-settings preference fragment and lets nested preference
 * screens open as new sidebar pages. On state restore the host wires its back button, reads the
 * fragment class name from the "fragment" argument (defaulting to SearchSettingsFragment), creates
 * it by reflection and places it in the settings frame. The inner fragment loads the preference
 * XML and links checkbox groups so a master option forces and locks its subordinate options. It
 * also makes some categories single-choice, removes options when search categories are enabled and
 * applies custom row layouts. Tapping a preference that names a fragment pushes a new instance of
 * this host with that class name.
 */
package com.dormedex.digitallibrary;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import app.data.SearchCategories;

import com.zenrirex.app.managed.CustomManagedFragment;

public class SidebarSearchFragment2 extends AppFragment2 {
    /**
     * Runs once the view exists, so findViewByIdSafe can reach navContainer. Every Button or
     * ImageButton child gets the shared listener, though only the back button acts.
     */
    @Override
    protected void onRestoreManagedState (Bundle savedInstanceState,
                                CustomManagedFragment.StateFlags stateFlags) {
        super.onRestoreManagedState(savedInstanceState, stateFlags);
        NavClickListener navListener = new NavClickListener();
        ViewGroup btnContainer = (ViewGroup) findViewByIdSafe(R.id.navContainer);
        for (int i=0; i<btnContainer.getChildCount();i++) {
            View child = btnContainer.getChildAt(i);
            if ((child instanceof Button) || (child instanceof ImageButton)) {
                child.setOnClickListener(navListener);
            }
        }
        String fragmentClassName = null;
        if (getArguments()!=null) {
            fragmentClassName = getArguments().getString("fragment");
        }
        // No arguments, or no "fragment" entry, means the top-level settings screen.
        if (fragmentClassName==null)
            fragmentClassName = SearchSettingsFragment.class.getName();
        try {
            // The named class must extend SearchSettingsFragment and have an accessible
            // no-argument constructor. A missing or inaccessible class is only logged, and the
            // frame stays empty.
            Class f = Class.forName(fragmentClassName);
            SearchSettingsFragment sidebarFragment = (SearchSettingsFragment)f.newInstance();
            // Gives the child a reference back to this host so it can set the title and push
            // nested screens.
            sidebarFragment.setHost(this);
            // The transaction goes through the activity's fragment manager into the frame inside
            // this fragment's layout, and replace drops any earlier fragment in that frame.
            mainActivity.getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.searchSettings_frameLayout, sidebarFragment)
                    .commit();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected View onCreateManagedView (LayoutInflater layoutInflater,
                                      ViewGroup container,
                                      Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.sidebar_search_fragment, container, false);
    }

    @Override
    public String getScreenTitle() {
        return "SidebarSearchPreferenceFragment";
    }
    @Override
    public String getFragmentTag() {
        return "SidebarSearchPreferenceFragment";
    }
    // Inner classes.
    private class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Other buttons in the container also get this listener but are ignored.
            if (v.getId()==R.id.backBtn) {
                navigateBack();
            }
        }
    }

    /**
     * Preference screen shown inside the host. A subclass named in the "fragment" argument can
     * return another XML from getPreferencesXml and reuse the same setup.
     */
    public static class SearchSettingsFragment extends PreferenceFragment  {
        /**
         * Stays null unless setHost is called; the title update and nested navigation then do
         * nothing.
         */
        protected SidebarSearchFragment2 host;
        public int getPreferencesXml( ) {
            return R.xml.pref_search;
        }
        public void setHost(SidebarSearchFragment2 host) {
           this.host = host;
        }
        /**
         * Each id passed here is a string resource whose text is a preference key in the XML. The
         * casts and calls assume those preferences exist in the loaded screen.
         */
        public void configurePreferences( ) {
            // These two categories become single-choice lists.
            bindCategory(R.string.pref_cat_keyword_match);
            bindCategory(R.string.pref_cat_keyboard);
            // A master checkbox is followed by the categories whose checkboxes it controls; here
            // root search controls three categories.
            bindCheckBoxGroup(R.string.pref_root_search,
                    new int[]{
                            R.string.pref_cat_word_start,
                            R.string.pref_cat_search_options,
                            R.string.pref_cat_suffixes
                    });
            bindCheckBoxGroup(R.string.pref_match_whole_phrase,
                    new int[]{
                            R.string.pref_cat_search_options
                    });
            bindCheckBoxGroup(R.string.pref_ignore_prefixes,
                    new int[]{
                            R.string.pref_cat_suffixes
                    });
            bindCheckBoxGroup(R.string.pref_ignore_suffixes,
                    new int[]{
                            R.string.pref_cat_default_search
                    });
            bindCheckBoxGroup(R.string.pref_soundex,
                    new int[]{
                            R.string.pref_cat_partial_match
                    });
            // Drop options that don't apply when search categories are enabled.
            if (SearchCategories.isEnabled( )) {
                // With search categories enabled, the default-category option and five search
                // options are removed from their categories. This runs after the group bindings,
                // so those bindings already touched the removed items.
                PreferenceGroup catList;
                Preference itemForRemoval;
                catList = (PreferenceGroup)getPreferenceScreen( )
                        .findPreference(getActivity().getString(R.string.pref_cat_default_search));
                itemForRemoval = catList.findPreference(getActivity( ).getString(R.string.pref_default_category));
                catList.removePreference(itemForRemoval);
                catList = (PreferenceGroup)getPreferenceScreen( )
                        .findPreference(getActivity().getString(R.string.pref_cat_search_options));
                itemForRemoval = catList.findPreference(getActivity( ).getString(R.string.pref_search_root));
                catList.removePreference(itemForRemoval);
                itemForRemoval = catList.findPreference(getActivity( ).getString(R.string.pref_search_whole_phrase));
                catList.removePreference(itemForRemoval);
                itemForRemoval = catList.findPreference(getActivity( ).getString(R.string.pref_search_soundex));
                catList.removePreference(itemForRemoval);
                itemForRemoval = catList.findPreference(getActivity( ).getString(R.string.pref_case_sensitive));
                catList.removePreference(itemForRemoval);
                itemForRemoval = catList.findPreference(getActivity( ).getString(R.string.pref_partial_match));
                catList.removePreference(itemForRemoval);
            }
        }
        /**
         * Recurses into a nested category before styling it. Any other preference, including a
         * nested PreferenceScreen, gets the widget layout, and its children are not visited.
         */
        public void applyLayouts (PreferenceGroup preferenceGroup) {
            for (int i=0; i<preferenceGroup.getPreferenceCount(); i++) {
                Preference pref = preferenceGroup.getPreference(i);
                boolean isCategory = (pref instanceof PreferenceCategory);
                if (isCategory)
                    applyLayouts((PreferenceCategory)pref);
                if (!isCategory)
                    pref.setLayoutResource(R.layout.preference_layout_widget_deprecated);
                else
                    pref.setLayoutResource(R.layout.preference_layout_category);
            }
        }
        @Override
        public void onActivityCreated (Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Order matters: preferences must be loaded before configurePreferences looks them up,
            // and layouts are applied last so removed items are skipped.
            addPreferencesFromResource(getPreferencesXml( ));
            configurePreferences();
            applyLayouts(getPreferenceScreen( ));
            // The host's view holds the title bar, so the screen title from the XML is copied
            // there once both exist.
            if (host!=null && host.getView()!=null) {
                TextView v = host.getView().findViewById(R.id.backBtn_title);
                v.setText(getPreferenceScreen().getTitle( ));
            }
        }
        @Override
        public boolean onPreferenceTreeClick (PreferenceScreen preferenceScreen,
                                              Preference preference) {
            boolean processed = false;
            // A preference with a fragment class opens it as a new sidebar page: a fresh host
            // receives the class name under the same "fragment" key that onRestoreManagedState
            // reads. The click counts as handled even if host is null. Other preferences return
            // false and fall through to default handling.
            if (preference.getFragment( )!=null) {
                Bundle args = new Bundle( );
                args.putString("fragment", preference.getFragment( ));
                if (host!=null)
                    host.pushFragmentClass(SidebarSearchFragment2.class, args);
                processed = true;
            }
            return processed;
        }

        /**
         * Example: with root search checked at startup, every checkbox in the word-start,
         * search-options and suffix categories is checked and disabled. Unchecking root search
         * later clears and re-enables them.
         */
        private void bindCheckBoxGroup (int groupKey, final int[] ids) {
            final CheckBoxPreference master =
                    (CheckBoxPreference)getPreferenceScreen( )
                            .findPreference(getActivity( ).getString(groupKey));
            // The initial pass uses the master's stored state.
            setGroupEnabled(master, ids, master.isChecked(), true);
            master.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange (Preference preference, Object newValue) {
                    boolean processed = false;
                    // Only a Boolean value updates the group; returning true lets the framework
                    // store the master's new value.
                    if (newValue!=null && newValue instanceof Boolean) {
                        boolean isChecked = (Boolean)newValue;
                        setGroupEnabled(master, ids, isChecked, false);
                        processed = true;
                    }
                    return processed;
                }
            });
        }
        private void setGroupEnabled (CheckBoxPreference master,
                                      int[] ids,
                                      boolean value,
                                      boolean masterIsSet) {
            // Category keys that do not resolve to a preference are skipped.
            for (int id : ids) {
                PreferenceCategory group =
                        (PreferenceCategory)getPreferenceScreen( )
                                .findPreference(getActivity( ).getString(id));
                if (group!=null) {
                    for (int i = 0; i<group.getPreferenceCount( ); i++) {
                        if (group.getPreference(i)!=null
                                && group.getPreference(i) instanceof CheckBoxPreference) {
                            CheckBoxPreference pref = (CheckBoxPreference)group.getPreference(i);
                            // Don't affect master.
                            if (!pref.equals(master)) {
                                // On the initial pass, don't uncheck subitems while master is off.
                                if (!masterIsSet || value) {
                                    pref.setChecked(value);
                                }
                                // Subordinates are locked while the master is on and editable
                                // while it is off.
                                pref.setEnabled(!value);
                            }
                        }
                    }
                }
            }
        }
        /**
         * Turns every checkbox in the category into a radio-style option through uncheckOthers.
         * The change is allowed only when a box is being checked, so tapping the checked box
         * cannot clear it.
         */
        private void bindCategory (int title) {
            final PreferenceCategory category =
                    (PreferenceCategory)getPreferenceScreen( )
                            .findPreference(getActivity( ).getString(title));
            for (int i=0; i<category.getPreferenceCount( ); i++) {
                if (category.getPreference(i)!=null
                        && category.getPreference(i) instanceof CheckBoxPreference) {
                    CheckBoxPreference pref = (CheckBoxPreference)category.getPreference(i);
                    pref.setOnPreferenceChangeListener(
                            new Preference.OnPreferenceChangeListener() {
                        public boolean onPreferenceChange (Preference preference, Object newValue) {
                            boolean allow = false;
                            if (newValue!=null
                                    && newValue instanceof Boolean
                                    && (Boolean)newValue==true) {
                                allow = uncheckOthers(category, preference);
                            }
                            return allow;
                        }
                    });
                }
            }
        }
        /**
         * Returns false, vetoing the change, when the tapped box is already checked. Otherwise it
         * unchecks every box, including the tapped one, and returns true so the framework then
         * checks the tapped box. Example: A is checked and the user taps B, so A and B are
         * unchecked, then B becomes checked. Every child must be a CheckBoxPreference for the
         * cast.
         */
        private boolean uncheckOthers (PreferenceCategory category, Preference disregard) {
            boolean processEvent = true;
            for (int i=0; i<category.getPreferenceCount( ); i++) {
                CheckBoxPreference pref = (CheckBoxPreference)category.getPreference(i);
                if (pref.equals(disregard) && pref.isChecked( )) {
                    processEvent = false;
                }
                else {
                    pref.setChecked(false);
                }
            }
            return processEvent;
        }


    }
}
