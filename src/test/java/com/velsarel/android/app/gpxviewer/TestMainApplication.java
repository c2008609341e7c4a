package com.velsarel.android.app.gpxviewer;

import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.CreatedState;
import com.velsarel.android.app.gpxviewer.preference.OpenedState;
import com.velsarel.android.app.gpxviewer.preference.TrackRecordingState;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;
import com.velsarel.android.app.gpxviewer.preference.Unit;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

/**
 * The application under Robolectric (robolectric.properties). Robolectric creates the application
 * anew for each test in one JVM, where Android starts a new process: the process-wide singletons
 * of the last test are dropped first, so each test starts as the app does.
 */
public class TestMainApplication extends MainApplication {

    @Override
    public void onCreate() {
        try {
            clearStatic(EventBus.class, "defaultInstance");
            for (Class<?> singleton : new Class<?>[] {AppSettings.class, AppState.class, OpenedState.class,
                    CreatedState.class, TrackbookState.class, TrackRecordingState.class, Unit.class, LocalBroadcastManager.class}) {
                clearStatic(singleton, "mInstance");
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    private static void clearStatic(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
