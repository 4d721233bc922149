/*
 * Feeds a RecyclerView with flight rows from a flights model, with favorite toggling, airline
 * logos and text search. getFlights() takes the favorites or all flights for the current
 * direction, then narrows them by the stored query and by status. The constructor fills all and
 * current from it, and a registered observer refills them on each data-set change. The Filter
 * matches on a worker thread against a copy of all and publishes on the UI thread, where it stores
 * the query for later rebuilds. The favorites, direction and status setters only change fields and
 * take effect on the next rebuild.
 */
package net.dalrerel.sacal.data.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.Vector;

import net.dalrerel.sacal.R;
import net.dalrerel.sacal.Utils;
import net.dalrerel.sacal.data.entity.flights.Flight;
import net.dalrerel.sacal.data.model.flights.FavoritesModel;
import net.dalrerel.sacal.data.model.flights.FlightsModel;

public class FlightsAdapter extends RecyclerView.Adapter<FlightsAdapter.ViewHolder>
		implements Filterable, View.OnClickListener {

	public static final String DATA_DIRECTION_DEPARTURES = "P";
	public static final String DATA_DIRECTION_ARRIVALS = "A";
	/**
	 * Passed unchanged to the model's flight lookups; null until setDirection is called.
	 */
	private String direction = null;
	private FavoritesModel fmodel = null;
	/**
	 * Created lazily by getModel(); protected so a subclass's getModel() can fill it with a
	 * different model.
	 */
	protected FlightsModel model = null;

	private boolean favorites;
	private boolean notDepartedLanded;
	/**
	 * Text filter applied by getFlights(); null means none. Only publishResults sets it, and only
	 * to a non-empty query.
	 */
	private String query;
	private View emptyView;

	private final String url;
	private final String path;
	private final Picasso picasso;

	private final LayoutInflater mInflater;
	protected final FragmentActivity context;

	/**
	 * all holds the latest getFlights() result and sets getItemCount(); current holds the rows
	 * that getItem() reads; favs caches favorite flights for the toggle states.
	 */
	private final Vector<Flight> all = new Vector<Flight>();
	private final Vector<Flight> favs = new Vector<Flight>();
	private final Vector<Flight> current = new Vector<Flight>();
	private Filter mFilter = null;

	public FlightsAdapter(FragmentActivity ctx) {
		// Assigned first because getModel(), possibly overridden, reads context when this
		// constructor loads data below.
		context = ctx;

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		fmodel = FavoritesModel.getModel(context);
		url = context.getResources().getString(R.string.apiUrl);
		// Logo URLs are url + path + airline code + ".png", so code XY gives the apiUrl string
		// followed by /data/flights/images/XY.png.
		path = "/data/flights/images/";

		// Every image request opens its connection through this downloader, which sets connect and
		// read timeouts from integer resources and the app's User-Agent header.
		picasso = new Picasso.Builder(context).downloader(
			new UrlConnectionDownloader(context) {
				@Override
				protected HttpURLConnection openConnection(Uri path) throws IOException {
					HttpURLConnection connection = super.openConnection(path);
					connection.setConnectTimeout(FlightsAdapter.this.context.getResources().getInteger(R.integer.connectTimeoutMillis));
					connection.setReadTimeout(FlightsAdapter.this.context.getResources().getInteger(R.integer.readTimeoutMillis));
					connection.addRequestProperty("User-Agent", Utils.getUserAgent());
					return connection;
				}
			}
		).indicatorsEnabled(false).build();

		mFilter = new Filter() {

			// filter.toString() is reached only when fresults is non-null, and performFiltering
			// returns a result only for a non-null, non-empty filter.
			@Override
			protected void publishResults(CharSequence filter, FilterResults fresults) {
				// A null result means an empty query and shows all of all; a non-null result with
				// count 0 leaves the list empty. The query and the lists change here, on the UI
				// thread that reads them.
				FlightsAdapter.this.query = fresults != null ? filter.toString() : null;
				FlightsAdapter.this.current.clear();

				if (fresults != null) {
					if (fresults.count > 0) {
						// The cast holds because values is the Vector built in performFiltering.
						for (Flight f : (Vector<Flight>) fresults.values) {
							FlightsAdapter.this.current.add(f);
						}
					}
				} else {
					FlightsAdapter.this.all.clear();

					for (Flight f : FlightsAdapter.this.getFlights()) {
						FlightsAdapter.this.all.add(f);
					}

					for (Flight f : FlightsAdapter.this.all) {
						FlightsAdapter.this.current.add(f);
					}
				}

				FlightsAdapter.this.notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence filter) {
				FilterResults fresults = null;

				// This runs on a worker thread, so it only reads a copy of all. An empty query
				// gives no result, and publishResults then clears the stored query and reloads all,
				// so getFlights() stops filtering by text.
				if (filter != null && filter.length() > 0) {
					fresults = new FilterResults();
					Vector<Flight> results = FlightsAdapter.this.filterFlightsMatchingQuery(
						new Vector<Flight>(FlightsAdapter.this.all),
						filter.toString()
					);
					fresults.values = results;
					fresults.count = results.size();
				}

				return fresults;
			}
		};

		// Initial load only when the model reports valid data; otherwise both lists stay empty
		// until the next data-set change.
		if (getModel().isDataValid()) {
			for (Flight f : getFlights()) {
				current.add(f);
				all.add(f);
			}
		}

		// Runs before any bind so the favorite toggles reflect the stored favorites.
		updateFavs();

		// Every notifyDataSetChanged() rebuilds both lists from getFlights(), which applies the
		// stored query, favorites, direction and status settings. A query set by publishResults
		// therefore stays in effect on each later refresh.
		registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				super.onChanged();

				FlightsAdapter.this.all.clear();
				FlightsAdapter.this.current.clear();

				// Invalid model data leaves both lists empty, so the count is 0 and the empty view
				// is shown.
				if (FlightsAdapter.this.getModel().isDataValid()) {
					for (Flight f : FlightsAdapter.this.getFlights()) {
						FlightsAdapter.this.current.add(f);
						FlightsAdapter.this.all.add(f);
					}
				}

				// The empty view's visibility is updated only here, on data-set changes.
				if (emptyView != null) {
					emptyView.setVisibility(
						FlightsAdapter.this.getItemCount() == 0 ? View.VISIBLE : View.GONE
					);
				}
			}
		});
	}

	public void setEmptyView(View emptyView) {
		this.emptyView = emptyView;
	}

	/**
	 * Returns the stable item id
	 * @param position
	 * @return flight number
	 */
	@Override
	public long getItemId(int position) {
		// Flight number widened to long.
		return getItem(position).getFlightNumber();
	}

	@Override
	public int getItemCount() {
		return this.all.size();
	}

	/**
	 * Returns flight object at position {@code position}
	 * @param position
	 * @return flight
	 */
	public Flight getItem(int position) {
		// Vector.elementAt throws ArrayIndexOutOfBoundsException when position is past the end of
		// current.
		return this.current.elementAt(position);
	}

	/**
	 * Populates rows with data @see <code>R.layout.list_item_flight</code>
	 * @param vh
	 * @param position
	 */
	@Override
	public void onBindViewHolder(ViewHolder vh, final int position) {
		final Flight f = getItem(position);
		final String status = f.getStatusString();

		// Label is airline code, a space and number, e.g. code XY and number 123 give "XY 123".
		vh.flightNumber.setText(f.getFlightIATA() + " " + f.getFlightNumber());
		vh.status.setText(status);
		vh.time.setText(f.getActualTime());
		vh.airport.setText(f.getAirportDesc());

		// airportIATA and logo are null-checked because findViewById returns null when the
		// inflated layout lacks that view.
		if (vh.airportIATA != null) {
			if (!TextUtils.isEmpty(f.getAirportIATA())) {
				vh.airportIATA.setVisibility(View.VISIBLE);
				vh.airportIATA.setText(f.getAirportIATA());
			} else {
				vh.airportIATA.setVisibility(View.GONE);
			}
		}

		if (vh.logo != null) {
			vh.logo.setVisibility(View.VISIBLE);
			picasso
				.load(this.url + this.path + f.getFlightIATA() + ".png")
				.into(vh.logo);
		}

		// The codeshare line shows only when a codeshare airline code exists; INVISIBLE keeps the
		// views' layout space, while GONE above removes it.
		if (f.getFlightIATACS() != null) {
			vh.flightNumberCS.setText(f.getFlightIATACS() + " " + f.getFlightNumberCS());
			vh.flightNumberCS.setVisibility(View.VISIBLE);

			if (vh.logoCS != null) {
				vh.logoCS.setVisibility(View.VISIBLE);
				picasso
					.load(this.url + this.path + f.getFlightIATACS() + ".png")
					.into(vh.logoCS);
			}
		} else {
			vh.flightNumberCS.setVisibility(View.INVISIBLE);

			if (vh.logoCS != null) {
				vh.logoCS.setVisibility(View.INVISIBLE);
			}
		}

		vh.status.setTextColor(f.getStatusColor());
		// The old listener is removed before setChecked so that a recycled row's listener does not
		// fire and add or delete a favorite for its previous flight.
		vh.favToggle.setOnCheckedChangeListener(null);
		vh.favToggle.setChecked(this.favs.contains(f));
		vh.favToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// Captured once when the listener is built, from the position bound at that time.
			final Flight favf = FlightsAdapter.this.getItem(position);

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					fmodel.add(favf);
					Utils.sendEvent("/flights/favorites", "add/item", favf.getCallSign(), 0L);
				} else {
					fmodel.delete(favf);

					// In favorites mode an unchecked flight leaves current at once; the
					// notifyDataSetChanged below then rebuilds both lists from the model.
					if (favorites) {
						// Remove flight from current data view.
						current.remove(favf);
					}

					Utils.sendEvent("/flights/favorites", "delete/item", favf.getCallSign(), 0L);
				}

				// favs is refreshed before the redraw so rebound rows show the new checked state.
				updateFavs();
				notifyDataSetChanged();
			}
		});

		// The position in the tag lets the shared onClick find this row's flight.
		vh.view.setTag(position);
		vh.view.setOnClickListener(this);
	}

	/**
	 * Inflates row view
	 * @param group
	 * @param view
	 * @return {@code ViewHolder}
	 */
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup group, int view) {
		return new ViewHolder(
			this.mInflater.inflate(R.layout.list_item_flight, group, false)
		);
	}

	/**
	 * Shows a dialog with flight details
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		// The position comes from the tag set in onBindViewHolder.
		final Flight f = getItem((Integer) v.getTag());
		Utils.showFlightDetailDialog(this.context, f);
	}

	/**
	 * Returns {@code Filter} object
	 * @see android.widget.Filterable
	 * @return {@code Filter} object
	 */
	@Override
	public Filter getFilter() {
		return this.mFilter;
	}

	/**
	 * Memorize favorite flights (for quick access)
	 */
	private void updateFavs() {
		favs.clear();
		// Copies the model's list so the contains check in onBindViewHolder does not query the
		// model for each row.
		favs.addAll(fmodel.getFavoriteFlights());
	}

	/**
	 * Returns vector of Flight objects
	 * @return vector of Flight objects
	 */
	public Vector<Flight> getFlights() {
		// Steps run in order: source list by favorites and direction, then the query filter, then
		// the status filter, each filter building a new Vector.
		Vector<Flight> flights;

		if (this.favorites) {
			flights = getModel().getFavoriteFlights(this.direction);
		} else {
			flights = getModel().getFlights(this.direction);
		}

		if (this.query != null) {
			flights = filterFlightsMatchingQuery(flights, this.query);
		}

		if (this.notDepartedLanded) {
			flights = filterFlightsNotDepartedLanded(flights);
		}

		return flights;
	}

	FlightsModel getModel() {
		// Fetched lazily on first call; SearchAdapter overrides this to use another model.
		if (this.model == null) {
			this.model = FlightsModel.getModel(context);
		}

		return this.model;
	}

	/**
	 * Like setDirection and setNotDepartedLanded, this only stores the value; getFlights() reads
	 * it on the next rebuild, such as after notifyDataSetChanged().
	 */
	public void setFavorites(boolean favorites) {
		this.favorites = favorites;
	}

	public boolean isFavorites() {
		return this.favorites;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	/**
	 * Extracts from flights vector only flights matching the query
	 * @param flights
	 * @param filter
	 * @return filtered vector of Flight objects
	 */
	private Vector<Flight> filterFlightsMatchingQuery(Vector<Flight> flights, String filter) {
		// A null filter returns the input Vector itself.
		if (filter != null) {
			Vector<Flight> results = new Vector<Flight>();

			for (Flight f : flights) {
				// Trimmed and lower-cased in the default locale, so " Xy " becomes "xy" and
				// matches code "XY"; a blank query " " becomes "" and matches every flight.
				final String search = filter.trim().toLowerCase(Locale.getDefault());

				// Numbers and codes match by prefix, descriptions by substring, and the else-if
				// chain adds each flight at most once; e.g. "12" matches flight 123 but not 312.
				if (String.valueOf(f.getFlightNumber()).startsWith(search)) {
					results.add(f);
				} else if (f.getFlightIATA().toLowerCase(Locale.getDefault()).startsWith(search)) {
					results.add(f);
				} else if (f.getFlightIATADesc().toLowerCase(Locale.getDefault()).contains(search)) {
					results.add(f);
				} else if (f.getAirportIATA().toLowerCase(Locale.getDefault()).startsWith(search)) {
					results.add(f);
				} else if (f.getAirportDesc().toLowerCase(Locale.getDefault()).contains(search)) {
					results.add(f);
				} else if (f.getFlightIATACS() != null) {
					if (String.valueOf(f.getFlightNumberCS()).startsWith(search)) {
						results.add(f);
					} else if (f.getFlightIATACS().toLowerCase(Locale.getDefault()).startsWith(search)) {
						results.add(f);
					} else if (f.getFlightIATACSDesc().toLowerCase(Locale.getDefault()).contains(search)) {
						results.add(f);
					}
				}
			}

			flights = results;
		}

		return flights;
	}

	/**
	 * Removes departed and landed flights
	 * @param flights
	 * @return filtered vector of Flight objects
	 */
	private Vector<Flight> filterFlightsNotDepartedLanded(Vector<Flight> flights) {
		// Removes from a copy while iterating the original, so the loop never changes the Vector
		// it walks.
		final Vector<Flight> results = new Vector<Flight>(flights);

		for (Flight f : flights) {
			final Flight.Status status = f.getStatus();

			if (status == Flight.Status.DEPARTED || status == Flight.Status.LANDED) {
				results.remove(f);
			}
		}

		return results;
	}

	public void setNotDepartedLanded(boolean notDepartedLanded) {
		this.notDepartedLanded = notDepartedLanded;
	}

	/**
	 * Looks up the row's child views once at creation so binds need no findViewById calls.
	 */
	class ViewHolder extends RecyclerView.ViewHolder {
		private final TextView flightNumber;
		private final TextView flightNumberCS;
		private final TextView airport;
		private final TextView airportIATA;
		private final TextView time;
		private final TextView status;
		private final ImageView logo;
		private final ImageView logoCS;
		private final ToggleButton favToggle;
		private final View view;

		public ViewHolder(View convertView) {
			super(convertView);

			flightNumber = (TextView) convertView.findViewById(R.id.textFlightNumber);
			flightNumberCS = (TextView) convertView.findViewById(R.id.textFlightNumberCS);
			airport = (TextView) convertView.findViewById(R.id.textAirport);
			airportIATA = (TextView) convertView.findViewById(R.id.textAirportIata);
			time = (TextView) convertView.findViewById(R.id.textTime);
			status = (TextView) convertView.findViewById(R.id.textStatus);
			logo = (ImageView) convertView.findViewById(R.id.imageViewLogo);
			logoCS = (ImageView) convertView.findViewById(R.id.imageViewLogoCS);
			favToggle = (ToggleButton) convertView.findViewById(R.id.favToggle);
			view = convertView;
		}
	}
}
