/*
 * Each test registers the host with AppRun.host, starts one intent service, and runs it to
 * completion with runServices. It then reads the last broadcast the application sent as that
 * service's result. Network loss comes from clearing the active network info, and the server's
 * data is swapped by pointing apiserver.dir at a temporary directory.
 */
package net.dalrerel.sacal.intentservice;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import net.dalrerel.sacal.AppRun;
import net.dalrerel.sacal.data.model.flights.FlightsModel;
import net.dalrerel.sacal.data.model.weather.WeatherModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The failure paths of the download and fetch services: each reports failure and keeps what it had. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServicesTest extends AppRun {

    private Application app;

    @After
    public void restoreServerData() {
        // Undoes the data directory a test sets, so it does not carry into later tests in the same
        // JVM.
        System.clearProperty("apiserver.dir");
    }

    private Intent run(Intent intent) {
        app.startService(intent);
        runServices();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The service's result is taken as the last broadcast sent; if nothing was sent, get
        // throws IndexOutOfBoundsException.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void withoutNetworkEveryServiceReportsFailure() {
        app = host();
        // A null active network makes the device look offline to all four services.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertFalse(run(new Intent(app, FlightsDBDownloadIntentService.class)).getBooleanExtra(FlightsDBDownloadIntentService.DATA_DOWNLOAD_SUCCESS, true));
        // The search download reports through the flights download's success extra.
        assertFalse(run(new Intent(app, SearchDBDownloadIntentService.class).putExtra("date", new Date())).getBooleanExtra(FlightsDBDownloadIntentService.DATA_DOWNLOAD_SUCCESS, true));
        assertFalse(run(new Intent(app, StatusFetchIntentService.class)).getBooleanExtra(StatusFetchIntentService.STATUS_FETCH_SUCCESS, true));
        assertFalse(run(new Intent(app, WeatherFetchIntentService.class)).getBooleanExtra(WeatherFetchIntentService.WEATHER_FETCH_SUCCESS, true));
        assertFalse(FlightsModel.getModel(app).isDataValid());
    }

    @Test
    public void anEmptyDownloadKeepsTheInstalledFlights() throws Exception {
        app = host();
        // The first download succeeds and installs the twelve flights that the stock timetable
        // holds.
        assertTrue(run(new Intent(app, FlightsDBDownloadIntentService.class)).getBooleanExtra(FlightsDBDownloadIntentService.DATA_DOWNLOAD_SUCCESS, false));
        Path empty = Files.createTempDirectory("apiserver");
        // Writes a timetable holding just the stock file's first line; the download of it must
        // report failure and leave the earlier twelve flights in place.
        Files.write(empty.resolve("timetable.csv"), Files.readAllLines(new java.io.File("stubs/apiserver/timetable.csv").toPath()).subList(0, 1), StandardCharsets.UTF_8);
        System.setProperty("apiserver.dir", empty.toString());

        Intent done = run(new Intent(app, FlightsDBDownloadIntentService.class));

        assertFalse(done.getBooleanExtra(FlightsDBDownloadIntentService.DATA_DOWNLOAD_SUCCESS, true));
        assertEquals(12, FlightsModel.getModel(app).getFlights().size());
    }

    @Test
    public void aPlaceTheServerDoesNotKnowGivesNoWeather() {
        app = host();

        Intent done = run(new Intent(app, WeatherFetchIntentService.class).putExtra(WeatherFetchIntentService.DATA_CITY, "Atlantis"));

        assertFalse(done.getBooleanExtra(WeatherFetchIntentService.WEATHER_FETCH_SUCCESS, true));
        // The failure broadcast still names the requested city, and nothing is stored under it.
        assertEquals("Atlantis", done.getStringExtra(WeatherFetchIntentService.DATA_CITY));
        assertNull(WeatherModel.getModel(app).getCity("Atlantis"));
    }
}
