/*
 * Checks the favourites screen: it lists the flights marked as favourites and deletes a swiped row
 * once the undo time has run out. The test marks the first two downloaded flights through
 * FavoritesModel before it opens the screen (fourth navigation row, index 3), so the list is built
 * from them. swipe() plays a touch gesture straight into the ListView, and the main looper is
 * advanced in steps.
 */
package net.dalrerel.sacal.ui.fragment;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import net.dalrerel.sacal.AppRun;
import net.dalrerel.sacal.R;
import net.dalrerel.sacal.data.entity.flights.Flight;
import net.dalrerel.sacal.data.model.flights.FavoritesModel;
import net.dalrerel.sacal.data.model.flights.FlightsModel;
import net.dalrerel.sacal.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavoritesListFragmentTest extends AppRun {

    @Test
    public void listsFavouritesAndDeletesASwipedRowAfterTheUndoTime() {
        MainActivity activity = launch(null).get();
        Vector<Flight> flights = FlightsModel.getModel(activity).getFlights();
        FavoritesModel favorites = FavoritesModel.getModel(activity);
        favorites.add(flights.get(0));
        favorites.add(flights.get(1));

        ((RecyclerView) activity.findViewById(android.R.id.list)).getChildAt(3).performClick();
        idle();
        ListView list = (ListView) activity.findViewById(R.id.main_content).findViewById(android.R.id.list);
        assertEquals(2, list.getChildCount());
        assertEquals("AZ 1171", text(list.getChildAt(0), R.id.textFlightNumber));

        swipe(list.getChildAt(0));
        assertNotNull(list.getChildAt(0).findViewById(R.id.undo_text));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.undo_text).getVisibility());
        // Right after the swipe the row only offers undo; both favourites are still stored.
        assertEquals(2, favorites.getFavoriteFlights().size());

        // the undo time passes, frame by frame
        for (int i = 0; i < 20; i++) shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After the swipe's 1000 ms and twenty further 500 ms steps (11 s of looper time in all),
        // one favourite is left. Its number 1172 shows that the swiped first row, AZ 1171, is the
        // one deleted.
        assertEquals(1, favorites.getFavoriteFlights().size());
        assertEquals(1172, favorites.getFavoriteFlights().get(0).getFlightNumber());
    }

    /**
     * Swipes a row from x=10 across its full width at its vertical middle. A DOWN is followed by
     * ten MOVEs 10 ms apart, each a tenth of the width further on, then an UP at 110 ms. All
     * events share downTime t, so the list reads them as one gesture. For a 480 px row the moves
     * run 58, 106, …, 490 and the UP lands at 490. The final 1000 ms idle lets the swipe animation
     * run.
     */
    private static void swipe(View row) {
        ListView list = (ListView) row.getParent();
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10 + i * row.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 10 + row.getWidth(), y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }
}
