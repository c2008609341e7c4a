/*
 * Prepares process-wide state when the app starts: unless running in LeakCanary's separate
 * analyzer process, it installs a default EventBus that rethrows exceptions from subscribers.
 */
package com.velsarel.android.app.gpxviewer;

import androidx.multidex.MultiDexApplication;

import com.squareup.leakcanary.LeakCanary;

import org.greenrobot.eventbus.EventBus;

/**
 * Base application class for general use.
 */
public abstract class MainBaseApplication extends MultiDexApplication {

    //####################################################################################
    // Life cycle methods
    //####################################################################################

    @Override
    public void onCreate() {
        super.onCreate();

        // The analyzer process must skip app setup, so it returns early.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            return;
        }

        // This has to run before any EventBus.getDefault() call, or installing the default fails.
        EventBus.builder().throwSubscriberException(true).installDefaultEventBus();
    }

}
