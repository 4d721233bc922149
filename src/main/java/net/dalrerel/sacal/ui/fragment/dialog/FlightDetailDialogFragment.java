/*
 * Shows one Flight in a title-less dialog: its route, its status with a countdown, any codeshare,
 * its times, terminal, gate and desk, and the weather at the other airport. The flight comes in
 * serialized, either through the arguments set by newInstance or from saved state, and
 * onSaveInstanceState writes it back. Two broadcast receivers are registered in onResume and
 * removed in onPause. The data-downloaded broadcast reads the flight again from FlightsModel and
 * either redraws the dialog through updateFlight or closes it. The weather-fetched broadcast
 * reloads cached weather from WeatherModel. When cached weather is missing or stale, updateWeather
 * starts WeatherFetchIntentService and tags the request with the call sign, so the receiver can
 * drop replies meant for other flights.
 */
package net.dalrerel.sacal.ui.fragment.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import net.dalrerel.sacal.R;
import net.dalrerel.sacal.Utils;
import net.dalrerel.sacal.data.entity.flights.Flight;
import net.dalrerel.sacal.data.entity.weather.Weather;
import net.dalrerel.sacal.data.model.flights.FlightsModel;
import net.dalrerel.sacal.data.model.weather.WeatherModel;
import net.dalrerel.sacal.intentservice.WeatherFetchIntentService;
import net.dalrerel.sacal.ui.DialogPlane;

public class FlightDetailDialogFragment extends DialogFragment {

    private FlightsModel flightsModel;
    private WeatherModel weatherModel;

    /**
     * Weather for the flight's other airport, looked up by IATA code first and by city name
     * otherwise; it stays null until a lookup assigns it.
     */
    private Weather airportWeather;

    private TextView header;
    private TextView status;
    private TextView headerCS;
    private TextView iataFrom;
    private TextView iataTo;
    private TextView detail;
    private TextView timeScheduled;
    private TextView timeActual;
    private TextView terminal;
    private TextView gate;
    private TextView desk;
    private TextView weather;
    private DialogPlane dp;

    /**
     * Both receivers are created in onCreate and are registered only while the fragment is
     * resumed.
     */
    private BroadcastReceiver updateReceiver = null;
    private BroadcastReceiver weatherReceiver = null;

    /**
     * Bundle key shared by the arguments and the saved instance state.
     */
    private static final String bundleParamFlight = "flight";

    /**
     * The flight on show; updateFlight replaces it when newer data arrives. Nearly every method
     * dereferences it, so it must already be set by setArguments or by restored state.
     */
    private Flight mFlight;

