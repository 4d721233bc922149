/*
 * Drives MainActivity through AppRun.launch and checks several things: the side menu, the ad and
 * today's flights for a non-pro user, and the buy flow against the billing service. It also checks
 * a new intent carrying a flight, and the drawer layout once pro status is stored. The tests reach
 * screens by clicking children of the menu's RecyclerView at fixed positions: 1 is Weather and 4
 * opens the buy dialog.
 */
package net.dalrerel.sacal.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.android.vending.billing.UnpaidBillingService;
import com.google.android.gms.ads.AdView;

import net.dalrerel.sacal.AppRun;
import net.dalrerel.sacal.R;
import net.dalrerel.sacal.Utils;
import net.dalrerel.sacal.data.entity.flights.Flight;
import net.dalrerel.sacal.data.model.flights.FlightsModel;
import net.dalrerel.sacal.ui.fragment.TodayFlightsListFragment;
import net.dalrerel.sacal.ui.fragment.dialog.BuyDialogFragment;
import net.dalrerel.sacal.ui.fragment.dialog.FlightDetailDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppRun {

    @Test
    public void startShowsMenuTodaysFlightsAndAdForNonPro() {
        MainActivity activity = launch(null).get();

        RecyclerView menu = (RecyclerView) activity.findViewById(android.R.id.list);
        // Six menu entries; the first item's id is the R.string.flights resource id.
        assertEquals(6, menu.getAdapter().getItemCount());
        assertEquals(R.string.flights, menu.getAdapter().getItemId(0));
        assertEquals("Weather", text(menu.getChildAt(1), android.R.id.text1));

        // non-pro: the closed menu layout, no drawer, and the ad in its container
        assertNull(activity.findViewById(R.id.drawer_layout));
        // A non-pro run puts an AdView as the first child of this container.
        LinearLayout ad = (LinearLayout) activity.findViewById(R.id.linearLayoutAd);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertTrue(ad.getChildAt(0) instanceof AdView);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof TodayFlightsListFragment);
        RecyclerView flights = (RecyclerView) activity.findViewById(R.id.main_content).findViewById(android.R.id.list);
        assertTrue(flights.getAdapter().getItemCount() > 0);
        // The first row of the flights list shows AZ 1171 from the server's timetable.
        assertEquals("AZ 1171", text(flights.getChildAt(0), R.id.textFlightNumber));
    }

    @Test
    public void buyingProAsksTheStoreWhichAnswersUnpaid() {
        final List<String> asked = new ArrayList<String>();
        // The store host() registers: it records each product asked for and otherwise answers as
        // the unpaid service.
        store = new UnpaidBillingService() {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                asked.add(sku);
                return super.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
            }
        };
        MainActivity activity = launch(null).get();
        ((RecyclerView) activity.findViewById(android.R.id.list)).getChildAt(4).performClick();
        idle();
        BuyDialogFragment buy = (BuyDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("buy_dialog");

        // Pressing OK asks the store for a buy intent; the unpaid answer closes the dialog and
        // leaves pro status off.
        buy.getDialog().findViewById(R.id.dialog_ok).performClick();
        idle();

        assertEquals(Arrays.asList("net.dalrerel.sat.pro"), asked);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("buy_dialog"));
        assertFalse(Utils.isPro());
    }

    @Test
    public void notifiedFlightOpensTheFlightsListWithItsDetail() {
        ActivityController<MainActivity> controller = launch(null);
        MainActivity activity = controller.get();
        ((RecyclerView) activity.findViewById(android.R.id.list)).getChildAt(1).performClick();
        // Idling after the click on the Weather entry completes the switch away from the flights
        // list, so the new intent has to bring it back.
        idle();
        // The third of today's flights is FR 4873, whose name the detail dialog's header must
        // show.
        Flight flight = FlightsModel.getModel(activity).getFlights().get(2);

        // newIntent delivers the intent to the already running activity instead of creating a new
        // one.
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("flight", flight));
        idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof TodayFlightsListFragment);
        FlightDetailDialogFragment detail = (FlightDetailDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("flightDetailDialogFragment");
        assertEquals("Ryanair FR 4873", text(detail.getDialog().findViewById(R.id.dialogHeader).getRootView(), R.id.dialogHeader));
    }

    @Test
    public void proStartShowsDrawerLayoutWithoutAd() throws Exception {
        host();
        Utils.storeValue("proStatus", 1);
        // Pro status is stored before create, so the activity reads it when choosing its layout;
        // the activity is only created, and no services are run.
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).create().get();

        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutAd).getVisibility());
    }
}
