/*
 * Edits the user's stored Hebrew name and a preference toggle, loading both on restore and saving
 * them with derived name initials when Done is tapped. On restore it may also push SignInFragment,
 * unless the arguments show the user is returning from it.
 */
package com.zenrirex.siddurlib;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.zenrirex.app.managed.CustomManagedFragment;

import java.util.ArrayList;

public class VersesForNamesFragment extends BaseScreenFragment {
    private EditText namesEditText;
    private CheckBox optionCheckBox;

    @Override
    protected void onRestoreManagedState(Bundle savedInstanceState, CustomManagedFragment.StateFlags flags) {
        super.onRestoreManagedState(savedInstanceState, flags);
        
    	setScreenTracking(true, "Verses for Names");
        
        namesEditText = (EditText) findViewByIdSafe(R.id.editText1);
        optionCheckBox = (CheckBox) findViewByIdSafe(R.id.checkBox1); 
    
        namesEditText.setText(DramebexSettings.getMyHebrewName(activity));
        
        optionCheckBox.setChecked(DramebexSettings.isShowPesukimAmidahEnabled(activity));
        
        // Unless we are coming back from sign in, offer the sign in screen
        // to users who aren't logged in when registration prompting is on.
        if( (getArguments()==null || !getArguments().getBoolean("ARG_KEY_COMING_BACK_FROM_SIGN_IN")) &&
             !DramebexSettings.isUserLoggedIn(activity) && 
             DramebexSettings.isPromptForRegistration(activity)) {
            // Sign-in is pushed with null arguments, so it shows Skip and has no base fragment. It
            // returns here through its navigateBack, which sets ARG_KEY_COMING_BACK_FROM_SIGN_IN
            // in the back arguments.
            pushFragmentClass(SignInFragment.class, null);
        }
    }

    @Override
    public View onCreateManagedView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_verses_for_names, container, false);
    }
            
    @Override
    public String getSubtitleText(Context context) {
        return context.getString(R.string.verses_for_people_s_names);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_with_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        
        if( itemId == R.id.menu_done ) {
            String enteredNames = namesEditText.getText().toString();
            // Both settings are saved before the initials are worked out, so the raw text is
            // stored even when it yields no initials.
            DramebexSettings.setShowPesukimAmidah(activity, optionCheckBox.isChecked());
            DramebexSettings.setMyHebrewName(activity, enteredNames);
            
            // Each space-separated name longer than one letter is
            // saved as its first and last letters.
            
            if( enteredNames.length()==0 ) {
                // An empty entry stores null instead of an empty list.
                DramebexSettings.setNameVerseInitials(activity, null);
            }
            else {
                // Splitting on single spaces leaves empty strings wherever there are double
                // spaces, and those fail the length test along with one-letter names. "David ben
                // Yishai" saves ["Dd", "bn", "Yi"], while "A B" saves an empty list, not null.
                String[] names =
                        enteredNames.split(" ");
                
                ArrayList<String> initials = new ArrayList();
                for( String name : names ) {
                    if( name.length()>1 ) {
                        initials.add(name.substring(0,1) + name.substring(name.length()-1, name.length()));
                    }
                }
                
                DramebexSettings.setNameVerseInitials(activity,initials);
            }
            
            Toast.makeText(activity, activity.getString(R.string.saved), Toast.LENGTH_SHORT).show();
            
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getScreenName() {
        return "DramebexLib - Verses for Names";
    }
}
