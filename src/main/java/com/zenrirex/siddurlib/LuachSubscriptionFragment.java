/*
 * Lets the user pick options for a calendar feed of luach events and then subscribe to it.
 * onRestoreManagedState binds the views, loads each stored option (or its default) into the check
 * boxes and spinners, and wires the subscribe button to showSubscribeDialog. That dialog first
 * makes sure a short token exists, fetching one from the server when needed and then calling
 * itself again. With a token it builds the feed URL; on OK it saves the options locally and
 * through CloudSync, copies the URL and opens the calendar site. Each spinner is stored as a
 * boolean, where position 1 means true.
 */
package com.zenrirex.siddurlib;

import app.sync.HttpRequest;
import com.zenrirex.web.ApiClient;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import app.sync.CloudSync;
import com.zenrirex.app.managed.CustomManagedFragment;
import R.AppUtils;
import R.DateFormats;
import R.AppLog;
import R.IntentUtils;

import java.util.Calendar;
import java.util.Date;

public class LuachSubscriptionFragment extends BaseScreenFragment {
    /**
     * Order matters: position 1 is saved as ical_is_ashkenazis true, and on load a stored true
     * selects position 1 again. LANGUAGE_OPTIONS follows the same rule for ical_is_hebrew.
     */
    final private static String[] PRONUNCIATION_OPTIONS = {"Sephardit (Shabbat)", "Ashkenazis (Shabbos)"};
    final private static String[] LANGUAGE_OPTIONS = {"English", "Hebrew"};
    private LinearLayout layout;
    private Spinner pronunciationSpinner;
    private Spinner languageSpinner;
    private CheckBox holidaysCheckBox;
    private CheckBox parshaCheckBox;
    private CheckBox inIsraelCheckBox;
    private CheckBox hebrewDatesCheckBox;
    private Button subscribeButton;

    /**
     * Filled in onRestoreManagedState from the stored ical_alert_time, or set to 9 and 10 when
     * that value is missing or cannot be parsed.
     */
    private int alertHour;
    private int alertMinute;

    /**
     * Writes every option twice under the same ical_* key: once to the default shared preferences
     * and once through CloudSync.saveUserAppSetting. Spinner positions become booleans; for
     * example, choosing "Ashkenazis (Shabbos)" (position 1) stores ical_is_ashkenazis = true, and
     * position 0 stores false.
     */
    private void saveSettings() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        Boolean bSet = holidaysCheckBox.isChecked();
        editor.putBoolean("ical_show_holidays", bSet);
        CloudSync.saveUserAppSetting(activity, "ical_show_holidays", bSet);

        bSet = parshaCheckBox.isChecked();
        editor.putBoolean("ical_show_parsha", bSet);
        CloudSync.saveUserAppSetting(activity, "ical_show_parsha", bSet);

        bSet = inIsraelCheckBox.isChecked();
        editor.putBoolean("ical_in_israel", bSet);
        CloudSync.saveUserAppSetting(activity, "ical_in_israel", bSet);

        bSet = hebrewDatesCheckBox.isChecked();
        editor.putBoolean("ical_show_hebrew_dates", bSet);
        CloudSync.saveUserAppSetting(activity, "ical_show_hebrew_dates", bSet);

        bSet = pronunciationSpinner.getSelectedItemPosition() == 1;
        editor.putBoolean("ical_is_ashkenazis", bSet);
        CloudSync.saveUserAppSetting(activity, "ical_is_ashkenazis", bSet);

        bSet = languageSpinner.getSelectedItemPosition() == 1;
        editor.putBoolean("ical_is_hebrew", bSet);
        CloudSync.saveUserAppSetting(activity, "ical_is_hebrew", bSet);

