/*
 * Checks the home list of today's flights, which MainActivity shows when it launches. Tests reach
 * the TodayFlightsListFragment in main_content through fragment(), its RecyclerView through list()
 * and its adapter's items through shown(). They compare against the server's day of 12 flights.
 * Between them they cover the row layout, a start without network, the arrivals and departures
 * spinner, search, the auto update, the favourites star, and the setting that hides departed and
 * landed flights.
 */
package net.dalrerel.sacal.ui.fragment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import net.dalrerel.sacal.AppRun;
import net.dalrerel.sacal.R;
import net.dalrerel.sacal.Utils;
import net.dalrerel.sacal.data.entity.flights.Flight;
import net.dalrerel.sacal.data.model.flights.FavoritesModel;
import net.dalrerel.sacal.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TodayFlightsListFragmentTest extends AppRun {

    private MainActivity activity;

    /**
     * Looked up on every call through the activity field, which each test sets from launch first.
     */
    private TodayFlightsListFragment fragment() {
        return (TodayFlightsListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.main_content).findViewById(android.R.id.list);
    }

    /**
     * Copies the adapter's items at call time, so the result reflects whatever filter is in force
     * then.
     */
    private List<Flight> shown() {
        List<Flight> flights = new ArrayList<Flight>();
        for (int i = 0; i < fragment().getAdapter().getItemCount(); i++) flights.add(fragment().getAdapter().getItem(i));
        return flights;
    }

    @Test
    public void downloadsAndListsTodaysFlights() {
        activity = launch(null).get();

        // Child 1 is the second row, AZ 1172. Its Departed status must be drawn in the verde
        // colour resource.
        View row = list().getChildAt(1);
        assertEquals("AZ 1172", text(row, R.id.textFlightNumber));
        assertEquals("Roma Fiumicino", text(row, R.id.textAirport));
        assertEquals("FCO", text(row, R.id.textAirportIata));
        assertEquals("08:40", text(row, R.id.textTime));
        TextView status = (TextView) row.findViewById(R.id.textStatus);
        assertEquals("Departed", status.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.verde), status.getCurrentTextColor());
        assertEquals(12, shown().size());
    }

    @Test
    public void withoutNetworkTellsTheUser() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The null network is set before launch, so the first download never starts: the message
        // shows and the adapter stays empty.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity = launch(null).get();

        assertEquals("No network connection", message(activity));
        assertEquals(0, list().getAdapter().getItemCount());
    }

    @Test
    public void spinnerShowsOnlyArrivalsOrDepartures() {
        activity = launch(null).get();

        // Navigation item 1 keeps arrivals only (dir A), item 2 departures only (dir P), and item
        // 0 brings back all 12 flights.
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        idle();
        assertFalse(shown().isEmpty());
        for (Flight f : shown()) assertEquals("A", f.getDir());

        activity.getSupportActionBar().setSelectedNavigationItem(2);
        idle();
        for (Flight f : shown()) assertEquals("P", f.getDir());

        activity.getSupportActionBar().setSelectedNavigationItem(0);
        idle();
        assertEquals(12, shown().size());
    }

    @Test
    public void searchKeyFiltersByText() throws Exception {
        activity = launch(null).get();

        // The search key opens the fragment's search view. The filtered list shows up later, so
        // the loop polls: it sleeps 20 ms and idles the main looper until fewer than 12 flights
        // show or 5 s pass.
        assertTrue(activity.onSearchRequested());
        idle();
        fragment().searchView.setQuery("ryanair", false);
        long end = System.currentTimeMillis() + 5000;
        while (shown().size() == 12 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertFalse(shown().isEmpty());
        // Every flight left after the text query must carry the carrier code FR.
        for (Flight f : shown()) assertEquals("FR", f.getFlightIATA());
    }

    @Test
    public void autoUpdateGoesOnAfterARunWithoutNetwork() {
        // The foreground update preference is stored before launch, so the activity starts with
        // auto update on.
        host();
        Utils.storeValue(RuntimeEnvironment.getApplication().getString(R.string.preference_key_update_foreground), true);
        activity = launch(null).get();
        Duration interval = Duration.ofMillis(activity.getResources().getInteger(R.integer.flightAutoUpdateIntervalMillis));
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();

        // One update interval without network gives the message and starts no service. Giving back
        // the saved NetworkInfo and waiting one more interval starts a download again, so the
        // periodic update keeps going after a run that failed.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idleFor(interval);
        assertEquals("No network connection", message(activity));
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        shadowOf(cm).setActiveNetworkInfo(network);
        shadowOf(Looper.getMainLooper()).idleFor(interval);
        assertNotNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void starTogglesAFavouriteAndTheStarActionShowsFavouritesOnly() {
        activity = launch(null).get();

        // Starring the second row marks AZ 1172. The favourites menu item then narrows the list to
        // that one flight.
        ToggleButton star = (ToggleButton) list().getChildAt(1).findViewById(R.id.favToggle);
        star.performClick();
        idle();
        Flight az1172 = shown().get(1);
        assertTrue(FavoritesModel.getModel(activity).isFavorite(az1172));

        shadowOf(activity).clickMenuItem(fragment().FAVORITES_ID);
        idle();
        assertEquals(1, shown().size());
        assertEquals(1172, shown().get(0).getFlightNumber());

        ((ToggleButton) list().getChildAt(0).findViewById(R.id.favToggle)).performClick();
        idle();
        assertFalse(FavoritesModel.getModel(activity).isFavorite(az1172));
        assertTrue(shown().isEmpty());

        shadowOf(activity).clickMenuItem(fragment().FAVORITES_ID);
        idle();
        assertEquals(12, shown().size());
    }

    @Test
    public void settingHidesDepartedAndLandedFlights() {
        host();
        // Stored before launch, so the first list already leaves out DEPARTED and LANDED flights.
        Utils.storeValue(RuntimeEnvironment.getApplication().getString(R.string.preference_key_flights_list_not_departed_landed), true);
        activity = launch(null).get();

        assertFalse(shown().isEmpty());
        for (Flight f : shown()) {
            assertTrue(f.getStatus() != Flight.Status.DEPARTED && f.getStatus() != Flight.Status.LANDED);
        }
    }
}
