/*
 * Tests Flight's derived values (status colour, delay and status decoding) on flights built from a
 * one-row MatrixCursor with the six columns given. Each flight is AZ 1171 on the day of a given
 * Unix timestamp in seconds.
 */
package net.dalrerel.sacal.data.entity.flights;

import android.database.MatrixCursor;

import net.dalrerel.sacal.AppRun;
import net.dalrerel.sacal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FlightTest extends AppRun {

    /** A flight of the day of the given timestamp (seconds). */
    static Flight flight(int statusCode, String scheduled, String actual, long timestamp) {
        // The row's values line up with these column names by position, so both arrays must keep
        // the same order.
        MatrixCursor c = new MatrixCursor(new String[] {Flight.COL_FLIGHT_IATA, Flight.COL_FLIGHT_NUMBER,
                Flight.COL_STATUS_CODE, Flight.COL_SCHEDULED_TIME, Flight.COL_ACTUAL_TIME, Flight.COL_TIMESTAMP});
        c.addRow(new Object[] {"AZ", 1171, statusCode, scheduled, actual, timestamp});
        Flight f = new Flight(c);
        c.close();
        return f;
    }

    /**
     * Seconds since the epoch, the unit the timestamp column takes; it is read from the wall clock
     * when the class loads.
     */
    private static final long TODAY = System.currentTimeMillis() / 1000;

    private static int color(Flight f) {
        return f.getStatusColor().getDefaultColor();
    }

    private static int res(int id) {
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    @Test
    public void statusColourPutsCanceledBeforeDelayBeforeLandedOrDeparted() {
        // Canceled outranks an hour's delay and shows rosso; landed half an hour late shows
        // arancione because of the delay; departed on time shows verde; scheduled on time keeps
        // the default of text_colors.
        assertEquals(res(R.color.rosso), color(flight(Flight.Status.CANCELED.ordinal(), "10:00", "11:00", TODAY)));
        assertEquals(res(R.color.arancione), color(flight(Flight.Status.LANDED.ordinal(), "10:00", "10:30", TODAY)));
        assertEquals(res(R.color.verde), color(flight(Flight.Status.DEPARTED.ordinal(), "10:00", "10:00", TODAY)));
        int plain = RuntimeEnvironment.getApplication().getResources().getColorStateList(R.color.text_colors).getDefaultColor();
        assertEquals(plain, color(flight(Flight.Status.SCHEDULED.ordinal(), "10:00", "10:00", TODAY)));
        // only the default colour changes; the pressed state keeps the theme's
        int[] pressed = {android.R.attr.state_pressed};
        // Asking for the pressed state reads another entry of the colour list, which must not be
        // the canceled colour.
        assertNotEquals(res(R.color.rosso), flight(Flight.Status.CANCELED.ordinal(), "10:00", "10:00", TODAY).getStatusColor().getColorForState(pressed, 0));
    }

    @Test
    public void delayRules() {
        // An actual time later than scheduled, or a DELAYED code, counts as a delay; boarding on
        // time does not.
        assertTrue(flight(Flight.Status.SCHEDULED.ordinal(), "10:00", "10:05", TODAY).isDelayed());
        assertTrue(flight(Flight.Status.DELAYED.ordinal(), "10:00", "10:00", TODAY).isDelayed());
        assertFalse(flight(Flight.Status.BOARDING.ordinal(), "10:00", "10:00", TODAY).isDelayed());
        // scheduled on another day and not over yet
        long yesterday = TODAY - 24 * 3600;
        // With the same times a day earlier, a flight still boarding counts as delayed and a
        // landed one does not.
        assertTrue(flight(Flight.Status.BOARDING.ordinal(), "10:00", "10:00", yesterday).isDelayed());
        assertFalse(flight(Flight.Status.LANDED.ordinal(), "10:00", "10:00", yesterday).isDelayed());
        // without a time there is no delay
        assertFalse(flight(Flight.Status.DELAYED.ordinal(), "10:00", "", TODAY).isDelayed());
    }

    @Test
    public void storedStatusCodesAreReadByTheirAbsoluteValueAndClamped() {
        // Codes map to Status by ordinal after taking the absolute value: 3 gives CHECKIN and -2
        // gives BOARDING; 42 lies beyond the last ordinal and gives UNKNOWN, shown as Unknown.
        assertEquals(Flight.Status.CHECKIN, flight(3, "10:00", "10:00", TODAY).getStatus());
        assertEquals(Flight.Status.BOARDING, flight(-2, "10:00", "10:00", TODAY).getStatus());
        assertEquals(Flight.Status.UNKNOWN, flight(42, "10:00", "10:00", TODAY).getStatus());
        assertEquals("Unknown", flight(42, "10:00", "10:00", TODAY).getStatusString());
    }
}
