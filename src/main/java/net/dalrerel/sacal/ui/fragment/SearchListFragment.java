package net.dalrerel.sacal.ui.fragment;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import net.dalrerel.sacal.R;
import net.dalrerel.sacal.Utils;
import net.dalrerel.sacal.data.adapter.SearchAdapter;
import net.dalrerel.sacal.data.model.flights.SearchModel;
import net.dalrerel.sacal.intentservice.SearchDBDownloadIntentService;
import net.dalrerel.sacal.ui.activity.MainActivity;
import net.dalrerel.sacal.ui.fragment.dialog.DatePickerDialogFragment;

/**
 * Shows the flights of one past day picked from a date picker. Pull-to-refresh is off, so the only
 * way to load another day is the calendar menu item.
 */
public class SearchListFragment extends FlightsListFragment implements DatePickerDialog.OnDateSetListener{

	// NUOVO OGGETTO DI TIPO DATE CHE MEMORIZZA L'ULTIMA DATA DISPONIBILE PER I VOLI
	private Date dateMax = null;


    // NUOVO OGGETTO DI TIPO DATE CHE MEMORIZZA LA DATA PIÙ ANTICA ACCETTABILE PER I VOLI (ieri -2 mesi)
	private Date dateMin = null;


	// CALENDARIO DI LAVORO, INIZIALIZZATO ALLA DATA ODIERNA
	private final Calendar cal = GregorianCalendar.getInstance();

    /**
     * Sets broadcast receiver and update intent
     *
     * @param savedInstanceState Used for keeping data
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// BROADCAST RECEIVER PER AGGIORNARE I DATI SCARICATI
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                onDataUpdated(intent);
            }
        };

        // INTENT PER SCARICARE I DATI TRAMITE IL DB
        updateIntent = new Intent(getActivity(), SearchDBDownloadIntentService.class);

        // AZZERA L'ORA ALLE 00:00 DEL GIORNO ODIERNO
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        // Bounds are computed once per creation from midnight of today. For example, today 15
        // March gives dateMax 14 March 00:00 and dateMin 14 January 00:00. Calendar clamps month
        // ends, so yesterday 30 April gives dateMin 28 or 29 February.
        cal.set(Calendar.MILLISECOND, 0);

        // TORNA AL GIORNO PRECEDENTE
        cal.add(Calendar.DAY_OF_YEAR, -1);

        // L'ULTIMA DATA DISPONIBILE È IERI
        dateMax = cal.getTime();

        // PROPOSTA DI UNA DATA FINO A 2 MESI PRIMA
        cal.add(Calendar.MONTH, -2);

        // IMPOSTA LA DATA
        dateMin = cal.getTime();
	}

    /**
     * Track google analytics event
     */
	@Override
	public void onStart() {
		super.onStart();
		Utils.sendView("/flights/search");
	}

    /**
     * Register receiver for data changed broadcasts
     */
    @Override
    public void onResume() {
        super.onResume();

        // Only broadcasts with this exact action reach onDataUpdated through the receiver built in
        // onCreate.
        MainActivity ma = (MainActivity) getActivity();

        // RICEVE UN INVIO DI DATI SE SCARICATI
        ma.registerReceiver(receiver,
                new IntentFilter("net.dalrerel.sat.search_downloaded"));

        // SE IL SERVIZIO È GIÀ IN ESECUZIONE MOSTRA IL CARICAMENTO
        mSwipeRefreshLayout.setRefreshing(Utils.isServiceRunning(SearchDBDownloadIntentService.class));

    }

