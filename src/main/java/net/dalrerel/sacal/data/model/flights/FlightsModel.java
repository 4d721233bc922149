/*
 * Gives read-only access to a downloaded snapshot of flights stored in SQLite, with a timestamp
 * stored in the data that is used to judge freshness, and a query for what changed between two
 * snapshots. The constructor reads the refresh interval from resources, and getDb opens the file
 * read-only and attaches the favorites database so that favorite queries can join across both
 * files. Flight lists are built by stepping a cursor and turning each row into a Flight; a failing
 * query is logged and gives an empty list. Subclasses change fileName to point the same logic at
 * another file.
 */
package net.dalrerel.sacal.data.model.flights;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.util.Date;
import java.util.Vector;

import net.dalrerel.sacal.R;
import net.dalrerel.sacal.Utils;
import net.dalrerel.sacal.data.entity.flights.Flight;

public class FlightsModel {
	
	private static final String FLIGHTS_TABLE  = "flights";

	/**
	 * Shared instance for this class only; SearchModel keeps its own, so both files can be open
	 * together.
	 */
	private static FlightsModel model = null;
	private SQLiteDatabase db = null;
	
	/**
	 * Read by getDbPath on each open, so a subclass can replace it in its constructor before getDb
	 * first runs.
	 */
	protected String fileName = null;
	protected Context context = null;
	/**
	 * In milliseconds, compared with the age of the data in isDataFresh.
	 */
	protected final int autoUpdateInterval;

	protected FlightsModel(Context ctx) {
		fileName = "flights.sqlite";
		context = ctx;
		autoUpdateInterval = context.getResources().getInteger(R.integer.flightAutoUpdateIntervalMillis);
	}

	public static FlightsModel getModel(Context ctx) {
		if(model == null)
			model = new FlightsModel(ctx);
		
		return model;
	}
	
	public boolean isDataValid() {
		return getTimestamp() > 0;
	}
	
	public boolean isDataFresh() {
		if(isDataValid()) {
			long sysTs = System.currentTimeMillis();
			// The stored timestamp is in seconds, so it is scaled to milliseconds first; a
			// snapshot written 10 minutes ago gives 600000 and counts as fresh only if the
			// interval is larger.
			long dbTs  = getTimestamp() * 1000;
			return (sysTs - dbTs) < autoUpdateInterval;
		} else {
			return false;
		}
	}
	
	public long getTimestamp() {
		return getTimestamp(getDb());
	}

	/**
	 * Opens the file just to read its timestamp and closes it again, leaving the shared handle
	 * untouched; a missing file gives 0.
	 */
	public static long getTimestamp(File dbPath) {
		SQLiteDatabase db = openDb(dbPath);
		long timestamp = getTimestamp(db);
		if(db != null)
			db.close();
		return timestamp;
	}

	public static long getTimestamp(SQLiteDatabase db) {
		long timestamp = 0;
		if(db != null) {
			try {
				// Groups by timestamp and limits to one row, so a single timestamp value is read;
				// an empty or missing table leaves the result at 0.
				Cursor mCursor = db.query(FLIGHTS_TABLE, new String[] {"timestamp"}, null, null, "timestamp", null, null, "1");
				if(mCursor.moveToFirst()) {
					timestamp = mCursor.getInt(mCursor.getColumnIndex("timestamp"));
				}
				mCursor.close();
			} catch (Exception e) {
				Utils.logException(e);
			}
		}
		return timestamp;
	}

	public Date getTimestampDate() {
		return new Date(getTimestamp() * 1000);
	}
	
	public Vector<Flight> getFlightsByCallSign(String callsign) {
		return getFlightsByCallSign(callsign, null);
	}

	public Vector<Flight> getFlightsByCallSign(String callsign, String direction) {
		Vector<Flight> mVector = new Vector<Flight>();
		// Wraps the call sign in % for a substring LIKE match, then strips every space, so "AB 12"
		// becomes "%AB12%" and can match the concatenated code and number columns.
		String pattern = "%" + callsign + "%";
		pattern = pattern.replaceAll(" ", "");
		
		try {
			Cursor mCursor;
			if(direction != null) {
				// Matches either the codeshare pair or the operating pair; the parentheses keep
				// both OR branches under the direction filter.
				mCursor = getDb().query(FLIGHTS_TABLE, null, "(flightIATACS||flightNumberCS LIKE ? OR flightIATA||flightNumber LIKE ?) AND dir = ?", 
						new String[] {pattern, pattern, direction}, null, null, "scheduledTime ASC");
			} else {
				mCursor = getDb().query(FLIGHTS_TABLE, null, "flightIATACS||flightNumberCS LIKE ? OR flightIATA||flightNumber LIKE ?", 
						new String[] {pattern, pattern}, null, null, "scheduledTime ASC");
			}

			while(mCursor.moveToNext()) {
				mVector.add(new Flight(mCursor));
			}
			mCursor.close();
		} catch (Exception e) {
			Utils.logException(e);
		}
		return mVector;
	}

