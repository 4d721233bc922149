/*
 * Stores the user's chosen flights in a separate SQLite file, keyed by flight number plus IATA
 * code, through one shared instance per process. Each method reaches the database through getDb,
 * which opens the file and creates the table on first use or after the handle has been closed. add
 * checks isFavorite first so that this path stores a flight at most once, and reads return false
 * or an empty list when a query throws. FlightsModel attaches this same file under the name
 * favorites to join against it.
 */
package net.dalrerel.sacal.data.model.flights;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Vector;

import net.dalrerel.sacal.Utils;
import net.dalrerel.sacal.data.entity.flights.Flight;

public class FavoritesModel {

	public static final String FAVORITES_TABLE = "favorites";

	private final String FAVORITES_FILENAME = "favorites.sqlite";
	private final String FAVORITES_FIELDS = "flightNumber INTEGER, flightIATA, flightIATADesc";

	/**
	 * Created by the first getModel call and reused afterwards; the context passed to later calls
	 * is ignored.
	 */
	private static FavoritesModel model = null;
	private final Context context;
	private SQLiteDatabase db = null;

	private FavoritesModel(Context ctx) {
		context = ctx;
	}
	
	public static FavoritesModel getModel(Context ctx) {
		if(model == null)
			model = new FavoritesModel(ctx);
		return model;
	}

	public boolean isFavorite(Flight flight) {
		Cursor mCursor;
		try {
			mCursor = getDb().query(FAVORITES_TABLE, null, "flightNumber = ? AND flightIATA = ?", 
					new String[] {String.valueOf(flight.getFlightNumber()), flight.getFlightIATA()}, null, null, null);
		} catch (Exception e) {
			Utils.logException(e);
			return false;
		}
		// moveToNext succeeds only if at least one row matched, which answers the question without
		// reading any column.
		boolean isFavorite = mCursor.moveToNext();
		mCursor.close();
		return isFavorite;
	}

	public boolean add(Flight flight) {
		// Stays true when the flight is already stored, so a repeated add reports success without
		// writing a second row.
		boolean result = true;
		if (!isFavorite(flight)) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("flightNumber", flight.getFlightNumber());
			contentValues.put("flightIATA",   flight.getFlightIATA());
			contentValues.put("flightIATADesc", flight.getFlightIATADesc());

			// insert returns -1 when the row could not be written, so a negative value turns the
			// result to false.
			if(getDb().insert(FAVORITES_TABLE, null, contentValues) < 0)
				result = false;
		}
		return result;
	}

	public boolean delete(Flight flight) {
		return delete(flight.getFlightIATA(), String.valueOf(flight.getFlightNumber()));
	}

	/**
	 * Returns true only if at least one row was removed; the number arrives as text because it is
	 * bound as a selection argument.
	 */
	boolean delete(String iata, String flightNumber) {
		return getDb().delete(FAVORITES_TABLE, "flightNumber = ? AND flightIATA = ?", 
				new String[] {flightNumber, iata}) > 0;
	}

	public Vector<Flight> getFavoriteFlights() {
		Vector<Flight> mVector = new Vector<Flight>();
		try {
			Cursor mCursor = getDb().query(FAVORITES_TABLE, null, null, null, null, null, 
					"flightIATA ASC,flightNumber ASC");
			while(mCursor.moveToNext())	{
				mVector.add(new Flight(mCursor));
			}
			mCursor.close();
		} catch (Exception e) {
			Utils.logException(e);
		}
		return mVector;
	}
	
	public SQLiteDatabase getDb() {
		if(db == null || !db.isOpen()) {
			File path = context.getDatabasePath(FAVORITES_FILENAME);
			// Creates the databases directory if it is missing, because opening a file inside a
			// folder that does not exist fails.
			path.getParentFile().mkdirs();
			db = SQLiteDatabase.openOrCreateDatabase(path, null);
			// Runs on every reopen; IF NOT EXISTS makes it a no-op once the table is present.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + FAVORITES_TABLE + "(" + FAVORITES_FIELDS + ");");
		}
		return db;
	}
}
