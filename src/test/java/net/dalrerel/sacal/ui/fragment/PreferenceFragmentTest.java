/*
 * Checks the settings screen for users without and with pro. openSettings clicks the fifth
 * navigation row (index 4) and returns the PreferenceScreen of the fragment then in main_content;
 * box finds a checkbox by its key string resource. Without pro, a buy dialog shows and the first
 * preference of every group is disabled. With pro, the checkboxes follow one another and the
 * background update setting schedules an alarm.
 */
package net.dalrerel.sacal.ui.fragment;

import android.app.AlarmManager;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;

import net.dalrerel.sacal.AppRun;
import net.dalrerel.sacal.R;
import net.dalrerel.sacal.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferenceFragmentTest extends AppRun {

    /**
     * Each test sets this from launch before calling openSettings or box, which both read it.
     */
    private MainActivity activity;

    private PreferenceScreen openSettings() {
        ((RecyclerView) activity.findViewById(android.R.id.list)).getChildAt(4).performClick();
        idle();
        return ((PreferenceFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content)).getPreferenceScreen();
    }

    private CheckBoxPreference box(PreferenceScreen screen, int key) {
        return (CheckBoxPreference) screen.findPreference(activity.getString(key));
    }

    @Test
    public void nonProGetsTheBuyDialogAndDisabledSettings() {
        activity = launch(null).get();
        PreferenceScreen screen = openSettings();

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("buy_dialog"));
        // The loop casts each of the four top-level preferences to PreferenceGroup, so a plain
        // preference at the top level would fail with a ClassCastException rather than an
        // assertion.
        assertEquals(4, screen.getPreferenceCount());
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            assertFalse(((PreferenceGroup) screen.getPreference(i)).getPreference(0).isEnabled());
        }
    }

    @Test
    public void proCheckboxesCascadeAndBackgroundUpdateSetsTheAlarm() throws Exception {
        activity = launch(null).get();
        // setPro is called after launch but before the settings are opened, so pro is already set
        // when the settings fragment is created.
        setPro();
        PreferenceScreen screen = openSettings();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("buy_dialog"));
        assertTrue(box(screen, R.string.preference_key_notification_status_change).isEnabled());

        // Checking the status-change notification also checks the other three boxes. With
        // background update now on, exactly one alarm is scheduled.
        box(screen, R.string.preference_key_notification_status_change).setChecked(true);
        assertTrue(box(screen, R.string.preference_key_notification_arrival_departure).isChecked());
        assertTrue(box(screen, R.string.preference_key_update_background).isChecked());
        assertTrue(box(screen, R.string.preference_key_update_foreground).isChecked());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // Unchecking foreground update clears the other three boxes in turn, and the alarm goes
        // with background update, so the count drops from one to zero.
        box(screen, R.string.preference_key_update_foreground).setChecked(false);
        assertFalse(box(screen, R.string.preference_key_update_background).isChecked());
        assertFalse(box(screen, R.string.preference_key_notification_arrival_departure).isChecked());
        assertFalse(box(screen, R.string.preference_key_notification_status_change).isChecked());
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }
}
