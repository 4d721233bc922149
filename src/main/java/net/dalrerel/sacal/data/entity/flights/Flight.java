package net.dalrerel.sacal.data.entity.flights;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.format.DateUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import net.dalrerel.sacal.R;
import net.dalrerel.sacal.Utils;

/**
 * The Flight class is an object containing data about a single Flight.
 */
public class Flight implements Serializable {

	/**
	 * Column names for the flights table in the DB, eases the column names retrieval from a Cursor.
	 */
	public static final String COL_FLIGHT_IATA = "flightIATA";
	public static final String COL_FLIGHT_NUMBER = "flightNumber";
	public static final String COL_FLIGHT_IATA_DESC = "flightIATADesc"; // Flight descriptive name
	public static final String COL_FLIGHT_IATA_CS = "flightIATACS"; // Code share IATA
	public static final String COL_FLIGHT_NUMBER_CS = "flightNumberCS"; // Code share flight number
	public static final String COL_FLIGHT_IATA_CS_DESC = "flightIATACSDesc"; // Code share flight descriptive name
	public static final String COL_SCHEDULED_TIME = "scheduledTime";
	public static final String COL_ACTUAL_TIME = "actualTime";
	public static final String COL_AIRPORT_IATA = "airportIATA";
	public static final String COL_AIRPORT_DESC = "airportDesc";
	public static final String COL_STATUS_CODE = "statusCode";
	public static final String COL_DIRECTION = "dir";
	public static final String COL_GATE = "gate";
	public static final String COL_TERMINAL = "terminal";
	public static final String COL_DESK = "desk";
	public static final String COL_TIMESTAMP = "timestamp";

	/**
	 * Direction codes for arrivals and departures.
	 */
	public static final String DIRECTION_ARRIVAL = "A";
	public static final String DIRECTION_DEPARTURE = "P";

	/**
	 * Flight status.
	 */
	public enum Status {
		SCHEDULED,
		DEPARTED,
		BOARDING,
		CHECKIN,
		SECURITY,
		LANDED,
		DELAYED,
		CANCELED,
		CLOSED,
		UNKNOWN
	}

	/**
	 * Flight's properties.
	 */
	private static final long serialVersionUID = 6522374118220508388L;
	private String airportDesc;
	private String airportIATA;
	private String actualTime;
	private Date actualDate;
	private String scheduledTime;
	private Date scheduledDate;
	private String flightIATADesc;
	private String flightIATA;
	private int flightNumber;
	private String flightIATACSDesc;
	private String flightIATACS;
	private int flightNumberCS;
	private Status statusCode;
	private String terminal;
	private String dir;
	private int gate;
	private String desk;
	private long timestamp;

