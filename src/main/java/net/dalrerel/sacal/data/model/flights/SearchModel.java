/*
 * Runs the flights queries against a separate search file and reports its timestamp rounded down
 * to local midnight, so the inherited freshness and date checks measure from the start of that
 * day.
 */
package net.dalrerel.sacal.data.model.flights;

import android.content.Context;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SearchModel extends FlightsModel {
	private static SearchModel model = null;
	private final Calendar cal = GregorianCalendar.getInstance();
	
	protected SearchModel(Context ctx) {
		super(ctx);
		fileName = "search.sqlite";
	}

	public static SearchModel getModel(Context ctx) {
		if(model == null)
			model = new SearchModel(ctx);
		return model;
	}

	@Override
	public long getTimestamp() {
		// The parent value is in seconds, so it is scaled to milliseconds for the calendar.
		long timestamp = 1000 * super.getTimestamp();
		cal.setTimeInMillis(timestamp);
		// Midnight of the same day: 15:40 and 09:40 both become 00:00. Local time zone. Result is
		// seconds.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis() / 1000;
	}
}
