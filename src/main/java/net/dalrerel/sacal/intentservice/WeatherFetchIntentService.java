/*
 * Fetches weather for one target and stores it in the matching WeatherModel slot. The target is
 * picked from the intent extras in the order IATA code, location, city; with none of them, it is
 * the "current" entry. The query also carries today's date, the device language, the unit system
 * and a date-based MD5 token. A missing or invalid response throws and is reported as failure. The
 * broadcast echoes the target extra and any request id, so receivers can tell which request
 * finished.
 */
package net.dalrerel.sacal.intentservice;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;

import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.dalrerel.sacal.R;
import net.dalrerel.sacal.Utils;
import net.dalrerel.sacal.data.entity.weather.Weather;
import net.dalrerel.sacal.data.model.weather.WeatherModel;

public class WeatherFetchIntentService extends IntentService {
	public final static String WEATHER_FETCH_FINISH = "net.dalrerel.sat.weather_fetched";
	public final static String WEATHER_FETCH_SUCCESS = "weatherFetchSuccess";
	public final static String DATA_LOCATION = "location";
    public final static String DATA_IATA = "iata";
	public final static String DATA_CITY = "city";
    public final static String DATA_REQUEST_ID = "requestId";
	
	Intent intent = null;
	ConnectivityManager mConnectivityManager = null;
	
	WeatherModel model;
	
	public WeatherFetchIntentService() {
		super("WeatherFetchIntentService");
		Utils.setContext(this);
	}

	@Override
	protected void onHandleIntent(Intent ricevuto) {
		mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		intent = new Intent(WEATHER_FETCH_FINISH);
		
		try {
			if(mConnectivityManager.getActiveNetworkInfo() == null || !mConnectivityManager.getActiveNetworkInfo().isConnected()) {
				Utils.logError(getClass().getSimpleName(), "NoNetwork");
				throw new Exception("NoNetwork");
			}
			
			model = WeatherModel.getModel(this);

            // ISO language code of the default locale, for example "en" or "it".
            String lang = Locale.getDefault().getLanguage();

            String dateString = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY).format(new Date());

            StringBuilder sb = new StringBuilder(getString(R.string.apiUrl))
                    .append("/data/weather/")
                    .append("?s_data=")
                    .append(dateString)
                    .append("&lang=")
                    .append(lang)
                    .append("&units=");

            // Any language code containing "en" gets imperial units; "it", for example, gets
            // metric.
            if(lang.contains("en")) sb.append("imperial");
            else sb.append("metric");

            // Only the first extra present in this order is used; an intent holding both an IATA
            // code and a location queries by IATA.
            if(ricevuto.hasExtra(DATA_IATA)) {
                String iata = ricevuto.getStringExtra(DATA_IATA);
                sb.append("&iata=").append(iata);
                intent.putExtra(DATA_IATA, iata);
            } else if(ricevuto.hasExtra(DATA_LOCATION)) {
                Location loc = ricevuto.getParcelableExtra(DATA_LOCATION);
                sb.append("&lat=").append(loc.getLatitude()).append("&lon=").append(loc.getLongitude());
                intent.putExtra(DATA_LOCATION, loc);
            } else if(ricevuto.hasExtra(DATA_CITY)) {
                String city = ricevuto.getStringExtra(DATA_CITY);
                // encode the free-text city name so it stays a single query value
                sb.append("&city=").append(city != null ? URLEncoder.encode(city, "UTF-8") : city);
                intent.putExtra(DATA_CITY, city);
            }
			
			// The request id is passed through unchanged so a caller can pair this broadcast with
			// its own request.
			if(ricevuto.hasExtra(DATA_REQUEST_ID))
				intent.putExtra(DATA_REQUEST_ID, ricevuto.getStringExtra(DATA_REQUEST_ID));

            String tokenSource = new StringBuilder(dateString).append("<WEATHER_TOKEN_SALT>").toString();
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
                    .build();

            Response res = client.newCall(req).execute();

            Gson gson = new Gson();
            Weather w = gson.fromJson(res.body().charStream(), Weather.class);
            res.body().close();

            // Null or invalid data throws before the model is touched, so earlier results in every
            // slot stay as they were.
            if (w==null||!w.isDataValid()) {
                String err = "Invalid weather data " + sb;
                Utils.logError(getClass().getSimpleName(), err);
                throw new IllegalStateException(err);
            }

            // Same precedence as the URL, so the slot written always matches the query sent. Only
            // the local and current slots are also saved to disk.
            if (ricevuto.hasExtra(DATA_IATA)) {
                model.setIata(w, ricevuto.getStringExtra(DATA_IATA));
            } else if (ricevuto.hasExtra(DATA_LOCATION)) {
                model.setLocal(w);
            } else if (ricevuto.hasExtra(DATA_CITY)) {
                model.setCity(w, ricevuto.getStringExtra(DATA_CITY));
            } else {
                model.setCurrent(w);
            }

			Utils.log(getClass().getSimpleName(), "Weather fetched " + sb);
			// Always true here, because invalid data has already thrown above.
			intent.putExtra(WEATHER_FETCH_SUCCESS, true);
		} catch(Exception e) {
			Utils.logException(e);
			intent.putExtra(WEATHER_FETCH_SUCCESS, false);
		} finally {
			sendBroadcast(intent);
		}
	}
}
