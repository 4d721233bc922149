/*
 * Robolectric tests of the flight detail dialog, which is opened either by tapping a row of the
 * main flight list or through Utils.showFlightDetailDialog with a Flight built by hand. Each test
 * launches MainActivity, opens the dialog, calls idle() or runServices(), then finds the dialog
 * fragment by its tag "flightDetailDialogFragment" and checks the texts, span colour, view
 * visibility or weather line it shows. The weather setting is stored through Utils.storeValue
 * before the dialog opens. The last test points the data server at a temporary copy of its files
 * through the apiserver.dir system property and clears that property again in a finally block.
 */
package net.dalrerel.sacal.ui.fragment.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.database.MatrixCursor;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import net.dalrerel.sacal.AppRun;
import net.dalrerel.sacal.R;
import net.dalrerel.sacal.Utils;
import net.dalrerel.sacal.data.entity.flights.Flight;
import net.dalrerel.sacal.data.adapter.FlightsAdapter;
import net.dalrerel.sacal.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlightDetailDialogFragmentTest extends AppRun {

    @Test
    public void tappingARowShowsTheFlightWithTheWeatherAtTheOtherAirport() {
        MainActivity activity = launch(null).get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.main_content).findViewById(android.R.id.list);
        FlightsAdapter adapter = (FlightsAdapter) list.getAdapter();
        int position = 0;
        while (adapter.getItem(position).getFlightNumber() != 2021) position++;
        // Scrolling and idling first lets the row be laid out, since
        // findViewHolderForAdapterPosition gives null for a position that has no bound view.
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // runServices() follows the click so that the weather line asserted below is already
        // filled in when it is read.
        runServices();

        FlightDetailDialogFragment fddf = (FlightDetailDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("flightDetailDialogFragment");
        assertNotNull(fddf);
        Dialog dialog = fddf.getDialog();
        // The root view of the header lets text() find any view of the dialog by its id.
        View v = dialog.findViewById(R.id.dialogHeader).getRootView();
        assertEquals("Alitalia AZ 2021", text(v, R.id.dialogHeader));
        assertEquals("Code share Air France AF 9234", text(v, R.id.dialogHeaderCS));
        assertTrue(text(v, R.id.dialogStatus).startsWith("Boarding"));
        assertEquals("SUF", text(v, R.id.dialogIataFrom));
        assertEquals("LIN", text(v, R.id.dialogIataTo));
        assertEquals("To Milano", text(v, R.id.dialogHeaderDetail));
        // Time and gate are compared with the adapter's own Flight rather than fixed texts; the
        // gate goes through String.valueOf before the comparison.
        assertEquals(adapter.getItem(position).getActualTime(), text(v, R.id.dialogTimeActual));
        assertEquals(String.valueOf(adapter.getItem(position).getGate()), text(v, R.id.dialogGateValue));
        // the weather of LIN, asked by its IATA code
        assertTrue(text(v, R.id.dialogWeather), text(v, R.id.dialogWeather).endsWith("Pioggia moderata"));
    }

    @Test
    public void statusTellsTheTimeLeftAndColoursTheStatusWord() {
        MainActivity activity = launch(null).get();
        // An arriving ("A") delayed flight 90 minutes ahead: 90 * 60000 = 5,400,000 ms, that is 1
        // hour 30 minutes.
        Flight flight = flight(Flight.Status.DELAYED, "A", "FCO", "Roma Fiumicino", System.currentTimeMillis() + 90 * 60000L);

        Utils.showFlightDetailDialog(activity, flight);
        idle();

        FlightDetailDialogFragment fddf = (FlightDetailDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("flightDetailDialogFragment");
        TextView status = (TextView) fddf.getDialog().findViewById(R.id.dialogStatus);
        // The pattern accepts 30 or 31 minutes, so the check does not depend on how the remaining
        // time is rounded.
        assertTrue(status.getText().toString(), status.getText().toString().matches("Delayed, arrives in 1 hour 3[01] minutes"));
        ForegroundColorSpan[] spans = ((Spanned) status.getText()).getSpans(0, status.length(), ForegroundColorSpan.class);
        // Only the first ForegroundColorSpan is checked: it must be the colour arancione and end
        // at 7, the length of "Delayed", so the colour covers the status word alone.
        assertEquals(activity.getResources().getColor(R.color.arancione), spans[0].getForegroundColor());
        assertEquals("Delayed".length(), ((Spanned) status.getText()).getSpanEnd(spans[0]));
        // An arrival shows "From" with the first word of the airport name, while the departure in
        // the first test shows "To Milano".
        assertEquals("From Roma", text(fddf.getDialog().findViewById(R.id.dialogHeaderDetail).getRootView(), R.id.dialogHeaderDetail));
    }

    @Test
    public void withoutAnAirportCodeTheWeatherIsAskedByCityAndOnlyWithTheSetting() {
        MainActivity activity = launch(null).get();
        // A departure with a null airport code, so the weather can only be asked for by city.
        Flight flight = flight(Flight.Status.SCHEDULED, "P", null, "Londra Gatwick", System.currentTimeMillis() + 3600000L);

        Utils.storeValue(activity.getString(R.string.preference_key_weather_flight), false);
        Utils.showFlightDetailDialog(activity, flight);
        idle();
        // With the weather setting off, opening the dialog must start no service at all.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        // Dismissed and idled so that the second opening starts with no dialog shown.
        detail(activity).dismiss();
        idle();

        Utils.storeValue(activity.getString(R.string.preference_key_weather_flight), true);
        Utils.showFlightDetailDialog(activity, flight);
        runServices();
        View v = detail(activity).getDialog().findViewById(R.id.dialogHeader).getRootView();
        // There is no airport code, so the destination code view is GONE.
        assertEquals(View.GONE, v.findViewById(R.id.dialogIataTo).getVisibility());
        assertTrue(text(v, R.id.dialogWeather), text(v, R.id.dialogWeather).endsWith("Pioggia moderata"));
    }

    @Test
    public void anUpdateKeepsAFlightWhoseCallSignIsPartOfAnEarlierOne() throws Exception {
        // AZ 117 flies after AZ 1171 and AZ 1172, whose call signs contain its own
        File data = Files.createTempDirectory("data").toFile();
        for (String name : new String[] {"timetable.csv", "weather.csv"}) {
            Files.copy(new File("stubs/apiserver", name).toPath(), new File(data, name).toPath());
        }
        // The appended line runs on days "1234567", which covers every weekday, and leaves at
        // 23:50, so the test takes it as the last item of the list.
        Files.write(new File(data, "timetable.csv").toPath(),
                "P;AZ;117;Alitalia;;;;23:50;23:50;FCO;Roma Fiumicino;SCHEDULED;A;3;11-12;1234567\n".getBytes(), StandardOpenOption.APPEND);
        // The data server reads its files from this property on each request, so it must be set
        // before launch and cleared in finally so that later tests read the default directory.
        System.setProperty("apiserver.dir", data.getPath());
        try {
            MainActivity activity = launch(null).get();
            FlightsAdapter adapter = (FlightsAdapter) ((RecyclerView) activity.findViewById(R.id.main_content).findViewById(android.R.id.list)).getAdapter();
            // The last adapter item is taken to be AZ 117 because of its 23:50 time.
            Utils.showFlightDetailDialog(activity, adapter.getItem(adapter.getItemCount() - 1));
            runServices();

            // as the download service tells after each download
            activity.sendBroadcast(new Intent("net.dalrerel.sat.data_downloaded"));
            idle();
            // The header is checked after the broadcast: it must still read AZ 117, not AZ 1171 or
            // AZ 1172, whose call signs contain it.
            assertEquals("Alitalia AZ 117", text(detail(activity).getDialog().findViewById(R.id.dialogHeader).getRootView(), R.id.dialogHeader));
        } finally {
            System.clearProperty("apiserver.dir");
        }
    }

    /** A flight at the given instant, of that instant's day. */
    private static Flight flight(Flight.Status status, String dir, String airportIata, String airportDesc, long at) {
        String time = new SimpleDateFormat("HH:mm").format(new Date(at));
        MatrixCursor c = new MatrixCursor(new String[] {Flight.COL_FLIGHT_IATA, Flight.COL_FLIGHT_NUMBER, Flight.COL_FLIGHT_IATA_DESC,
                Flight.COL_STATUS_CODE, Flight.COL_DIRECTION, Flight.COL_AIRPORT_IATA, Flight.COL_AIRPORT_DESC,
                Flight.COL_SCHEDULED_TIME, Flight.COL_ACTUAL_TIME, Flight.COL_TIMESTAMP});
        // The status goes in as its ordinal and the timestamp in seconds; the scheduled and actual
        // times are both the HH:mm of at in the default time zone.
        c.addRow(new Object[] {"XX", 1, "Test Air", status.ordinal(), dir, airportIata, airportDesc, time, time, at / 1000});
        Flight flight = new Flight(c);
        c.close();
        return flight;
    }

    private static FlightDetailDialogFragment detail(MainActivity activity) {
        // Uses the same tag as the lookups above and gives null when no such fragment is attached.
        return (FlightDetailDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("flightDetailDialogFragment");
    }
}
