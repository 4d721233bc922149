/*
 * Fetches today's status as JSON, parses it with Gson into a Status, stores it in StatusModel, and
 * broadcasts STATUS_FETCH_FINISH. The request carries a date query and a Token header built the
 * same way as the other downloads, with a different suffix. The success flag comes from
 * model.isDataValid() after storing, and the broadcast is sent whether or not the fetch worked.
 */
package net.dalrerel.sacal.intentservice;

import android.app.IntentService;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.dalrerel.sacal.R;
import net.dalrerel.sacal.Utils;
import net.dalrerel.sacal.data.entity.status.Status;
import net.dalrerel.sacal.data.model.status.StatusModel;

public class StatusFetchIntentService extends IntentService {

	public final static String STATUS_FETCH_FINISH = "net.dalrerel.sat.status_fetched";
	public final static String STATUS_FETCH_SUCCESS = "statusFetchSuccess";

	Intent intent = null;
	ConnectivityManager mConnectivityManager = null;

	StatusModel model;

	public StatusFetchIntentService() {
		super("StatusFetchIntentService");
		Utils.setContext(this);
	}

	@Override
	protected void onHandleIntent(Intent ricevuto) {
		mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		intent = new Intent(STATUS_FETCH_FINISH);

		try {
			if(mConnectivityManager.getActiveNetworkInfo() == null || !mConnectivityManager.getActiveNetworkInfo().isConnected()) {
				Utils.logError(getClass().getSimpleName(), "NoNetwork");
				throw new Exception("NoNetwork");
			}

			model = StatusModel.getModel(this);

            // Status is always requested for the device's current date, formatted as
            // day/month/four-digit year.
            String dateString = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY).format(new Date());

            StringBuilder sb = new StringBuilder(getString(R.string.apiUrl)).append("/status/?s_data=").append(dateString);

            // The token is the MD5 of this date followed by a fixed suffix, zero-padded to 32 hex
            // digits.
            String tokenSource = new StringBuilder(dateString).append("<STATUS_TOKEN_SALT>").toString();
            MessageDigest md = MessageDigest.getInstance("MD5");
            BigInteger bi = new BigInteger(1, md.digest(tokenSource.getBytes()));
            String token = String.format("%032x", bi);

            OkHttpClient client = new OkHttpClient();
            client.setConnectTimeout(getResources().getInteger(R.integer.connectTimeoutMillis), TimeUnit.MILLISECONDS);
            client.setReadTimeout(getResources().getInteger(R.integer.readTimeoutMillis), TimeUnit.MILLISECONDS);

            Request req = new Request.Builder()
                    .url(sb.toString())
                    .addHeader("User-Agent", Utils.getUserAgent())
                    .addHeader("Token", token)
                    .addHeader("Accept", "application/json")
                    .build();

            Response res = client.newCall(req).execute();

            Gson gson = new Gson();
            // The body is closed once parsing finishes; the parsed object is stored without its
            // own check, so validity is judged afterwards through the model.
            Status s = gson.fromJson(res.body().charStream(), Status.class);
            res.body().close();
            model.setCurrent(s);

			Utils.log(getClass().getSimpleName(), "Status fetched " + sb);
			intent.putExtra(STATUS_FETCH_SUCCESS, model.isDataValid());
		} catch(Exception e) {
			Utils.logException(e);
			intent.putExtra(STATUS_FETCH_SUCCESS, false);
		} finally {
			sendBroadcast(intent);
		}
	}
}
