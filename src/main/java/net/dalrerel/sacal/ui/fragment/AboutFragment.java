/*
 * Shows an about screen: app description, version, data ownership note and a status summary of
 * when weather and flight data were last updated, read from StatusModel. Status refreshes run in
 * StatusFetchIntentService, started either automatically on resume when the data is not fresh or
 * by a swipe on the activity's shared SwipeRefreshLayout. The result comes back as a broadcast,
 * handled only between onResume and onPause, which stops the spinner and redraws the status text.
 * onCreateView must run before onResume, because it assigns mSwipeRefreshLayout, which onResume
 * reads.
 */
package net.dalrerel.sacal.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import net.dalrerel.sacal.R;
import net.dalrerel.sacal.Utils;
import net.dalrerel.sacal.data.entity.status.Status;
import net.dalrerel.sacal.data.model.status.StatusModel;
import net.dalrerel.sacal.intentservice.StatusFetchIntentService;
import net.dalrerel.sacal.ui.activity.MainActivity;

public class AboutFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener {

    private StatusModel statusModel;
    /**
     * Created once in onCreate and registered only while resumed, so it is never registered twice.
     */
    private BroadcastReceiver receiver;
    private ConnectivityManager mConnectivityManager;
    /**
     * Owned by MainActivity and shared with other screens, so this fragment sets its listener and
     * enabled state itself each time its view is created.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Kept as a field, unlike the other text views, because setupUI rewrites it after every
     * successful fetch.
     */
    private TextView mTextView2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusModel = StatusModel.getModel(getActivity());

        // receive StatusFetchIntentService updates
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onDataUpdated(intent);
            }
        };

        // connectivity manager service
        mConnectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public void onStart() {
        super.onStart();

        Utils.sendView("/about");
    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity activity = (MainActivity) getActivity();
        // Broadcasts sent while the fragment is paused are not received; the spinner state is
        // instead recomputed on the next line from whether the service is still running.
        activity.registerReceiver(receiver, new IntentFilter("net.dalrerel.sat.status_fetched"));

        // show spinner if fetch service is running
        mSwipeRefreshLayout.setRefreshing(Utils.isServiceRunning(StatusFetchIntentService.class));

        // Missing or outdated status is fetched automatically. The fetch is skipped while the
        // spinner shows a running fetch, so the service is not started a second time.
        if (!statusModel.isDataFresh() && !mSwipeRefreshLayout.isRefreshing()) {
            Utils.sendEvent("/datafetch/status", "start/auto", null, 0);
            updateData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be a ScrollView, since the touch listener below reads its scroll
        // offset.
        final ScrollView v = (ScrollView) getActivity().getLayoutInflater().inflate(R.layout.fragment_about, container, false);
        TextView mTextView0 = (TextView) v.findViewById(android.R.id.summary),
                mTextView1 = (TextView) v.findViewById(android.R.id.text1),
                mTextViewMessage = (TextView) v.findViewById(android.R.id.message);
        mTextView2 = (TextView) v.findViewById(android.R.id.text2);

        // The format arguments fill message_about in order: the app name, then soc_name three
        // times; changing the string's placeholders means changing this list.
        mTextView0.setText(String.format(getString(R.string.message_about),
                getString(R.string.app_name),
                getString(R.string.soc_name),
                getString(R.string.soc_name),
                getString(R.string.soc_name)));
        mTextView1.setText(String.format(getString(R.string.message_app_version),
                Utils.getAppVersion()));
        mTextViewMessage.setText(String.format(getString(R.string.message_data_property),
                getString(R.string.soc_name)));

        // Must come after mTextView2 is looked up above, because setupUI writes to it.
        setupUI();

        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Swipe refresh is enabled only when the content is scrolled to the very top, so
                // pulling down mid-page scrolls instead of refreshing; returning false lets the
                // ScrollView still handle the touch.
                mSwipeRefreshLayout.setEnabled(v.getScrollY() == 0);
                return false;
            }
        });

        // swipe to refresh
        mSwipeRefreshLayout = ((MainActivity)getActivity()).getSwipeRefreshLayout();
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setEnabled(true);

        return v;
    }

    private void setupUI() {
        // With no stored status the summary view is hidden rather than showing empty values.
        final Status current = statusModel.getCurrent();

        if (current != null) {
            mTextView2.setVisibility(View.VISIBLE);

            // Only the Italian language gets metric weather; every other language, English
            // included, gets imperial.
            final Status.Weather weather = Locale.getDefault().getLanguage().equals("it")
                ? current.getWeatherMetric()
                : current.getWeatherImperial();
            final Status.Flights flights = current.getFlights();

            // Arguments fill message_status in order: weather last-update text, weather timestamp,
            // flights last-update text, flights timestamp, and the flight row count.
            mTextView2.setText(String.format(getString(R.string.message_status),
                    weather.getLastUpdateString(),
                    weather.getTimestampString(),
                    flights.getLastUpdateString(),
                    flights.getTimestampString(),
                    flights.getRows()));

            // Only the flights fetch result is checked; a failed weather fetch adds no error line.
            if (!flights.isLastFetchOk()) {
                mTextView2.setText(mTextView2.getText() + "\n" + getString(R.string.error_last_update_failed));
            }
        }
        else {
            mTextView2.setVisibility(View.GONE);
        }
    }

    private void onDataUpdated(Intent intent) {
        mSwipeRefreshLayout.setRefreshing(false);

        // A broadcast lacking the extra counts as a failure because the default is false.
        if (intent.getBooleanExtra("statusFetchSuccess", false)) {
            Utils.sendEvent("/datafetch/status", "finish/ok", null, 0);
            setupUI();
            showDataUpdated();
        }
        else {
            Utils.sendEvent("/datafetch/status", "finish/ko", null, 0);
            Utils.showMessage(getActivity(), R.string.error_update);
        }
    }

    @Override
    public void onRefresh() {
        // Fresh data is not fetched again; the spinner started by the swipe gesture is just turned
        // off and the user is told the data is current.
        if (statusModel.isDataFresh()) {
            showDataUpdated();
            mSwipeRefreshLayout.setRefreshing(false);
        }
        else {
            Utils.sendEvent("/datafetch/status", "start/manual", null, 0);
            updateData();
        }
    }

    void updateData() {
        // A service is started only with a connected active network; otherwise the spinner is
        // stopped at once and a failure event tagged "network" is sent, since no broadcast will
        // arrive to stop it.
        if (mConnectivityManager.getActiveNetworkInfo() != null &&
                mConnectivityManager.getActiveNetworkInfo().isConnected()) {
            mSwipeRefreshLayout.setRefreshing(true);
            MainActivity ma = (MainActivity) getActivity();
            ma.startService(new Intent(ma, StatusFetchIntentService.class));
        }
        else {
            mSwipeRefreshLayout.setRefreshing(false);
            Utils.sendEvent("/datafetch/status", "finish/ko", "network", 0);
            Utils.showMessage(getActivity(), R.string.message_no_network);
        }
    }

    protected void showDataUpdated() {
        Utils.showMessage(getActivity(), R.string.data_updated);
    }
}
