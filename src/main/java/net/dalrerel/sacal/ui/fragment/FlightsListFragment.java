/*
 * Abstract base for flight list screens; subclasses supply the adapter and model through
 * getAdapter and getModel. It builds a RecyclerView of flights and adds three filters that all act
 * on the same adapter: a SearchView in the options menu for text, an action bar dropdown for
 * arrivals or departures, and a favorites toggle. The search text and favorites flag are saved
 * across recreation, and a restored search is reopened when the menu is next prepared. receiver is
 * unregistered in onPause, while creating and registering it is left to subclasses; onDataUpdated
 * handles their fetch results.
 */
package net.dalrerel.sacal.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import net.dalrerel.sacal.R;
import net.dalrerel.sacal.Utils;
import net.dalrerel.sacal.data.adapter.DirectionsSpinnerAdapter;
import net.dalrerel.sacal.data.adapter.FlightsAdapter;
import net.dalrerel.sacal.data.model.flights.FlightsModel;
import net.dalrerel.sacal.ui.DividerItemDecoration;
import net.dalrerel.sacal.ui.activity.MainActivity;

public abstract class FlightsListFragment extends Fragment {
    protected final int DATE_ID = 100;
    /**
     * Menu item ids chosen by this class; onOptionsItemSelected matches on them and passes any
     * other id to the superclass.
     */
    protected final int FAVORITES_ID = 101;
    protected final int SEARCH_ID = 102;
    /**
     * Bundle keys for the saved search text and favorites flag.
     */
    private static final String kFilterString = "filterString";
    private static final String kFavorites = "favorites";

    protected BroadcastReceiver receiver = null;
    protected Intent updateIntent;
    protected SearchView searchView = null;
    protected MenuItem searchItem;
    protected String searchQuery;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    protected ConnectivityManager mConnectivityManager = null;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected FlightsModel model = null;
    protected FlightsAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mConnectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Needed so onPrepareOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A collapsed (iconified) search view saves null, so a search is reopened after recreation
        // only if it was open when the state was saved.
        searchQuery = searchView.isIconified() ? null : searchView.getQuery().toString();
        outState.putString(kFilterString, searchQuery);
        outState.putBoolean(kFavorites, getAdapter().isFavorites());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        View v = activity.getLayoutInflater().inflate(R.layout.fragment_flights_list, container, false);