    /**
     * Disables pull to refresh
     *
     * @param view     Created view
     * @param savedInstanceState Used for keeping data
     */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
        // The layout stays as a loading indicator only; the user cannot trigger a reload by
        // swiping.
        mSwipeRefreshLayout.setEnabled(false);
	}
	
	// Mostra il date picker usando come default la data del model altrimenti ieri
	private void showDatePicker() {

        // Starts from the current instant. Only year, month and day are handed to the picker, so
        // the time of day is irrelevant.
        Calendar calendar = new GregorianCalendar();

        // HO DEI DATI VALIDI?
        if (getModel().isDataValid()) {
            // USA LA DATA DEI DATI CARICATI
            calendar.setTime(getModel().getTimestampDate());
        } else {

            // IERI
            calendar.add(Calendar.DATE, -1);
        }

        Bundle bundle = new Bundle();
        bundle.putInt("Year", calendar.get(Calendar.YEAR));
        // Month is zero-based as in Calendar.MONTH, which is also what DatePicker expects and
        // returns.
        bundle.putInt("Month", calendar.get(Calendar.MONTH));
        bundle.putInt("Day", calendar.get(Calendar.DAY_OF_MONTH));
        // dateMax and dateMin are set in onCreate, so the picker must not be opened before
        // onCreate has run.
        bundle.putLong("Maxdate", dateMax.getTime());
        bundle.putLong("Mindate", dateMin.getTime());

        DatePickerDialogFragment datePickerDialogFragment = new DatePickerDialogFragment();
        datePickerDialogFragment.setArguments(bundle);
        datePickerDialogFragment.setListener(this);
        // commitAllowingStateLoss lets the dialog be added even after the state was saved; in that
        // case it may not survive a restore.
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(datePickerDialogFragment, "frag_date_picker")
                .commitAllowingStateLoss();


    }

	/**
	 * Day picked event
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {

		// DATA SELEZIONATA, ORA, MINUTI E SECONDI AZZERATI
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DATE, day);
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // cal is shared with onCreate, so the bounds already taken from it are not affected; only
        // this value changes.
        Date tempDate = cal.getTime();


        // before and after are strict, so a day equal to either bound is accepted.
        if (tempDate.before(dateMin) || tempDate.after(dateMax)) {
            Utils.showMessage(getActivity(), R.string.error_invalid_value);
            return;
        }

        // AGGIORNA SOLO SE LA DATA È CAMBIATA
        if (!getModel().getTimestampDate().equals(tempDate)) {
            // Date.equals compares millisecond instants, so the model timestamp must be at the
            // same midnight for a repeat pick to be skipped.
            updateData(tempDate);
        }
		
	}


    /**
     * Update search data from server
     *
     * @param date date of the flights to download
     */
	void updateData(Date date) {


		// VERIFICA SE C'È UNA CONNESSIONE ATTIVA
		if (mConnectivityManager.getActiveNetworkInfo() == null || !mConnectivityManager.getActiveNetworkInfo().isConnected()) {

			// NASCONDE IL CARICAMENTO
			mSwipeRefreshLayout.setRefreshing(false);

			// INVIA GA
			Utils.sendEvent("/datafetch/search", "finish/ko", "network", 0);

			//mostra il toast
			Utils.showMessage(getActivity(), R.string.message_no_network);
			
			//ESCO DALL'AGGIORNAMENTO
			return;
		}


		// SE ESISTE UNA CONNESSIONE ATTIVA, INVIA EVENTO DI INIZIO AGGIORNAMENTO
        Utils.sendEvent("/datafetch/search", "start", String.valueOf(date.getTime() / 1000L), 0);

        // PASSA LA DATA SELEZIONATA
        updateIntent.putExtra("date", date);

        // MOSTRA LA ROTELLINA DEL CARICAMENTO
        mSwipeRefreshLayout.setRefreshing(true);

        // updateIntent is reused; its "date" extra is overwritten on every call, so the service
        // always receives the latest pick.
        getActivity().startService(updateIntent);

	}

    /**
     * Called on update search data return
     *
     * @param intent Intent containing model update success and selected date for search
     */
	@Override
	protected void onDataUpdated(Intent intent) {

        // On failure the broadcast must carry the requested day as a Date extra under "date",
        // because it is read and its time taken for the event label.
        super.onDataUpdated(intent);

		// VERIFICA SE IL DOWNLOAD È RIUSCITO
		if (intent.getBooleanExtra("dataDownloadSuccess", false)) {
			// SPEDISCE EVENTO FINE AGGIORNAMENTO CON SUCCESSO
            Utils.sendEvent("/datafetch/search", "finish/ok", String.valueOf(getModel().getTimestamp()), 0);
		} else {
			// ACQUISISCE LA DATA LETTA DAL BROADCAST CON INTENT
			Date dateSearch = (Date) intent.getSerializableExtra("date");

			// SEGNALA IL FALLIMENTO
            Utils.sendEvent("/datafetch/search", "finish/ko", String.valueOf(dateSearch.getTime() / 1000L), 0);
		}
	}

    /**
     * @return Model for current search data
     */
    @Override
	protected SearchModel getModel() {

        if (model == null)
            model = SearchModel.getModel(getActivity());


        return (SearchModel) model;
	}

    /**
     * @return Adapter for search flights data
     */
    @Override
	protected SearchAdapter getAdapter() {

		if (mAdapter == null)
			mAdapter = new SearchAdapter(getActivity());

		return (SearchAdapter) mAdapter;
	}

    /**
     * @param menu The options menu in which you place your items
     */
    @Override
	public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.add(Menu.NONE, DATE_ID, 1, R.string.label_search_date);
        item.setIcon(R.drawable.ic_action_calendar);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

    /**
     * @param item The selected menu item
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean res;
		// The menu item is consumed even when the picker is not shown, so the superclass never
		// sees DATE_ID.
		if (item.getItemId() == DATE_ID) {
			
			if (!mSwipeRefreshLayout.isRefreshing())	// EVITA AGGIORNAMENTI CONCORRENTI IN CASO SI ATTIVI IL DATE PICKER DOPO UN PULL-TO-REFRESH
				showDatePicker();
		
			res = true;
		} else {
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}

}