	/**
	 * Flight object constructor that populates the object from a Cursor.
	 * @param cur Cursor from which populate the object.
	 */
	public Flight(Cursor cur) {
		int i;

		// Rewind the cursor, if needed
		if (cur.isBeforeFirst()) {
			cur.moveToFirst();
		}

		// Columns missing from the cursor are skipped, and their fields keep Java defaults (null
		// or 0). The null checks further down depend on this.
		if ((i = cur.getColumnIndex(COL_FLIGHT_IATA)) >= 0) {
			flightIATA = cur.getString(i);
		}
		if ((i = cur.getColumnIndex(COL_FLIGHT_NUMBER)) >= 0) {
			flightNumber = cur.getInt(i);
		}
		if ((i = cur.getColumnIndex(COL_FLIGHT_IATA_DESC))>= 0) {
			flightIATADesc = cur.getString(i);
		}
		if ((i = cur.getColumnIndex(COL_FLIGHT_IATA_CS)) >= 0) {
			flightIATACS = cur.getString(i);
		}
		if ((i = cur.getColumnIndex(COL_FLIGHT_NUMBER_CS)) >= 0) {
			// A NULL code-share number becomes -1, so no code share can be told apart from a real
			// number. flightNumber and gate have no such mapping.
			flightNumberCS = cur.isNull(i) ? -1 : cur.getInt(i);
		}
		if ((i = cur.getColumnIndex(COL_FLIGHT_IATA_CS_DESC))>= 0) {
			flightIATACSDesc = cur.getString(i);
		}
		if ((i = cur.getColumnIndex(COL_SCHEDULED_TIME)) >= 0) {
			scheduledTime = cur.getString(i);
		}
		if ((i = cur.getColumnIndex(COL_ACTUAL_TIME)) >= 0) {
			actualTime = cur.getString(i);
		}
		if ((i = cur.getColumnIndex(COL_AIRPORT_IATA)) >= 0) {
			airportIATA = cur.getString(i);
		}
		if ((i = cur.getColumnIndex(COL_AIRPORT_DESC))>= 0) {
			airportDesc = cur.getString(i);
		}
		if ((i = cur.getColumnIndex(COL_STATUS_CODE)) >= 0) {
			int statusCodeInt = cur.getInt(i);
			Status statusCodeArr[] = Status.values();
			// The stored int is the Status ordinal. Negative values use their absolute value, and
			// values past the end clamp to the last constant. Examples: 3 gives CHECKIN, -2 gives
			// BOARDING, 42 gives UNKNOWN. Reordering the enum changes how stored codes are read,
			// and UNKNOWN must stay last.
			statusCode = statusCodeArr[Math.min(Math.abs(statusCodeInt), statusCodeArr.length - 1)];
		}
		if ((i = cur.getColumnIndex(COL_DIRECTION)) >= 0) {
			dir = cur.getString(i);
		}
		if ((i = cur.getColumnIndex(COL_TERMINAL)) >= 0) {
			terminal = cur.getString(i);
		}
		if ((i = cur.getColumnIndex(COL_GATE)) >= 0) {
			gate = cur.getInt(i);
		}
		if ((i = cur.getColumnIndex(COL_DESK)) >= 0) {
			desk = cur.getString(i);
		}
		if ((i = cur.getColumnIndex(COL_TIMESTAMP)) >= 0) {
			timestamp = cur.getLong(i);
		}

		// This has to run after the loop, because stringToDate takes the day from timestamp, which
		// is read last.
		if (scheduledTime != null) {
			scheduledDate = stringToDate(scheduledTime);
		}
		if (actualTime != null) {
			actualDate = stringToDate(actualTime);
		}
	}

	/**
	 * Getter for the flight number, e.g. 2550 for Alitalia AZ2550.
	 * @return Flight number, e.g. 2550 for Alitalia AZ2550.
	 */
	public int getFlightNumber() {
		return flightNumber;
	}

	/**
	 * Getter for the flight IATA code, e.g. AZ.
	 * @return Flight IATA code, e.g. AZ.
	 */
	public String getFlightIATA() {
		return flightIATA;
	}

	/**
	 * Getter for the code share flight number, e.g. 0122 for Blue Panorama QH0122.
	 * @return Code share flight number, e.g. 0122 for Blue Panorama QH0122.
	 */
	public int getFlightNumberCS() {
		return flightNumberCS;
	}

	/**
	 * Getter for the code share flight IATA code, e.g. QH.
	 * @return Code share flight IATA code, e.g. QH.
	 */
	public String getFlightIATACS() {
		return flightIATACS;
	}

	/**
	 * Get the scheduled Date for this flight.
	 * @return Scheduled Date.
	 */
	public Date getScheduledDate() {
		return scheduledDate;
	}

	/**
	 * Get the scheduled HH:MM as String for this flight.
	 * @return Scheduled HH:MM as String.
	 */
	public String getScheduledTime() {
		return scheduledTime;
	}

	/**
	 * Get the actual Date for this flight.
	 * @return Actual Date.
	 */
	public Date getActualDate() {
		return actualDate;
	}

	/**
	 * Get the actual HH:MM as String for this flight.
	 * @return Actual HH:MM as String.
	 */
	public String getActualTime() {
		return actualTime;
	}

	/**
	 * Get the airport's IATA for this flight.
	 * @return Airport's IATA.
	 */
	public String getAirportIATA() {
		return airportIATA;
	}