        // layout manager
        layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // recylerView
        recyclerView = (RecyclerView) v.findViewById(android.R.id.list);
        recyclerView.setLayoutManager(layoutManager);
        // Tells RecyclerView its size does not depend on the adapter's contents, so data changes
        // skip a full relayout.
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity));
        // RecyclerView has no empty-view support of its own, so the adapter is given the view to
        // show when it has no rows.
        getAdapter().setEmptyView(v.findViewById(android.R.id.empty));

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MainActivity ma = (MainActivity) getActivity();
        ActionBar ab = ma.getSupportActionBar();
        // A new SearchView is made with each view; it is only attached to the menu in
        // onPrepareOptionsMenu.
        searchView = new SearchView(ma);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The filter is also applied on every keystroke below, so submit mainly logs the
                // query and closes the keyboard.
                getAdapter().getFilter().filter(query);

                Utils.sendEvent("/flights/list/filter", "text/submit", query, 0);

                // hide IME
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                getAdapter().getFilter().filter(newText);
                return true;
            }
        });

        final DirectionsSpinnerAdapter directionAdapter = new DirectionsSpinnerAdapter(getActivity());

        // List navigation shows directionAdapter as a dropdown in the action bar.
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        ab.setListNavigationCallbacks(directionAdapter, new ActionBar.OnNavigationListener() {

            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                final FlightsAdapter adapter = getAdapter();
                // Item ids are compared with string resource ids, so directionAdapter must report
                // those ids; arrivals map to "A", departures to "P", and any other id clears the
                // direction filter without logging an event.
                if (itemId == R.string.arrivals) {
                    adapter.setDirection("A");
                    directionAdapter.setDirection(R.string.arrivals);
                    Utils.sendEvent("/flights/list/filter", "direction/A", null, 0);
                }
                else if (itemId == R.string.departures) {
                    adapter.setDirection("P");
                    directionAdapter.setDirection(R.string.departures);
                    Utils.sendEvent("/flights/list/filter", "direction/P", null, 0);
                }
                else {
                    adapter.setDirection(null);
                }
                adapter.notifyDataSetChanged();
                // Scrolling to the top is skipped when the filter leaves no rows.
                if (adapter.getItemCount() > 0) {
                    recyclerView.scrollToPosition(0);
                }

                return true;
            }
        });

        if (savedInstanceState != null) {
            // The restored query is only stored here; onPrepareOptionsMenu uses it to reopen the
            // search.
            searchQuery = savedInstanceState.getString(kFilterString);
            getAdapter().setFavorites(savedInstanceState.getBoolean(kFavorites, false));
        }

        // Set after the favorites flag is restored so the first drawing already uses it.
        recyclerView.setAdapter(getAdapter());

        // swipe to refresh
        mSwipeRefreshLayout = ((MainActivity)getActivity()).getSwipeRefreshLayout();
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemWasSelected = true;

        if (item.getItemId() == SEARCH_ID) {
            showSearch();
        }
        else if (item.getItemId() == FAVORITES_ID) {
            // Toggles the flag and sets the icon on this item; onPrepareOptionsMenu derives the
            // icon from the same flag, so a rebuilt menu shows the same star.
            getAdapter().setFavorites(!getAdapter().isFavorites());
            getAdapter().notifyDataSetChanged();

            if (getAdapter().isFavorites()) {
                Utils.sendEvent("/flights/list/filter", "favorites/yes", null, 0);
                item.setIcon(R.drawable.ic_action_star_on);
            }
            else {
                Utils.sendEvent("/flights/list/filter", "favorites/no", null, 0);
                item.setIcon(R.drawable.ic_action_star_off);
            }
        }
        else {
            itemWasSelected = super.onOptionsItemSelected(item);
        }
        return itemWasSelected;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // reset everything
        menu.clear();

        // add favorites button
        MenuItem item = menu.add(Menu.NONE, FAVORITES_ID, 2, R.string.favorites);
        item.setIcon(getAdapter().isFavorites() ? R.drawable.ic_action_star_on : R.drawable.ic_action_star_off);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Search uses order 0 and favorites order 2, so search sorts first.
        searchItem = menu.add(Menu.NONE, SEARCH_ID, Menu.NONE, android.R.string.search_go);
        searchItem.setIcon(R.drawable.abc_ic_search_api_mtrl_alpha);
        MenuItemCompat.setShowAsAction(searchItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // The same SearchView is reused whenever the menu is rebuilt, and a view can have only one
        // parent, so it is detached from its old container before being attached again.
        if (searchView != null && searchView.getParent() != null) {
            ((ViewGroup)searchView.getParent()).removeView(searchView);
        }
        MenuItemCompat.setActionView(searchItem, searchView);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                String q = null;
                if (searchView.getQuery() != null) {
                    q = searchView.getQuery().toString();
                }
                Utils.sendEvent("/flights/list/filter", "text/start", q, 0);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing clears the saved query and removes the text filter, so the full list
                // returns and nothing is reopened on the next menu rebuild.
                Utils.sendEvent("/flights/list/filter", "text/finish", null, 0);
                searchQuery = null;
                getAdapter().getFilter().filter(null);
                return true;
            }
        });

        // A restored query reopens the search after 500 ms, but not while the refresh spinner is
        // showing.
        if (searchQuery != null && !mSwipeRefreshLayout.isRefreshing()) {
            searchView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSearch();
                }
            }, 500);
        }
    }

    /**
     * A result without the "dataDownloadSuccess" extra counts as a failure, since the default is
     * false.
     */
    protected void onDataUpdated(Intent intent) {
        mSwipeRefreshLayout.setRefreshing(false);

        if (intent.getBooleanExtra("dataDownloadSuccess", false)) {
            getAdapter().notifyDataSetChanged();
            showDataUpdated();
        }
        else {
           Utils.showMessage(getActivity(), R.string.error_update);
        }
    }

    protected void showDataUpdated() {
        Utils.showMessage(getActivity(), R.string.data_updated);
    }

    public void showSearch() {
        // Does nothing when the search is already expanded.
        if (searchView.isIconified()) {
            MenuItemCompat.expandActionView(searchItem);
            searchView.post(new Runnable() {
                @Override
                public void run() {
                    MenuItemCompat.expandActionView(searchItem);
                    if (searchView != null) {
                        if (searchQuery != null) {
                            // Passing true submits the query, which reapplies the filter and hides
                            // the keyboard; the keyboard is then shown again just below.
                            searchView.setQuery(searchQuery, true);
                        }
                        // The posted runnable may run after the fragment is detached, when
                        // getActivity returns null.
                        MainActivity activity = (MainActivity) getActivity();
                        if (activity != null) {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            View v = searchView.findViewById(R.id.search_src_text);
                            if (imm != null && v != null) {
                                imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * This class sets state on the returned adapter in one call (favorites, direction, empty view)
     * and reads it back in another, so it relies on every call returning the same adapter.
     */
    abstract FlightsAdapter getAdapter();
    abstract FlightsModel getModel();
}
