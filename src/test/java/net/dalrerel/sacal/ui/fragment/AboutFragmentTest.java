/*
 * Drives the about screen inside a launched MainActivity and checks its texts and its server
 * status line. Each test opens the sixth navigation row (index 5) and reads views by id from the
 * fragment in main_content, after runServices has run the downloads the screen started. The
 * failed-fetch test points the API server at an empty temporary directory through the
 * apiserver.dir system property. The @After method clears that property, so later tests get the
 * normal data again.
 */
package net.dalrerel.sacal.ui.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import net.dalrerel.sacal.AppRun;
import net.dalrerel.sacal.R;
import net.dalrerel.sacal.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest extends AppRun {

    /**
     * Opens the about screen and forces a refresh. The idle lets the fragment transaction from the
     * click commit, so findFragmentById finds AboutFragment, and runServices runs what onRefresh
     * started before the view is read.
     */
    private View openAboutAndPull() {
        MainActivity activity = launch(null).get();
        ((RecyclerView) activity.findViewById(android.R.id.list)).getChildAt(5).performClick();
        idle();
        AboutFragment fragment = (AboutFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        fragment.onRefresh();
        runServices();
        return fragment.getView();
    }

    @Test
    public void showsTheAppAndTheServerStatus() {
        View about = openAboutAndPull();

        assertTrue(text(about, android.R.id.summary).startsWith("Airport Flights shows"));
        assertEquals("Version 2.0.0 (material)", text(about, android.R.id.text1));
        assertEquals("Flight data are property of the airport operator.", text(about, android.R.id.message));
        String status = text(about, android.R.id.text2);
        // Passing status as the assertion message puts the actual line in the failure report; 12
        // rows is the size of the server's flight data.
        assertTrue(status, status.endsWith(", 12 rows"));
        assertFalse(status.contains("failed"));
    }

    @Test
    public void openingWithoutAStatusFetchesIt() {
        // Unlike openAboutAndPull, no onRefresh is called here, so the status must come from the
        // fetch that opening the screen starts by itself.
        MainActivity activity = launch(null).get();
        ((RecyclerView) activity.findViewById(android.R.id.list)).getChildAt(5).performClick();
        runServices();

        String status = text(activity.findViewById(R.id.main_content), android.R.id.text2);
        assertTrue(status, status.endsWith(", 12 rows"));
    }

    @After
    public void restoreServerData() {
        System.clearProperty("apiserver.dir");
    }

    @Test
    public void notesAFailedFlightsFetch() throws Exception {
        // The server has no timetable, so today's flights download fails.
        System.setProperty("apiserver.dir", Files.createTempDirectory("nodata").toString());
        View about = openAboutAndPull();

        assertTrue(text(about, android.R.id.text2).endsWith("The last flights update failed."));
    }
}
