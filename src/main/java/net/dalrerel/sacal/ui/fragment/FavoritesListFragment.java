/*
 * Lists the user's favorite flights with swipe-to-dismiss and undo; a dismissed row is removed
 * from FavoritesModel once the undo adapter invokes the dismiss callback. FavoritesAdapter
 * supplies the rows and is told to redraw on every resume and after each batch of deletions. The
 * activity's shared SwipeRefreshLayout is disabled here because this list has no refresh.
 */
package net.dalrerel.sacal.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.TimedUndoAdapter;

import net.dalrerel.sacal.R;
import net.dalrerel.sacal.Utils;
import net.dalrerel.sacal.data.adapter.FavoritesAdapter;
import net.dalrerel.sacal.data.entity.flights.Flight;
import net.dalrerel.sacal.data.model.flights.FavoritesModel;
import net.dalrerel.sacal.ui.activity.MainActivity;

public class FavoritesListFragment extends ListFragment {
    private FavoritesAdapter mAdapter;
    private FavoritesModel favoritesModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        favoritesModel = FavoritesModel.getModel(getActivity());
        mAdapter = new FavoritesAdapter(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();

        Utils.sendView("/flights/favorites");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws from the adapter on every resume so changes to favorites made on other screens
        // show up.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final OnDismissCallback callback = new OnDismissCallback() {
            @Override
            public void onDismiss(@NonNull final ViewGroup listView, @NonNull final int[] reverseSortedPositions) {
                // Positions come highest first, so if removing an item shifts those after it, the
                // positions still to be read keep pointing at the right rows.
                for (int position : reverseSortedPositions) {
                    Flight flight = mAdapter.getItem(position);
                    favoritesModel.delete(flight);
                    Utils.sendEvent("/flights/favorites", "delete/item", flight.getCallSign(), 0);
                }
                // One redraw after the whole batch rather than one per deleted flight.
                mAdapter.notifyDataSetChanged();
            }
        };

        // The cast requires the list in fragment_favorites_list to be a DynamicListView.
        DynamicListView mListview = (DynamicListView) getListView();

        // Wraps mAdapter so a swiped row first offers undo; the callback above does the actual
        // deletion.
        TimedUndoAdapter swipeUndoAdapter =
                new TimedUndoAdapter(mAdapter, getActivity(), callback);
        // The undo adapter needs the list view it works on, set here before it becomes the list's
        // adapter.
        swipeUndoAdapter.setAbsListView(mListview);
        mListview.setAdapter(swipeUndoAdapter);
        mListview.enableSimpleSwipeUndo();

        // swipe to refresh
        SwipeRefreshLayout mSwipeRefreshLayout = ((MainActivity)getActivity()).getSwipeRefreshLayout();
        mSwipeRefreshLayout.setEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_favorites_list, container, false);
    }
}
