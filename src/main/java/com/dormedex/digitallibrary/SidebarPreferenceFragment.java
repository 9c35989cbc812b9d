/*
 * Hosts one settings page in the sidebar: the host reads a page class name from its "fragment"
 * argument, creates that page by reflection and places it in the content container, while its own
 * header holds the title, a back button and a help button. Each page inflates an XML resource,
 * prunes entries by the owned and current volumes, shows list and number values as summaries,
 * forwards other changes to MainActivity, and wires reset, color and font actions that write the
 * default SharedPreferences. Subclasses choose the resource, the section key and their own help
 * page. Tapping an entry that names a fragment opens a new host for that class.
 */
package com.dormedex.digitallibrary;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.data.AppState;
import app.data.ChumashVersions;
import app.data.LibraryDataStore;

import com.zenrirex.app.managed.CustomManagedFragment;
import com.zenrirex.preference.NumberPickerDialogPreference;
import com.zenrirex.siddurlib.AccountFragment;
import com.zenrirex.widget.AutoFitTextView;

import R.AppLog;
import R.AppUtils;
import R.AlertHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class SidebarPreferenceFragment extends AppFragment2 {
	
	private Button websiteButton;
	private ViewGroup container;
	private AutoFitTextView titleView;
	private Button backButton;

	/**
	 * The page created from the "fragment" argument; the help button asks it first whether it
	 * opens its own help.
	 */
	private BaseSidebarPreferenceFragment websiteFragment;

	/**
	 * Help page opened by the help button only when the hosted page's hasHelpLink returns false.
	 */
	private String websiteUrl = "http://kb.help.example/category/9/";
	
	/**
	 * Tries the group itself first; if the preference is not a direct child, it descends into each
	 * child PreferenceCategory, so an entry nested at any depth of categories is found. Child
	 * PreferenceScreens are not searched.
	 */
	public static void removePreferenceRecursive(PreferenceGroup preferenceGroup, Preference preference) {
		if (preferenceGroup.removePreference(preference)) {
			return;
		}
		// The loop keeps visiting the remaining categories even after one of the recursive calls
		// has removed the preference.
		for (int i = 0; i < preferenceGroup.getPreferenceCount(); ++i) {
			Preference child = preferenceGroup.getPreference(i);
			if (child instanceof PreferenceCategory) {
				removePreferenceRecursive((PreferenceCategory) child, preference);
			}
		}
	}

	/**
	 * Runs once the host view exists: binds the header views, wires its buttons, then builds the
	 * hosted page from the arguments.
	 */
	@Override
	protected void onRestoreManagedState(Bundle savedInstanceState,
			CustomManagedFragment.StateFlags stateFlags) {
		super.onRestoreManagedState(savedInstanceState, stateFlags);
		
		container = (ViewGroup) findViewByIdSafe(R.id.sidePreferenceContainer);
		backButton = (Button) findViewByIdSafe(R.id.backButton);
		titleView = (AutoFitTextView) findViewByIdSafe(R.id.titleText);
		websiteButton = (Button) findViewByIdSafe(R.id.websiteHelpButton);
		websiteButton.setVisibility(View.VISIBLE);
		View.OnClickListener clickHandler = new ButtonClickHandler();
		
		// Only direct children of the container are wired; a button nested inside another layout
		// gets no click handler here.
		for (int ix = 0; ix < container.getChildCount(); ix++) {
			View child = container.getChildAt(ix);
			if (child instanceof Button || child instanceof ImageButton) {
				child.setOnClickListener(clickHandler);
			}
		}
		
		String fragmentClassName = null;
		Bundle args = getArguments();
		if (args != null) {
			fragmentClassName = args.getString("fragment");
		}
		// With no argument, or no "fragment" key, the base page is used, which inflates
		// my_dramebex_open.
		if (fragmentClassName == null) {
			fragmentClassName = BaseSidebarPreferenceFragment.class.getName();
		}
		
		// Class.forName needs the binary name of a nested class, e.g.
		// "com.dormedex.digitallibrary.SidebarPreferenceFragment$TalmudDisplayFragment". Any
		// failure, such as an unknown name or a class that is not a page, is logged and no page is
		// placed.
		try {
			websiteFragment = (BaseSidebarPreferenceFragment) Class.forName(fragmentClassName).newInstance();
			// The page needs its host before it is attached, because buildPreferences uses it for
			// the header title, help and renavigation.
			websiteFragment.setParentFragment(this);
			mainActivity.getFragmentManager().beginTransaction().replace(R.id.contentContainer, websiteFragment).commit();
		} catch (Exception ex) {
			AppLog.logException(ex);
		}
	}

	public MainActivity getMainActivity() {
		return mainActivity;
	}

	@Override
	public String getScreenName() {
		return "SidebarPreferenceFragment";
	}

	@Override
	protected View onCreateManagedView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sidebar_preferences, container, false);
	}

	@Override
	public String getScreenTitle() {
		return "SidebarPreferenceFragment";
	}
	
	/**
	 * Back navigates the host. For help, pages that override hasHelpLink open their own page
	 * inside that call and return true, so the default help page opens only for pages that keep
	 * the base false. Other ids do nothing.
	 */
	private class ButtonClickHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int viewId = v.getId();

			switch (viewId) {
			case R.id.backButton:
				navigateBack();
				return;
				
			case R.id.websiteHelpButton:
				if (websiteFragment.hasHelpLink()) {
					return;
				}
				mainActivity.openWebView(websiteUrl);
				return;
			}
		}
	}
	
	/**
	 * Base settings page. buildPreferences recreates the whole screen and runs on each activity
	 * creation and again from the dramebex refresh runnables; subclasses change the resource,
	 * section key and help handling.
	 */
	public static class BaseSidebarPreferenceFragment extends PreferenceFragment {
		/**
		 * Set on every ListPreference by applyLayoutAndListeners to keep its summary in step;
		 * recreated on each build.
		 */
		private PreferenceChangeHandler changeListener;
		/**
		 * Set on entries that are not lists, number pickers or categories, so their changes still
		 * reach MainActivity.
		 */
		private PreferenceChangeHandler defaultChangeListener;
		private PreferenceChangeHandler numberPickerListener;
		
		protected SidebarPreferenceFragment parentFragment;

		/**
		 * Fragment.getContext exists from API 23 (M); older systems fall back to the activity's
		 * application context, which needs the page to be attached.
		 */
		protected Context getCompatContext() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				return getContext();
			} else {
				return getActivity().getApplicationContext();
			}
		}
		/**
		 * Resource used by the base page and by any subclass that does not override this.
		 */
		public int getPreferencesResId() {
			return R.xml.my_dramebex_open;
		}
		
		/**
		 * Returns whether the page has already handled the help button; false makes the host open
		 * its default help page.
		 */
		public boolean hasHelpLink() {
			return false;
		}
		
		/**
		 * Inner, not static, so it can reach its page's activity. Each change is reported to
		 * MainActivity and accepted by returning true; when the page is detached the change is
		 * still accepted but not reported.
		 */
		protected class PreferenceChangeHandler implements Preference.OnPreferenceChangeListener {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (getActivity() != null) {
					((MainActivity) getActivity()).onPreferenceChanged(preference, newValue);
				}
				return true;
			}
			
		}
		
		/**
		 * Rebuilding replaces every entry and listener, so steps run in order: clear and inflate,
		 * prune, attach summaries and listeners, set the title, then wire the special actions.
		 * Overrides call this first and prune or edit afterwards.
		 */
		protected void buildPreferences() {
			// On the first build there is no screen yet; on a rebuild the old entries are cleared
			// because inflating into an existing screen adds to it and would list everything
			// twice.
			if (getPreferenceScreen() != null) {
				getPreferenceScreen().removeAll();
			}
			addPreferencesFromResource(getPreferencesResId ());
			
			Preference dramebexSettings = getPreferenceScreen().findPreference(getActivity().getString(R.string.pref_dramebexSettings));
			if (dramebexSettings != null) {
				// The dramebex settings entry is dropped when no dramebex volumes are owned.
				if (LibraryDataStore.getSkusByVolumeType(getActivity(), "dramebex").size() <= 0) {
					getPreferenceScreen().removePreference(dramebexSettings);
				}
			}
			
			// The three listeners must exist before applyLayoutAndListeners, which reads these
			// fields while walking the tree.
			defaultChangeListener = new PreferenceChangeHandler();
			changeListener = new ListSummaryChangeListener(this);
			numberPickerListener = new NumberSummaryChangeListener(this);
			applyLayoutAndListeners(getPreferenceScreen(), getSectionKey());
			
			// The header shows the root screen's title; it is skipped when the page has no host or
			// the host view is not created yet.
			if (parentFragment != null && parentFragment.getView() != null) {
				TextView titleText  = (TextView) parentFragment.getView().findViewById(com.dormedex.digitallibrary.R.id.titleText);
				titleText.setText(getPreferenceScreen().getTitle());
			}
			
			// On confirmation, every key in the default store is cleared, defaults are restored
			// through the activity, a completion dialog is shown, the change is reported with a
			// null value, and the host is reopened so the page is rebuilt from the restored
			// values.
			Preference resetLabel = findPreference(getActivity().getString(R.string.pref_resetAllLabel));
			if (resetLabel != null) {
				resetLabel.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(final Preference preference) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.preferenceRestoreTitle);
						builder.setMessage(R.string.preferenceRestoreDialog);
						builder.setPositiveButton(R.string.okEverywhere,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
										SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
										// The store must be cleared before setPreferenceDefaults
										// writes, or the defaults would be wiped as well.
										prefs.edit().clear().commit();
										
										// Reset to default values
										((MainActivity) getActivity()).setPreferenceDefaults();
										AlertHelper.showDialog(getActivity(), R.string.preferenceRestoreCompleteTitle, R.string.preferenceRestoreComplete, R.string.okButton);
										if (getActivity() != null) {
											((MainActivity) getActivity()).onPreferenceChanged(preference, null);
										}

										if (parentFragment != null) {
											// Navigating to the host class with its own arguments
											// reopens the same page, which then reads the stored
											// values afresh.
											parentFragment.navigateTo(SidebarPreferenceFragment.class, parentFragment.getArguments());
										}
										
									}
								});
						builder.setNegativeButton(R.string.cancelEverywhere, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
						return true;
					}
				});
			}
			
			// On confirmation, six color keys are reset to the app's resource colors; other keys
			// are untouched, and the page is reopened as for a full reset.
			Preference colorsLabel = findPreference(getActivity().getString(R.string.pref_colorsLabel));
			if (colorsLabel != null) {
				// Return to default colors
				colorsLabel.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(final Preference preference) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.preferenceRestoreDefaultColorsTitle);
						builder.setMessage(R.string.preferenceRestoreDefaultColorsDialog);
						builder.setPositiveButton(R.string.okEverywhere,
								new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								dialog.dismiss();
								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
								SharedPreferences.Editor editor = prefs.edit();
								editor.putInt(getResources().getString(R.string.pref_silverMenuBar), ContextCompat.getColor(getActivity(), R.color.menubar));
								editor.putInt(getResources().getString(R.string.pref_multicolorTitleBar), ContextCompat.getColor(getActivity(), R.color.property_title_bar));
								editor.putInt(getResources().getString(R.string.pref_pastelUnderline), ContextCompat.getColor(getActivity(), R.color.divider));
								editor.putInt(getResources().getString(R.string.pref_pastelHighlight), ContextCompat.getColor(getActivity(), R.color.selected_links));
								editor.putInt(getResources().getString(R.string.pref_pastelBackground), ContextCompat.getColor(getActivity(), R.color.pastel_background));
								editor.putInt(getResources().getString(R.string.pref_pastelForeground), ContextCompat.getColor(getActivity(), R.color.section_header));
								editor.apply();

								// Reset to default colors
								AlertHelper.showDialog(getActivity(), R.string.preferenceRestoreCompleteTitle, R.string.preferenceRestoreComplete, R.string.okButton);
								if (getActivity() != null) {
									((MainActivity) getActivity()).onPreferenceChanged(preference, null);
								}

								if (parentFragment != null) {
									parentFragment.navigateTo(SidebarPreferenceFragment.class, parentFragment.getArguments());
								}
								
							}
						});
						builder.setNegativeButton(R.string.cancelEverywhere, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
						return true;
					}
				});
			}
			
			Preference fontSizesLabel = findPreference(getActivity().getString(R.string.pref_setFontSizesLabel));
			if (fontSizesLabel != null) {
				// The size is normalised through int, so "018" is stored as "18"; a value that is
				// not a whole number throws NumberFormatException before anything is written. The
				// same size goes to seven keys.
				fontSizesLabel.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						
						// The number picker hands its value over as a string and stores its own
						// value as one, so the single size is copied to every text-size key in
						// that form.
						String txtSize = Integer.toString(Integer.parseInt(newValue.toString()));
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
						SharedPreferences.Editor editor = prefs.edit();
						
						// Set each of the sizes of text
						editor.putString(getResources().getString(R.string.pref_sectionHeaderTextSize), txtSize);
						
						editor.putString(getResources().getString(R.string.pref_headerTextSize), txtSize);
						editor.putString(getResources().getString(R.string.pref_heading2TextSize), txtSize);
						editor.putString(getResources().getString(R.string.pref_heading3TextSize), txtSize);
						editor.putString(getResources().getString(R.string.pref_heading4TextSize), txtSize);
						editor.putString(getResources().getString(R.string.pref_heading5TextSize), txtSize);
						editor.putString(getResources().getString(R.string.pref_bodyTextSize), txtSize);
						
						editor.apply();
						
						// The host is reopened after apply so the rebuilt page shows the new
						// sizes, then the activity is told of the change.
						if (parentFragment != null) {
							parentFragment.navigateTo(SidebarPreferenceFragment.class, parentFragment.getArguments());
						}
						if (getActivity() != null) {
							((MainActivity) getActivity()).onPreferenceChanged(preference, newValue);
						}
						
						return true;
					}
				});
			}
			
			// Same pattern as the sizes, but the chosen font type string is copied unchanged to
			// seven text-type keys; the value must be a String for the cast.
			Preference fontTypesLabel = findPreference(getActivity().getString(R.string.pref_setFontTypesLabel));
			if (fontTypesLabel != null) {
				fontTypesLabel.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						
						String fontType = (String) newValue;
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
						SharedPreferences.Editor editor = prefs.edit();
						
						// Set each of the types of text
						editor.putString(getResources().getString(R.string.pref_sectionHeaderTextType), fontType);
						
						editor.putString(getResources().getString(R.string.pref_headerTextType), fontType);
						editor.putString(getResources().getString(R.string.pref_heading2TextType), fontType);
						editor.putString(getResources().getString(R.string.pref_heading3TextType), fontType);
						editor.putString(getResources().getString(R.string.pref_heading4TextType), fontType);
						editor.putString(getResources().getString(R.string.pref_heading5TextType), fontType);
						editor.putString(getResources().getString(R.string.pref_bodyTextType), fontType);
						
						editor.apply();
						
						if (parentFragment != null) {
							parentFragment.navigateTo(SidebarPreferenceFragment.class, parentFragment.getArguments());
						}
						if (getActivity() != null) {
							((MainActivity) getActivity()).onPreferenceChanged(preference, newValue);
						}
						
						return true;
					}
				});
			}
			
			// A tap opens the account screen and closes the drawer; returning true keeps the click
			// from going on to onPreferenceTreeClick or an intent.
			Preference automaticAccountSyncCheckBox = findPreference(getActivity().getString(R.string.pref_prefsAccount));
			if (automaticAccountSyncCheckBox != null) {
				automaticAccountSyncCheckBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(Preference arg0) {
						((MainActivity) getActivity()).openFragmentByClass(AccountFragment.class, null);
						((MainActivity) getActivity()).closeDrawer();
						return true;
					}
				});
			}
			// For an HM current volume three entries get HM titles and six are removed wherever
			// they are nested; for any other volume only the silver settings entry is removed.
			if (AppState.isHmVolume(AppState.getCurrentSkuWithInit(getActivity()))) {
				Preference hideLanguageSelection = findPreference(getActivity().getString(R.string.pref_hebrewEnglishTextSetting));
				if (hideLanguageSelection != null) {
					hideLanguageSelection.setTitle(R.string.hebrewEnglishTextSettingHM);
				}
				Preference hideLinks = findPreference(getActivity().getString(R.string.pref_shakLinksSetting));
				if (hideLinks != null) {
					hideLinks.setTitle(R.string.shakLinksSettingHM);
				}
				Preference hideSplit = findPreference(getActivity().getString(R.string.pref_noIschasthuvVideoSetting));
				if (hideSplit != null) {
					hideSplit.setTitle(R.string.noIschasthuvVideoSettingHM);
				}
				Preference hidePage = findPreference(getActivity().getString(R.string.pref_allowViewOpenPagesSetting));
				if (hidePage != null) {
					removePreferenceRecursive(getPreferenceScreen(), hidePage);
				}
				Preference hideNotifications = findPreference(getActivity().getString(R.string.pref_autoShrinkSetting));
				if (hideNotifications != null) {
					removePreferenceRecursive(getPreferenceScreen(), hideNotifications);
				}
				Preference hideAudio = findPreference(getActivity().getString(R.string.pref_dailyEmailSetting));
				if (hideAudio != null) {
					removePreferenceRecursive(getPreferenceScreen(), hideAudio);
				}
				Preference hideVideos = findPreference(getActivity().getString(R.string.pref_noCharedVideosSetting));
				if (hideVideos != null) {
					removePreferenceRecursive(getPreferenceScreen(), hideVideos);
				}
				Preference hideTwoPageWide = findPreference(getActivity().getString(R.string.pref_noSeriesVideosSetting));
				if (hideTwoPageWide != null) {
					removePreferenceRecursive(getPreferenceScreen(), hideTwoPageWide);
				}
				Preference hideRTL = findPreference(getActivity().getString(R.string.pref_reverseVideoSidesSetting));
				if (hideRTL != null) {
					removePreferenceRecursive(getPreferenceScreen(), hideRTL);
				}
			} else {
				//No silver settings for non-HM
				Preference silverSettings = findPreference(getActivity().getString(R.string.pref_silverSettingsLabel));
				if (silverSettings != null) {
					removePreferenceRecursive(getPreferenceScreen(), silverSettings);
				}
			}
		}

		/**
		 * Passed to applyLayoutAndListeners and set on help categories; pages that do not override
		 * it use "talmud".
		 */
		protected String getSectionKey() {
			return "talmud";

		}
		
		/**
		 * Building here means each recreation of the activity rebuilds the page from the values
		 * stored at that time.
		 */
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			buildPreferences();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = super.onCreateView(inflater, container, savedInstanceState);
			return view;
		}
		
		/**
		 * An entry with a fragment attribute opens a new host whose "fragment" argument carries
		 * that class name, and onRestoreManagedState instantiates it. True is returned even
		 * without a host, so the framework never opens the fragment itself.
		 */
		@Override
		public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
			if (preference.getFragment() != null) {
				Bundle b = new Bundle();
				b.putString("fragment", preference.getFragment());
				if (parentFragment != null) {
					parentFragment.pushFragmentClass(SidebarPreferenceFragment.class, b);
				}
				return true;
			}
			return false;
		}
		
		/**
		 * Set by the host before attaching; title, help categories and renavigation check it and
		 * are skipped while it is null.
		 */
		public void setParentFragment(SidebarPreferenceFragment fragment) {
			parentFragment = fragment;
		}
		
		/**
		 * Walks the group depth first. Lists get the summary listener, number pickers show their
		 * value, categories are descended into and every other entry gets the forwarding listener;
		 * then every entry, categories included, gets a layout. Nested PreferenceScreens are not
		 * descended into.
		 */
		public void applyLayoutAndListeners(PreferenceGroup preferenceGroup, String section) {
			for (int ix = 0; ix < preferenceGroup.getPreferenceCount(); ix++) {
				Preference pref = preferenceGroup.getPreference(ix);
				if (pref instanceof ListPreference) {
					ListPreference listPref = (ListPreference) pref;
					listPref.setOnPreferenceChangeListener(changeListener);
					// A stored value that is not among the entries gives index -1, and the summary
					// from the resource stays as it was.
					int index = listPref.findIndexOfValue(listPref.getValue());
					if (index >= 0 && index < listPref.getEntries().length) {
						String newTitle = listPref.getEntries()[index].toString();
						// ListPreference reads its summary as a format string, so a literal
						// percent is doubled: an entry "50%" becomes "50%%" and displays as "50%".
						if (newTitle.contains("%")) {
							newTitle = newTitle.replace("%", "%%");
						}
						
						listPref.setSummary(newTitle);
					}
				} else if (pref instanceof NumberPickerDialogPreference) {
					NumberPickerDialogPreference numberPickerPref = (NumberPickerDialogPreference) pref;
					numberPickerPref.setSummary(Integer.toString(numberPickerPref.getValue()));
					numberPickerPref.setOnPreferenceChangeListener(numberPickerListener);
				} else if (pref instanceof PreferenceCategory) {
					applyLayoutAndListeners((PreferenceCategory) pref, section);
				} else {
					pref.setOnPreferenceChangeListener(defaultChangeListener);
				}
				
				// The help-category test comes before the plain category test, so such entries get
				// the help layout and, with a host, the activity and section key for their help.
				if (pref instanceof PreferenceCategoryHelp) {
					pref.setLayoutResource(R.layout.preference_category_help);
					if (parentFragment != null && parentFragment.getMainActivity() != null) {
						PreferenceCategoryHelp myPref = (PreferenceCategoryHelp) pref;
						myPref.setActivity(parentFragment.getMainActivity());
						myPref.setCategoryKey(section);
					}
				} else if (pref instanceof PreferenceCategory) {
					pref.setLayoutResource(R.layout.preference_category);
				} else if (pref instanceof PreferenceScreen) {
					pref.setLayoutResource(R.layout.preference_screen);
				} else {
					pref.setLayoutResource(R.layout.preference_layout);
				}
			}
		}
	}
		
	public static class TalmudReadingFragment extends BaseSidebarPreferenceFragment {
		@Override
		public int getPreferencesResId() {
			return R.xml.talmud_reading;
		}

		@Override
		protected String getSectionKey() {
			return "talmud";
		}
	}
	
	public static class TalmudDisplayFragment extends BaseSidebarPreferenceFragment {
		@Override
		public int getPreferencesResId() {
			return R.xml.talmud_display;
		}

		@Override
		protected String getSectionKey() {
			return "talmud";
		}
	}

	public static class TalmudAppearanceFragment extends BaseSidebarPreferenceFragment {
		@Override
		public int getPreferencesResId() {
			return R.xml.talmud_appearance;
		}

		@Override
		protected String getSectionKey() {
			return "talmud";
		}
	}
	
	/**
	 * Reuses the dramebex font-size page and only replaces the title that the base build set.
	 */
	public static class MyTehillimFontSizesFragment extends MyDramebexFontSizesFragment {
		/**
		 * The base build sets the header from the screen title, so the tehillim title is written
		 * after it; without a host view the header is left alone.
		 */
		@Override
		protected void buildPreferences() {
			super.buildPreferences();
			
			if (parentFragment != null && parentFragment.getView() != null) {
				TextView titleText = (TextView) parentFragment.getView().findViewById(com.dormedex.digitallibrary.R.id.titleText);
				titleText.setText(R.string.my_tehillim_fontSizesAndTypes);
			}
		}

		@Override
		protected String getSectionKey() {
			return "tehillim";
		}
	}
	
	/**
	 * Extends the dramebex settings page, so its build also removes keys by sync state, attaches
	 * the sync listener and fills the version list, all on the tehillim resource.
	 */
	public static class TehillimFragment extends MyDramebexSettingsFragment {
		String helpUrl2 = "http://kb.help.example/category/158/0/10/";

		@Override
		public int getPreferencesResId() {
			return R.xml.tehillim_category;
		}
		
		/**
		 * Opens this page's help itself and returns true so the host does not also open its
		 * default page; this needs the host to be set.
		 */
		@Override
		public boolean hasHelpLink() {
			parentFragment.getMainActivity().openWebView(helpUrl2);
			return true;
		}

		@Override
		protected String getSectionKey() {
			return "tehillim";
		}

		@Override
		protected void buildPreferences() {
			super.buildPreferences();
		}
	}
	
	/**
	 * Only the resource differs; the tehillim section key, help page and dramebex build steps are
	 * inherited.
	 */
	public static class TehillimLayoutFragment extends TehillimFragment {
		@Override
		public int getPreferencesResId() {
			return R.xml.tehillim_layout;
		}		
	}
	
	/**
	 * Inherits the dramebex build steps and help page with its own resource; its section key stays
	 * the base "talmud".
	 */
	public static class DramebexLayoutFragment extends MyDramebexSettingsFragment {
		@Override
		public int getPreferencesResId() {
			return R.xml.dramebex_version;
		}
	}
	
	/**
	 * After the base build it removes entries by the stored sync setting, attaches a sync listener
	 * that posts a rebuild, and for dramebex volumes fills the version list from library data.
	 */
	public static class MyDramebexSettingsFragment extends BaseSidebarPreferenceFragment {
		String helpUrl = "http://kb.help.example/category/112/0/10/";

		// Keys of the preferences that are removed from this screen
		private ArrayList getSettingKeys(boolean syncOn) {
			ArrayList values = new ArrayList<>();
			int[] unsyncedItems;
			String[] manualIds;
			
			// Sync on with a tehillim volume owned removes nothing; sync on without one removes
			// three keys; sync off removes fourteen resource keys and four literal keys, eighteen
			// in all.
			if (syncOn) {
				manualIds = null;
				if (LibraryDataStore.getSkusByVolumeType(getActivity(), "tehillim").size() > 0) {
					unsyncedItems = null;
				} else {
					unsyncedItems = new int[] {R.string.prefPsalmsInDramebex, R.string.pref_psalmVerseRandom, R.string.pref_randomChapter};
				}
			} else {
				unsyncedItems = new int[] {
						R.string.pref_showNoticesLabel,
						R.string.pref_showCalendarDateLabel,
						R.string.pref_renderNusachMessage,
						R.string.pref_enableScalingTwoPagesWide,
						R.string.pref_hideStickerButton,
						R.string.pref_showBlessingList,
						R.string.pref_showPublicMishebeyrach,
						R.string.pref_showTachanunMessage,
						R.string.pref_annonuceTachanunQuestionMark,
						R.string.prefPsalmsInDramebex,
						R.string.pref_randomChapter,
						R.string.pref_psalmVerseRandom,
						R.string.prefShowRliebMishabeiach,
						R.string.pref_hideDormeDexBranding};
				// Literal keys are used as they are, not resolved through string resources.
				manualIds = new String[] {
						"pref_misheberach",
						"pref_publicMisheberach",
						"pref_tachanunTishrei",
						"pref_publicMisheberachAmt"}; 
			}
			
			
			// A null array adds nothing, so the list can be empty and the caller then removes
			// nothing.
			if (unsyncedItems != null) {
				for (int entry : unsyncedItems) {
					values.add(getActivity().getString(entry));
				}
			}
			
			if (manualIds != null) {
				values.addAll(Arrays.asList(manualIds));
			}
			return values;
		}
		
		@Override
		public int getPreferencesResId() {
			return R.xml.dramebex_settings;
		}
		
		@Override
		public boolean hasHelpLink() {
			parentFragment.getMainActivity().openWebView(helpUrl);
			return true;
		}

		/**
		 * The base build must run first so there is a screen to prune and entries to rewire.
		 */
		@Override
		protected void buildPreferences() {
			super.buildPreferences();
			
			// The sync listener posts a rebuild, which runs after the new value is stored, so this
			// read sees the change.
			boolean synced = PreferenceUtils.getPrefBoolean(getActivity(), R.string.pref_autoSyncDramebex);
			ArrayList unpickedItems = getSettingKeys(synced);
			// Keys that the current resource does not contain are skipped.
			for (Object pickedItem : unpickedItems) {
				String prefKey = (String) pickedItem; 
				Preference pref = getPreferenceScreen().findPreference(prefKey);
				if (pref != null) {
					removePreferenceRecursive(getPreferenceScreen(), pref);
				}
			}
			// The Handler is bound to the thread running the build; both listeners post their
			// rebuilds to it so they run after the change callback returns.
			Handler handler = new Handler();
			Preference autoSyncDramebex = getPreferenceScreen().findPreference(getActivity().getString(R.string.pref_autoSyncDramebex));
			// Replaces the forwarding listener set by applyLayoutAndListeners; the new one still
			// reports the change through its superclass.
			autoSyncDramebex.setOnPreferenceChangeListener(new DramebexSyncPreferenceListener(this, handler));
			
			ListPreference dramebexLayout = (ListPreference) getPreferenceScreen().findPreference(getActivity().getString(R.string.pref_dramebexLayout));
			ArrayList versions = LibraryDataStore.getDramebexVersions(getActivity());
			// One extra slot for a leading "None" with an empty value; with three versions the
			// arrays hold four, index 0 for None and 1 to 3 for versions.
			CharSequence entries[] = new CharSequence[versions.size() + 1];
			CharSequence entryValues[] = new CharSequence[versions.size() + 1];
			
			int ix = 0;
			entryValues[ix] = "";
			entries[ix] = "None"; 

			ix += 1; 
			// Entries are replaced only for dramebex volumes; otherwise the list keeps its resource
			// entries and no version listener is attached.
			if (AppState.isDramebexVolume(parentFragment.getMainActivity())) {
				// A Hebrew interface takes version names from the Hebrew column.
				String nameColumn = parentFragment.getMainActivity().isHebrew() ? "dramebex_version_name_heb" : "dramebex_version_name";
				String currentSelection = PreferenceUtils.getPrefString(parentFragment.getMainActivity(), R.string.pref_dramebexLayout);
				for (Object obj : versions) {
					ContentValues row = (ContentValues) obj;
					entries[ix] = (String) row.get(nameColumn);
					entryValues[ix] = (String) row.get("id");
					// Only version slots are compared, so with "None" stored no name matches and
					// the summary from applyLayoutAndListeners stays.
					if (AppUtils.nullSafeEquals(currentSelection, (String) entryValues[ix])) {
						dramebexLayout.setSummary((String) entries[ix]);
					}
					ix++;
				}
				
				dramebexLayout.setEntries(entries);
				dramebexLayout.setEntryValues(entryValues);
				
				// Replaces the list summary listener, so the summary is refreshed only by the
				// posted sidebar reload and rebuild.
				dramebexLayout.setOnPreferenceChangeListener(new DramebexVersionPreferenceListener(this, handler));
			}
		}
	}
	
	public static class ChumashOptionsFragment extends BaseSidebarPreferenceFragment {
		String helpUrl = "http://kb.help.example/category/231/";

		@Override
		public int getPreferencesResId() {
			return R.xml.chumash_options;
		}
		
		@Override
		public boolean hasHelpLink() {
			// Each Chumash page with its own help opens it here and returns true, skipping the
			// host's default help page.
			parentFragment.getMainActivity().openWebView(helpUrl);
			return true;
		}

		@Override
		protected String getSectionKey() {
			return "chumash";
		}
	}
	
	public static class ChumashTextFragment extends BaseSidebarPreferenceFragment {
		String helpUrl = "http://kb.help.example/category/232/";

		@Override
		public int getPreferencesResId() {
			return R.xml.chumash_text;
		}

		@Override
		public boolean hasHelpLink() {
			parentFragment.getMainActivity().openWebView(helpUrl);
			return true;
		}

		@Override
		protected String getSectionKey() {
			return "chumash";
		}
	}
	
	public static class ChumashPrefsFragment extends BaseSidebarPreferenceFragment {
		String helpUrl = "http://kb.help.example/category/230/";

		@Override
		public int getPreferencesResId() {
			return R.xml.chumash_prefs;
		}

		@Override
		public boolean hasHelpLink() {
			parentFragment.getMainActivity().openWebView(helpUrl);
			return true;
		}

		@Override
		protected String getSectionKey() {
			return "chumash";
		}
	}
	
	public static class MishnahFragmentA extends BaseSidebarPreferenceFragment {
		@Override
		public int getPreferencesResId() {
			return R.xml.mishnah_a;
		}

		@Override
		protected String getSectionKey() {
			return "mishnah";
		}
	}

	public static class MishnahFragmentB extends BaseSidebarPreferenceFragment {
		@Override
		public int getPreferencesResId() {
			return R.xml.mishnah_b;
		}

		@Override
		protected String getSectionKey() {
			return "mishnah";
		}
	}

	public static class MishnahFragmentC extends BaseSidebarPreferenceFragment {
		@Override
		public int getPreferencesResId() {
			return R.xml.mishnah_c;
		}

		@Override
		protected String getSectionKey() {
			return "mishnah";
		}
	}

	public static class MishnahFragmentD extends BaseSidebarPreferenceFragment {
		@Override
		public int getPreferencesResId() {
			return R.xml.mishnah_d;
		}

		@Override
		protected String getSectionKey() {
			return "mishnah";
		}
	}

	public static class ChumashFragmentA extends BaseSidebarPreferenceFragment {
		String helpUrl = "http://kb.help.example/category/229/";

		@Override
		public int getPreferencesResId() {
			// The resource is chosen on each build from whether a current commentary exists, so a
			// rebuild can switch pages; without one it shares the translation page's no-commentary
			// resource.
			if (ChumashVersions.hasCurrentCommentary(getCompatContext())) {
				return R.xml.chumash_a;
			} else {
				return R.xml.content_shown_a_no_commentary;
			}
		}
		
		@Override
		public boolean hasHelpLink() {
			parentFragment.getMainActivity().openWebView(helpUrl);
			return true;
		}

		@Override
		protected String getSectionKey() {
			return "chumash";
		}
	}

	public static class MyContentShownFragmentChumashTranslation extends BaseSidebarPreferenceFragment {
		String helpUrl = "http://kb.help.example/category/229/";

		@Override
		public int getPreferencesResId() {
			// Same choice as the Chumash A page, but with a commentary it inflates content_shown_a
			// instead of chumash_a.
			if (ChumashVersions.hasCurrentCommentary(getCompatContext())) {
				return R.xml.content_shown_a;
			} else {
				return R.xml.content_shown_a_no_commentary;
			}
		}

		@Override
		public boolean hasHelpLink() {
			parentFragment.getMainActivity().openWebView(helpUrl);
			return true;
		}

		@Override
		protected String getSectionKey() {
			return "chumash";
		}
	}

	public static class ChumashFragmentB extends BaseSidebarPreferenceFragment {
		String helpUrl = "http://kb.help.example/category/228/";

		@Override
		public int getPreferencesResId() {
			return R.xml.chumash_b;
		}

		@Override
		public boolean hasHelpLink() {
			parentFragment.getMainActivity().openWebView(helpUrl);
			return true;
		}

		@Override
		protected String getSectionKey() {
			return "chumash";
		}
	}

	public static class MyContentShownFragmentChumashPopover extends BaseSidebarPreferenceFragment {
		String helpUrl = "http://kb.help.example/category/228/";

		@Override
		public int getPreferencesResId() {
			// With no current commentary the popover page inflates its own no-commentary resource.
			if (ChumashVersions.hasCurrentCommentary(getCompatContext())) {
				return R.xml.content_shown_b;
			} else {
				return R.xml.content_shown_b_no_commentary;
			}
		}

		@Override
		public boolean hasHelpLink() {
			parentFragment.getMainActivity().openWebView(helpUrl);
			return true;
		}

		@Override
		protected String getSectionKey() {
			return "chumash";
		}
	}
	
	public static class MyContentShownFragmentChumashNotes extends BaseSidebarPreferenceFragment {
		String helpUrl = "http://kb.help.example/article/AA-21637/";

		@Override
		public int getPreferencesResId() {
			if (ChumashVersions.hasCurrentCommentary(getCompatContext())) {
				return R.xml.content_shown_c;
			} else {
				return R.xml.content_shown_c_no_commentary;
			}
		}

		@Override
		public boolean hasHelpLink() {
			parentFragment.getMainActivity().openWebView(helpUrl);
			return true;
		}

		@Override
		protected String getSectionKey() {
			return "chumash";
		}
	}
	
	public static class MyContentShownFragmentChumashVerseByVerse extends BaseSidebarPreferenceFragment {
		String helpUrl = "http://kb.help.example/category/248/";

		@Override
		public int getPreferencesResId() {
			if (ChumashVersions.hasCurrentCommentary(getCompatContext())) {
				return R.xml.content_shown_d;
			} else {
				return R.xml.content_shown_d_no_commentary;
			}
		}

		@Override
		public boolean hasHelpLink() {
			parentFragment.getMainActivity().openWebView(helpUrl);
			return true;
		}

		@Override
		protected String getSectionKey() {
			return "chumash";
		}
	}

	public static class MyContentShownFragmentChumashChapterMode extends BaseSidebarPreferenceFragment {
		String helpUrl = "http://kb.help.example/category/249/";

		@Override
		public int getPreferencesResId() {
			if (ChumashVersions.hasCurrentCommentary(getCompatContext())) {
				return R.xml.content_shown_e;
			} else {
				return R.xml.content_shown_e_no_commentary;
			}
		}

		@Override
		public boolean hasHelpLink() {
			parentFragment.getMainActivity().openWebView(helpUrl);
			return true;
		}
		
		@Override
		protected String getSectionKey() {
			return "chumash";
		}
	}


	/**
	 * Chumash layout page (layout, text size, commentary layout), opened from the display strip's
	 * mode and commentary-settings buttons.
	 */
	public static class MyContentShownFragmentLayout extends BaseSidebarPreferenceFragment {
		String helpUrl = "http://kb.help.example/category/229/";

		@Override
		public int getPreferencesResId() {
			return R.xml.content_shown_layout;
		}

		@Override
		public boolean hasHelpLink() {
			parentFragment.getMainActivity().openWebView(helpUrl);
			return true;
		}

		@Override
		protected String getSectionKey() {
			return "chumash";
		}
	}

	/**
	 * Commentaries shown beside the Chumash text; without the current commentary it shows the same
	 * page as the translation page without commentary.
	 */
	public static class MyContentShownFragmentCommentary extends BaseSidebarPreferenceFragment {
		String helpUrl = "http://kb.help.example/category/228/";

		@Override
		public int getPreferencesResId() {
			// With a commentary it shows the commentary resource; the fallback is the translation
			// page's resource.
			if (ChumashVersions.hasCurrentCommentary(getCompatContext())) {
				return R.xml.content_shown_commentary;
			} else {
				return R.xml.content_shown_a_no_commentary;
			}
		}

		@Override
		public boolean hasHelpLink() {
			parentFragment.getMainActivity().openWebView(helpUrl);
			return true;
		}

		@Override
		protected String getSectionKey() {
			return "chumash";
		}
	}

	/**
	 * Text and preview sizes of the Chumash page, opened from the display strip's text-size button.
	 */
	public static class MyContentShownFragmentTextSize extends BaseSidebarPreferenceFragment {
		@Override
		public int getPreferencesResId() {
			return R.xml.content_shown_text_size;
		}

		@Override
		protected String getSectionKey() {
			return "chumash";
		}
	}
	
		
	public static class ThreePartFragmentA extends BaseSidebarPreferenceFragment {
		@Override
		public int getPreferencesResId() {
			return R.xml.three_part_a;
		}

		@Override
		protected String getSectionKey() {
			// "3part" reaches help categories as their section key, like the other section keys.
			return "3part";
		}
	}
	
	public static class ThreePartFragmentB extends BaseSidebarPreferenceFragment {
		@Override
		public int getPreferencesResId() {
			return R.xml.three_part_b;
		}

		@Override
		protected String getSectionKey() {
			return "3part";
		}
	}
	
	public static class ThreePartFragmentC extends BaseSidebarPreferenceFragment {
		@Override
		public int getPreferencesResId() {
			return R.xml.three_part_c;
		}

		@Override
		protected String getSectionKey() {
			return "3part";
		}
	}
	
	/**
	 * No section key override, so its help categories get "talmud".
	 */
	public static class DefaultSettingsFragment extends BaseSidebarPreferenceFragment {
		@Override
		public int getPreferencesResId() {
			return R.xml.default_settings;
		}
	}
	
	public static class TalmudFragmentB extends BaseSidebarPreferenceFragment {
		@Override
		public int getPreferencesResId() {
			return R.xml.talmud_b;
		}

		@Override
		protected String getSectionKey() {
			return "talmud";
		}
	}
	
	public static class ThreePartFragmentD extends BaseSidebarPreferenceFragment {
		@Override
		public int getPreferencesResId() {
			return R.xml.three_part_d;
		}

		@Override
		protected String getSectionKey() {
			return "3part";
		}
	}
	
	public static class ChumashFragmentC extends BaseSidebarPreferenceFragment {
		String helpUrl = "http://kb.help.example/category/222/";

		@Override
		public int getPreferencesResId() {
			return R.xml.chumash_c;
		}

		@Override
		public boolean hasHelpLink() {
			parentFragment.getMainActivity().openWebView(helpUrl);
			return true;
		}

		@Override
		protected String getSectionKey() {
			return "chumash";
		}
	}
	
	public static class SettingsFragmentA extends BaseSidebarPreferenceFragment {
		@Override
		public int getPreferencesResId() {
			return R.xml.settings_a;
		}
	}
	
	public static class MyStatementBreakdownColorsFragment extends BaseSidebarPreferenceFragment {
		@Override
		public int getPreferencesResId() {
			return R.xml.my_statement_breakdown_colors;
		}
	}
	
	public static class MyHighlightStylesAndColorsFragment extends BaseSidebarPreferenceFragment {
		@Override
		public int getPreferencesResId() {
			return R.xml.my_highlight_styles_and_colors;
		}
	}
	
	public static class MyContentShownThreePartPopoverFragment extends BaseSidebarPreferenceFragment {
		@Override
		public int getPreferencesResId() {
			return R.xml.content_shown_three_part_popover;
		}
	}
	
	public static class MyContentShownFragmentMishnah extends BaseSidebarPreferenceFragment {
		@Override
		public int getPreferencesResId() {
			return R.xml.content_shown_mishnah;
		}

		@Override
		protected String getSectionKey() {
			return "mishnah";
		}
	}
	public static class MyContentShownFragment extends BaseSidebarPreferenceFragment {
		
		@Override
		public int getPreferencesResId() {
			// Yerushalmi is checked against the current volume on each build: a Yerushalmi volume
			// gets content_shown, any other gets savedb_content_shown_mishnah.
			if (LibraryDataStore.isYerushalmiVolume(getActivity(), AppState.getCurrentSkuWithInit(getActivity()))) {
				return R.xml.content_shown;
			} else {
				return R.xml.savedb_content_shown_mishnah;
			}
 		}
	}
	/**
	 * Used directly and as the base of the tehillim font-size page, which only changes the title
	 * and section key.
	 */
	public static class MyDramebexFontSizesFragment extends BaseSidebarPreferenceFragment {
		@Override
		public int getPreferencesResId() {
			return R.xml.my_dramebex_font_sizes;
		}
	}
	public static class MyFontSizesFragment extends BaseSidebarPreferenceFragment {
		@Override
		public int getPreferencesResId() {
			return R.xml.my_font_sizes;
		}
	}
}