    @Override
    public void onStart() {
        super.onStart();
        Utils.sendEvent("/flights/detail", "show",
                mFlight.getCallSign(), 0L);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        flightsModel = FlightsModel.getModel(activity);
        weatherModel = WeatherModel.getModel(activity);

        // On recreation the saved flight overrides the one in the arguments, so a flight swapped
        // in by updateFlight before the save is kept.
        if (savedInstanceState != null) {
            mFlight = (Flight)savedInstanceState.getSerializable(bundleParamFlight);
        }

        weatherReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String iata = intent.getStringExtra("iata");
                String requestId = intent.getStringExtra("requestId");
                // A reply tagged with another flight's call sign belongs to another dialog's
                // request and is ignored; a reply with no requestId at all is accepted.
                if ((!TextUtils.isEmpty(requestId) && !requestId.equals(mFlight.getCallSign()))) {
                    // not our request
                    return;
                }
                // Replies carry either an "iata" or a "city" extra, matching what updateWeather
                // put into the request; in the city case the local iata holds the city name.
                if (TextUtils.isEmpty(iata)) {
                    iata = intent.getStringExtra("city");
                    airportWeather = weatherModel.getCity(iata);
                } else {
                    airportWeather = weatherModel.getIata(iata);
                }
                // When neither extra is present, nothing is logged or redrawn, although
                // airportWeather has still been reassigned above.
                if (!TextUtils.isEmpty(iata)) {
                    Utils.sendEvent("/datafetch/weather", "finish/ok", iata, 0L);
                    setupWeatherUI();
                }
            }
        };
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Looks the shown flight up again in the freshly downloaded data; a null result
                // means the model no longer has it, so the dialog is closed.
                Flight f = flightsModel.getFlight(mFlight);
                if (f == null) {
                    FlightDetailDialogFragment.this.getDialog().dismiss();
                } else {
                    Utils.sendEvent("/flights/detail",
                            "update", mFlight.getCallSign(), 0L);
                    updateFlight(f);
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity a = getActivity();
        // This registration pairs with the unregistration in onPause, so no broadcasts reach the
        // dialog while it is paused.
        a.registerReceiver(updateReceiver,
                new IntentFilter("net.dalrerel.sat.data_downloaded"));
        a.registerReceiver(weatherReceiver,
                new IntentFilter("net.dalrerel.sat.weather_fetched"));
    }

    @Override
    public void onPause() {
        super.onPause();
        Activity a = getActivity();
        a.unregisterReceiver(updateReceiver);
        a.unregisterReceiver(weatherReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putSerializable(bundleParamFlight, mFlight);
    }

    /**
     * Overridden so the flight is read as soon as arguments are attached, before onCreate; on a
     * first creation there is no saved state, so this is the only place mFlight gets set.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null) {
            mFlight = (Flight) args.getSerializable(bundleParamFlight);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // remove header
        getDialog()
                .getWindow()
                .requestFeature(Window.FEATURE_NO_TITLE);
        // inflate fragment layout
        View v = inflater.inflate(R.layout.fragment_dialog_flight_detail, container, false);

        header = (TextView)v.findViewById(R.id.dialogHeader);
        status = (TextView)v.findViewById(R.id.dialogStatus);
        headerCS = (TextView)v.findViewById(R.id.dialogHeaderCS);
        iataFrom = (TextView)v.findViewById(R.id.dialogIataFrom);
        iataTo = (TextView)v.findViewById(R.id.dialogIataTo);
        detail = (TextView)v.findViewById(R.id.dialogHeaderDetail);
        timeScheduled = (TextView)v.findViewById(R.id.dialogTimeScheduled);
        timeActual = (TextView)v.findViewById(R.id.dialogTimeActual);
        terminal = (TextView)v.findViewById(R.id.dialogTerminalValue);
        gate = (TextView)v.findViewById(R.id.dialogGateValue);
        desk = (TextView)v.findViewById(R.id.dialogDeskValue);
        dp = (DialogPlane)v.findViewById(R.id.dialogAirplane);
        weather = (TextView)v.findViewById(R.id.dialogWeather);

        // The IATA code takes precedence over the city name for the cached weather lookup;
        // updateFlight and updateWeather use the same order.
        if (!TextUtils.isEmpty(mFlight.getAirportIATA())) {
            airportWeather = weatherModel.getIata(mFlight.getAirportIATA());
        } else if (!TextUtils.isEmpty(mFlight.getAirportCity())) {
            airportWeather = weatherModel.getCity(mFlight.getAirportCity());
        }

        // update provided flight info
        setupUI();

        return v;
    }

    private void setupUI() {
        Activity a = getActivity();
        String statusStr = mFlight.getStatusString();

        // timeDiff is the number of seconds until the actual time, and it is negative once that
        // time has passed. For example, 5430 s gives hours 1 and minutes 5430/60=90, 90%60=30,
        // plus 1 = 31, so leftover seconds round up. At -120 s, minutes is -2+1 = -1 and hours is
        // 0, so no countdown is shown. Within 59 s after the actual time, minutes is still 1.
        int timeDiff = (int) ((mFlight.getActualDate().getTime() - System.currentTimeMillis()) / 1000L);
        int minutes = timeDiff / 60 % 60 + 1;
        int hours = timeDiff / 3600;

        dp.setFlight(mFlight);
        String iataFromString = null;
        String iataToString = null;
        String directionString;
        String directionStatusString;
        // A direction of "A" means arrival, and any other value means departure; our own airport's
        // code comes from the apt_iata string resource. The detail line names the other airport
        // with the opposite verb, so an arrival uses dialog_departs.
        if (mFlight.getDir().equals("A")) {
            // arrival: the flight comes from the other airport to ours
            iataFromString = mFlight.getAirportIATA();
            iataToString = getString(R.string.apt_iata);
            directionString = a.getString(R.string.dialog_departs);
            directionStatusString = a.getString(R.string.arrives);
        } else {
            iataFromString = getString(R.string.apt_iata);
            iataToString = mFlight.getAirportIATA();
            directionString = a.getString(R.string.dialog_arrives);
            directionStatusString = a.getString(R.string.departs);
        }
        header.setText(String.format(a.getString(R.string.dialog_header),
                        mFlight.getFlightIATADesc(),
                        mFlight.getFlightIATA(),
                        mFlight.getFlightNumber())
        );

        String statusFull = statusStr;
        // The countdown is added only for flights that have not landed, departed or been canceled,
        // and only while some time remains. A zero or negative hours or minutes value becomes an
        // empty string in the format arguments.
        if (mFlight.getStatus() != Flight.Status.LANDED &&
                mFlight.getStatus() != Flight.Status.DEPARTED &&
                mFlight.getStatus() != Flight.Status.CANCELED &&
                (hours > 0 || minutes > 0)) {
            statusFull = String.format(a.getString(R.string.dialog_status),
                statusStr,
                directionStatusString,
                hours > 0 ? a.getResources().getQuantityString(R.plurals.hours, hours, hours) + " " : "",
                minutes > 0 ? a.getResources().getQuantityString(R.plurals.minutes, minutes, minutes) : "");
        }
        Spannable span = new SpannableString(statusFull);
        // Colours the first statusStr.length() characters, which is the whole text when no
        // countdown was added.
        span.setSpan(new ForegroundColorSpan(mFlight.getStatusColor().getDefaultColor()), 0, statusStr.length(), 0);
        status.setText(span);
        // Only a null codeshare code hides this line; an empty string would still show it.
        if (mFlight.getFlightIATACS() == null) {
            headerCS.setVisibility(View.GONE);
        } else {
            headerCS.setVisibility(View.VISIBLE);
            headerCS.setText(String.format(a.getString(R.string.dialog_sharing),
                    mFlight.getFlightIATACSDesc(),
                    mFlight.getFlightIATACS(),
                    mFlight.getFlightNumberCS())
            );
        }
        // Both route codes must be present; otherwise both are hidden, so the dialog never shows
        // half a route.
        if (!TextUtils.isEmpty(iataFromString) && !TextUtils.isEmpty(iataToString)) {
            iataFrom.setText(iataFromString);
            iataTo.setText(iataToString);
        } else {
            iataFrom.setVisibility(View.GONE);
            iataTo.setVisibility(View.GONE);
        }
        if (mFlight.getAirportCity() != null) {
            detail.setText(String.format(directionString, mFlight.getAirportCity()));
        } else {
            detail.setText(String.format(directionString, mFlight.getAirportIATA()));
        }
        // The scheduled time is filled in only when the actual time is later; otherwise
        // timeScheduled keeps whatever text the layout gives it.
        if (mFlight.getActualDate().after(mFlight.getScheduledDate())) {
            timeScheduled.setText(String.format(a.getString(R.string.dialog_scheduled), mFlight.getScheduledTime()));
        }
        timeActual.setText(mFlight.getActualTime());
        if (!TextUtils.isEmpty(mFlight.getDesk())) {
            desk.setText(mFlight.getDesk());
        }
        if (!TextUtils.isEmpty(mFlight.getTerminal())) {
            terminal.setText(mFlight.getTerminal());
        }
        // A gate number of zero or below is treated as unknown and not shown.
        if (mFlight.getGate() > 0) {
            gate.setText(String.valueOf(mFlight.getGate()));
        }
        // Valid cached weather is drawn straight away; otherwise updateWeather may start a fetch,
        // and its result comes back through weatherReceiver.
        if (airportWeather != null && airportWeather.isDataValid()) {
            setupWeatherUI();
        } else {
            updateWeather();
        }
    }

    private void setupWeatherUI() {
        Activity a = getActivity();
        Weather.MainWeatherCondition main = airportWeather.getMain();
        Weather.WeatherCondition condIcon = airportWeather.getCondition();
        String weatherString = condIcon.getDescription();
        if (!TextUtils.isEmpty(weatherString)) {
            // Capitalises only the first letter, so a description such as "light RAIN" becomes
            // "Light rain"; an empty description leaves the weather line unchanged.
            weatherString = weatherString.substring(0,1).toUpperCase() +
                    weatherString.substring(1).toLowerCase();
            weather.setText(
                    String.format(
                            a.getString(R.string.dialog_weather), main.getTemp(), weatherString));
        }
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // mFlight can be null here, so an empty label is sent in place of the call sign.
        Utils.sendEvent("/flights/detail", "dismiss",
                mFlight == null ? "" : mFlight.getCallSign(), 0L);
    }

    /**
     * setArguments reads the flight immediately, so the returned fragment already holds it before
     * any lifecycle call.
     */
    public static FlightDetailDialogFragment newInstance(Flight f) {
        Bundle b = new Bundle();
        b.putSerializable(bundleParamFlight, f);
        FlightDetailDialogFragment fddf = new FlightDetailDialogFragment();
        fddf.setArguments(b);
        fddf.setCancelable(true);
        return fddf;
    }

    /**
     * Redraws in this order: look up cached weather for the new flight, request a fetch if it is
     * stale, redraw every field, and then restart the plane animation.
     */
    public void updateFlight(Flight f) {
        mFlight = f;
        if (!TextUtils.isEmpty(mFlight.getAirportIATA())) {
            airportWeather = weatherModel.getIata(mFlight.getAirportIATA());
        } else if (!TextUtils.isEmpty(mFlight.getAirportCity())) {
            airportWeather = weatherModel.getCity(mFlight.getAirportCity());
        }

        updateWeather();

        setupUI();

        dp.startAnimation();
    }

    private void updateWeather() {
        Activity a = getActivity();
        // A fetch starts only when cached weather is missing or not fresh and the weather
        // preference is on. If the flight has neither an IATA code nor a city, no service is
        // started.
        if ((airportWeather == null || !airportWeather.isDataFresh()) &&
                Utils.getBooleanValue(
                        getString(R.string.preference_key_weather_flight))) {
            Intent intent = new Intent(a, WeatherFetchIntentService.class);
            String iata = null;
            if (!TextUtils.isEmpty(mFlight.getAirportIATA())) {
                iata = mFlight.getAirportIATA();
                intent.putExtra("iata", iata);
            } else if (!TextUtils.isEmpty(mFlight.getAirportCity())) {
                iata = mFlight.getAirportCity();
                intent.putExtra("city", iata);
            }
            // The call sign is the requestId that weatherReceiver compares against when it drops
            // replies for other flights.
            intent.putExtra("requestId", mFlight.getCallSign());
            if (!TextUtils.isEmpty(iata)) {
                Utils.sendEvent("/datafetch/weather", "start/auto", iata, 0L);
                a.startService(intent);
            }
        }
    }
}
