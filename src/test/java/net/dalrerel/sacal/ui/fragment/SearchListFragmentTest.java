/*
 * Checks the search screen, which lists the flights of a past day. openSearch launches the app and
 * opens the third navigation row (index 2). midnight(n) gives local midnight n days before today,
 * and the tests compare dates with it. The tests cover the date picker's bounds and a picked day,
 * the date kept for a downloaded day, a day outside the range, and a failed download.
 */
package net.dalrerel.sacal.ui.fragment;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;

import net.dalrerel.sacal.AppRun;
import net.dalrerel.sacal.R;
import net.dalrerel.sacal.data.entity.flights.Flight;
import net.dalrerel.sacal.data.model.flights.SearchModel;
import net.dalrerel.sacal.ui.activity.MainActivity;
import net.dalrerel.sacal.ui.fragment.dialog.DatePickerDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchListFragmentTest extends AppRun {

    private MainActivity activity;

    private SearchListFragment openSearch() {
        activity = launch(null).get();
        ((RecyclerView) activity.findViewById(android.R.id.list)).getChildAt(2).performClick();
        idle();
        return (SearchListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /**
     * Clears the time fields before stepping back, so midnight(0) is the start of today and
     * midnight(1) that of yesterday. Adding to DAY_OF_YEAR also carries across month and year
     * ends; for example, one day before 1 March gives 28 or 29 February.
     */
    private static Calendar midnight(int daysBack) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_YEAR, -daysBack);
        return c;
    }

    @Test
    public void calendarPicksAPastDayAndListsItsFlights() {
        SearchListFragment fragment = openSearch();

        // Menu item 100 opens the date picker, which is then found under the tag frag_date_picker.
        shadowOf(activity).clickMenuItem(100);
        idle();
        DatePickerDialogFragment picker = (DatePickerDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("frag_date_picker");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        // The picker allows days from two months before yesterday up to yesterday, both bounds at
        // midnight, so today cannot be chosen.
        assertEquals(midnight(1).getTimeInMillis(), dialog.getDatePicker().getMaxDate());
        Calendar min = midnight(1);
        min.add(Calendar.MONTH, -2);
        assertEquals(min.getTimeInMillis(), dialog.getDatePicker().getMinDate());

        Calendar day = midnight(3);
        // Picking the day three days back and pressing OK calls the fragment's date listener, and
        // runServices then runs the download it started.
        dialog.getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runServices();

        // At least ten flights must come back, and each one must be scheduled on the picked day of
        // the year.
        assertTrue(fragment.getAdapter().getItemCount() >= 10);
        for (int i = 0; i < fragment.getAdapter().getItemCount(); i++) {
            Flight f = fragment.getAdapter().getItem(i);
            assertEquals(day.get(Calendar.DAY_OF_YEAR), dayOf(f));
        }
    }

    private static int dayOf(Flight f) {
        Calendar c = Calendar.getInstance();
        c.setTime(f.getScheduledDate());
        return c.get(Calendar.DAY_OF_YEAR);
    }

    @Test
    public void aDayDownloadedInTheAfternoonIsDatedToItsMidnight() {
        MainActivity activity = launch(null).get();
        Calendar day = midnight(3);
        // Writes search.sqlite by hand with one flights row. Its timestamp, in seconds, is 15:40
        // on the day three days back: midnight plus 15 h and 40 min in milliseconds, divided by
        // 1000.
        File file = activity.getDatabasePath("search.sqlite");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE flights (timestamp INTEGER)");
        db.execSQL("INSERT INTO flights VALUES (?)", new Object[] {(day.getTimeInMillis() + 15 * 3600000L + 40 * 60000L) / 1000});
        db.close();

        // getTimestampDate must drop the 15:40 and give back that day's midnight.
        assertEquals(day.getTime(), SearchModel.getModel(activity).getTimestampDate());
    }

    @Test
    public void aDayOutOfRangeIsRefused() {
        SearchListFragment fragment = openSearch();
        Calendar today = midnight(0);

        // Today is past the picker's latest day, so the fragment shows Invalid value. The null
        // from getNextStartedService shows that no download was queued after launch's own services
        // had run.
        fragment.onDateSet(null, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));

        assertEquals("Invalid value", message(activity));
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void aFailedDownloadShowsTheUpdateError() throws Exception {
        SearchListFragment fragment = openSearch();
        // An empty temporary directory as apiserver.dir leaves the API server without data. The
        // finally block clears the property even when a step throws, so the other tests see the
        // normal data.
        System.setProperty("apiserver.dir", java.nio.file.Files.createTempDirectory("nodata").toString());
        Calendar day = midnight(2);
        try {
            fragment.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            runServices();
        } finally {
            System.clearProperty("apiserver.dir");
        }

        assertEquals("Update error", message(activity));
        // The failed download leaves the list empty rather than showing an older day.
        assertEquals(0, fragment.getAdapter().getItemCount());
    }
}
