package net.dalrerel.sacal.data.model.flights;

import android.content.Context;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Same queries, run against search.sqlite.
 */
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
		long timestamp = 1000 * super.getTimestamp();
		cal.setTimeInMillis(timestamp);
		// HOUR is the 12-hour field and AM_PM is kept: 15:40 becomes 12:00, 09:40 becomes 00:00.
		// Local time zone. Result is seconds.
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis() / 1000;
	}
}
