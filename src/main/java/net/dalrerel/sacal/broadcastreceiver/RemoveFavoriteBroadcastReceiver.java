/*
 * Handles the remove-favorite action of flight notifications. getIntent wraps a flight. onReceive,
 * when Utils.isPro() is true and the extra is present, deletes the flight from FavoritesModel and
 * cancels its notification.
 */
package net.dalrerel.sacal.broadcastreceiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.dalrerel.sacal.Utils;
import net.dalrerel.sacal.data.entity.flights.Flight;
import net.dalrerel.sacal.data.model.flights.FavoritesModel;

public class RemoveFavoriteBroadcastReceiver extends BroadcastReceiver {

    public static final String EXTRA_FLIGHT = "flight";

    public static Intent getIntent(Flight flight) {
        return new Intent(Utils.getContext(), RemoveFavoriteBroadcastReceiver.class)
                .putExtra(EXTRA_FLIGHT, flight);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Utils.setContext(context);

        if (Utils.isPro() && intent.hasExtra(EXTRA_FLIGHT)) {

            final Flight flight = (Flight) intent.getSerializableExtra(EXTRA_FLIGHT);

            FavoritesModel.getModel(context).delete(flight);

            final NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The IATA code as tag and the flight number as id must match the pair
            // DifferencesBroadcastReceiver used in notify, or the notification stays.
            notificationManager.cancel(flight.getFlightIATA(), flight.getFlightNumber());
        }
    }
}
