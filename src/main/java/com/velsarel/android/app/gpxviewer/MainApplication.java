package com.velsarel.android.app.gpxviewer;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.velsarel.android.app.gpxviewer.bus.RxBus;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

/**
 * The application class named in the manifest. It gives static access to the application
 * context, holds the app-wide event bus and applies the language chosen in the settings to every
 * activity.
 */
public class MainApplication extends MainBaseApplication {

    private static MainApplication mInstance = null;

    private final RxBus mRxBus = new RxBus();

    //####################################################################################
    // Life cycle methods
    //####################################################################################

    @Override
    public void onCreate() {
        // Set first, so the settings and states built during start-up find the context.
        mInstance = this;

        super.onCreate();
    }

    //####################################################################################
    // Static methods
    //####################################################################################

    /**
     * Gets the application context, available once the application has been created.
     */
    public static Context getAppContext() {
        return mInstance.getApplicationContext();
    }

    public static MainApplication getInstance() {
        return mInstance;
    }

    /**
     * Applies the language chosen in the settings to an activity. Called from attachBaseContext of
     * every activity right after super.attachBaseContext(base). With no language chosen the
     * system language stays in use.
     *
     * @param activity The activity being attached.
     * @param base     The base context passed to attachBaseContext.
     */
    public static void setLanguage(ContextWrapper activity, Context base) {
        if (AppSettings.getInstance().getLanguage(false).equals("")) {
            return;
        }

        // The activity's resources are the ones its views are inflated with; they are derived
        // from the base context, whose resources are updated too.
        updateLocale(base.getResources());
        updateLocale(activity.getResources());
    }

    private static void updateLocale(Resources resources) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(AppSettings.getInstance().getLocale());
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    //####################################################################################
    // Public methods
    //####################################################################################

    /**
     * Gets the app-wide bus, with a plain and a sticky stream of events.
     */
    public RxBus getRxBus() {
        return mRxBus;
    }
}