	/**
	 * Get the airport's descriptive name for this flight.
	 * @return Airport's descriptive name.
	 */
	public String getAirportDesc() {
		return airportDesc;
	}

	/**
	 * Get the flight arrival/departure status.
	 * @return Flight arrival/departure status.
	 */
	public Status getStatus() {
		return statusCode;
	}

	/**
	 * Get the flight arrival/departure terminal.
	 * @return Flight arrival/departure terminal.
	 */
	public String getTerminal() {
		return terminal;
	}

	/**
	 * Get the flight arrival/departure gate, useful for departures.
	 * @return Flight arrival/departure gate.
	 */
	public int getGate() {
		return gate;
	}

	/**
	 * Get the ColorStateList to draw as color of this Flight in lists.<br/>
	 * The colors used are based on the current arrival/departure status.
	 * @return ColorStateList for this Flight.
	 */
	public ColorStateList getStatusColor() {
		Context ctx = Utils.getContext();
		Resources res = ctx.getResources();
		ColorStateList defaultCl = res.getColorStateList(R.color.text_colors);
		int statesActive[] = { android.R.attr.state_activated };
		int statesPressed[] = { android.R.attr.state_pressed };
		int statesSelected[] = { android.R.attr.state_selected };
		int statesFocused[] = { android.R.attr.state_focused };
		int statesEmpty[] = new int[] { };
		int defaultColorInt = defaultCl.getDefaultColor();

		// CANCELED is tested before isDelayed(), and isDelayed() before LANDED/DEPARTED. A landed
		// flight whose actual time is after its scheduled time therefore shows R.color.arancione,
		// not R.color.verde.
		if (statusCode == Status.CANCELED) {
			defaultColorInt = res.getColor(R.color.rosso);
		} else if (isDelayed()) {
			defaultColorInt = res.getColor(R.color.arancione);
		} else if (statusCode == Status.LANDED || statusCode == Status.DEPARTED) {
			defaultColorInt = res.getColor(R.color.verde);
		}

		// A ColorStateList returns the first matching state set, so the empty set must stay last
		// as the catch-all. The activated, pressed, selected and focused states keep the theme
		// colour. Only the fallback colour changes.
		int colors[][] = new int[][] { statesActive, statesPressed, statesSelected, statesFocused, statesEmpty };
		int colorInts[] = new int[] {
				defaultCl.getColorForState(statesActive, defaultColorInt),
				defaultCl.getColorForState(statesPressed, defaultColorInt),
				defaultCl.getColorForState(statesSelected, defaultColorInt),
				defaultCl.getColorForState(statesFocused, defaultColorInt),
				defaultColorInt };
		return new ColorStateList(colors, colorInts);
	}

	/**
	 * Get the flight arrival/departure status.
	 * @return Flight arrival/departure status.
	 */
	public String getStatusString() {
		Context ctx = Utils.getContext();
		String statusString;
		// statusCode is null when the cursor had no status column.
		if (statusCode == null) {
			statusString = ctx.getString(R.string.status_unknown);
		} else {
			switch (statusCode) {
				case SCHEDULED:
					statusString = ctx.getString(R.string.status_scheduled);
					break;
				case DEPARTED:
					statusString = ctx.getString(R.string.status_departed);
					break;
				case BOARDING:
					statusString = ctx.getString(R.string.status_boarding);
					break;
				case CHECKIN:
					statusString = ctx.getString(R.string.status_checkin);
					break;
				case SECURITY:
					statusString = ctx.getString(R.string.status_security);
					break;
				case LANDED:
					statusString = ctx.getString(R.string.status_landed);
					break;
				case DELAYED:
					statusString = ctx.getString(R.string.status_delayed);
					break;
				case CANCELED:
					statusString = ctx.getString(R.string.status_canceled);
					break;
				case CLOSED:
					statusString = ctx.getString(R.string.status_closed);
					break;
				default:
					statusString = ctx.getString(R.string.status_unknown);
					break;
			}
		}
		return statusString;
	}

