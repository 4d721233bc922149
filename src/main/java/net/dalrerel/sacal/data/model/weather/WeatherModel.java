/*
 * Keeps the latest weather results in memory, with the "current" and "local" entries also saved as
 * JSON cache files so they outlast the process. Per-IATA and per-city results live only in maps
 * for the life of the instance. The constructor reads any saved files back through Gson.
 * setCurrent and setLocal replace the field and rewrite the matching file. The validity and
 * freshness checks combine a null check with the Weather object's own checks. getModel hands out
 * one shared instance, built from the first Context it is given.
 */
package net.dalrerel.sacal.data.model.weather;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import net.dalrerel.sacal.R;
import net.dalrerel.sacal.Utils;
import net.dalrerel.sacal.data.entity.weather.Weather;

public class WeatherModel {

	/**
	 * Shared instance created lazily by getModel; once set, it is never replaced.
	 */
	private static WeatherModel model = null;
    private static final String kFilenameCurrent = "wcache.current.json";
    private static final String kFilenameLocal = "wcache.local.json";
	private Context context = null;

    /**
     * Null until a cache file is read or setCurrent runs, so every check on it tests for null
     * first.
     */
    private Weather current;
    private Weather local;
    private HashMap<String, Weather> iataWeather;
    private HashMap<String, Weather> cityWeather;

	private final int autoUpdateInterval;

    public WeatherModel(Context ctx) {
        this.context = ctx;

        File cDir = this.context.getCacheDir();
        File tempFile = new File(cDir.getPath() + "/" + kFilenameCurrent);
        // A missing file is not an error: the field stays null, and isCurrentDataValid reports
        // false until setCurrent supplies data.
        if (tempFile.exists()) {
            try {
                FileReader reader = new FileReader(tempFile);
                Gson gson = new Gson();
                current = gson.fromJson(reader, Weather.class);
                reader.close();
            } catch (IOException e) {
                Utils.logException(e);
            }
        }

        tempFile = new File(cDir.getPath() + "/" + kFilenameLocal);
        if (tempFile.exists()) {
            try {
                FileReader reader = new FileReader(tempFile);
                Gson gson = new Gson();
                local = gson.fromJson(reader, Weather.class);
                reader.close();
            } catch (IOException e) {
                Utils.logException(e);
            }
        }

        iataWeather = new HashMap<>();
        cityWeather = new HashMap<>();

        autoUpdateInterval = this.context.getResources().getInteger(R.integer.flightAutoUpdateIntervalMillis);
    }

	/**
	 * Only the Context from the first call is kept; the ctx passed on later calls is ignored.
	 */
	public static WeatherModel getModel(Context ctx) {
		if (model==null)
			model = new WeatherModel(ctx);
		return model;
	}

    /**
     * Both entries must be fresh; each freshness check already requires validity, so this also
     * implies isDataValid.
     */
    public boolean isDataFresh() {
        return isCurrentDataFresh() && isLocalDataFresh();
    }

    public boolean isCurrentDataFresh() {
        // The && short-circuits, so current.isDataFresh() is only reached when current is non-null
        // and valid.
        return isCurrentDataValid() && current.isDataFresh();
    }

    public boolean isLocalDataFresh() {
        return isLocalDataValid() && local.isDataFresh();
    }

    public boolean isDataValid() {
        return isCurrentDataValid() && isLocalDataValid();
    }

    public boolean isCurrentDataValid() {
        return current!=null && current.isDataValid();
    }

    public boolean isLocalDataValid() {
        return local!=null && local.isDataValid();
    }

    public Weather getCurrent() {
        return current;
    }

    public Weather getLocal() {
        return local;
    }

    /**
     * Returns null for any code never passed to setIata; keys are matched as exact strings.
     */
    public Weather getIata(String iata) {
        return iataWeather.get(iata);
    }

    public Weather getCity(String city) {
        return cityWeather.get(city);
    }

    /**
     * The field is assigned before the write, so a failed write still leaves the new value in
     * memory; the IOException is only logged. The file goes under Utils.getCacheDir(), while the
     * constructor reads from context.getCacheDir().
     */
    public void setCurrent(Weather current) {
        this.current = current;
        try {
            Gson gson = new Gson();
            String json = gson.toJson(this.current);
            File cDir = new File(Utils.getCacheDir());
            File tempFile = new File(cDir.getPath() + "/" + kFilenameCurrent);
            FileWriter writer = new FileWriter(tempFile);
            writer.write(json);
            writer.close();
        } catch (IOException e) {
            Utils.logException(e);
        }
    }

    public void setLocal(Weather local) {
        this.local = local;
        try {
            Gson gson = new Gson();
            String json = gson.toJson(this.local);
            File cDir = new File(Utils.getCacheDir());
            File tempFile = new File(cDir.getPath() + "/" + kFilenameLocal);
            FileWriter writer = new FileWriter(tempFile);
            writer.write(json);
            writer.close();
        } catch (IOException e) {
            Utils.logException(e);
        }
    }

    /**
     * A later call with the same code replaces the earlier entry; nothing here is written to disk.
     */
    public void setIata(Weather weather, String iata) {
        iataWeather.put(iata, weather);
    }

    public void setCity(Weather weather, String city) {
        cityWeather.put(city, weather);
    }
}
