package net.dalrerel.sacal.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import net.dalrerel.sacal.R;
import net.dalrerel.sacal.Utils;
import net.dalrerel.sacal.data.adapter.FlightsAdapter;
import net.dalrerel.sacal.data.model.flights.FlightsModel;
import net.dalrerel.sacal.intentservice.FlightsDBDownloadIntentService;
import net.dalrerel.sacal.ui.activity.MainActivity;

/**
 * Today's flights list, reloaded by pull-to-refresh and, when enabled, by a timer rescheduled
 * on each automatic run and after each download result.
 */
public class TodayFlightsListFragment extends FlightsListFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Handler for auto update of the data
     */
    private final Handler updateHandler = new Handler();
    private Runnable updateRunnable;
    private int autoUpdateInterval;
    private boolean autoUpdate;

    /**
     * Initialize, set broadcast receiver, intent and auto update
     * @param savedInstanceState Used for keeping data
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        MainActivity ma = (MainActivity) getActivity();

        autoUpdateInterval = getResources().getInteger(R.integer.flightAutoUpdateIntervalMillis);

        // The foreground timer runs only when foreground updates are on and background updates are
        // off.
        autoUpdate = Utils.getBooleanValue(getString(R.string.preference_key_update_foreground))
                && !Utils.getBooleanValue(getString(R.string.preference_key_update_background));

        // INIZIALIZZAZIONE DI RECEIVER E INTENT
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                onDataUpdated(intent);
            }
        };
        updateIntent = new Intent(ma, FlightsDBDownloadIntentService.class);

        updateRunnable = new Runnable() {
            @Override
            public void run() {
                updateDataInBackground();
            }
        };

    }

    /**
     * Sends GA event
     */
    @Override
	public void onStart() {

		super.onStart();

		//GA
		Utils.sendView("/flights/list");
	}

    /**
     * Remove all auto update runnable
     */
    @Override
    public void onPause() {

        // The pending auto update is dropped while paused; onResume schedules a new one or updates
        // at once.
        super.onPause();

        // RIMUOVE L'AUTO UPDATE PROGRAMMATO
        updateHandler.removeCallbacks(updateRunnable);

    }

    /**
     * Register receiver for data changed broadcasts
     * Load flights data
     */
    @Override
    public void onResume() {

        super.onResume();

        MainActivity ma = (MainActivity) getActivity();
        FlightsModel model = getModel();

        // DEFINE RECEIVER
        ma.registerReceiver(receiver, new IntentFilter("net.dalrerel.sat.data_downloaded"));

        // SE IL SERVIZIO È GIÀ IN ESECUZIONE MOSTRA IL CARICAMENTO
        mSwipeRefreshLayout.setRefreshing(Utils.isServiceRunning(FlightsDBDownloadIntentService.class));

        // SE NON HO DATI VALIDI
        if (!model.isDataValid()) {

            // RECUPERO I DATI
            updateData();

        } else if (autoUpdate) {

            // SE I DATI SONO FRESCHI PROGRAMMA L'AUTO UPDATE, ALTRIMENTI AGGIORNA SUBITO
            if (model.isDataFresh()) {
                // The interval resource is in milliseconds and is used as the postDelayed delay.
                updateHandler.postDelayed(updateRunnable, autoUpdateInterval);
            } else if (!mSwipeRefreshLayout.isRefreshing()) {
                // Refreshing was just set from the service state, so this skips a second start
                // while a download is already running.
                updateData();
            }
        }

    }

    /**
     * Sets pull to refresh event in swipe layout and update listener on scroll recycler view
     *
     * @param view               Created view
     * @param savedInstanceState Used for keeping data
     */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		//ATTACCA IL LISTENER
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // ABILITA QUESTO SWIPE LAYOUT
        mSwipeRefreshLayout.setEnabled(true);

        // ABILITA IL PULL TO REFRESH SOLO QUANDO LA LISTA È IN CIMA
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Swipe is enabled only when the first row is fully visible at the top. With an
                // empty list it stays off until the next scroll event changes it.
                mSwipeRefreshLayout.setEnabled((recyclerView.getChildCount() > 0)
                        && (recyclerView.getChildAt(0).getTop() >= 0)
                        && (layoutManager.findFirstCompletelyVisibleItemPosition() == 0));
            }

        });

	}

    /**
     * Update flights data from server
     */
    void updateData() {

        // RECUPERA INFORMAZIONI
        NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();

        // VERIFICA LA CONNESSIONE
        if (ni == null || !ni.isConnected()) {

            mSwipeRefreshLayout.setRefreshing(false);

            // FINISH/KO PER ASSENZA DI RETE
            Utils.sendEvent("/datafetch/flights", "finish/ko", "network", 0);

            // AVVISA L'UTENTE CHE NON C'È RETE
            Utils.showMessage(getActivity(), R.string.message_no_network);

            // The indicator is cleared before returning so a failed start does not leave it
            // spinning.
            return;
        }

        // MOSTRA IL CARICAMENTO
        mSwipeRefreshLayout.setRefreshing(true);

        MainActivity ma = (MainActivity) getActivity();
        // getActivity is null once the fragment is detached; no download is started then.
        if (ma != null)
            ma.startService(updateIntent);
    }

    /**
     * Called on flights data update return
     *
     * @param intent Intent containing model update success
     */
    @Override
	protected void onDataUpdated(Intent intent) {

        super.onDataUpdated(intent);

		// VERIFICA SE IL DOWNLOAD È RIUSCITO
		if (intent.getBooleanExtra("dataDownloadSuccess", false)) {
            Utils.sendEvent("/datafetch/flights", "finish/ok", null, 0);
		} else {
            Utils.sendEvent("/datafetch/flights", "finish/ko", null, 0);
		}

        // RIMUOVE L'AUTO UPDATE PROGRAMMATO E NE PROGRAMMA UNO NUOVO SE ATTIVO
        updateHandler.removeCallbacks(updateRunnable);
        // Removing first keeps at most one pending runnable. Every result, success or failure,
        // reschedules, so the timer keeps running.
        if (autoUpdate)
            updateHandler.postDelayed(updateRunnable, autoUpdateInterval);
	}

    /**
     * Starts an automatic update if none is in progress
     */
    private void updateDataInBackground() {
        // SE NON È GIÀ IN CORSO UN DOWNLOAD
        if (!mSwipeRefreshLayout.isRefreshing()) {
            // Automatic runs are skipped while any download is shown as in progress. The next run
            // is scheduled first, since without a network no result comes to reschedule it.
            Utils.sendEvent("/datafetch/flights", "start/auto", null, 0);
            updateHandler.postDelayed(updateRunnable, autoUpdateInterval);
            updateData();
        }
    }

    /**
     * On pull to refresh event manual update data
     */
    @Override
	public void onRefresh() {

		// VERIFICA SE I DATI SONO FRESCHI
        if (getModel().isDataFresh()) {

            // MOSTRA UN TOAST PER AVVISARE CHE I DATI SONO AGGIORNATI
            showDataUpdated();
 			// The swipe gesture turned the indicator on, so it must be turned off when no download
 			// starts.
 			mSwipeRefreshLayout.setRefreshing(false);

		} else {
            // ESEGUO LA RICHIESTA DI AGGIORNAMENTO DEI VOLI
            Utils.sendEvent("/datafetch/flights", "start/manual", null, 0);
            // No isRefreshing check here, because SwipeRefreshLayout already reports refreshing
            // when it calls onRefresh from a gesture.
            updateData();
        }
	}

    /**
     * Prepare adapter if need
     *
     * @return Adapter for flights data
     */
	@Override
	protected FlightsAdapter getAdapter() {

		// ISTANZIA L'ADAPTER AL PRIMO UTILIZZO
		if (mAdapter == null) {

			boolean notDepartedLanded = Utils.getBooleanValue(getString(R.string.preference_key_flights_list_not_departed_landed));

			mAdapter = new FlightsAdapter(getActivity());
			// The preference is read only when the adapter is first created; later changes need a
			// new adapter.
			mAdapter.setNotDepartedLanded(notDepartedLanded);
		}

		return mAdapter;
	}

    /**
     * @return Model for current flights data
     */
    @Override
	protected FlightsModel getModel() {

        if (model == null)
            model = FlightsModel.getModel(getActivity());

		return model;
	}

}
