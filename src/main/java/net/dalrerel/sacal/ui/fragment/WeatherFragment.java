package net.dalrerel.sacal.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import net.dalrerel.sacal.R;
import net.dalrerel.sacal.Utils;
import net.dalrerel.sacal.data.entity.weather.Weather;
import net.dalrerel.sacal.data.model.weather.WeatherModel;
import net.dalrerel.sacal.intentservice.WeatherFetchIntentService;
import net.dalrerel.sacal.ui.activity.MainActivity;

/**
 * Weather for the current location set and, if the preference is on, for the device position.
 * Updates come from a swipe, from location connection, and from a 30-minute timer.
 */
public class WeatherFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener, SwipeRefreshLayout.OnRefreshListener, GoogleApiClient.ConnectionCallbacks {


    /**
     * 1000 * 60 * 30 = 1,800,000 ms, i.e. 30 minutes, well within int range.
     */
    private static final int AUTO_UPDATE_INTERVAL = 1000 * 60 * 30;
    private final Handler updateHandler = new Handler();
    private Runnable updateRunnable;
    private ConnectivityManager mConnectivityManager;
    private GoogleApiClient mLocationClient;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private WeatherModel model;
    private ViewHolder currentHolder;
    private ViewHolder localHolder;
    private View empty;
    private View bg;
    private BroadcastReceiver receiver;
    private boolean showLocal;

    /**
     * Sets location client, broadcast receiver and options menu
     *
     * @param savedInstanceState Used for keeping data
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        MainActivity ma = (MainActivity) getActivity();

        // MODELLO DEL METEO
        model = WeatherModel.getModel(ma);

        // CLIENT PER LA LOCALIZZAZIONE
        mLocationClient = new GoogleApiClient.Builder(ma)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();

        // RICEVE IL BROADCAST DEL METEO SCARICATO
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // IGNORA I BROADCAST CON EXTRA "iata"
                if (!intent.hasExtra("iata")) {
                    
                    // Broadcasts with an "iata" extra share this action but are not handled here.
                    onDataUpdated(intent);
                }
            }
        };

        mConnectivityManager = (ConnectivityManager) ma.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        // Needed for this fragment to take part in the activity options menu.
        setHasOptionsMenu(true);


        updateRunnable = new Runnable() {
            @Override
            public void run() {
                updateDataInBackground();
            }
        };

        // MOSTRA ANCHE IL METEO DELLA POSIZIONE CORRENTE
        showLocal = Utils.getBooleanValue(getString(R.string.preference_key_weather_local));

    }

    /**
     * Sends GA event and connects location client if required
     */
    @Override
	public void onStart() {

		super.onStart();
		
        Utils.sendView("/weather");

        // showLocal is read only in onCreate, so connect here and disconnect in onStop stay
        // paired.
        if (showLocal)
            mLocationClient.connect();
	}

    /**
     * Unregister receiver and remove all auto update runnables
     */
    @Override
    public void onPause() {
        super.onPause();

        // Pairs with registration in onResume. Unregistering a receiver that was never registered
        // throws IllegalArgumentException.
        getActivity().unregisterReceiver(receiver);

        // RIMUOVE L'AUTO UPDATE PROGRAMMATO
        updateHandler.removeCallbacks(updateRunnable);
    }

    /**
     * Disconnects location client if required
     */
    @Override
    public void onStop() {

        if (showLocal)
            mLocationClient.disconnect();

        super.onStop();
    }

    /**
     * Registers receiver for data changed broadcasts
     * Set progress bar if current download is in progress
     * Load and update weather UI
     * Request updating if data not fresh.
     */
    @Override
    public void onResume() {

        super.onResume();

        MainActivity ma = (MainActivity) getActivity();

        ma.registerReceiver(receiver, new IntentFilter("net.dalrerel.sat.weather_fetched"));

        // SE IL SERVIZIO È GIÀ IN ESECUZIONE MOSTRA IL CARICAMENTO
        mSwipeRefreshLayout.setRefreshing(Utils.isServiceRunning(WeatherFetchIntentService.class));

        // The UI is drawn from cached model data before deciding whether to fetch.
        updateUI();

        // SE I DATI SONO FRESCHI PROGRAMMA L'AUTO UPDATE, ALTRIMENTI AGGIORNA SUBITO
        if (model.isDataFresh()) {

            // Fresh data only schedules the next update; stale data fetches now unless a fetch is
            // already running.
            updateHandler.postDelayed(updateRunnable, AUTO_UPDATE_INTERVAL);

        } else if (!mSwipeRefreshLayout.isRefreshing()) {

            updateData();
        }
    }

