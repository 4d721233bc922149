/*
 * Static helper for the whole app, built around one application Context that setContext stores and
 * almost every other method reads. It keeps preferences, shows one Snackbar at a time, checks Play
 * services, adds dialog fragments, schedules the repeating flight download and sends logs and
 * analytics hits. The pro purchase flows through the billing service: bindIABService connects,
 * EServiceConnection stores the binder and runs checkProStatus, which validates each returned
 * purchase and persists proStatus. isPro then answers from memory or preferences. buyPro starts a
 * purchase, and processIABResponse validates the result it returns.
 */
package net.dalrerel.sacal;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;

import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.listeners.EventListenerAdapter;

import java.io.File;
import java.util.ArrayList;

import net.dalrerel.sacal.data.entity.flights.Flight;
import net.dalrerel.sacal.intentservice.FlightsDBDownloadIntentService;
import net.dalrerel.sacal.ui.fragment.dialog.BuyDialogFragment;
import net.dalrerel.sacal.ui.fragment.dialog.FlightDetailDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ResourceType")
public class Utils {
    /**
     * Request code buyPro passes to startIntentSenderForResult, so the purchase result comes back
     * to the activity under this code.
     */
    public static final int BUY_REQUEST_CODE = 1001;
    /**
     * Preference flag set the first time the Play services error dialog is shown, so the dialog
     * appears at most once per install.
     */
    private static final String PROPERTY_GPS_DIALOG = "gpsDialog";
    /**
     * Preference key under which proStatus is persisted, so a new process starts from the last
     * known status.
     */
    private static final String PROPERTY_PRO_STATUS = "proStatus";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Only a purchase whose productId equals this counts toward the pro status.
     */
    private static final String SKU_PRO = "net.dalrerel.sat.pro";
    /**
     * 0 means unknown, 1 means pro, and -1 means checked and not pro. Only 0 makes isPro read the
     * stored status and, if that is unknown too, query the billing service again.
     */
    private static int proStatus = 0;
    /**
     * Tag used to find an already added detail dialog, so a second flight updates that dialog
     * instead of stacking a new one.
     */
    private static final String fddfTag = "flightDetailDialogFragment";

    /**
     * Set once through setContext; preferences, resources and system services all read it, so
     * those calls fail if it was never set.
     */
    private static Context context;
    /**
     * The Snackbar now on screen, or null. While it is set, showMessage only swaps its text.
     */
    private static Snackbar s;
    private static GoogleAnalytics mAnalytics;
    private static Tracker mTracker;
    /**
     * Billing binder: null until the connection completes and again after a disconnect. isPro and
     * unbindIABService test it.
     */
    private static IInAppBillingService mService;
    private static ServiceConnection mServiceConn;
    private static AlarmManager mAlarmManager;

