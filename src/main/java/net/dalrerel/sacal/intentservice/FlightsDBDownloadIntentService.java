/*
 * Downloads the flights database for a date, rejects a file with no valid timestamp, and can diff
 * it against the installed copy before overwriting the model's database file. onHandleIntent sets
 * the shared fields date, model and checkDifferences, then calls downloadData, which reads them.
 * The subclass fills these fields its own way and reuses downloadData. In every outcome, the
 * temporary download is deleted and a DATA_DOWNLOAD_FINISH broadcast carries a success flag.
 */
package net.dalrerel.sacal.intentservice;

import android.app.IntentService;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import net.dalrerel.sacal.R;
import net.dalrerel.sacal.Utils;
import net.dalrerel.sacal.broadcastreceiver.DifferencesBroadcastReceiver;
import net.dalrerel.sacal.data.entity.flights.Flight;
import net.dalrerel.sacal.data.model.flights.FlightsModel;

public class FlightsDBDownloadIntentService extends IntentService {
	
	/**
	 * Action of the result broadcast, sent once per handled intent whether it succeeds or fails.
	 */
	public final static String DATA_DOWNLOAD_FINISH = "net.dalrerel.sat.data_downloaded";
	public final static String DATA_DOWNLOAD_SUCCESS = "dataDownloadSuccess";
	public final static String CHECK_DIFFERENCES = "checkDifferences";
	
	/**
	 * These fields carry state from onHandleIntent into downloadData, so date and model must be
	 * set before downloadData runs.
	 */
	Intent intent = null;
	ConnectivityManager mConnectivityManager = null;
	
	Date date;
	FlightsModel model;
	File dbFile;
	boolean checkDifferences = false;
	
	public FlightsDBDownloadIntentService(String name) {
		super(name);
	}
	/**
	 * Android instantiates a service through its public no-argument constructor, which supplies
	 * the worker thread name.
	 */
	public FlightsDBDownloadIntentService() {
		this("FlightsDBDownloadIntentService");
		Utils.setContext(this);
	}

	@Override
	protected void onHandleIntent(Intent ricevuto) {
		mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		intent = new Intent(DATA_DOWNLOAD_FINISH);
		checkDifferences = ricevuto.getBooleanExtra(CHECK_DIFFERENCES, false);
		
		try {
			// No active or connected network throws at once, so the catch below reports failure
			// without touching the database.
			if(mConnectivityManager.getActiveNetworkInfo() == null || !mConnectivityManager.getActiveNetworkInfo().isConnected()) {
				Utils.logError(getClass().getSimpleName(), "NoNetwork");
				throw new Exception("NoNetwork");
			}
			
			date = new Date();
			model = FlightsModel.getModel(this);
			downloadData();
			
			// Success reports whether the model holds valid data after the copy, not merely that
			// the HTTP call returned.
			intent.putExtra(DATA_DOWNLOAD_SUCCESS, model.isDataValid());
		} catch(Exception e) {
			Utils.logException(e);
			intent.putExtra(DATA_DOWNLOAD_SUCCESS, false);
		} finally {
			// The temporary download is removed in every case; only the copy at model.getDbPath()
			// is kept.
			if(dbFile != null) dbFile.delete();
			sendBroadcast(intent);
		}
	}
	
	void downloadData() throws IOException, NoSuchAlgorithmException {
		// Day, month and four-digit year separated by slashes; the same string is used for the
		// query parameter and for the token.
		String dateString = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY).format(date);

        StringBuilder sb = new StringBuilder(getString(R.string.apiUrl)).append("/data/flights/?s_data=").append(dateString);

        // The Token header is the MD5 of the date string followed by a fixed suffix, so it changes
        // each day.
        String tokenSource = new StringBuilder(dateString).append("<FLIGHTS_TOKEN_SALT>").toString();
        MessageDigest md = MessageDigest.getInstance("MD5");
        BigInteger bi = new BigInteger(1, md.digest(tokenSource.getBytes()));
        // Signum 1 keeps the digest positive, and %032x zero-pads it, because BigInteger drops
        // leading zero digits. A digest whose first byte is 0x0a would otherwise print only 31 hex
        // digits.
        String token = String.format("%032x", bi);

        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(getResources().getInteger(R.integer.connectTimeoutMillis), TimeUnit.MILLISECONDS);
        client.setReadTimeout(getResources().getInteger(R.integer.readTimeoutMillis), TimeUnit.MILLISECONDS);

        Request req = new Request.Builder()
                .url(sb.toString())
                .addHeader("User-Agent", Utils.getUserAgent())
                .addHeader("Token", token)
                .build();

        Response res = client.newCall(req).execute();

        // Takes the text after the first '=' of Content-Disposition; getName strips any directory
        // part, so "filename=../x.db" yields "x.db".
        String filename = res.header("Content-Disposition");
        if(filename==null || !filename.contains("="))
            filename = "db";
        else
            filename = new File(filename.split("=")[1]).getName();

        // These names would not give a usable file inside the cache directory, so they fall back
        // to "db".
        if(filename.isEmpty() || filename.equals(".") || filename.equals(".."))
            filename = "db";

        dbFile = new File(Utils.getCacheDir() + "/" + filename);

        copyFile(res.body().byteStream(), new FileOutputStream(dbFile));

		//controllo validità database scaricato
		long ts = FlightsModel.getTimestamp(dbFile);
		// A non-positive timestamp aborts before the installed database is closed or overwritten,
		// so the old data stays in use.
		if(ts <= 0) {
			String err = "Invalid DB Downloaded " + dateString;
			Utils.logError(getClass().getSimpleName(), err);
			throw new IllegalArgumentException(err);
		}

		Vector<Flight> differences = null;
		// Differences must be taken now, while the installed database still holds the old data.
		if(checkDifferences)
			differences = model.getDifferences(dbFile);

		// An open database is closed before its file is overwritten; with none open, the parent
		// directory is created for a first install.
		if(model.getDb() != null)
			model.getDb().close();
		else
			model.getDbPath().getParentFile().mkdirs(); // create the parent directory

		copyFile(new FileInputStream(dbFile), new FileOutputStream(model.getDbPath()));
		
		// The differences broadcast is sent only when at least one flight changed.
		if(differences != null && differences.size() > 0) {
			Intent differencesIntent = DifferencesBroadcastReceiver.getIntent(differences);
			sendBroadcast(differencesIntent);
		}

		Utils.log(getClass().getSimpleName(), "Data downloaded " + sb);
	}

    /**
     * Copies until read returns no more bytes, and closes both streams in finally even when a read
     * or write throws.
     */
    private void copyFile(InputStream is, FileOutputStream fos) throws IOException {
        byte[] buf = new byte[4096];
        int len;

        try {
            while((len = is.read(buf)) > 0)
                fos.write(buf, 0, len);

            fos.flush();
        } finally {
            is.close();
            fos.close();
        }
    }
}
