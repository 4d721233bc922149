/*
 * Stores the received context in Utils before any other Utils call. It then creates alarms only
 * when Utils.isPro() is true.
 */
package net.dalrerel.sacal.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.dalrerel.sacal.Utils;

public class BootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.setContext(context);
        if (Utils.isPro()) {
            Utils.createAlarms();
        }
    }
}
