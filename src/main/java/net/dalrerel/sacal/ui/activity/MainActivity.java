/*
 * Hosts one content area with a navigation drawer, and swaps fragments keyed by the string
 * resource ID of each menu item. onCreate chooses the layout by pro status and wires the toolbar,
 * the MenuAdapter drawer list, the swipe-refresh colours and an optional ad banner. It then shows
 * the flights fragment unless one was restored. shownFragment tracks the current menu ID and is
 * saved with the toolbar title across recreation. An intent carrying a "flight" extra, at creation
 * or through onNewIntent, switches to flights and opens that flight's detail dialog.
 */
package net.dalrerel.sacal.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import net.dalrerel.sacal.R;
import net.dalrerel.sacal.Utils;
import net.dalrerel.sacal.data.adapter.MenuAdapter;
import net.dalrerel.sacal.data.entity.flights.Flight;
import net.dalrerel.sacal.data.model.flights.FavoritesModel;
import net.dalrerel.sacal.data.model.flights.FlightsModel;
import net.dalrerel.sacal.ui.fragment.AboutFragment;
import net.dalrerel.sacal.ui.fragment.FavoritesListFragment;
import net.dalrerel.sacal.ui.fragment.FlightsListFragment;
import net.dalrerel.sacal.ui.fragment.PreferenceFragment;
import net.dalrerel.sacal.ui.fragment.SearchListFragment;
import net.dalrerel.sacal.ui.fragment.TodayFlightsListFragment;
import net.dalrerel.sacal.ui.fragment.WeatherFragment;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends ActionBarActivity implements View.OnClickListener
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        Utils.bindIABService();
        // Both layouts must contain the swipe layout, the list and the ad container, which are
        // used below without checks. The drawer layout and the header image may be absent, so
        // those are null-checked.
        setContentView(Utils.isPro() ? R.layout.main : R.layout.main_closed_menu);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // shownFragment stays -1 on a fresh start and becomes the restored menu ID after
        // recreation.
        if (savedInstanceState != null) {
            toolbar.setTitle(savedInstanceState.getString(EXTRA_TITLE));
            shownFragment = savedInstanceState.getInt(EXTRA_SHOWN_FRAGMENT, -1);
        }
        menuDrawer = findViewById(R.id.left_drawer);
        LinearLayout ly = (LinearLayout) findViewById(R.id.linearLayoutAd);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
        RecyclerView mDrawerList = (RecyclerView) findViewById(android.R.id.list);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ImageView iv = (ImageView) findViewById(android.R.id.title);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mDrawerList.setLayoutManager(llm);
        mDrawerList.setHasFixedSize(true);

        Resources res = getResources();
        if(iv != null) {
            Drawable imageDrawable = res.getDrawable(R.drawable.nav_head);
            imageDrawable.setColorFilter(res.getColor(R.color.primario), PorterDuff.Mode.MULTIPLY);
            iv.setImageDrawable(imageDrawable);
        }

        if (mDrawerLayout != null) {
            // Closing the drawer restores the current fragment's options menu and calls its
            // onResume directly. Opening the drawer hides that menu, stops the refresh spinner and
            // hides any message. Both callbacks expect a fragment in main_content.
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.menu_open, R.string.menu_close) {
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_content);
                    f.setHasOptionsMenu(true);
                    f.onResume();
                }

                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    getSupportFragmentManager().findFragmentById(R.id.main_content).setHasOptionsMenu(false);

                    mSwipeRefreshLayout.setRefreshing(false);
                    Utils.hideMessage();
                }
            };

            mDrawerLayout.setDrawerListener(mDrawerToggle);
            mDrawerLayout.setStatusBarBackgroundColor(res.getColor(R.color.primario_scuro));
        }

        mDrawerListAdapter = new MenuAdapter(this);
        mDrawerList.setAdapter(mDrawerListAdapter);
        mDrawerListAdapter.setOnClickListener(this);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.primario_scuro, R.color.primario, R.color.primario_chiaro);

        // The selection is set from the restored ID first. On a fresh start showInitialContent
        // then selects flights through showContent.
        mDrawerListAdapter.setSelectedItem(shownFragment);
        showInitialContent();

        // Only non-pro users with Play services available get a banner, and the emulator is
        // registered as a test device. Otherwise the container is collapsed.
        if(!Utils.isPro() && Utils.checkPlayServices(this)) {
            AdView mAdView = new AdView(this);
            mAdView.setAdUnitId(getString(R.string.admobId));
            mAdView.setAdSize(AdSize.SMART_BANNER);
            ly.addView(mAdView);
            AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
            mAdView.loadAd(adRequest);
        } else {
            ly.setVisibility(View.GONE);
        }

        Utils.clearNotifications();
        // A recreated activity got its intent before and the FragmentManager restores its dialog.
        if (savedInstanceState == null)
            checkReceivedIntent(getIntent());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator with the drawer state once the restored state has been
        // applied.
        if (mDrawerToggle != null)
            mDrawerToggle.syncState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.getAnalytics().reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Utils.getAnalytics().reportActivityStop(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkReceivedIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both models' databases are closed whenever the activity pauses. getDb may return null,
        // which is skipped.
        SQLiteDatabase db = FlightsModel.getModel(this).getDb();
        if (db != null)
            db.close();

        db = FavoritesModel.getModel(this).getDb();
        if (db != null)
            db.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.unbindIABService();
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Results for request code 1001 go to Utils.processIABResponse, and other request codes
        // are ignored.
        if (requestCode == 1001) {
            Utils.processIABResponse(this, intent, responseCode);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The title is null while flights or search is shown, and then it isn't saved.
        CharSequence title = toolbar.getTitle();
        if (title != null)
            outState.putString(EXTRA_TITLE, title.toString());
        outState.putInt(EXTRA_SHOWN_FRAGMENT, shownFragment);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View v) {
        // The tag holds the adapter position, and getItemId turns it into the menu's string
        // resource ID. Choosing the item already shown just closes the drawer.
        long id = mDrawerListAdapter.getItemId(((Integer)v.getTag()));
        if (shownFragment == id) {
            if (mDrawerLayout != null)
                mDrawerLayout.closeDrawer(menuDrawer);
        } else {
            showContent((int)id);
        }
    }

    @Override
    public boolean onSearchRequested() {
        boolean pressHandled = false;

        Fragment mMainFragment = getSupportFragmentManager().findFragmentById(R.id.main_content);

        if (mMainFragment instanceof FlightsListFragment) {
            pressHandled = true;
            ((FlightsListFragment) mMainFragment).showSearch();
        }

        return pressHandled;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The wrapper makes views inflated by this activity use the Calligraphy default font set
        // in the application.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    //region PRIVATE METHODS
    private void showContent(int id) {
        Fragment mNewFragment = null;
        CharSequence c = getString(id);

        switch (id) {
            case R.string.flights:
                mNewFragment = new TodayFlightsListFragment();
                c = null;
                break;
            case R.string.weather:
                mNewFragment = new WeatherFragment();
                break;
            case R.string.menu_search:
                mNewFragment = new SearchListFragment();
                c = null;
                break;
            case R.string.favorites:
                mNewFragment = new FavoritesListFragment();
                break;
            case R.string.menu_preferences:
                mNewFragment = new PreferenceFragment();
                break;
            case R.string.menu_about:
                mNewFragment = new AboutFragment();
                break;
        }
        getSupportActionBar().setNavigationMode(android.support.v7.app.ActionBar.NAVIGATION_MODE_STANDARD);
        toolbar.setTitle(c);

        if (mNewFragment != null) {
            shownFragment = id;

            if (id == R.string.menu_preferences && !Utils.isPro())
                Utils.showBuyProDialog(this);

            getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).replace(R.id.main_content, mNewFragment).commit();
        }

        mDrawerListAdapter.setSelectedItem(id);
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawer(menuDrawer);
    }

    /**
     * The container is only empty on a first start. After recreation the FragmentManager has
     * already restored the previous fragment.
     */
    void showInitialContent() {
        Fragment mMainFragment = getSupportFragmentManager().findFragmentById(R.id.main_content);
        if (mMainFragment == null)
            showContent(R.string.flights);
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }

    /**
     * An intent without a Serializable "flight" extra does nothing. Otherwise the open is logged
     * with the flight number, flights is shown if it isn't already, and the detail dialog opens
     * over it.
     */
    private void checkReceivedIntent(Intent inputIntent) {
        Flight f = (Flight)inputIntent.getSerializableExtra("flight");
        if (f != null) {
            Utils.sendEvent("/notification", "flight", "open", f.getFlightNumber());

            if (shownFragment != R.string.flights)
                showContent(R.string.flights);

            Utils.showFlightDetailDialog(this, f);
        }
    }
    //endregion

    //region PRIVATE MEMBERS
    private static final String EXTRA_SHOWN_FRAGMENT = "shown_fragment";
    private static final String EXTRA_TITLE = "title";

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private DrawerLayout mDrawerLayout;
    private MenuAdapter mDrawerListAdapter;
    private ActionBarDrawerToggle mDrawerToggle;
    private Toolbar toolbar;

    private View menuDrawer;
    /**
     * -1 until a fragment is shown, and afterwards the string resource ID of the shown menu item.
     */
    private int shownFragment = -1;
    //endregion
}
