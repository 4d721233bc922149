/*
 * Turns a list of changed flights into one notification per changed favorite flight. getIntent
 * packs the Vector into an ArrayList extra. onReceive acts only when Utils.isPro() is true and the
 * arrival/departure preference is on, and keeps only the changed flights that are also favorites.
 * Unless status-change notifications are on, it then drops every flight that has not landed or
 * departed. For each remaining flight it shows a notification built from the FlightsModel copy,
 * with a tap action and a remove-favorite action. Each notification is posted under the IATA code
 * as tag and the flight number as id, the same pair RemoveFavoriteBroadcastReceiver cancels.
 */
package net.dalrerel.sacal.broadcastreceiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import net.dalrerel.sacal.R;
import net.dalrerel.sacal.Utils;
import net.dalrerel.sacal.data.entity.flights.Flight;
import net.dalrerel.sacal.data.model.flights.FavoritesModel;
import net.dalrerel.sacal.data.model.flights.FlightsModel;
import net.dalrerel.sacal.ui.activity.MainActivity;

public class DifferencesBroadcastReceiver extends BroadcastReceiver {

    /**
     * Extra key for the ArrayList<Flight> of changed flights; getIntent writes it and onReceive
     * reads it.
     */
    public static final String EXTRA_DIFFERENCES = "differences";
    /**
     * Extra key under which the shown flight is handed to MainActivity when the notification is
     * tapped.
     */
    public static final String EXTRA_FLIGHT = "flight";