    private static class EServiceConnection implements ServiceConnection {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // Each successful bind re-queries the purchases, so the stored status is refreshed on
            // every connection.
            mService = IInAppBillingService.Stub.asInterface(service);
            checkProStatus();
        }
    }

    /**
     * apply() writes to disk in the background, but later reads in this process already see the
     * new value.
     */
    public static void storeValue(String name, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(name, value).apply();
    }

    public static void storeValue(String name, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt(name, value).apply();
    }

    public static boolean getBooleanValue(String name) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(name, false);
    }

    /**
     * Missing keys read as 0, which for the stored pro status means unknown.
     */
    public static int getIntValue(String name) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(name, 0);
    }

    /**
     * Multiplies by the display density and rounds half up through the cast. For example, 3 at
     * density 1.5 gives 4.5 + 0.5 = 5.
     */
    public static int toDip(float pixels) {
        return (int) (pixels * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Divides by the density instead. For example, 15 at density 1.5 gives 10 + 0.5, which
     * truncates to 10.
     */
    public static int toDPixels(float dip) {
        return (int) (dip / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void showMessage(final Activity ctx, String message) {
        showMessage(ctx, message, Snackbar.SnackbarDuration.LENGTH_SHORT);
    }

    /**
     * Duration only matters when a new Snackbar is created; any value other than LENGTH_LONG
     * becomes LENGTH_SHORT. While one is showing, only its text changes and the new duration is
     * ignored.
     */
    public static void showMessage(final Activity ctx, String message, Snackbar.SnackbarDuration duration) {
        if (s == null) {
            s = Snackbar.with(ctx)
                    .text(message)
                    .colorResource(R.color.grigio_scuro)
                    .textColorResource(android.R.color.white)
                    .actionColorResource(R.color.primario)
                    .swipeToDismiss(false)
                    .duration(duration == Snackbar.SnackbarDuration.LENGTH_LONG ?
                            Snackbar.SnackbarDuration.LENGTH_LONG : Snackbar.SnackbarDuration.LENGTH_SHORT)
                    .eventListener(new EventListenerAdapter() {
                        @Override
                        public void onDismiss(Snackbar snackbar) {
                            // Clearing the shared reference here lets the next showMessage create
                            // and show a fresh Snackbar.
                            s = null;
                        }

                        @Override
                        public void onShow(Snackbar snackbar) {

                        }

                        @Override
                        public void onShown(Snackbar snackbar) {

                        }

                        @Override
                        public void onDismissed(Snackbar snackbar) {

                        }
                    });

            s.show(ctx);
        } else {
            s.text(message);
        }
    }

    public static void showMessage(Activity ctx, int message) {
        showMessage(ctx, message, Snackbar.SnackbarDuration.LENGTH_SHORT);
    }

    /**
     * A null activity makes this a no-op, because the resource string can't be resolved without
     * it.
     */
    public static void showMessage(Activity ctx, int message, Snackbar.SnackbarDuration duration) {
        if (ctx != null) {
            showMessage(ctx, ctx.getResources().getString(message), duration);
        }
    }

    public static void hideMessage() {
        if (s != null) {
            // Dismisses and drops the reference at once, so a call right after this creates a new
            // Snackbar.
            s.dismiss();
            s = null;
        }
    }

    /**
     * Builds the app name, a slash, the version name, then the Android release in parentheses, for
     * example "<app_name>/2.0.0 (material) (Android <release>)".
     */
    public static String getUserAgent() {
        String appName = context.getString(R.string.app_name);
        return (appName + "/" + getAppVersion() + " (Android " + android.os.Build.VERSION.RELEASE + ")");
    }

    public static String getAppVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public static String getCacheDir() {
        // Prefers external cache storage and falls back to internal cache when there is none or it
        // isn't writable.
        File dir = context.getExternalCacheDir();
        if (dir == null || !dir.canWrite()) dir = context.getCacheDir();
        return(dir.getAbsolutePath());
    }

    public static boolean checkPlayServices(Activity ctx) {
        // check Google Play Services
        try {
            // Returns true only when Play services report SUCCESS; every other result, including
            // recoverable ones, returns false.
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
            if (resultCode != ConnectionResult.SUCCESS) {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    if (!getBooleanValue(PROPERTY_GPS_DIALOG)) {
                        // The flag is stored before the dialog is shown, so even a dismissed
                        // dialog is never offered again.
                        storeValue(PROPERTY_GPS_DIALOG, true);
                        GooglePlayServicesUtil.getErrorDialog(resultCode,
                                ctx, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                    }
                }

                return false;
            }
        } catch (NoClassDefFoundError e) {
            logError("checkPlayServices", e.getLocalizedMessage());
            return false;
        }

        return true;
    }

    public static void showBuyProDialog(FragmentActivity activity) {
        BuyDialogFragment bdf = BuyDialogFragment.newInstance();
        activity.getSupportFragmentManager()
            .beginTransaction()
            .add(bdf, "buy_dialog")
            .commitAllowingStateLoss();
    }

    public static void showFlightDetailDialog(FragmentActivity activity, Flight flight) {
        FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
        FlightDetailDialogFragment fddf = (FlightDetailDialogFragment)supportFragmentManager.findFragmentByTag(fddfTag);
        if (fddf == null) {
            fddf = FlightDetailDialogFragment.newInstance(flight);
            supportFragmentManager.beginTransaction().add(fddf, fddfTag).commitAllowingStateLoss();
        } else {
            fddf.updateFlight(flight);
        }
    }

    public static boolean isPro() {
        // While the status is unknown the stored one answers first, as in a new process; only a
        // status still unknown then triggers a query. After a check has run, -1 and 1 stay as they
        // are until the next check.
        if (proStatus == 0) proStatus = getIntValue(PROPERTY_PRO_STATUS);
        // The query is a synchronous binder call on the calling thread. It ends with proStatus at
        // 1 or -1, so it runs at most once per unknown state.
        if (proStatus == 0 && mService != null) checkProStatus();
        return proStatus > 0;
    }

    /**
     * Parses the purchase JSON, and only a SKU_PRO purchase changes proStatus. A bad signature
     * sets -1. A good one sets 1 only when developerPayload equals this device's ANDROID_ID, the
     * payload buyPro sends. Otherwise the value stays as the caller left it. A missing JSON field
     * is logged and the status is neither changed nor stored.
     */
    private static void validatePurchaseData(Context ctx, String purchaseData, String signature) {
        try {
            JSONObject jo = new JSONObject(purchaseData);
            String developerPayload = jo.getString("developerPayload");
            String sku = jo.getString("productId");
            if (sku.equals(SKU_PRO)) {
                String udid = Settings.Secure.getString(ctx.getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                if (!Security.verifyPurchase(ctx.getString(R.string.iab_signature), purchaseData, signature)) {
                    proStatus = -1;
                    // The error message is shown only when an activity of this type is passed.
                    // checkProStatus passes the application context and stays silent.
                    if (ctx instanceof ActionBarActivity)
                        Utils.showMessage((Activity) ctx, ctx.getString(R.string.error_processing_purchase));
                } else {
                    if (developerPayload.equals(udid)) {
                        proStatus = 1;
                        // Records the order as an analytics transaction each time a valid purchase
                        // is seen, including on every bind-time check.
                        sendBuy(jo.getString("orderId"), sku);
                    }
                }

                storeValue(PROPERTY_PRO_STATUS, proStatus);
            }
        } catch (JSONException e) {
            logException(e);
        }
    }

    private static void checkProStatus() {
        // Starts from -1, so a failed call, a non-zero response or no valid pro purchase all end
        // as checked and not pro. The finally block persists whatever remains.
        proStatus = -1;
        try {
            // API version 3, in-app type, null continuation token: only the first page of owned
            // items is read.
            Bundle ownedItems = mService.getPurchases(3, BuildConfig.APPLICATION_ID, "inapp", null);

            int response = ownedItems.getInt("RESPONSE_CODE");

            if (response == 0) {
                ArrayList<String> purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                ArrayList<String> signatureList =
                        ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                // The data and signature lists are paired by index, so both must have the same
                // length.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    validatePurchaseData(context, purchaseData, signatureList.get(i));
                }
            }
        } catch (RemoteException e) {
            logException(e);
        } finally {
            storeValue(PROPERTY_PRO_STATUS, proStatus);
        }
    }

    public static void buyPro(final Activity activity) {
        // Only a confirmed 1 short-circuits; an unknown status still goes to the billing service.
        if (proStatus == 1) {
            Utils.showMessage(activity, R.string.message_pro_purchased);
            return;
        }

        try {
            String udid = Settings.Secure.getString(activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // The device's ANDROID_ID goes out as the developer payload and is compared again in
            // validatePurchaseData. If the service isn't bound, mService is null and the
            // NullPointerException is caught and logged.
            Bundle buyIntentBundle = mService.getBuyIntent(3, BuildConfig.APPLICATION_ID, SKU_PRO, "inapp", udid);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");

            // 0: OK, 7: item already owned
            if (response == 0) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // The three zeros are the fill-in flags mask, the flag values and the extra flags
                // for the intent sender.
                activity.startIntentSenderForResult(
                        pendingIntent.getIntentSender(),
                        BUY_REQUEST_CODE,
                        new Intent(),
                        0,
                        0,
                        0);
            } else if (response == 7) {
                // Item already owned: re-read the purchases instead of buying, and confirm only if
                // the check validated it.
                checkProStatus();
                if (proStatus > 0) Utils.showMessage(activity, R.string.message_pro_purchased);
            }
        } catch (RemoteException | IntentSender.SendIntentException | NullPointerException e) {
            logException(e);
        } finally {
            storeValue(PROPERTY_PRO_STATUS, proStatus);
        }
    }

    /**
     * Success needs RESULT_OK, a RESPONSE_CODE of 0 (a missing extra reads as -1) and purchase
     * data. A cancel leaves the status untouched. Any other result sets -1 in memory only.
     */
    public static void processIABResponse(Activity ctx, Intent data, int resultCode) {
        int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (resultCode == Activity.RESULT_OK && responseCode == 0 && purchaseData != null) {

            validatePurchaseData(ctx, purchaseData, dataSignature);
            storeValue(PROPERTY_PRO_STATUS, proStatus);
        } else if (resultCode != Activity.RESULT_CANCELED) {
            proStatus = -1;
        }

        if (proStatus > 0) Utils.showMessage(ctx, R.string.message_pro_purchased);
    }

    public static void bindIABService() {
        if (mServiceConn == null) {
            // One connection object is reused, so unbindIABService releases the same one that was
            // bound.
            mServiceConn = new EServiceConnection();
        }
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        context.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
        // Loads the stored status at once, so isPro can answer before the asynchronous connection
        // completes.
        proStatus = getIntValue(PROPERTY_PRO_STATUS);
    }

    public static void unbindIABService() {
        if (mService != null && mServiceConn != null) {
            context.unbindService(mServiceConn);
        }
    }

    public static void setContext(Context context) {
        // Only the first non-null context is kept; later calls are ignored.
        if (Utils.context == null) Utils.context = context;
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isServiceRunning(Class clazz) {
        boolean running = false;
        // Classes that aren't Service subclasses return false without asking the ActivityManager.
        // Matching is by fully qualified class name.
        if (Service.class.isAssignableFrom(clazz)) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (clazz.getName().equals(service.service.getClassName())) {
                    running = true;
                    break;
                }
            }
        }
        return running;
    }

    private static AlarmManager getAlarmManager() {
        if (mAlarmManager == null) {
            mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
        return mAlarmManager;
    }

    private static PendingIntent getPendingIntent() {
        // Same target, extra and request code 0 every time, so the PendingIntents compare equal
        // and clearAlarms cancels the one createAlarms scheduled.
        Intent intent = new Intent(context, FlightsDBDownloadIntentService.class);
        intent.putExtra("checkDifferences", true);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void createAlarms() {
        int intervalMillis = context.getResources().getInteger(R.integer.flightAutoUpdateIntervalMillis);
        // The first run is one interval from now, then it repeats inexactly and wakes the device.
        // Because the PendingIntent is equal, a repeat call replaces the existing alarm.
        getAlarmManager().setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + intervalMillis,
                intervalMillis,
                getPendingIntent());
    }

    public static void clearAlarms() {
        getAlarmManager().cancel(getPendingIntent());
    }

    public static void clearNotifications() {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * The tag is not used; only the text reaches the Crashlytics log.
     */
    public static void logError(String tag, String error) {
        Crashlytics.log(error);
    }

    public static void log(String tag, String message) {
        Crashlytics.log(message);
    }

    public static void logException(Exception e) {
        Crashlytics.logException(e);
    }

    public static void sendView(String view) {
        Tracker t = getTracker();
        t.setScreenName(view);
        // The tracker carries the screen name only for this hit, because getTracker clears it on
        // the next fetch.
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    public static void sendEvent(String category,
                                 String action,
                                 String label,
                                 long value) {
        Tracker t = getTracker();
        t.send(new HitBuilders.EventBuilder().setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }

    private static void sendBuy(String id, String sku) {
        Tracker t = getTracker();
        // Revenue and item price are fixed at 1 whatever the store charged.
        t.send(new HitBuilders.TransactionBuilder()
                .setTransactionId(id)
                .setAffiliation("In-App Store")
                .setRevenue(1)
                .setTax(0L)
                .setShipping(0L)
                .build());

        t.send(new HitBuilders.ItemBuilder()
                .setTransactionId(id)
                .setName("PRO")
                .setSku(sku)
                .setPrice(1)
                .setQuantity(1L)
                .build());
    }

    private static synchronized Tracker getTracker() {
        if (mTracker == null) {
            mTracker = getAnalytics().newTracker(context.getString(R.string.ga_trackingId));
            mTracker.enableExceptionReporting(true);
            mTracker.enableAutoActivityTracking(true);
        }
        // Clearing the screen name on every fetch stops a name set by sendView from attaching to
        // later events.
        mTracker.setScreenName(null);
        return mTracker;
    }

    public synchronized static GoogleAnalytics getAnalytics() {
        if (mAnalytics == null) {
            mAnalytics = GoogleAnalytics.getInstance(context);
            // The local dispatch period comes from an integer resource and is applied once, when
            // the instance is first created.
            mAnalytics.setLocalDispatchPeriod(context.getResources().getInteger(R.integer.ga_dispatchPeriod));
        }
        return mAnalytics;
    }
}
