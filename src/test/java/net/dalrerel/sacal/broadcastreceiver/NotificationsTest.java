/*
 * Follows notifications through the app's receivers and alarms: a scheduled download that finds a
 * favourite's status changed, the action that removes a favourite from its notification, and the
 * boot broadcast that restores the repeating alarm. The first two tests go through
 * proWithFavourite. It launches the app, sets pro status, turns on the arrival/departure
 * preference and makes one of today's flights a favourite. The notification manager's shadow is
 * then read for what was posted.
 */
package net.dalrerel.sacal.broadcastreceiver;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import net.dalrerel.sacal.AppRun;
import net.dalrerel.sacal.R;
import net.dalrerel.sacal.Utils;
import net.dalrerel.sacal.data.entity.flights.Flight;
import net.dalrerel.sacal.data.model.flights.FavoritesModel;
import net.dalrerel.sacal.data.model.flights.FlightsModel;
import net.dalrerel.sacal.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends AppRun {

    private MainActivity activity;

    @After
    public void restoreServerData() {
        // The download test points ApiServer at a temporary data directory through this property;
        // clearing it keeps that directory from carrying into later tests in the same JVM.
        System.clearProperty("apiserver.dir");
    }

    private Flight todays(int number) {
        // Linear search of today's downloaded flights by number; null when no flight has that
        // number.
        for (Flight f : FlightsModel.getModel(activity).getFlights()) if (f.getFlightNumber() == number) return f;
        return null;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void proWithFavourite(int number) throws Exception {
        activity = launch(null).get();
        setPro();
        Utils.storeValue(activity.getString(R.string.preference_key_notification_arrival_departure), true);
        FavoritesModel.getModel(activity).add(todays(number));
    }

    @Test
    public void alarmDownloadNotifiesAChangedFavourite() throws Exception {
        // The server's copy of the timetable, where FR 4874 departs after the first download.
        Path data = Files.createTempDirectory("apiserver");
        // The copy holds both data files, so only the timetable differs from the stock data.
        for (String name : new String[] {"timetable.csv", "weather.csv"}) {
            Files.copy(new File("stubs/apiserver", name).toPath(), data.resolve(name));
        }
        System.setProperty("apiserver.dir", data.toString());
        proWithFavourite(4874);
        Path timetable = data.resolve("timetable.csv");
        // The edit is made after launch, so the first download saw FR 4874 delayed and the next
        // one sees it departed; this difference is what the receiver must report.
        Files.write(timetable, new String(Files.readAllBytes(timetable), StandardCharsets.UTF_8)
                .replace("BGY;Bergamo Orio al Serio;DELAYED", "BGY;Bergamo Orio al Serio;DEPARTED").getBytes(StandardCharsets.UTF_8));

        Utils.createAlarms();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Sending the alarm's PendingIntent starts the download as the alarm would, and
        // runServices then runs it and any services it starts.
        alarms.getNextScheduledAlarm().operation.send();
        runServices();

        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("Ryanair FR 4874", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Departed", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void removeActionDeletesTheFavouriteAndItsNotification() throws Exception {
        proWithFavourite(1172);
        Vector<Flight> changed = new Vector<Flight>();
        changed.add(todays(1172));
        activity.sendBroadcast(DifferencesBroadcastReceiver.getIntent(changed));
        idle();
        assertEquals(1, notifications().size());

        // The posted notification's first action is expected to be the remove action; sending it
        // and idling runs its receiver.
        notifications().get(0).actions[0].actionIntent.send();
        idle();

        assertTrue(notifications().isEmpty());
        assertFalse(FavoritesModel.getModel(activity).isFavorite(todays(1172)));
    }

    @Test
    public void rebootSetsTheRepeatingAlarmForAStoredProStatus() throws Exception {
        // A new process: the Application is created, no activity starts, and the boot broadcast arrives.
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // No alarm is set yet, because no pro status is stored at this point.
        assertNull(alarms.getNextScheduledAlarm());

        // The status the app stores after a valid purchase.
        Utils.storeValue("proStatus", 1);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // The repeating interval must equal the flightAutoUpdateIntervalMillis integer resource.
        assertEquals(app.getResources().getInteger(R.integer.flightAutoUpdateIntervalMillis), alarm.getIntervalMs());
    }
}