    /**
     * Builds the broadcast that carries the changed flights, addressed with the context held by
     * Utils. They travel as the ArrayList that onReceive reads.
     */
    public static Intent getIntent(Vector<Flight> differences) {
        return new Intent(Utils.getContext(), DifferencesBroadcastReceiver.class)
                .putExtra(EXTRA_DIFFERENCES, new ArrayList<Flight>(differences));
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Set first so every later Utils call in this method runs with this receiver's context.
        Utils.setContext(context);

        // An intent without the differences extra, such as one not built by getIntent, is ignored.
        if (Utils.isPro() && intent.hasExtra(EXTRA_DIFFERENCES)) {

            // The arrival/departure flag gates all notifications; the status-change flag only
            // widens which statuses pass the filter below.
            final boolean notifyArrivalDepart = Utils.getBooleanValue(context.getString(R.string.preference_key_notification_arrival_departure));
            final boolean notifyStatusChange = Utils.getBooleanValue(context.getString(R.string.preference_key_notification_status_change));

            // With this flag off nothing is shown, even if status-change notifications are on.
            if (notifyArrivalDepart) {

                // The extra comes back as a plain Serializable, so the cast is unchecked;
                // getIntent always stores an ArrayList, so the cast holds for intents it built.
                @SuppressWarnings("unchecked")
                final ArrayList<Flight> differences = (ArrayList<Flight>) intent.getSerializableExtra(EXTRA_DIFFERENCES);
                final Vector<Flight> favoriteFlights = FavoritesModel.getModel(context).getFavoriteFlights();

                // With no favorites nothing can match, so the whole notification path is skipped.
                if (favoriteFlights.size() != 0) {

                    // Matching relies on Flight.equals; for example, 5 changed flights of which 2
                    // are favorites leave 2 in the list.
                    differences.retainAll(favoriteFlights);

                    if (!notifyStatusChange) {
                        // Only landed or departed flights are notified
                        for (Iterator<Flight> iterator = differences.iterator(); iterator.hasNext(); ) {
                            Flight flight = iterator.next();
                            Flight.Status status = flight.getStatus();
                            if (!(status.equals(Flight.Status.LANDED) || status.equals(Flight.Status.DEPARTED))) {
                                iterator.remove();
                            }
                        }
                    }

                    // The favorite and status filters may have emptied the list, in which case no
                    // notification is posted.
                    if (differences.size() != 0) {

                        final NotificationManager notificationManager = (NotificationManager)
                                context.getSystemService(Context.NOTIFICATION_SERVICE);

                        final FlightsModel flightsModel = FlightsModel.getModel(context);

                        for (Flight differingFlight : differences) {

                            // The notification shows the flight as FlightsModel currently holds
                            // it, looked up from the changed entry, not the copy carried in the
                            // intent.
                            final Flight flight = flightsModel.getFlight(differingFlight);

                            final Flight.Status status = flight.getStatus();
                            // The title fills dialog_header with the airline description, IATA
                            // code and flight number; the expanded text also starts with it.
                            final String title = String.format(context.getString(R.string.dialog_header),
                                    flight.getFlightIATADesc(),
                                    flight.getFlightIATA(),
                                    flight.getFlightNumber());
                            final String description = flight.getStatusString();

                            final StringBuilder sb = new StringBuilder(title);

                            // The code-share part is added only when the flight has a code-share
                            // IATA code.
                            if (!TextUtils.isEmpty(flight.getFlightIATACS())) {
                                sb.append(" ").append("(").append(String.format(context.getString(R.string.dialog_sharing),
                                        flight.getFlightIATACSDesc(),
                                        flight.getFlightIATACS(),
                                        flight.getFlightNumberCS())).append(")");
                            }

                            // The direction word is added only if some airport text follows it; a
                            // dir of "P" picks notification_to and any other value picks
                            // notification_from.
                            if (!TextUtils.isEmpty(flight.getAirportIATA()) || !TextUtils.isEmpty(flight.getAirportDesc())) {
                                sb.append(" ").append(context.getString(flight.getDir().equals("P") ? R.string.notification_to : R.string.notification_from));
                            }

                            if (!TextUtils.isEmpty(flight.getAirportIATA())) {
                                sb.append(" ").append(flight.getAirportIATA());
                            }

                            if (!TextUtils.isEmpty(flight.getAirportDesc())) {
                                sb.append(" ").append(flight.getAirportDesc());
                            }

                            // The text now reads title, optional code-share, direction, airport
                            // code and name, then a colon and the lower-cased status.
                            sb.append(":").append(" ").append(description.toLowerCase());

                            // The actual time is appended only for landed or departed flights, as
                            // a short time in the default locale.
                            if (status.equals(Flight.Status.LANDED) || status.equals(Flight.Status.DEPARTED)) {
                                final DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
                                sb.append(" ").append("(").append(df.format(flight.getActualDate())).append(")");
                            }

                            sb.append(".");

                            if (!TextUtils.isEmpty(flight.getTerminal())) {
                                sb.append(" ").append(context.getString(R.string.terminal)).append(" ").append(flight.getTerminal());
                            }

                            // A gate of 0 or less counts as no gate and is left out.
                            if (flight.getGate() > 0) {
                                sb.append(" ").append(context.getString(R.string.gate)).append(" ").append(flight.getGate());
                            }

                            // The desk is shown only while the flight is in check-in.
                            if (flight.getStatus().equals(Flight.Status.CHECKIN) && !TextUtils.isEmpty(flight.getDesk())) {
                                sb.append(" ").append(context.getString(R.string.desk)).append(" ").append(flight.getDesk());
                            }

                            final Intent flightDetailIntent = new Intent(context, MainActivity.class);

                            // With SINGLE_TOP, a MainActivity already on top receives this intent
                            // through onNewIntent instead of a new instance starting.
                            flightDetailIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            flightDetailIntent.putExtra(EXTRA_FLIGHT, flight);

                            // The flight number is the request code, so flights with different
                            // numbers get separate PendingIntents; FLAG_UPDATE_CURRENT replaces
                            // the extras of an existing match so a tap opens the latest data.
                            final PendingIntent clickPendingIntent = PendingIntent.getActivity(context,
                                    flight.getFlightNumber(),
                                    flightDetailIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);

                            // The action's broadcast deletes the favorite and cancels this
                            // notification by the same tag and id used in notify below.
                            final Intent removeFavoriteIntent = RemoveFavoriteBroadcastReceiver.getIntent(flight);

                            final PendingIntent removeFavoritePendingIntent = PendingIntent.getBroadcast(context,
                                    flight.getFlightNumber(),
                                    removeFavoriteIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);

                            final Uri alarmSound = Uri.parse("android.resource://net.dalrerel.sat/raw/cabin_chime");

                            // One color serves both the notification light and the accent color.
                            final int color = context.getResources().getColor(R.color.primario);

                            // The light blinks 1000 ms on and 1000 ms off; PRIORITY_HIGH with
                            // VISIBILITY_PUBLIC shows full content, including on the lock screen.
                            final NotificationCompat.Builder basicNotification = new NotificationCompat.Builder(context)
                                    .setSmallIcon(R.drawable.ic_stat_airplane)
                                    .setLights(color, 1000, 1000)
                                    .setAutoCancel(true)
                                    .setContentIntent(clickPendingIntent)
                                    .setContentTitle(title)
                                    .setTicker(context.getString(R.string.data_updated))
                                    .addAction(0, context.getString(R.string.notification_remove_favorite), removeFavoritePendingIntent)
                                    .setSound(alarmSound)
                                    .setPriority(Notification.PRIORITY_HIGH)
                                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                                    .setCategory(Notification.CATEGORY_STATUS)
                                    .setColor(color)
                                    .setContentText(description);

                            // Collapsed, the notification shows the title and status; expanded, it
                            // shows data_updated as its title, the full built text, and the app
                            // name as summary.
                            final Notification notification = new NotificationCompat.BigTextStyle(basicNotification)
                                    .setSummaryText(context.getString(R.string.app_name))
                                    .setBigContentTitle(context.getString(R.string.data_updated))
                                    .bigText(sb.toString())
                                    .build();

                            // The show event is logged before posting, with the flight number as
                            // its value.
                            Utils.sendEvent("/notification", "flight", "show", flight.getFlightNumber());

                            // A later notification for the same IATA code and number replaces this
                            // one instead of stacking.
                            notificationManager.notify(flight.getFlightIATA(), flight.getFlightNumber(), notification);
                        }
                    }
                }
            }
        }
    }
}
