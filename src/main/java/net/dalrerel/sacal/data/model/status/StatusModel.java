/*
 * Keeps the latest Status in memory and mirrors it to a JSON file in the app cache so it survives
 * restarts. The constructor reloads that file when it exists, setCurrent replaces the value and
 * rewrites the file, and the freshness checks read the timestamp stored inside the Status.
 */
package net.dalrerel.sacal.data.model.status;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import net.dalrerel.sacal.Utils;
import net.dalrerel.sacal.data.entity.status.Status;

public class StatusModel {

	private static StatusModel model = null;
	private Context context = null;
	private Status current;
	
	public StatusModel(Context ctx) {
		context = ctx;
		File cDir  = context.getCacheDir();
		File tempFile = new File(cDir.getPath() + "/scache.json");
		
		if(tempFile.exists()) {
			try {
				FileReader reader = new FileReader(tempFile);
				//Create Gson object
				Gson gson = new Gson();
				//De-serialize the cached status from JSON.
				current = gson.fromJson(reader, Status.class);
				reader.close();
			} catch (IOException e) {
				Utils.logException(e);
			}
		}
	}
	
	public static StatusModel getModel(Context ctx) {
		if(model == null) {
			model = new StatusModel(ctx);
		}
		return model;
	}
	
	public boolean isDataFresh() {
		long sysTs = System.currentTimeMillis() / 1000;
		long cacheTs = getTimestamp();
		// Times here are in seconds, so 1800 is thirty minutes; with no status the timestamp is 0
		// and the data is never fresh.
		return (sysTs - cacheTs) < 1800;
	}
	
	public boolean isDataValid() {
		return getTimestamp() > 0;
	}
	
	public long getTimestamp() {
		return (current != null) ? current.getTimestamp() : 0;
	}
	
	public Status getCurrent() {
		return current;
	}

	/**
	 * The in-memory value changes even when writing the cache file fails; the failure is only
	 * logged.
	 */
	public void setCurrent(Status current) {
		this.current = current;
		
		try {
			String json = new Gson().toJson(this.current);
			
	        File cDir  = context.getCacheDir();
	        File tempFile = new File(cDir.getPath() + "/scache.json");
	        FileWriter writer = new FileWriter(tempFile);
	        writer.write(json);
	        writer.close();
	        
		} catch (IOException e) {
			Utils.logException(e);
		}
	}
}