	public Vector<Flight> getFlights() {
		return getFlights(null);
	}
	
	public Vector<Flight> getFlights(String direction) {
		Vector<Flight> mVector = new Vector<Flight>();
		try {
			Cursor mCursor;
			if(direction != null) {
				mCursor = getDb().query(FLIGHTS_TABLE, null, "dir = ?", new String[] {direction}, null, null, "scheduledTime ASC");
			} else {
				mCursor = getDb().query(FLIGHTS_TABLE, null, null, null, null, null, "scheduledTime ASC");
			}

			while(mCursor.moveToNext()) {
				mVector.add(new Flight(mCursor));
			}
			mCursor.close();
		} catch (Exception e) {
			Utils.logException(e);
		}
		return mVector;
	}

	/**
	 * Returns the earliest scheduled flight with the same call sign, or null. The search matches
	 * substrings, so a longer call sign that contains this one is skipped.
	 */
	public Flight getFlight(Flight flight) {
		Vector<Flight> flights = getFlightsByCallSign(flight.getCallSign());
		int i = flights.indexOf(flight);
		return i < 0 ? null : flights.elementAt(i);
	}

	public Vector<Flight> getFavoriteFlights(String direction) {
		Vector<Flight> mVector = new Vector<Flight>();
		try {
			Cursor mCursor;
			if(direction != null) {
				// favorites resolves to the database attached in getDb, joined on number and IATA
				// code; this list is ordered by actual time rather than scheduled time.
				mCursor = getDb().rawQuery("SELECT * FROM " + FLIGHTS_TABLE + " INNER JOIN favorites USING (flightNumber, flightIATA) WHERE dir=? ORDER BY actualTime ASC", new String[] {direction});
			} else {
				mCursor = getDb().rawQuery("SELECT * FROM " + FLIGHTS_TABLE + " INNER JOIN favorites USING (flightNumber, flightIATA) ORDER BY actualTime ASC", null);
			}
			
			while(mCursor.moveToNext())	{
				mVector.add(new Flight(mCursor));
			}
			mCursor.close();
		} catch (Exception e) {
			Utils.logException(e);
		}
		return mVector;
	}
	
	/**
	 * Returns the rows of the new snapshot whose code, number and status do not all appear
	 * together in the current snapshot, so both new flights and changed statuses show up; each
	 * Flight is built from those three columns only.
	 */
	public Vector<Flight> getDifferences(File newDbPath) {
		SQLiteDatabase newDb = openDb(newDbPath);
		SQLiteDatabase oldDb = getDb();

		Vector<Flight> mVector = new Vector<Flight>();
		// The query runs on the new connection, so main is the new file and old is the current
		// file attached below.
		String query = "SELECT flightIATA, flightNumber, statusCode " +
					   "FROM main." + FLIGHTS_TABLE + 
					   " EXCEPT SELECT flightIATA, flightNumber, statusCode " + 
					   "FROM old." + FLIGHTS_TABLE;
		
		if(oldDb != null && newDb != null) {
			newDb.execSQL("ATTACH '" + oldDb.getPath() + "' AS old");
			try {
				Cursor mCursor = newDb.rawQuery(query, null);

				while(mCursor.moveToNext())	{
					mVector.add(new Flight(mCursor));
				}
				mCursor.close();
			} catch (Exception e) {
				Utils.logException(e);
			} finally {
				// Detaching in finally leaves the new connection free of the attachment even when
				// the query fails, before it is closed.
				newDb.execSQL("DETACH old");
			}
		}

		// Only the temporary new connection is closed; the shared current connection stays open.
		if(newDb != null)
			newDb.close();
		
		return mVector;
	}

	public SQLiteDatabase getDb() {
		try {
			// A missing file leaves db null, and callers that query it fail inside their own try
			// blocks and return empty results.
			if(db == null || !db.isOpen()) {
				db = openDb(getDbPath());
				if(db != null)
					db.execSQL("ATTACH '" + FavoritesModel.getModel(context).getDb().getPath() + "' AS favorites");
			}
		} catch (SQLiteException e) {
			Utils.logException(e);
		}
		return db;
	}

	private static SQLiteDatabase openDb(File path) {
		// Opened read-only and without localized collators; returns null instead of throwing when
		// the file does not exist.
		return path.exists() ? SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY) : null;
	}
	
	public File getDbPath() {
		return context.getDatabasePath(fileName);
	}
}