    /**
     * Swipe refresh event
     */
    @Override
    public void onRefresh() {

        // The refresh is skipped when current data is fresh, or when local weather is shown and
        // isDataFresh holds.
        if ((showLocal && model.isDataFresh()) || model.isCurrentDataFresh()) {

            // NASCONDE SUBITO LA ROTELLINA DELLO SWIPE
            mSwipeRefreshLayout.setRefreshing(false);

            // AVVISA L'UTENTE CHE I DATI SONO AGGIORNATI
            showDataUpdated();

        } else {

            // SE NON È GIÀ IN CORSO UN AGGIORNAMENTO
            // The pull has already turned the spinner on, so a running fetch is told by the
            // service itself.
            if (!Utils.isServiceRunning(WeatherFetchIntentService.class)) {
                Utils.sendEvent("/datafetch/weather", "start/manual", null, 0);
                updateData();
            }

        }
    }

    /**
     * Update weather data and location
     */
    private void updateDataInBackground() {

        Utils.sendEvent("/datafetch/weather", "start/auto", null, 0);
        updateData();

    }

    /**
     * Request a weather data (also from location) update
     */
    void updateData() {

        // VERIFICA LA CONNESSIONE
        if (mConnectivityManager.getActiveNetworkInfo() == null || !mConnectivityManager.getActiveNetworkInfo().isConnected()) {

            mSwipeRefreshLayout.setRefreshing(false);

            Utils.showMessage(getActivity(), R.string.message_no_network);

            // EVENTO GA DI FALLIMENTO PER ASSENZA DI RETE
            Utils.sendEvent("/datafetch/weather", "finish/ko", "network", 0);

            return;
        }

        MainActivity ma = (MainActivity) getActivity();

        // SE I DATI CORRENTI NON SONO FRESCHI LI RICHIEDE
        if (!model.isCurrentDataFresh()) {

            // MOSTRA SUBITO ROTELLA
            mSwipeRefreshLayout.setRefreshing(true);

            // Current and local data are requested by separate service starts. Each reports
            // through its own broadcast, and the first one to arrive hides the indicator.
            Intent intent = new Intent(ma, WeatherFetchIntentService.class);
            ma.startService(intent);
        }

        // SE I DATI LOCALI NON SONO FRESCHI LI RICHIEDE PER L'ULTIMA POSIZIONE NOTA
        if (showLocal && !model.isLocalDataFresh() && mLocationClient.isConnected()) {

            // CHIEDO LA POSIZIONE ALLA LOCATION API
            Location loc = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);

            // getLastLocation returns null when no position is known; no local request is sent
            // then, and the spinner is not shown for it.
            if (loc != null) {

                mSwipeRefreshLayout.setRefreshing(true);

                Intent intent = new Intent(ma, WeatherFetchIntentService.class);

                intent.putExtra("location", loc);

                ma.startService(intent);

            }

        }

    }

    /**
     * Called on weather data and location update return
     *
     * @param intent Intent containing model update success and location information
     */
    void onDataUpdated(Intent intent) {

        mSwipeRefreshLayout.setRefreshing(false);

        // SE E' SUCCESSO
        if (intent.getBooleanExtra("weatherFetchSuccess", false)) {
            
            showDataUpdated();

            // AGGIORNA L'UI
            updateUI();

            if (intent.hasExtra("location")) {
                
                // The service returns the requested location under the same "location" key used
                // when starting it.
                Location loc = intent.getParcelableExtra("location");

                // SEGNALA L'EVENTO A GOOGLE ANALYTICS
                Utils.sendEvent("/datafetch/weather", "finish/ok", loc.getLatitude() + "," + loc.getLongitude(), 0);

            } else {

                Utils.sendEvent("/datafetch/weather", "finish/ok", null, 0);
            }

        } else {

            Utils.showMessage(getActivity(), R.string.error_update);

            // SEGNALA IL FALLIMENTO A GOOGLE ANALYTICS
            Utils.sendEvent("/datafetch/weather", "finish/ko", null, 0);
        }

        // RIPROGRAMMA L'AUTO UPDATE
        updateHandler.removeCallbacks(updateRunnable);
        // Every result, success or failure, reschedules the timer. Removing first keeps at most
        // one pending runnable.
        updateHandler.postDelayed(updateRunnable, AUTO_UPDATE_INTERVAL);
    }


    /**
     * Shows toast to warn user data was updated
     */
    private void showDataUpdated() {

        Utils.showMessage(getActivity(), R.string.data_updated);

    }

    /**
     * Update UI from model data
     */
    protected void updateUI() {

        // A holder is refreshed only when its data is valid; otherwise it keeps what it last
        // showed.
        if (model.isCurrentDataValid())
            updateUI(currentHolder, model.getCurrent());

        if (model.isLocalDataValid())
            updateUI(localHolder, model.getLocal());

        // NASCONDE LA VISTA VUOTA SE CI SONO DATI CORRENTI
        empty.setVisibility(model.isCurrentDataValid() ? View.INVISIBLE : View.VISIBLE);

    }

    /**
     * Update single weather UI
     *
     * @param holder Weather view holder
     * @param w Weather data
     */
    private void updateUI(ViewHolder holder, Weather w) {

        String str;

        Weather.MainWeatherCondition main = w.getMain();
        Weather.WeatherCondition weatherCondition = w.getCondition();
        Weather.WindWeatherCondition wind = w.getWind();

        // DESCRIZIONE DEL TEMPO
        str = weatherCondition.getDescription();
        if (!TextUtils.isEmpty(str)) {

            // PRIMA LETTERA MAIUSCOLA, RESTO MINUSCOLO
            str = str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
            holder.textStatus.setText(str);
        }

        str = w.getName();
        if (!TextUtils.isEmpty(str))
            holder.textCity.setText(str);

        // MOSTRA TEMPERATURA
        holder.textTemp.setText(String.format(getString(R.string.temperature_current), main.getTemp()));

        // VELOCITÀ DEL VENTO
        holder.textWind.setText(String.format(getString(R.string.wind), wind.getSpeed()));

        // umidità
        holder.textHumidity.setText(String.format(getString(R.string.humidity), main.getHumidity()));

        // TEMPERATURE RANGE
        holder.textTempRange.setText(String.format(getString(R.string.temperature_range), main.getTempMax(), main.getTempMin()));

        holder.imageStatus.setImageResource(w.getImageResourceId());

        // SFONDO DIURNO O NOTTURNO IN BASE AI DATI CORRENTI
        if (model.isCurrentDataValid())
            bg.setBackgroundResource(model.getCurrent().isNight() ? R.drawable.weather_bg_night : R.drawable.weather_bg_day);

        
    }


    /**
     * Creates the weather view and its view holders
     *
     * @param inflater Layout inflater
     * @param container Parent view
     * @param savedInstanceState Used for keeping data
     * @return Weather view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Not attached to container; the fragment machinery attaches the returned view.
        bg = getActivity().getLayoutInflater().inflate(R.layout.fragment_weather, container, false);

        empty = bg.findViewById(android.R.id.empty);

        View currentContent = bg.findViewById(R.id.current_weather_content);
        View localContent = bg.findViewById(R.id.local_weather_content);

	    // MOSTRA IL METEO LOCALE SOLO SE RICHIESTO
        localContent.setVisibility(showLocal ? View.VISIBLE : View.GONE);

        currentHolder = new ViewHolder();
        localHolder = new ViewHolder();

        findViews(currentHolder, currentContent);
        findViews(localHolder, localContent);

        // Needs empty and both holders set, so it must come after findViews.
        updateUI();

        // The swipe layout belongs to the activity and is shared, so this fragment sets itself as
        // listener and re-enables it on every view creation.
        mSwipeRefreshLayout = ((MainActivity) getActivity()).getSwipeRefreshLayout();
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setEnabled(true);

        return bg;
    }

    /**
     * Finds weather box controls
     * @param holder holder for weather views
     * @param content View containing the controls
     */
    private void findViews(ViewHolder holder, View content) {

        holder.textCity = (TextView) content.findViewById(R.id.textCity);

        holder.textTemp = (TextView) content.findViewById(R.id.textTemp);

        holder.textStatus = (TextView) content.findViewById(R.id.textWeatherStatus);

        holder.textWind = (TextView) content.findViewById(R.id.textWind);

        holder.textHumidity = (TextView) content.findViewById(R.id.textHumidity);

        holder.textTempRange = (TextView) content.findViewById(R.id.textTempRange);

        holder.imageStatus = (ImageView) content.findViewById(R.id.imageStatus);
    }

    /**
     * Shows an error message if the location client connection fails
     *
     * @param connectionResult Connection result with error code
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        Utils.showMessage(getActivity(), R.string.error_update);
    }

    /**
     * On connection established get the weather information
     * @param bundle Connection data
     */
    @Override
    public void onConnected(Bundle bundle) {

        // Fetches local weather now that a position can be read, and current weather too if it is
        // stale.
        updateData();
    }

    /**
     * Location client connection suspended
     *
     * @param cause Suspension cause
     */
    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Weather data holder
     */
    private class ViewHolder {
        TextView textCity;
        TextView textTemp;
        TextView textWind;
        TextView textStatus;
        TextView textHumidity;
        TextView textTempRange;
        ImageView imageStatus;

    }


}
