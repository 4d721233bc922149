/*
 * Downloads the search database for a date taken from the intent, storing it through SearchModel
 * by reusing the parent's downloadData. It sends SEARCH_DOWNLOAD_FINISH with the requested date
 * echoed back. checkDifferences is never set here, so no differences are computed or broadcast.
 */
package net.dalrerel.sacal.intentservice;

import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.Date;

import net.dalrerel.sacal.Utils;
import net.dalrerel.sacal.data.model.flights.SearchModel;

public class SearchDBDownloadIntentService extends FlightsDBDownloadIntentService {
	
	public final static String SEARCH_DOWNLOAD_FINISH = "net.dalrerel.sat.search_downloaded";
	public final static String SEARCH_DATE = "date";
	
	public SearchDBDownloadIntentService() {
		super("SearchDBDownloadIntentService");
	}

	@Override
	protected void onHandleIntent(Intent ricevuto) {
		mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		intent = new Intent(SEARCH_DOWNLOAD_FINISH);
		
		try {
			if(mConnectivityManager.getActiveNetworkInfo() == null || !mConnectivityManager.getActiveNetworkInfo().isConnected()) {
				Utils.logError(getClass().getSimpleName(), "NoNetwork");
				throw new Exception("NoNetwork");
			}
			
			// Without a date there is nothing to download, so this throws and the broadcast
			// reports failure.
			if(!ricevuto.hasExtra(SEARCH_DATE)) {
				Utils.logError(getClass().getSimpleName(), "Manca data ricerca in intent!");
				throw new IllegalArgumentException("Manca data ricerca in intent!");
			}
			
			date = (Date)ricevuto.getSerializableExtra(SEARCH_DATE);
			model = SearchModel.getModel(this);
			
			// The date is echoed before downloading, so the receiver can match even a failed
			// result to its request.
			intent.putExtra(SEARCH_DATE, date);
			
			downloadData();
			
			intent.putExtra(DATA_DOWNLOAD_SUCCESS, model.isDataValid());
		} catch(Exception e) {
			Utils.logException(e);
			intent.putExtra(DATA_DOWNLOAD_SUCCESS, false);
		} finally {
			if(dbFile != null) dbFile.delete();
			sendBroadcast(intent);
		}
	}
}
