package net.dalrerel.sacal;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.UnpaidBillingService;
import com.nineoldandroids.animation.ValueAnimator;
import com.nispok.snackbar.Snackbar;

import net.dalrerel.sacal.data.model.flights.FavoritesModel;
import net.dalrerel.sacal.data.model.flights.FlightsModel;
import net.dalrerel.sacal.data.model.flights.SearchModel;
import net.dalrerel.sacal.data.model.status.StatusModel;
import net.dalrerel.sacal.data.model.weather.WeatherModel;
import net.dalrerel.sacal.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

import apiserver.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run, as Android would do it: the API stand-in, the unpaid store, the
 * services the app starts and the main looper. Tests extend it.
 */
public abstract class AppRun {

    /** The phone's clock shows the real time (Robolectric's starts near 1970). */
    @Before
    public void setClock() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /** The store's billing service that host() registers. */
    protected static IInAppBillingService.Stub store;

    /** Starts the API stand-in and registers the unpaid billing stand-in as the store. */
    public static Application host() {
        Application app = RuntimeEnvironment.getApplication();
        ApiServer.start(app.getString(R.string.apiUrl));
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store != null ? store : new UnpaidBillingService());
        return app;
    }

    public static ActivityController<MainActivity> launch(Intent intent) {
        host();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        runServices();
        return controller;
    }

    /** Runs each service the app started, each IntentService on its own thread, until none is left. */
    @SuppressWarnings("unchecked")
    public static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // bindService intents are listed too; the store's binding is answered by host().
            if (intent.getComponent() == null) continue;
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> sc = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
                long end = System.currentTimeMillis() + 30000;
                while (!shadowOf(sc.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pro, set by the tests alone: the store stand-in always answers unpaid. */
    public static void setPro() throws Exception {
        Field f = Utils.class.getDeclaredField("proStatus");
        f.setAccessible(true);
        f.set(null, 1);
    }

    /** The text of the message bar the app shows, or null. */
    public static String message(Activity activity) {
        Snackbar bar = find(activity.getWindow().getDecorView(), Snackbar.class);
        return bar == null ? null : bar.getText().toString();
    }

    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clears what the app keeps in statics, as a new process would; Robolectric keeps classes loaded across tests. */
    @After
    public void reset() throws Exception {
        store = null;
        for (String name : new String[] {"context", "s", "mService", "mServiceConn", "mAlarmManager", "mTracker", "proStatus"}) {
            Field f = Utils.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, f.getType() == int.class ? (Object) 0 : null);
        }
        // nineoldandroids keeps its animations and their handler per thread, bound to this test's looper
        ValueAnimator.clearAllAnimations();
        Field handler = ValueAnimator.class.getDeclaredField("sAnimationHandler");
        handler.setAccessible(true);
        ((ThreadLocal<?>) handler.get(null)).remove();
        for (Class<?> c : new Class<?>[] {FlightsModel.class, SearchModel.class, FavoritesModel.class, WeatherModel.class, StatusModel.class}) {
            Field f = c.getDeclaredField("model");
            f.setAccessible(true);
            Object model = f.get(null);
            if (model instanceof FlightsModel || model instanceof FavoritesModel) {
                Field db = (model instanceof FavoritesModel ? FavoritesModel.class : FlightsModel.class).getDeclaredField("db");
                db.setAccessible(true);
                if (db.get(model) != null) ((SQLiteDatabase) db.get(model)).close();
            }
            f.set(null, null);
        }
    }
}
