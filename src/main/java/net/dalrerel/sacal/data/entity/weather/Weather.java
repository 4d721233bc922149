package net.dalrerel.sacal.data.entity.weather;

import net.dalrerel.sacal.R;
import net.dalrerel.sacal.Utils;

/**
 * The Weather class is an object containing data about the current weather.
 */
public class Weather {

	/**
	 * Weather properties.
	 */
	private WindWeatherCondition wind;
	private MainWeatherCondition main;
	private WeatherCondition[] weather;
	private long timestamp;
	private String name;
	/**
	 * This is read from resources each time a Weather is constructed, so Utils.getContext() must
	 * already be available.
	 */
	private final int autoUpdateInterval = Utils.getContext().getResources()
			.getInteger(R.integer.weatherAutoUpdateIntervalMillis);

	/**
	 * Get the MainWeatherCondition object.
	 * @return MainWeatherCondition object.
	 */
	public MainWeatherCondition getMain() {
		return main;
	}

	/**
	 * Get the WindWeatherCondition object.
	 * @return WindWeatherCondition object.
	 */
	public WindWeatherCondition getWind() {
		return wind;
	}

	/**
	 * Get the WeatherCondition object.
	 * @return WeatherCondition object.
	 */
	public WeatherCondition getCondition() {
		// Requires a non-empty weather array. Only the first condition is used here and in
		// isNight() and getCode().
		return weather[0];
	}

	/**
	 * Tells whether the current weather icon is that for the Night or not.<br/>
	 * Useful e.g. to draw the related icon for e.g. Rain.
	 * @return True if icon is that for Night, false if not.
	 */
	public boolean isNight() {
		WeatherCondition wc = weather[0];
		String icon = wc.getIcon();
		String dayNight;
		try {
			// The third character of the icon name is the day/night flag, e.g. "10n" is night.
			// Names shorter than three characters are logged and treated as day.
			dayNight = icon.substring(2, 3);
		} catch (StringIndexOutOfBoundsException e) {
			Utils.logException(e);
			dayNight = "d";
		}
		return dayNight.equals("n");
	}

	/**
	 * Get the current Weather state code:
	 * - 01: Clear sky
	 * - 02: Partly cloudy
	 * - 03: Cloudy
	 * - 04: Very cloudy
	 * - 09: Light rain (showers)
	 * - 10: Rain
	 * - 11: Thunderstorm
	 * - 13: Snow
	 * - 50: Mist
	 *
	 * @return Weather status code.
	 */
	public int getCode() {
		WeatherCondition wc = weather[0];
		String iconName = wc.getIcon();
		int code = 0;
		try {
			// The first two characters are parsed, e.g. "01d" gives 1 and "10n" gives 10. Names
			// shorter than two characters return 0. A non-digit prefix throws
			// NumberFormatException out of this method.
			String codeString = iconName.substring(0, 2);
			code = Integer.valueOf(codeString);
		} catch (StringIndexOutOfBoundsException e) {
			Utils.logException(e);
		}
		return code;
	}

	/**
	 * Get the weather station name.
	 * @return Weather station name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the current weather image icon's related resource id.
	 * @return Weather image icon's related resource id.
	 */
	public int getImageResourceId() {
		boolean night = isNight();
		int res;
		// Codes 3 and 4 share one icon. Codes 13 and 50 have no night variant. 0 and unlisted
		// codes fall to the unknown icon.
		switch (getCode()) {
			case 1:
				res = night ? R.drawable.ic_weather_clear_night : R.drawable.ic_weather_clear_day;
				break;
			case 2:
				res = night ? R.drawable.ic_weather_partly_cloudy_night : R.drawable.ic_weather_partly_cloudy_day;
				break;
			case 3:
			case 4:
				res = R.drawable.ic_weather_cloudy;
				break;
			case 9:
				res = night ? R.drawable.ic_weather_chance_of_rain_night : R.drawable.ic_weather_chance_of_rain_day;
				break;
			case 10:
				res = night ? R.drawable.ic_weather_rain_night : R.drawable.ic_weather_rain_day;
				break;
			case 11:
				res = night ? R.drawable.ic_weather_thunderstorm_night : R.drawable.ic_weather_thunderstorm_day;
				break;
			case 13:
				res = R.drawable.ic_weather_snow;
				break;
			case 50:
				res = R.drawable.ic_weather_mist;
				break;
			default:
				res = R.drawable.ic_weather_unknown;
				break;
		}
		return res;
	}

	/**
	 * Tells whether this weather object is filled with data.
	 *
	 * @return True if the object is populated with data, false otherwise.
	 */
	public boolean isDataValid() {
		// A timestamp of 0 means the object was never filled.
		return timestamp > 0;
	}

	public boolean isDataFresh() {
		boolean isDataFresh = false;
		if (isDataValid()) {
			long sysTs = System.currentTimeMillis();
			// timestamp is long and in seconds, so age is in milliseconds. For example, with an
			// interval of 600000 the data is fresh for 10 minutes. A timestamp in the future gives
			// a negative age, which counts as fresh.
			if (sysTs - (timestamp * 1000) < autoUpdateInterval) {
				isDataFresh = true;
			}
		}
		return isDataFresh;
	}

	/**
	 * MainWeatherCondition object contains the most common weather data of humidity, actual temperature, minimum and maximum temperature.
	 */
	public class MainWeatherCondition {

		/**
		 * MainWeatherCondition properties.
		 */
		private float humidity;
		private float temp;
		private float temp_min;
		private float temp_max;

		/**
		 * Get the current actual temperature.
		 *
		 * @return Current actual temperature.
		 */
		public int getTemp() {
			// The cast truncates toward zero, e.g. 21.9 gives 21 and -0.5 gives 0. The other
			// getters below do the same.
			return (int) temp;
		}

		/**
		 * Get the current minimum temperature.
		 *
		 * @return Current minimum temperature.
		 */
		public int getTempMin() {
			return (int) temp_min;
		}

		/**
		 * Get the current maximum temperature.
		 *
		 * @return Current maximum temperature.
		 */
		public int getTempMax() {
			return (int) temp_max;
		}

		/**
		 * Get the current humidity value.
		 *
		 * @return Current humidity value.
		 */
		public int getHumidity() {
			return (int) humidity;
		}

	}

	/**
	 * WeatherCondition object contains data about the detailed weather condition, with description and icon.<br/>
	 * Current Weather state code:
	 * - 01: Clear sky
	 * - 02: Partly cloudy
	 * - 03: Cloudy
	 * - 04: Very cloudy
	 * - 09: Light rain (showers)
	 * - 10: Rain
	 * - 11: Thunderstorm
	 * - 13: Snow
	 * - 50: Mist
	 */
	public class WeatherCondition {

		/**
		 * WeatherCondition properties.
		 */
		private String description;
		private String icon;

		/**
		 * Get the current weather detailed description.
		 * @return Current weather detailed description.
		 */
		public String getDescription() {
			return description;
		}

		/**
		 * Get the current weather detailed icon name.
		 * @return Current weather detailed icon name.
		 */
		public String getIcon() {
			return icon;
		}

	}

	public class WindWeatherCondition {

		private float speed; // Meters per second

		/**
		 * Get the current wind speed in km/h.
		 *
		 * @return Current wind speed in km/h.
		 */
		public int getSpeed() {
			// Converts m/s to km/h and truncates, e.g. 5 m/s gives 18 and 2.9 m/s (10.44) gives
			// 10.
			return (int) (speed * 3.6f);
		}

	}

}
