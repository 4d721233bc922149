/*
 * Shows the app's settings from R.xml.preferences and keeps dependent checkboxes consistent while
 * the screen is resumed. Non-pro users see every top-level category disabled. The change listener
 * enforces these links: status change notifications on implies arrival/departure notifications on;
 * arrival/departure on implies background updates on, off implies status change off; background on
 * implies foreground on and creates alarms, off turns arrival/departure off and clears alarms;
 * foreground off turns background off. Each setChecked that changes a value stores it and calls
 * the listener again for that key, so a change can cascade through several settings.
 */
package net.dalrerel.sacal.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import net.dalrerel.sacal.R;
import net.dalrerel.sacal.Utils;
import net.dalrerel.sacal.ui.activity.MainActivity;

public class PreferenceFragment extends com.github.machinarius.preferencefragment.PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onStart() {
        super.onStart();

        Utils.sendView("/preferences");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so preference changes are handled only while
        // this screen is in front.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        PreferenceScreen preferenceScreen = getPreferenceScreen();
        preferenceScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Categories are disabled on every resume, so they stay disabled for non-pro users.
        if (!Utils.isPro()) {
            for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++) {
                // The cast requires every top-level entry of the preference screen to be a
                // PreferenceCategory.
                PreferenceCategory category = (PreferenceCategory) preferenceScreen.getPreference(i);
                category.setEnabled(false);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // swipe to refresh
        FragmentActivity activity = getActivity();
        // The swipe refresh is disabled only when hosted by MainActivity; other hosts are left
        // alone.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).getSwipeRefreshLayout().setEnabled(false);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        PreferenceScreen screen = getPreferenceScreen();
        CheckBoxPreference cbp;
        boolean checked = Utils.getBooleanValue(key);

        if (key.equals(getString(R.string.preference_key_notification_status_change))) {
            // Example cascade: turning status change on sets arrival/departure on, whose change
            // sets background on, which sets foreground on and creates the alarms.
            if (checked) {
                cbp = (CheckBoxPreference) screen.findPreference(getString(R.string.preference_key_notification_arrival_departure));
                cbp.setChecked(true);
            }
        }
        else if (key.equals(getString(R.string.preference_key_notification_arrival_departure))) {
            if (!checked) {
                cbp = (CheckBoxPreference) screen.findPreference(getString(R.string.preference_key_notification_status_change));
                cbp.setChecked(false);
            }
            else {
                cbp = (CheckBoxPreference) screen.findPreference(getString(R.string.preference_key_update_background));
                cbp.setChecked(true);
            }
        }
        else if (key.equals(getString(R.string.preference_key_update_background))) {
            if (checked) {
                cbp = (CheckBoxPreference) screen.findPreference(getString(R.string.preference_key_update_foreground));
                cbp.setChecked(true);
                Utils.createAlarms();
            }
            else {
                // Turning background off also turns arrival/departure off, which in turn turns
                // status change off, so no notification setting stays on without background
                // updates.
                cbp = (CheckBoxPreference) screen.findPreference(getString(R.string.preference_key_notification_arrival_departure));
                cbp.setChecked(false);
                Utils.clearAlarms();
            }
        }
        else if (key.equals(getString(R.string.preference_key_update_foreground))) {
            if (!checked) {
                cbp = (CheckBoxPreference) screen.findPreference(getString(R.string.preference_key_update_background));
                cbp.setChecked(false);
            }
        }
    }
}