        // The local preference edits take effect only here, after all the CloudSync calls above
        // have already been made.
        editor.apply();
    }

    /**
     * Works in two passes. With no short token, no dialog is shown. The token request's callback
     * either stores the returned short_token and calls this method again, which then takes the
     * else branch, or reports the error.
     */
    private void showSubscribeDialog() {
        String shortToken = CloudSync.getShortToken(activity);
        if (shortToken == null) {
            CloudSync.sendPushToken(activity, null, new ApiClient.ResponseCallback() {
                @Override
                public void finished(ApiClient.ResponseHandler _result) {
                    HttpRequest.ApiResponse result = (HttpRequest.ApiResponse) _result;

                    // A null result counts as a failure too and is passed to showResponseError.
                    if (result != null && !result.hasError()) {
                        CloudSync.setShortToken(activity, result.getJsonObject().optString("short_token"));

                        // re-call this method to fall through:
                        showSubscribeDialog();
                    } else {
                        getDramebexHost().showResponseError(result);
                    }
                }
            });
        } else {
            final String icalUrl = "ical.php";
            // Takes the CloudSync base URL with every "/api" removed, adds ical.php, and uses the
            // token as the whole query string. For example, a base of "B/api/" with token T gives
            // "B/ical.php?T".
            String url = String.format("%s" + icalUrl + "?%s", CloudSync.getBaseUrl().replace("/api", ""), shortToken);

            // the query part holds the user's token, so it is left out of the log
            AppLog.debug("url: = " + url.substring(0, url.indexOf('?')));

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(AppResources.StringIds.google_cal_instructions);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The options are saved only when the user confirms; Cancel leaves both the
                    // preferences and the cloud settings unchanged.
                    saveSettings();

                    // copy the url to the clipboard
                    AppUtils.copyToClipboard(activity, url);
                    Toast.makeText(activity, AppResources.StringIds.url_copied_to_clipboard, Toast.LENGTH_LONG).show();

                    // The user pastes the copied feed URL into the calendar site that opens here.
                    IntentUtils.openWebsite(activity, "https://www.google.com/calendar/render");
                }
            });
            // A null listener means Cancel only dismisses the dialog.
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.create().show();
        }
    }

    private void applyAlertTime() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, alertHour);
        cal.set(Calendar.MINUTE, alertMinute);
    }

    /**
     * Binds the views, reads the stored options and puts them into the controls. The order
     * matters: the views must be found before they are set, and the adapters must be in place
     * before setSelection.
     */
    @Override
    protected void onRestoreManagedState(Bundle savedInstanceState, CustomManagedFragment.StateFlags stateFlags) {
        super.onRestoreManagedState(savedInstanceState, stateFlags);

        setScreenTracking(true, "Luach Events Subscription");

        layout = (LinearLayout) findViewByIdSafe(AppResources.Id.layout_settings);
        pronunciationSpinner = (Spinner) findViewByIdSafe(AppResources.Id.spinner_Pronunciation);
        languageSpinner = (Spinner) findViewByIdSafe(AppResources.Id.spinner_Language);
        holidaysCheckBox = (CheckBox) findViewByIdSafe(AppResources.Id.checkbox_showHolidays);
        parshaCheckBox = (CheckBox) findViewByIdSafe(AppResources.Id.checkBox_showParsha);
        inIsraelCheckBox = (CheckBox) findViewByIdSafe(AppResources.Id.checkbox_inIsrael);
        hebrewDatesCheckBox = (CheckBox) findViewByIdSafe(AppResources.Id.checkbox_showHebrewDates);
        subscribeButton = (Button) findViewByIdSafe(AppResources.Id.btn_subscribe);

        // Defaults when nothing is stored: holidays and parsha on, Israel and Hebrew dates off,
        // Ashkenazis pronunciation, English language.
        boolean showHolidays = DramebexSettings.getBooleanPref(activity, "ical_show_holidays", true);
        boolean showParsha = DramebexSettings.getBooleanPref(activity, "ical_show_parsha", true);
        boolean inIsrael = DramebexSettings.getBooleanPref(activity, "ical_in_israel", false);
        boolean showHebrewDates = DramebexSettings.getBooleanPref(activity, "ical_show_hebrew_dates", false);
        // Read as a raw string; a null or malformed value is handled by the catch below.
        String alertTime = PreferenceManager.getDefaultSharedPreferences(activity).getString("ical_alert_time", null);
        int isAshkenazis = DramebexSettings.getBooleanPref(activity, "ical_is_ashkenazis", true) ? 1 : 0;
        int isHebrew = DramebexSettings.getBooleanPref(activity, "ical_is_hebrew", false) ? 1 : 0;

        // Hour and minute come from the parsed instant, expressed in the default time zone that
        // Calendar.getInstance() uses. Any exception, including a parse of null, falls back to
        // 9:10.
        try {
            Date dt = DateFormats.utcDateTimeFormat().parse(alertTime);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dt);
            alertHour = calendar.get(Calendar.HOUR_OF_DAY);
            alertMinute = calendar.get(Calendar.MINUTE);
        } catch (Exception e) {
            alertHour = 9;
            alertMinute = 10;
        }

        applyAlertTime();

        holidaysCheckBox.setChecked(showHolidays);
        parshaCheckBox.setChecked(showParsha);
        inIsraelCheckBox.setChecked(inIsrael);
        hebrewDatesCheckBox.setChecked(showHebrewDates);
        // Both spinners get two-item adapters, so only positions 0 and 1 exist; this matches the
        // 1/0 values computed from the stored booleans.
        pronunciationSpinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line, PRONUNCIATION_OPTIONS));
        languageSpinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line, LANGUAGE_OPTIONS));

        // isAshkenazis and isHebrew were turned into 1 or 0 above, so a stored true selects the
        // second entry.
        pronunciationSpinner.setSelection(isAshkenazis);
        languageSpinner.setSelection(isHebrew);

        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubscribeDialog();
            }
        });
    }

    @Override
    public View onCreateManagedView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(AppResources.Layout2.fragment_luach_subscription, container, false);
        return v;
    }

    @Override
    public String getSubtitleText(Context context) {
        return context.getString(AppResources.StringIds.luach_events_subscription);
    }

    @Override
    public String getScreenName() {
        return "DramebexLib - Luach Events Subscription";
    }
}