	/**
	 * Get the flight direction: arrival or departure.
	 * @return Flight direction: arrival or departure.
	 */
	public String getDir() {
		return dir;
	}

	/**
	 * Get the flight desk: in the case of departures, it's the ticket counter.
	 * @return Flight desk.
	 */
	public String getDesk() {
		return desk;
	}

	public String getFlightIATADesc() {
		return flightIATADesc;
	}

	public String getFlightIATACSDesc() {
		return flightIATACSDesc;
	}

	/**
	 * Example: "AZ" and 2550 give "AZ2550". A null IATA code gives "null2550".
	 */
	public String getCallSign() {
		return flightIATA + flightNumber;
	}

	@Override
	public String toString() {
		// Requires dir to be non-null. Any value other than DIRECTION_DEPARTURE is printed as
		// "from".
		return flightIATADesc + " " + flightIATA + " " + flightNumber + " " + getStatusString() +
				" @ gate " + terminal + gate + " desk " + desk + (dir.equals(DIRECTION_DEPARTURE) ? " to " : " from ") +
				airportIATA + " " + airportDesc + " @ " + actualDate +
				" (scheduled " + scheduledDate + ")" +
				" (" + flightIATACSDesc + " " + flightIATACS + " " + flightNumberCS + ")";
	}

	@Override
	public boolean equals(Object o) {
		// Equality uses only the call sign, so the same flight on another day or in the other
		// direction counts as equal. Code-share fields are ignored. hashCode uses the same key, so
		// the two stay consistent.
		return (o instanceof Flight) && ((Flight) o).getCallSign().equals(getCallSign());
	}

	@Override
	public int hashCode() {
		return getCallSign().hashCode();
	}

	/**
	 * Tells whether the current Flight is delayed or not.
	 * @return True if the Flight is delayed, false otherwise.
	 */
	public boolean isDelayed() {
		boolean isDelayed = false;
		// Returns false whenever a date or the status is missing. Otherwise a flight is delayed if
		// the actual time is later than scheduled, or the status is DELAYED, or it is scheduled on
		// a day other than today by the device clock and is not yet finished, cancelled or
		// unknown.
		if (actualDate != null && scheduledDate != null && statusCode != null) {
			isDelayed = actualDate.after(scheduledDate) ||
					statusCode == Status.DELAYED ||
					(!DateUtils.isToday(scheduledDate.getTime()) && statusCode != Status.CANCELED &&
							statusCode != Status.UNKNOWN && statusCode != Status.DEPARTED && statusCode != Status.LANDED);
		}
		return isDelayed;
	}

	/**
	 * Get the origin/destination airport's city of this Flight.
	 * @return Origin/Destination airport's city of this Flight.
	 */
	public String getAirportCity() {
		// Returns the first space-separated word, e.g. "Roma Fiumicino" gives "Roma".
		return airportDesc == null ? null : airportDesc.split(" ")[0];
	}

	/**
	 * Convert an HH:MM string to a date, the day of this object's timestamp.
	 *
	 * @param string HH:MM string to be converted to a Date.
	 * @return Date corresponding to the HH:MM string for the day this object's timestamp.
	 */
	private Date stringToDate(String string) {
		Date date = null;
		// A string without ":" gives null. Only the first two fields are used, so "14:05:30"
		// becomes 14:05. Seconds and milliseconds come from timestamp.
		if (string.contains(":")) {
			String splittedTime[] = string.split(":");
			try {
				Calendar c = GregorianCalendar.getInstance();
				// timestamp is in seconds and is long, so multiplying by 1000 cannot overflow. The
				// calendar uses the default time zone and is lenient, so hour 25 rolls to 01 on
				// the next day.
				c.setTimeInMillis(timestamp * 1000);
				c.set(Calendar.HOUR_OF_DAY, Integer.valueOf(splittedTime[0]));
				c.set(Calendar.MINUTE, Integer.valueOf(splittedTime[1]));
				date = c.getTime();
			} catch (NumberFormatException e) {
				Utils.logException(e);
			}
		}
		return date;
	}

}
