/*
 * Checks which changed flights DifferencesBroadcastReceiver turns into notifications. Each test
 * launches the app, sets pro status and the two notification preferences, then collects flights
 * 1171 and 4874 as the changed list and makes them favourites. It then broadcasts that list and
 * counts the notifications posted.
 */
package net.dalrerel.sacal.broadcastreceiver;

import android.app.NotificationManager;
import android.content.Context;

import net.dalrerel.sacal.AppRun;
import net.dalrerel.sacal.R;
import net.dalrerel.sacal.Utils;
import net.dalrerel.sacal.data.entity.flights.Flight;
import net.dalrerel.sacal.data.model.flights.FavoritesModel;
import net.dalrerel.sacal.data.model.flights.FlightsModel;
import net.dalrerel.sacal.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The notification filters: favourites only, the two notification settings, pro only. */
@RunWith(RobolectricTestRunner.class)
public class DifferencesBroadcastReceiverTest extends AppRun {

    private MainActivity activity;
    /**
     * Filled by start; JUnit makes a new instance for each test, so each test begins with an empty
     * list.
     */
    private final Vector<Flight> changed = new Vector<Flight>();

    /** Today's AZ 1171 (landed) and FR 4874 (delayed) changed; both are favourites. */
    private void start(boolean pro, boolean arrivalDeparture, boolean statusChange) throws Exception {
        activity = launch(null).get();
        if (pro) setPro();
        Utils.storeValue(activity.getString(R.string.preference_key_notification_arrival_departure), arrivalDeparture);
        Utils.storeValue(activity.getString(R.string.preference_key_notification_status_change), statusChange);
        for (Flight f : FlightsModel.getModel(activity).getFlights()) {
            if (f.getFlightNumber() == 1171 || f.getFlightNumber() == 4874) {
                changed.add(f);
                FavoritesModel.getModel(activity).add(f);
            }
        }
    }

    private int notified() {
        // getIntent carries the changed flights, and idle runs the main looper so the receiver has
        // posted before the count is read.
        activity.sendBroadcast(DifferencesBroadcastReceiver.getIntent(changed));
        idle();
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void everyChangedFavouriteWithStatusChanges() throws Exception {
        start(true, true, true);
        assertEquals(2, notified());
    }

    @Test
    public void onlyLandedOrDepartedWithoutStatusChanges() throws Exception {
        start(true, true, false);
        // With status-change notifications off, only the landed AZ 1171 qualifies, so one of the
        // two flights notifies.
        assertEquals(1, notified());
    }

    @Test
    public void notAFavourite() throws Exception {
        start(true, true, true);
        FavoritesModel.getModel(activity).delete(changed.get(0));
        // Removing AZ 1171 from favourites leaves FR 4874, which still notifies because status
        // changes are on.
        assertEquals(1, notified());
    }

    @Test
    public void nothingWithoutTheArrivalDepartureSetting() throws Exception {
        start(true, false, true);
        assertEquals(0, notified());
    }

    @Test
    public void nothingForNonPro() throws Exception {
        start(false, true, true);
        assertEquals(0, notified());
    }
}
