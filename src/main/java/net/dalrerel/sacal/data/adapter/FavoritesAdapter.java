/*
 * Lists the favorite flights from FavoritesModel in a swipe-to-dismiss list with an undo row.
 * notifyDataSetChanged reloads every row from the model, so callers change the model and then call
 * it. Each row shows the flight code and, when Utils.isPro() is true, an airline logo. The logo
 * comes from a Picasso instance whose downloader applies resource timeouts and the Utils user
 * agent and appends .png to the path. getUndoView and getUndoClickView supply the undo row and its
 * clickable text.
 */
package net.dalrerel.sacal.data.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.UndoAdapter;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

import net.dalrerel.sacal.R;
import net.dalrerel.sacal.Utils;
import net.dalrerel.sacal.data.entity.flights.Flight;
import net.dalrerel.sacal.data.model.flights.FavoritesModel;

public class FavoritesAdapter extends ArrayAdapter<Flight> implements UndoAdapter {

    private final Context context;
    private final LayoutInflater mInflater;
    private final FavoritesModel model;
    /**
     * The logo address is url + path + the flight's IATA code; the downloader then adds the file
     * extension.
     */
    private final String url, path;
    private final Picasso picasso;

    public FavoritesAdapter(final Context context) {

        super(context, R.layout.list_item_favorite, R.id.textFlightNumber);

        this.context = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.model = FavoritesModel.getModel(context);
        this.url = context.getResources().getString(R.string.apiUrl);
        this.path = context.getResources().getString(R.string.imagesPath);
        // Each adapter builds its own Picasso instance around this downloader, with the debug
        // indicators off.
        this.picasso = new Picasso.Builder(context).downloader(new UrlConnectionDownloader(context) {

            @Override
            protected HttpURLConnection openConnection(Uri path) throws IOException {
                final HttpURLConnection connection = super.openConnection(path);
                // Both timeouts come from integer resources; setConnectTimeout and setReadTimeout
                // take milliseconds.
                connection.setConnectTimeout(FavoritesAdapter.this.context.getResources().getInteger(R.integer.connectTimeoutMillis));
                connection.setReadTimeout(FavoritesAdapter.this.context.getResources().getInteger(R.integer.readTimeoutMillis));
                connection.addRequestProperty("User-Agent", Utils.getUserAgent());
                return connection;
            }

            @Override
            public Downloader.Response load(final Uri uri, final boolean localCacheOnly) throws IOException {
                // Only the path changes: a path ending in /AB becomes /AB.png, while host and
                // query stay as they were.
                final Uri build = uri.buildUpon().path(uri.getPath() + ".png").build();
                return super.load(build, localCacheOnly);
            }
        }).indicatorsEnabled(false).build();
    }

    @Override
    public void notifyDataSetChanged() {

        // Notifying is switched off so clear and each add don't each refresh the list;
        // ArrayAdapter's notifyDataSetChanged below sends one refresh and turns notify-on-change
        // back on.
        setNotifyOnChange(false);

        clear();

        // Rows follow the order returned by getFavoriteFlights.
        for (Flight flight : model.getFavoriteFlights()) {
            add(flight);
        }

        super.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        final ViewHolder vh;

        // Views are looked up once per inflated row and kept in the row's tag, so recycled rows
        // skip findViewById.
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.list_item_favorite, parent, false);

            vh = new ViewHolder();

            vh.flightNumber = (TextView) convertView.findViewById(R.id.textFlightNumber);
            vh.logo = (ImageView) convertView.findViewById(R.id.imageViewLogo);
            vh.background = convertView.findViewById(android.R.id.background);

            convertView.setTag(vh);

        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        final Flight f = getItem(position);

        if (Utils.isPro()) {

            // For example, a description gives "Desc AB 123"; without one the row shows "AB 123".
            if (!TextUtils.isEmpty(f.getFlightIATADesc())) {
                vh.flightNumber.setText(f.getFlightIATADesc() + " " + f.getFlightIATA() + " " + f.getFlightNumber());
            } else {
                vh.flightNumber.setText(f.getFlightIATA() + " " + f.getFlightNumber());
            }

            vh.logo.setVisibility(View.VISIBLE);
            // Loading into a recycled ImageView replaces any earlier Picasso request for that
            // view.
            picasso.load(url + path + f.getFlightIATA()).into(vh.logo);

        } else {
            vh.flightNumber.setText(f.getFlightIATA() + " " + f.getFlightNumber());
        }

        return convertView;
    }

    @Override
    @NonNull
    public View getUndoView(final int position, View convertView, @NonNull final ViewGroup parent) {

        // A recycled undo row is reused as is, since it has no per-item content.
        View view = convertView;

        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_undo, parent, false);
        }

        return view;
    }

    @Override
    @NonNull
    public View getUndoClickView(@NonNull final View view) {
        // Only this view inside the undo row triggers the undo when clicked.
        return view.findViewById(R.id.undo_text);
    }

    /**
     * Holds the looked-up views of one row; stored as the row view's tag.
     */
    private class ViewHolder {
        TextView flightNumber;
        ImageView logo;
        View background;
    }
}
