/*
 * Checks the weather screen, the second navigation row (index 1). It shows the airport's current
 * weather and, when the local weather setting is on, the weather at the phone's location. The
 * tests turn that setting on through Utils.storeValue, give the location manager a fix, and run
 * the services the screen starts before reading its views. They also check the refresh spinner: it
 * must be off after a resume with no known location, and after a pull that follows an opening
 * without network.
 */
package net.dalrerel.sacal.ui.fragment;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import net.dalrerel.sacal.AppRun;
import net.dalrerel.sacal.R;
import net.dalrerel.sacal.Utils;
import net.dalrerel.sacal.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeatherFragmentTest extends AppRun {

    @Test
    public void showsTheAirportWeatherAndTheLocalWeather() {
        MainActivity activity = launch(null).get();
        Utils.storeValue(activity.getString(R.string.preference_key_weather_local), true);
        // A GPS fix at 41.9 N, 12.5 E, dated now. simulateLocation hands it to the location
        // manager before the screen opens, and the local block then shows Roma.
        Location rome = new Location(LocationManager.GPS_PROVIDER);
        rome.setLatitude(41.9);
        rome.setLongitude(12.5);
        rome.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(rome);

        ((RecyclerView) activity.findViewById(android.R.id.list)).getChildAt(1).performClick();
        runServices();

        View current = activity.findViewById(R.id.current_weather_content);
        assertEquals("Lamezia Terme", text(current, R.id.textCity));
        assertEquals("70°", text(current, R.id.textTemp));
        assertEquals("Cielo sereno", text(current, R.id.textWeatherStatus));
        assertEquals("Wind 14 km/h", text(current, R.id.textWind));
        assertEquals("Humidity 65%", text(current, R.id.textHumidity));
        assertEquals("Max 75° / Min 64°", text(current, R.id.textTempRange));
        // Compares the resource the status drawable was made from, so the clear-day icon is
        // checked by its id.
        assertEquals(R.drawable.ic_weather_clear_day, shadowOf(((android.widget.ImageView) current.findViewById(R.id.imageStatus)).getDrawable()).getCreatedFromResId());
        // With data shown, the empty view is hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(android.R.id.empty).getVisibility());

        View local = activity.findViewById(R.id.local_weather_content);
        assertEquals(View.VISIBLE, local.getVisibility());
        assertEquals("Roma", text(local, R.id.textCity));

        // Fresh data: a pull only says so, and nothing is fetched again.
        WeatherFragment fragment = (WeatherFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // The message bar is cleared first, so the Data updated text read below can only come from
        // the pull and not from the earlier load.
        Utils.hideMessage();
        idle();
        assertNull(message(activity));
        fragment.onRefresh();
        assertEquals("Data updated", message(activity));
        // With fresh data the pull starts no service, so after runServices has emptied the queue
        // nothing new is in it.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void withoutAKnownLocationNoSpinnerIsLeftOn() {
        ActivityController<MainActivity> controller = launch(null);
        MainActivity activity = controller.get();
        Utils.storeValue(activity.getString(R.string.preference_key_weather_local), true);
        ((RecyclerView) activity.findViewById(android.R.id.list)).getChildAt(1).performClick();
        runServices();

        // the airport's weather is fresh now, the local one can't be asked
        controller.pause().resume();
        runServices();
        assertFalse(activity.getSwipeRefreshLayout().isRefreshing());
    }

    @Test
    public void aPullAfterAnOpeningWithoutNetworkFetchesTheWeather() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The NetworkInfo is saved before it is cleared, so it can be given back for the pull.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = launch(null).get();
        ((RecyclerView) activity.findViewById(android.R.id.list)).getChildAt(1).performClick();
        idle();
        assertEquals("No network connection", message(activity));

        shadowOf(cm).setActiveNetworkInfo(network);
        // a pull turns the spinner on before it calls onRefresh
        activity.getSwipeRefreshLayout().setRefreshing(true);
        ((WeatherFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content)).onRefresh();
        // Once the services have run, the airport weather is shown and the spinner that was turned
        // on by hand is off again.
        runServices();
        assertEquals("Lamezia Terme", text(activity.findViewById(R.id.current_weather_content), R.id.textCity));
        assertFalse(activity.getSwipeRefreshLayout().isRefreshing());
    }
}
