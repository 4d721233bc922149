package net.dalrerel.sacal.data.entity.status;

import java.text.DateFormat;
import java.util.Date;

/**
 * Status object contains a few fields relative to the application/service status.
 */
public class Status {

	/**
	 * Current server timestamp.
	 */
	private int timestamp;

	/**
	 * Weather object, subcategorized into metric and imperial units.
	 */
	private WeatherStatus weather;

	/**
	 * Flights object.
	 */
	private Flights flights;

	/**
	 * Getter for the current server timestamp.
	 * @return Current server timestamp in UNIX time.
	 */
	public long getTimestamp() {
		// The int seconds value is widened to long. It is not converted to milliseconds.
		return timestamp;
	}

	/**
	 * Getter for the Status of the weather in Imperial units.
	 * @return Status of the weather in Imperial units.
	 */
	public Weather getWeatherImperial() {
		// Requires weather to be non-null. The same applies to getWeatherMetric.
		return weather.imperial;
	}

	/**
	 * Getter for the Status of the weather in Metric units.
	 * @return Status of the weather in Metric units.
	 */
	public Weather getWeatherMetric() {
		return weather.metric;
	}

	/**
	 * Getter for the Status of the Flights.
	 * @return Status of the Flights.
	 */
	public Flights getFlights() {
		return flights;
	}

	/**
	 * Weather contains the status for a particular unit (imperial or metric).
	 */
	public class Weather {

		/**
		 * Timestamp from UNIX time.
		 */
		private int timestamp;

		/**
		 * Last update timestamp from UNIX time.
		 */
		private int last_update;

		/**
		 * Get a string representing the weather timestamp.
		 * @return String representing the weather timestamp.
		 */
		public String getTimestampString() {
			DateFormat sdf = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			// The 1000L forces long arithmetic. An int product would overflow beyond 2,147,483
			// seconds (about 24.8 days), while real values such as 1,500,000,000 need a long. The
			// result is formatted in SHORT style using the device locale and time zone.
			return sdf.format(new Date(timestamp * 1000L));
		}

		/**
		 * Get a string representing the weather last update timestamp.
		 * @return String representing the weather last update timestamp.
		 */
		public String getLastUpdateString() {
			DateFormat sdf = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			return sdf.format(new Date(last_update * 1000L));
		}

	}

	/**
	 * Contains the weather status related to both imperial and metric units.
	 */
	public class WeatherStatus {

		/**
		 * Weather status in imperial units.
		 */
		private Weather imperial;

		/**
		 * Weather status in metric units.
		 */
		private Weather metric;

	}

	/**
	 * Flights status contains the flights last update timestamp, its status, and its number of rows.
	 */
	public class Flights {

		/**
		 * Timestamp from UNIX time.
		 */
		private int timestamp;

		/**
		 * Last update timestamp from UNIX time.
		 */
		private int last_update;

		/**
		 * Tells whether the last download of the Flights has been completed successfully.<br/>
		 * Boolean, either "true" or "false".
		 */
		private boolean last_fetch_ok;

		/**
		 * Number of rows in the Flights table.
		 */
		private int rows;

		/**
		 * Get a string representing the Flights last update timestamp.
		 *
		 * @return String representing the Flights last update timestamp.
		 */
		public String getLastUpdateString() {
			DateFormat sdf = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			return sdf.format(new Date(last_update * 1000L));
		}

		/**
		 * Get a string representing the Flights timestamp.
		 *
		 * @return String representing the Flights timestamp.
		 */
		public String getTimestampString() {
			DateFormat sdf = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			return sdf.format(new Date(timestamp * 1000L));
		}

		/**
		 * Get the number of rows in the Flights table.
		 *
		 * @return Number of rows in the Flights table.
		 */
		public int getRows() {
			return rows;
		}

		/**
		 * Tells whether the last download of the Flights has been completed successfully.
		 *
		 * @return Whether the last download of the Flights has been completed successfully.
		 */
		public boolean isLastFetchOk() {
			// False if the field was never set.
			return last_fetch_ok;
		}
	}

}
