/*
 * Starts Crashlytics and records the build display string and kernel version, hands the
 * application context to Utils, and sets the default Calligraphy font that activities apply
 * through their context wrapper.
 */
package net.dalrerel.sacal.ui;

import android.app.Application;
import android.os.Build;

import com.crashlytics.android.Crashlytics;

import net.dalrerel.sacal.R;
import net.dalrerel.sacal.Utils;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class LameziaAirportApplication extends Application
{
    @Override
    public void onCreate() {
        super.onCreate();

        Crashlytics.start(this);
        Crashlytics.setString("Build number", Build.DISPLAY);
        Crashlytics.setString("Kernel version", System.getProperty("os.version"));

        Utils.setContext(this);

        CalligraphyConfig.initDefault(getString(R.string.font_path_default), R.attr.fontPath);
    }
}
