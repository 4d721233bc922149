package net.dalrerel.sacal.ui.fragment.dialog;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import net.dalrerel.sacal.AppRun;
import net.dalrerel.sacal.R;
import net.dalrerel.sacal.data.adapter.FlightsAdapter;
import net.dalrerel.sacal.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FlightDetailDialogFragmentTest extends AppRun {

    @Test
    public void tappingARowShowsTheFlightWithTheWeatherAtTheOtherAirport() {
        MainActivity activity = launch(null).get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.main_content).findViewById(android.R.id.list);
        FlightsAdapter adapter = (FlightsAdapter) list.getAdapter();
        int position = 0;
        while (adapter.getItem(position).getFlightNumber() != 2021) position++;
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        runServices();

        FlightDetailDialogFragment fddf = (FlightDetailDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("flightDetailDialogFragment");
        assertNotNull(fddf);
        Dialog dialog = fddf.getDialog();
        View v = dialog.findViewById(R.id.dialogHeader).getRootView();
        assertEquals("Alitalia AZ 2021", text(v, R.id.dialogHeader));
        assertEquals("Code share Air France AF 9234", text(v, R.id.dialogHeaderCS));
        assertTrue(text(v, R.id.dialogStatus).startsWith("Boarding"));
        assertEquals("SUF", text(v, R.id.dialogIataFrom));
        assertEquals("LIN", text(v, R.id.dialogIataTo));
        assertEquals("To Milano", text(v, R.id.dialogHeaderDetail));
        assertEquals(adapter.getItem(position).getActualTime(), text(v, R.id.dialogTimeActual));
        assertEquals(String.valueOf(adapter.getItem(position).getGate()), text(v, R.id.dialogGateValue));
        // the weather of LIN, asked by its IATA code
        assertTrue(text(v, R.id.dialogWeather), text(v, R.id.dialogWeather).endsWith("Pioggia moderata"));
    }
}
