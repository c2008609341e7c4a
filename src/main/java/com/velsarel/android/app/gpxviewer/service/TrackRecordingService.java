/*
 * Records a GPS track as a foreground Android service, driving the shared TrackRecordingState
 * singleton through start, pause and stop in response to Rx bus events and notification-button
 * intents. Locations come either from the fused location client through GoogleLocationCallback or
 * from the Kalman-filter location service through locationChanged. Both paths meet in
 * onLocationChanged, which filters by recording status, accuracy and speed before addTrackPoint
 * picks an altitude source and stores the point. While recording, java.util.Timer tasks on
 * background threads refresh the notification, speak voice updates, start new segments after
 * signal gaps and save state periodically. A self-rescheduling AlarmManager alarm can wake the
 * device to request short bursts of fresh locations. startPauseRecording and stopRecording start
 * and tear down these pieces, while onCreate and onDestroy own the sensors, bus subscriptions and
 * Kalman listener registration.
 */
package com.velsarel.android.app.gpxviewer.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.activity.MainActivity;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.KalmanFilterLocationProvider;
import com.velsarel.android.app.gpxviewer.enumeration.TrackRecordingStatus;
import com.velsarel.android.app.gpxviewer.enumeration.TrackRecordingVoiceNotificationType;
import com.velsarel.android.app.gpxviewer.event.TrackRecordingCommandEvent;
import com.velsarel.android.app.gpxviewer.event.TrackRecordingUpdateEvent;
import com.velsarel.android.app.gpxviewer.model.Point;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TrackRecordingProfile;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.TrackRecordingState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.NetworkBase;
import com.velsarel.android.app.gpxviewer.util.Text;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.TTSWrapper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import mad.location.manager.lib.Commons.Utils;
import mad.location.manager.lib.Interfaces.LocationServiceInterface;
import mad.location.manager.lib.Interfaces.SimpleTempCallback;
import mad.location.manager.lib.Services.KalmanLocationService;
import mad.location.manager.lib.Services.ServicesHelper;
import mad.location.manager.lib.Services.Settings;

public class TrackRecordingService extends Service implements LocationServiceInterface {
    /**
     * Bridges the fused location client into this service. Only the newest location of each result
     * is forwarded, so older entries in a batched result are dropped.
     */
    public class GoogleLocationCallback extends LocationCallback {
        /**
         * Availability changes are ignored here; a gap in the signal is instead detected by time
         * in CheckLastTrackPointTimeTask when the profile enables that option.
         */
        @Override
        public void onLocationAvailability(@NonNull LocationAvailability availability) {

        }

        @Override
        public void onLocationResult(@NonNull LocationResult result) {
            onLocationChanged(result.getLastLocation());
        }
    }

    /**
     * Runs once a second on its own timer thread. When the profile asks for a new segment on
     * signal loss and recording is STARTED, it splits the track once the last point is older than
     * ten times the profile's time interval. Example: with mTimeInterval 1000 ms, a gap of 10001
     * ms or more triggers addSegment. The check repeats every tick until a newer point arrives, so
     * one long gap can call addSegment several times.
     */
    public class CheckLastTrackPointTimeTask extends TimerTask {
        @Override
        public void run() {
            TrackRecordingProfile trackRecordingProfile = AppSettings.getInstance().getUsedTrackRecordingProfile();
            if (trackRecordingProfile != null && trackRecordingProfile.mAddSegmentWhenLostSignal && TrackRecordingState.getInstance().mStatus == TrackRecordingStatus.STARTED) {
                Point point = TrackRecordingState.getInstance().getLastTrackPoint();
                if (point != null) {
                    // point.mTime is compared with the wall clock, so it must be epoch
                    // milliseconds for the gap to be meaningful.
                    final long timeSinceLastPoint = System.currentTimeMillis() - point.mTime;
                    if (timeSinceLastPoint > 10 * trackRecordingProfile.mTimeInterval) {
                        TrackRecordingState.getInstance().addSegment();
                    }
                }
            }
        }
    }

    /**
     * Fires every 500 ms while stats are shown. The first run builds the whole notification
     * because the builder is still null; later runs only refresh its text. Both targets are
     * synchronized, so this timer thread and the main thread never use the shared builder at the
     * same time.
     */
    public class UpdateStatsNotificationTask extends TimerTask {
        @Override
        public void run() {
            if (mNotificationCompatBuilder == null) {
                showNotification();
            } else {
                updateStatsNotification();
            }
        }
    }

    /**
     * Announces elapsed recording time by voice each time the duration crosses the next whole
     * multiple of the profile's voice time interval. Distance announcements are handled separately
     * inside addTrackPoint.
     */
    public class VoiceNotificationTask extends TimerTask {
        @Override
        public void run() {
            final TrackRecordingProfile trackRecordingProfile = AppSettings.getInstance().getUsedTrackRecordingProfile();
            if (trackRecordingProfile != null && TrackRecordingState.getInstance().getRecordedTrack() != null) {
                if (trackRecordingProfile.mTrackRecordingVoiceNotification.mTrackRecordingVoiceNotificationType == TrackRecordingVoiceNotificationType.TIME) {
                    final int timeInterval = trackRecordingProfile.mTrackRecordingVoiceNotification.mTimeInterval;
                    // Integer division rounds the last announced time down to a multiple before
                    // stepping one interval ahead. Example: interval 300 and last 610 give (610 /
                    // 300 + 1) * 300 = 900. At duration 901 the voice speaks and stores 901, so
                    // the next threshold is (901 / 300 + 1) * 300 = 1200. A zero interval would
                    // throw ArithmeticException on this timer thread.
                    final int nextNotificationTime = (int) ((mLastVoiceNotificationTime / timeInterval) + 1) * timeInterval;
                    if (TrackRecordingState.getInstance().getTrackRecordingDuration() >= nextNotificationTime) {
                        // The actual duration is stored rather than the threshold; the rounding on
                        // the line above brings later thresholds back onto the interval grid.
                        mLastVoiceNotificationTime = (int) TrackRecordingState.getInstance().getTrackRecordingDuration();
                        mTTSWrapper.speak(TrackRecordingService.this, String.format(AppSettings.getStringForLocale(TrackRecordingService.this, R.string.tts_track_recording_voice_notification_time, AppSettings.getInstance().getLocale()), Unit.formatDurationTTS(TrackRecordingService.this, TrackRecordingState.getInstance().getTrackRecordingDuration())));
                    }
                }
            }
        }
    }

    /**
     * Persists the recording state every 60 seconds while its timer runs, so a saved copy stays
     * recent even if the process is killed between explicit saves.
     */
    public class SaveTrackRecordingStateTask extends TimerTask {
        @Override
        public void run() {
            TrackRecordingState.getInstance().saveState();
        }
    }

    /**
     * Static so the system can create it from the broadcast PendingIntent without a service
     * instance. It holds a partial wake lock only while posting LocationAlarmUpdate on the bus.
     * The service observes the bus on the main thread, so the event itself is handled after this
     * method returns and the lock is released.
     */
    public static class LocationAlarmReceiver extends BroadcastReceiver {
        private static final String TRACK_RECORDING_ALARM_RECEIVER_WAKE_LOCK_TAG = "GPXVIEWER:TRACK_RECORDING_ALARM_RECEIVER_WAKE_LOCK_TAG";

        @Override
        public void onReceive(Context context, Intent intent) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TRACK_RECORDING_ALARM_RECEIVER_WAKE_LOCK_TAG);
            wakeLock.acquire();

            ((MainApplication) context.getApplicationContext()).getRxBus().post(new TrackRecordingCommandEvent.LocationAlarmUpdate());

            wakeLock.release();
        }
    }

    /**
     * Returned from onBind so clients in the same process can reach this service instance and call
     * its public methods directly.
     */
    public class ServiceBinder extends Binder {
        public TrackRecordingService getService() {
            return TrackRecordingService.this;
        }
    }

    private final static String ACTION_START_PAUSE = "ACTION_START_PAUSE";
    private final static String ACTION_STOP = "ACTION_STOP";
    private final static String ACTION_WAYPOINT = "ACTION_WAYPOINT";

    /**
     * Every timer below uses its period as both the initial delay and the repeat period, so the
     * first run happens one full period after the timer starts.
     */
    private final static int UPDATE_STATS_NOTIFICATION_PERIOD = 500; // milliseconds
    private final static int VOICE_NOTIFICATION_PERIOD = 500; // milliseconds
    private final static int CHECK_LAST_TRACK_POINT_TIME_PERIOD = 1000; // milliseconds
    private final static int SAVE_TRACK_RECORDING_STATE_PERIOD = 1000 * 60; // milliseconds
    /**
     * Fallback alarm period, used only when no recording profile is selected; otherwise the alarm
     * uses half the profile's time interval.
     */
    private final static int ALARM_MANAGER_UPDATE_PERIOD = 1000 * 5; // milliseconds

    // ID of the track recording notification
    private static final int NOTIFICATION_ID = 95135541;

    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    /**
     * Status this service instance last applied to its timers and providers. onStartCommand
     * compares it with TrackRecordingState's status; a mismatch, such as a freshly recreated
     * service (STOPPED here) facing a state that says STARTED, triggers startPauseRecording to
     * bring them back in line.
     */
    private TrackRecordingStatus mTrackRecordingStatus = TrackRecordingStatus.STOPPED;

    private ActivityRecognitionClient mActivityRecognitionClient = null;
    private PendingIntent mActivityRecognitionPendingIntent = null;

    private FusedLocationProviderClient mFusedLocationClient = null;
    private GoogleLocationCallback mGoogleLocationCallback = null;
    /**
     * True while the Kalman service is the active provider. Set by connect and read by request,
     * stop and disconnect, so disconnect must run before the profile flag is reread by a new
     * connect.
     */
    private boolean mKalmanFilter = false;
    /**
     * Latest location received, kept whatever the recording status. Waypoint requests use it, so
     * it stays current during a pause because pausing leaves the provider connected.
     */
    private Location mLocation = null;
    /**
     * One-shot callbacks registered by alarm wake-ups. They are kept so each can be removed after
     * its first result, or when location updates stop.
     */
    private ArrayList<GoogleLocationCallback> mLocationAlarmGoogleLocationCallbacks = new ArrayList<>();
    private AlarmManager mAlarmManager = null;
    private PendingIntent mLocationAlarmPendingIntent = null;

    private SensorManager mSensorManager = null;
    private Sensor mSensorPressure = null;
    private Sensor mSensorStepCounter = null;
    private SensorEventListener mPressureSensorEventListener = null;
    private SensorEventListener mStepCounterSensorEventListener = null;
    /**
     * Float.MIN_VALUE marks "not yet known". The pressure is updated by the barometer listener.
     * The sea-level value is fetched over the network on first use and, once fetched, reused for
     * the rest of this service instance's life.
     */
    private float mLastPressure = Float.MIN_VALUE;
    private float mLastSeaLevelPressure = Float.MIN_VALUE;

    private NotificationCompat.Builder mNotificationCompatBuilder = null;
    private CheckLastTrackPointTimeTask mCheckLastTrackPointTimeTask = null;
    private Timer mCheckLastTrackPointTimeTaskTimer = null;
    private UpdateStatsNotificationTask mUpdateStatsNotificationTask = null;
    private Timer mUpdateStatsNotificationTaskTimer = null;
    private VoiceNotificationTask mVoiceNotificationTask = null;
    private Timer mVoiceNotificationTaskTimer = null;
    private SaveTrackRecordingStateTask mSaveTrackRecordingStateTask = null;
    private Timer mSaveTrackRecordingStateTaskTimer = null;
    /**
     * Values at the last voice announcement, from which the next distance or time threshold is
     * derived. Both start at zero for each service instance.
     */
    private float mLastVoiceNotificationDistance = 0.0f;
    private int mLastVoiceNotificationTime = 0;
    private final TTSWrapper mTTSWrapper = new TTSWrapper();

    private final IBinder mBinder = new ServiceBinder();

    public TrackRecordingService() {

    }

    /**
     * Convenience overload for ordinary location updates.
     */
    private void addTrackPoint(Location location, TrackRecordingProfile trackRecordingProfile) {
        addTrackPoint(location, trackRecordingProfile, false);
    }

    /**
     * Picks an altitude source, then stores the point through addPointWithAltitude. If there is no
     * pressure reading or the air-pressure setting is off, Float.MIN_VALUE is passed to mean no
     * barometric altitude. If the pressure is known but the sea-level pressure is not, a network
     * lookup runs first and the point is stored from its callback. If both are known, the altitude
     * is computed at once.
     */
    private void addTrackPoint(Location location, TrackRecordingProfile trackRecordingProfile, boolean isWaypoint) {
        // Stores the point, then handles distance-based voice announcements using the track length
        // that was just updated.
        SimpleCallbackParam<Float> addPointWithAltitude = new SimpleCallbackParam<Float>() {
            @Override
            public void call(Float param) {
                // The RecordedTrack event is posted only when TrackRecordingState accepts the
                // point, so listeners are not refreshed for rejected points.
                if (TrackRecordingState.getInstance().addTrackPoint(location, param)) {
                    ((MainApplication) getApplication()).getRxBus().post(new TrackRecordingUpdateEvent.RecordedTrack());
                }

                Track recordedTrack = TrackRecordingState.getInstance().getRecordedTrack();
                if (recordedTrack != null) {
                    if (trackRecordingProfile.mTrackRecordingVoiceNotification.mTrackRecordingVoiceNotificationType == TrackRecordingVoiceNotificationType.DISTANCE) {
                        final float distance = recordedTrack.mLength;
                        final float distanceInterval = trackRecordingProfile.mTrackRecordingVoiceNotification.mDistanceInterval;
                        // Same grid stepping as the time announcement. Example: interval 1000 and
                        // last 2350 give ((int) 2.35 + 1) * 1000 = 3000. A length of 3010 speaks
                        // and stores 3010, so the next threshold is (3 + 1) * 1000 = 4000.
                        final float nextNotificationDistance = ((int) (mLastVoiceNotificationDistance / distanceInterval) + 1) * distanceInterval;
                        if (distance >= nextNotificationDistance) {
                            mLastVoiceNotificationDistance = distance;
                            mTTSWrapper.speak(TrackRecordingService.this, String.format(AppSettings.getStringForLocale(TrackRecordingService.this, R.string.tts_track_recording_voice_notification_distance, AppSettings.getInstance().getLocale()), recordedTrack.formatLength(true)));
                        }
                    }
                }
            }
        };

        if ((mLastPressure != Float.MIN_VALUE) && AppSettings.getInstance().mGPSElevationFromAirPressure) {
            if (mLastSeaLevelPressure == Float.MIN_VALUE) {
                // Asynchronous: the point is stored only when this callback runs. If the lookup
                // fails (Float.MIN_VALUE), the point is stored without altitude and the cache
                // stays unknown, so the next point tries the lookup again.
                NetworkBase.getSeaLevelPressure(this, location, new SimpleCallbackParam<Float>() {
                    @Override
                    public void call(Float param) {
                        float altitude = Float.MIN_VALUE;
                        if (param != Float.MIN_VALUE) {
                            mLastSeaLevelPressure = param;
                            // SensorManager.getAltitude applies the standard barometric formula to
                            // the sea-level and current pressures, both in hPa.
                            altitude = SensorManager.getAltitude(mLastSeaLevelPressure, mLastPressure);
                        }
                        addPointWithAltitude.call(altitude);
                    }
                });
            } else {
                addPointWithAltitude.call(SensorManager.getAltitude(mLastSeaLevelPressure, mLastPressure));
            }
        } else {
            addPointWithAltitude.call(Float.MIN_VALUE);
        }
    }

    /**
     * Idempotent: a timer is created only when none exists, so repeated start calls never stack
     * duplicate timers.
     */
    private void checkLastTrackPointTimeStart() {
        if ((mCheckLastTrackPointTimeTaskTimer == null) && (mCheckLastTrackPointTimeTask == null)) {
            mCheckLastTrackPointTimeTaskTimer = new Timer();
            mCheckLastTrackPointTimeTask = new CheckLastTrackPointTimeTask();
            mCheckLastTrackPointTimeTaskTimer.schedule(mCheckLastTrackPointTimeTask, CHECK_LAST_TRACK_POINT_TIME_PERIOD, CHECK_LAST_TRACK_POINT_TIME_PERIOD);
        }
    }

    /**
     * Does nothing when no timer is running. Both fields must be nulled because a cancelled
     * java.util.Timer cannot schedule again, and the start method only creates a new one when they
     * are null.
     */
    private void checkLastTrackPointTimeStop() {
        if (mCheckLastTrackPointTimeTask != null) {
            mCheckLastTrackPointTimeTask.cancel();
            mCheckLastTrackPointTimeTask = null;
        }
        if (mCheckLastTrackPointTimeTaskTimer != null) {
            mCheckLastTrackPointTimeTaskTimer.cancel();
            mCheckLastTrackPointTimeTaskTimer.purge();
            mCheckLastTrackPointTimeTaskTimer = null;
        }
    }

    /**
     * Reads the profile without a null check, so a profile must be selected before connecting. In
     * Kalman mode no fused client is created; requestLocationUpdates then picks its path from
     * mKalmanFilter.
     */
    private void connectLocationProvider() {
        if (AppSettings.getInstance().getUsedTrackRecordingProfile().mKalmanFilter) {
            mKalmanFilter = true;
        } else {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            mGoogleLocationCallback = new GoogleLocationCallback();
            mKalmanFilter = false;
        }

        requestLocationUpdates();
    }

    /**
     * Updates are stopped before the client and callback are cleared, because stopLocationUpdates
     * needs both to unregister. Clearing them first would leave the fused callbacks registered.
     */
    private void disconnectLocationProvider() {
        stopLocationUpdates();

        if (mKalmanFilter) {
            mKalmanFilter = false;
        } else {
            mFusedLocationClient = null;
            mGoogleLocationCallback = null;
        }
    }

    /**
     * Dispatches bus events by runtime type on the main thread. Both the normal and sticky streams
     * end here, and types with no matching branch are ignored.
     */
    private void handleEventRxBus(Object object) {
        if (object instanceof TrackRecordingCommandEvent.StartPause) {
            onEvent((TrackRecordingCommandEvent.StartPause) object);
        } else if (object instanceof TrackRecordingCommandEvent.Stop) {
            onEvent((TrackRecordingCommandEvent.Stop) object);
        } else if (object instanceof TrackRecordingCommandEvent.AddWaypointRequestService) {
            onEvent((TrackRecordingCommandEvent.AddWaypointRequestService) object);
        } else if (object instanceof TrackRecordingCommandEvent.AddWaypointService) {
            onEvent((TrackRecordingCommandEvent.AddWaypointService) object);
        } else if (object instanceof TrackRecordingCommandEvent.ReconnectLocationProviderService) {
            onEvent((TrackRecordingCommandEvent.ReconnectLocationProviderService) object);
        } else if (object instanceof TrackRecordingCommandEvent.LocationAlarmUpdate) {
            onEvent((TrackRecordingCommandEvent.LocationAlarmUpdate) object);
        } else if (object instanceof TrackRecordingUpdateEvent.NotificationUI) {
            onEvent((TrackRecordingUpdateEvent.NotificationUI) object);
        } else if (object instanceof TrackRecordingUpdateEvent.AddSegmentWhenLostSignalSettingsChanged) {
            onEvent((TrackRecordingUpdateEvent.AddSegmentWhenLostSignalSettingsChanged) object);
        } else if (object instanceof TrackRecordingUpdateEvent.NotificationSettingsChanged) {
            onEvent((TrackRecordingUpdateEvent.NotificationSettingsChanged) object);
        } else if (object instanceof TrackRecordingUpdateEvent.VoiceNotificationSettingsChanged) {
            onEvent((TrackRecordingUpdateEvent.VoiceNotificationSettingsChanged) object);
        } else if (object instanceof TrackRecordingUpdateEvent.MapWrapperWasSwitched) {
            onEvent((TrackRecordingUpdateEvent.MapWrapperWasSwitched) object);
        }
    }

    /**
     * Handles the notification buttons' service intents. Intents with no action, including a null
     * intent after a sticky restart and the activity-recognition PendingIntent built in onCreate,
     * fall through without effect.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.velsarel.android.app.gpxviewer.pro.ACTION_START_PAUSE":
                        // The status before toggling is captured so receivers can tell a fresh
                        // start from a resume or pause. The export file is fetched only when
                        // starting from STOPPED. This service also receives the posted StartPause
                        // and applies it in startPauseRecording.
                        final TrackRecordingStatus lastTrackRecordingStatus = TrackRecordingState.getInstance().mStatus;
                        TracksFile tracksFile = null;
                        if (lastTrackRecordingStatus == TrackRecordingStatus.STOPPED) {
                            tracksFile = TrackRecordingState.getInstance().getExportTracksFile();
                        }
                        TrackRecordingState.getInstance().startPauseTrackRecording(this, null);
                        ((MainApplication) getApplication()).getRxBus().post(new TrackRecordingCommandEvent.StartPause(lastTrackRecordingStatus, tracksFile));
                        break;
                    case "com.velsarel.android.app.gpxviewer.pro.ACTION_STOP":
                        // Close the notification panel on Android 11 and lower
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        }

                        // MainActivity is brought forward, without a new instance thanks to
                        // REORDER_TO_FRONT, because the stop question or the stop result is
                        // handled there.
                        Intent mainActivityIntent = new Intent(this, MainActivity.class);
                        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(mainActivityIntent);

                        if (AppSettings.getInstance().mTrackRecordingShowStopConfirmation) {
                            ((MainApplication) getApplication()).getRxBus().postSticky(new TrackRecordingCommandEvent.StopQuestion(true));
                        } else {
                            // The status is captured before stopping so the Stop event carries
                            // what was stopped. This service receives that event too, tears down
                            // in stopRecording and then calls stopSelf.
                            final TrackRecordingStatus statusBeforeStop = TrackRecordingState.getInstance().mStatus;
                            TrackRecordingState.getInstance().stopTrackRecording(this);
                            ((MainApplication) getApplication()).getRxBus().postSticky(new TrackRecordingCommandEvent.Stop(statusBeforeStop, true));
                        }
                        break;
                    case "com.velsarel.android.app.gpxviewer.pro.ACTION_WAYPOINT":
                        if (mLocation != null) {
                            // Close the notification panel on Android 11 and lower
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                            }

                            // Opens the app so the waypoint dialog raised by WaypointApp can be
                            // shown, using the latest known location.
                            Intent waypointMainActivityIntent = new Intent(this, MainActivity.class);
                            waypointMainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(waypointMainActivityIntent);

                            ((MainApplication) getApplication()).getRxBus().postSticky(new TrackRecordingCommandEvent.WaypointApp(mLocation));
                        }
                        break;
                }
            }
        }
    }

    /**
     * Used on every start or resume and whenever a provider change is requested, so a changed
     * Kalman or interval setting in the profile takes effect.
     */
    private void reconnectLocationProvider() {
        disconnectLocationProvider();
        connectLocationProvider();
    }

    /**
     * cancelAll removes every notification posted by the app, not only the one with
     * NOTIFICATION_ID.
     */
    private void removeNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * In Kalman mode, profile values go into the library Settings, with the distance truncated to
     * int and the time interval passed twice. The shared Kalman service is then reset and started
     * through an asynchronous helper callback, and its results return through locationChanged
     * because onCreate registered this service. The fused path does nothing unless a client exists
     * and fine-location permission is granted.
     */
    private void requestLocationUpdates() {
        if (mKalmanFilter) {
            Settings settings = new Settings(
                    Utils.ACCELEROMETER_DEFAULT_DEVIATION,
                    (int) AppSettings.getInstance().getUsedTrackRecordingProfile().mDistanceInterval,
                    AppSettings.getInstance().getUsedTrackRecordingProfile().mTimeInterval,
                    AppSettings.getInstance().getUsedTrackRecordingProfile().mTimeInterval,
                    6,
                    2,
                    10.0,
                    null,
                    false,
                    AppSettings.getInstance().getUsedTrackRecordingProfile().mKalmanFilterLocationProvider == KalmanFilterLocationProvider.GPS,
                    true,
                    1.0,
                    1.0,
                    AppSettings.getInstance().getUsedTrackRecordingProfile().getKalmanFilterLocationProvider());

            ServicesHelper.getLocationService(this, new SimpleTempCallback<KalmanLocationService>() {
                @Override
                public void onCall(KalmanLocationService param) {
                    param.reset(settings);
                    param.start();
                }
            });
        } else {
            if (mFusedLocationClient != null && RequestPermissionsWrapper.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // The interval, minimum interval and maximum delay are all set to the profile's
                // time interval, so updates come neither faster than that interval nor held back
                // in batches longer than it. The minimum distance drops updates closer than the
                // profile's distance interval.
                LocationRequest locationRequest = (new LocationRequest.Builder(AppSettings.getInstance().getUsedTrackRecordingProfile().getGoogleBatteryConsumption(), AppSettings.getInstance().getUsedTrackRecordingProfile().mTimeInterval))
                        .setWaitForAccurateLocation(true)
                        .setMinUpdateIntervalMillis(AppSettings.getInstance().getUsedTrackRecordingProfile().mTimeInterval)
                        .setMaxUpdateDelayMillis(AppSettings.getInstance().getUsedTrackRecordingProfile().mTimeInterval)
                        .setMinUpdateDistanceMeters(AppSettings.getInstance().getUsedTrackRecordingProfile().mDistanceInterval)
                        .build();
                mFusedLocationClient.requestLocationUpdates(locationRequest, mGoogleLocationCallback, null);
            }
        }
    }

    /**
     * Same idempotent timer pattern as checkLastTrackPointTimeStart, at a 60-second period.
     */
    private void saveTrackRecordingStateStart() {
        if ((mSaveTrackRecordingStateTaskTimer == null) && (mSaveTrackRecordingStateTask == null)) {
            mSaveTrackRecordingStateTaskTimer = new Timer();
            mSaveTrackRecordingStateTask = new SaveTrackRecordingStateTask();
            mSaveTrackRecordingStateTaskTimer.schedule(mSaveTrackRecordingStateTask, SAVE_TRACK_RECORDING_STATE_PERIOD, SAVE_TRACK_RECORDING_STATE_PERIOD);
        }
    }

    private void saveTrackRecordingStateStop() {
        if (mSaveTrackRecordingStateTask != null) {
            mSaveTrackRecordingStateTask.cancel();
            mSaveTrackRecordingStateTask = null;
        }
        if (mSaveTrackRecordingStateTaskTimer != null) {
            mSaveTrackRecordingStateTaskTimer.cancel();
            mSaveTrackRecordingStateTaskTimer.purge();
            mSaveTrackRecordingStateTaskTimer = null;
        }
    }

    /**
     * Synchronized with updateStatsNotification because the stats timer thread can call either
     * method. On Android 13+ without the notification permission nothing is built and
     * startForeground is not called. The builder is created once and reused, while its buttons are
     * rebuilt on each call so the Start/Pause label follows the current status.
     */
    private synchronized void showNotification() {
        // Android 13+ needs the POST_NOTIFICATIONS permission
        boolean canShowNotification = true;
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)) {
            canShowNotification = RequestPermissionsWrapper.checkPermission(this, Manifest.permission.POST_NOTIFICATIONS);
        }
        if (canShowNotification) {
            // Intents: notification action buttons
            Intent startPauseIntent = new Intent(this, TrackRecordingService.class);
            startPauseIntent.setAction("com.velsarel.android.app.gpxviewer.pro.ACTION_START_PAUSE");
            // All three service PendingIntents use request code 0 but stay distinct, because the
            // intent action is part of PendingIntent matching.
            PendingIntent startPausePendingIntent = PendingIntent.getService(this, 0, startPauseIntent, PendingIntent.FLAG_IMMUTABLE);

            Intent stopIntent = new Intent(this, TrackRecordingService.class);
            stopIntent.setAction("com.velsarel.android.app.gpxviewer.pro.ACTION_STOP");
            PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE);

            Intent waypointIntent = new Intent(this, TrackRecordingService.class);
            waypointIntent.setAction("com.velsarel.android.app.gpxviewer.pro.ACTION_WAYPOINT");
            PendingIntent waypointPendingIntent = PendingIntent.getService(this, 0, waypointIntent, PendingIntent.FLAG_IMMUTABLE);

            // Intent: notification bar
            Intent mainActivityIntent = new Intent(this, MainActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addNextIntent(mainActivityIntent);
            // Android 12+ requires an explicit mutability flag on every PendingIntent;
            // FLAG_IMMUTABLE satisfies that.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Locale locale = AppSettings.getInstance().getLocale();
            String actionStartPauseString;
            if (mNotificationCompatBuilder == null) {
                mNotificationCompatBuilder = new NotificationCompat.Builder(getApplicationContext(), "track_recording_channel")
                        .setColor(ContextCompat.getColor(this, R.color.notification_track_recording_darktheme))
                        .setSmallIcon(R.drawable.track_recording_start_bw_small)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setOngoing(true)
                        .setContentIntent(pendingIntent);
            }

            // mActions is the builder's public action list. Clearing it first stops buttons from
            // piling up across repeated calls.
            mNotificationCompatBuilder.mActions.clear();

            if (AppSettings.getInstance().mTrackRecordingShowNotificationButtons) {
                actionStartPauseString = TrackRecordingState.getInstance().mStatus == TrackRecordingStatus.STARTED ?
                        AppSettings.getStringForLocale(this, R.string.notification_track_recording_pause, locale) :
                        AppSettings.getStringForLocale(this, R.string.notification_track_recording_start, locale);
                mNotificationCompatBuilder.addAction(new NotificationCompat.Action.Builder(0, actionStartPauseString, startPausePendingIntent).build());
                mNotificationCompatBuilder.addAction(new NotificationCompat.Action.Builder(0, AppSettings.getStringForLocale(this, R.string.notification_track_recording_stop, locale), stopPendingIntent).build());
                mNotificationCompatBuilder.addAction(new NotificationCompat.Action.Builder(0, AppSettings.getStringForLocale(this, R.string.notification_track_recording_waypoint, locale), waypointPendingIntent).build());
            }

            // The notification timestamp is reset to now on each showNotification call, but not on
            // the timer's text-only refreshes.
            mNotificationCompatBuilder.setWhen(System.currentTimeMillis());

            // The result is null when the profile or recorded track is missing or building failed;
            // startForeground is then skipped for this call.
            final Notification notification = updateStatsNotification();
            if (notification != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    startForeground(NOTIFICATION_ID, notification);
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
            }
        }
    }

    /**
     * Uses the client and PendingIntent from onCreate, at the profile's time interval. Results are
     * delivered to this service as an intent with no action, which handleIntent ignores. Success
     * and failure callbacks are empty, so a failed request goes unnoticed.
     */
    private void startActivityRecognitionUpdates() {
        Task<Void> task = mActivityRecognitionClient.requestActivityUpdates(AppSettings.getInstance().getUsedTrackRecordingProfile().mTimeInterval, mActivityRecognitionPendingIntent);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {

            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {

            }
        });
    }

    /**
     * Any existing alarm is cancelled first so at most one alarm from this service is pending. The
     * repetition itself comes from scheduleLocationAlarmManagerUpdate being called again after
     * each wake-up.
     */
    private void startLocationAlarmManagerUpdates() {
        if (mAlarmManager != null) {
            stopLocationAlarmManagerUpdates();
        }

        mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        Intent locationAlarmIntent = new Intent(this, LocationAlarmReceiver.class);
        mLocationAlarmPendingIntent = PendingIntent.getBroadcast(this, 0, locationAlarmIntent, PendingIntent.FLAG_IMMUTABLE);

        scheduleLocationAlarmManagerUpdate();
    }

    /**
     * Runs after TrackRecordingState has already been toggled and applies its new status to this
     * service. The notification is shown first so the service is in the foreground before location
     * work starts.
     */
    private void startPauseRecording() {
        final TrackRecordingProfile trackRecordingProfile = AppSettings.getInstance().getUsedTrackRecordingProfile();

        showNotification();

        // An immediate point from the last known location is tried only when segment splitting is
        // off, fine location is granted and neither the current connection nor the profile uses
        // Kalman. This runs on both start and pause; whether the point is kept is decided by
        // TrackRecordingState.addTrackPoint.
        if (trackRecordingProfile != null && !trackRecordingProfile.mAddSegmentWhenLostSignal) {
            if (RequestPermissionsWrapper.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (!mKalmanFilter && !trackRecordingProfile.mKalmanFilter) {
                    final FusedLocationProviderClient fusedLocationClient = mFusedLocationClient != null ? mFusedLocationClient : LocationServices.getFusedLocationProviderClient(this);
                    // getLastLocation returns a Task. A failed task makes getResult throw, which
                    // is swallowed; a null or invalid location is then filtered by
                    // isLocationValid.
                    if (fusedLocationClient.getLastLocation() != null) {
                        fusedLocationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                            @Override
                            public void onComplete(@NonNull Task<Location> task) {
                                Location location = null;
                                try {
                                    location = task.getResult();
                                } catch (Exception ignored) {

                                }
                                if (Util.isLocationValid(location)) {
                                    addTrackPoint(location, trackRecordingProfile, true);
                                }
                            }
                        });
                    }
                }
            }
        }

        // Start or resume: the timers, keep-GPS alarm, TTS, save timer and activity recognition
        // start first, then the provider reconnects with the current profile, and finally the
        // local status is recorded.
        if (TrackRecordingState.getInstance().mStatus == TrackRecordingStatus.STARTED) {
            // Start Track Recording
            if (trackRecordingProfile != null && trackRecordingProfile.mAddSegmentWhenLostSignal) {
                checkLastTrackPointTimeStart();
            }

            if (AppSettings.getInstance().mTrackRecordingShowNotificationStats) {
                updateStatsNotificationStart();
            }

            if (trackRecordingProfile != null && trackRecordingProfile.mTrackRecordingVoiceNotification.mTrackRecordingVoiceNotificationType == TrackRecordingVoiceNotificationType.TIME) {
                voiceNotificationStart();
            }

            if (trackRecordingProfile != null && trackRecordingProfile.mKeepGPSOn) {
                startLocationAlarmManagerUpdates();
            }

            mTTSWrapper.init(this);

            saveTrackRecordingStateStart();

            startActivityRecognitionUpdates();

            reconnectLocationProvider();

            mTrackRecordingStatus = TrackRecordingStatus.STARTED;
        } else if (TrackRecordingState.getInstance().mStatus == TrackRecordingStatus.PAUSED) {
            // Pause Track Recording
            if (trackRecordingProfile != null && trackRecordingProfile.mAddSegmentWhenLostSignal) {
                // Pause stops the gap check, stats refresh, voice, activity recognition and alarm,
                // but keeps the provider connected and the save timer running. Locations still
                // reach onLocationChanged and update mLocation, but no points are added while the
                // status is not STARTED.
                checkLastTrackPointTimeStop();
            }

            if (AppSettings.getInstance().mTrackRecordingShowNotificationStats) {
                updateStatsNotificationStop();
            }

            if (trackRecordingProfile != null && trackRecordingProfile.mTrackRecordingVoiceNotification.mTrackRecordingVoiceNotificationType == TrackRecordingVoiceNotificationType.TIME) {
                voiceNotificationStop();
            }

            mTTSWrapper.deinit();

            stopActivityRecognitionUpdates();

            stopLocationAlarmManagerUpdates();

            mTrackRecordingStatus = TrackRecordingStatus.PAUSED;
        }
    }

    /**
     * Counterpart of startActivityRecognitionUpdates, using the same PendingIntent; failures are
     * ignored.
     */
    private void stopActivityRecognitionUpdates() {
        Task<Void> task = mActivityRecognitionClient.removeActivityUpdates(mActivityRecognitionPendingIntent);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {

            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {

            }
        });
    }

    /**
     * Nulling mAlarmManager also makes scheduleLocationAlarmManagerUpdate do nothing, which ends
     * the alarm chain continued in onEvent(LocationAlarmUpdate).
     */
    private void stopLocationAlarmManagerUpdates() {
        if (mAlarmManager != null) {
            mAlarmManager.cancel(mLocationAlarmPendingIntent);
        }

        mAlarmManager = null;
        mLocationAlarmPendingIntent = null;
    }

    /**
     * In fused mode, the one-shot alarm callbacks are removed as well as the main callback.
     * Without fine-location permission nothing is removed and the list is left as it is.
     */
    private void stopLocationUpdates() {
        if (mKalmanFilter) {
            ServicesHelper.getLocationService(this, new SimpleTempCallback<KalmanLocationService>() {
                @Override
                public void onCall(KalmanLocationService param) {
                    param.stop();
                }
            });
        } else {
            if (mFusedLocationClient != null && RequestPermissionsWrapper.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                mFusedLocationClient.removeLocationUpdates(mGoogleLocationCallback);

                for (GoogleLocationCallback callback : mLocationAlarmGoogleLocationCallbacks) {
                    mFusedLocationClient.removeLocationUpdates(callback);
                }
                mLocationAlarmGoogleLocationCallbacks.clear();
            }
        }
    }

    /**
     * Mirror of the start branch plus full teardown. The notification is removed first, then the
     * timers, TTS, save timer, activity recognition, alarm and provider are stopped. The local
     * status ends as STOPPED, so a later onStartCommand can tell the service apart from the shared
     * state.
     */
    private void stopRecording() {
        removeNotification();

        final TrackRecordingProfile trackRecordingProfile = AppSettings.getInstance().getUsedTrackRecordingProfile();
        if (trackRecordingProfile != null && trackRecordingProfile.mAddSegmentWhenLostSignal) {
            checkLastTrackPointTimeStop();
        }

        if (AppSettings.getInstance().mTrackRecordingShowNotificationStats) {
            updateStatsNotificationStop();
        }

        if (trackRecordingProfile != null && trackRecordingProfile.mTrackRecordingVoiceNotification.mTrackRecordingVoiceNotificationType == TrackRecordingVoiceNotificationType.TIME) {
            voiceNotificationStop();
        }

        mTTSWrapper.deinit();

        saveTrackRecordingStateStop();

        stopActivityRecognitionUpdates();

        stopLocationAlarmManagerUpdates();

        disconnectLocationProvider();

        mTrackRecordingStatus = TrackRecordingStatus.STOPPED;
    }

    /**
     * Called from both onCreate and each onStartCommand. The size check stops a second set of
     * subscriptions being added. unsubscribeRxBus uses clear rather than dispose, which keeps the
     * container usable for a later subscribe.
     */
    private void subscribeRxBus() {
        if (mCompositeDisposable.size() == 0) {
            mCompositeDisposable.add(((MainApplication)getApplication()).getRxBus().asObservable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o) {
                            handleEventRxBus(o);
                        }
                    }));

            mCompositeDisposable.add(((MainApplication)getApplication()).getRxBus().asStickyObservable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o) {
                            handleEventRxBus(o);
                        }
                    }));
        }
    }

    private void unsubscribeRxBus() {
        mCompositeDisposable.clear();
    }

    /**
     * Returns the built notification for startForeground, or null when the builder, profile or
     * track is missing or building fails. notify reuses NOTIFICATION_ID, so it replaces the
     * foreground notification's content instead of adding a new one.
     */
    private synchronized Notification updateStatsNotification() {
        if (mNotificationCompatBuilder == null) {
            return null;
        }

        final TrackRecordingProfile trackRecordingProfile = AppSettings.getInstance().getUsedTrackRecordingProfile();
        final Track recordedTrack = TrackRecordingState.getInstance().getRecordedTrack();
        if (trackRecordingProfile == null || recordedTrack == null) {
            return null;
        }

        Locale locale = AppSettings.getInstance().getLocale();

        String titleString;
        String descString;

        // With stats on, the title carries the profile's name and stats and the text shows
        // duration, length and waypoint count. Otherwise only the track name is shown.
        if (AppSettings.getInstance().mTrackRecordingShowNotificationStats) {
            titleString = String.format(AppSettings.getStringForLocale(this, R.string.notification_track_recording_title, locale), trackRecordingProfile.getNameAndStats(this, false));
            descString = String.format(AppSettings.getStringForLocale(this, R.string.notification_track_recording_desc, locale), Unit.formatDuration(TrackRecordingState.getInstance().getTrackRecordingDuration(), true, false), recordedTrack.formatLength(true), Text.formatWaypointsCount(this, TrackRecordingState.getInstance().getRecordedTrackWaypointsCount()));
        } else {
            titleString = AppSettings.getStringForLocale(this, R.string.notification_track_recording_title_no_stats, locale);
            descString = String.format(AppSettings.getStringForLocale(this, R.string.notification_track_recording_desc_no_stats, locale), recordedTrack.mName);
        }

        mNotificationCompatBuilder.setContentTitle(titleString);
        mNotificationCompatBuilder.setContentText(descString);

        Notification notification = null;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            try {
                notification = mNotificationCompatBuilder.build();
                notificationManager.notify(NOTIFICATION_ID, notification);
            } catch (Exception ignored) {

            }
        }
        return notification;
    }
    
    /**
     * Idempotent start of the 500 ms stats refresh, following the same null-check pattern as the
     * other timers.
     */
    private void updateStatsNotificationStart() {
        if ((mUpdateStatsNotificationTaskTimer == null) && (mUpdateStatsNotificationTask == null)) {
            mUpdateStatsNotificationTaskTimer = new Timer();
            mUpdateStatsNotificationTask = new UpdateStatsNotificationTask();
            mUpdateStatsNotificationTaskTimer.schedule(mUpdateStatsNotificationTask, UPDATE_STATS_NOTIFICATION_PERIOD, UPDATE_STATS_NOTIFICATION_PERIOD);
        }
    }

    private void updateStatsNotificationStop() {
        if (mUpdateStatsNotificationTask != null) {
            mUpdateStatsNotificationTask.cancel();
            mUpdateStatsNotificationTask = null;
        }
        if (mUpdateStatsNotificationTaskTimer != null) {
            mUpdateStatsNotificationTaskTimer.cancel();
            mUpdateStatsNotificationTaskTimer.purge();
            mUpdateStatsNotificationTaskTimer = null;
        }
    }

    /**
     * Idempotent start of the 500 ms voice check. It is only started for TIME announcements,
     * because DISTANCE announcements run per point.
     */
    private void voiceNotificationStart() {
        if ((mVoiceNotificationTaskTimer == null) && (mVoiceNotificationTask == null)) {
            mVoiceNotificationTaskTimer = new Timer();
            mVoiceNotificationTask = new VoiceNotificationTask();
            mVoiceNotificationTaskTimer.schedule(mVoiceNotificationTask, VOICE_NOTIFICATION_PERIOD, VOICE_NOTIFICATION_PERIOD);
        }
    }

    private void voiceNotificationStop() {
        if (mVoiceNotificationTask != null) {
            mVoiceNotificationTask.cancel();
            mVoiceNotificationTask = null;
        }
        if (mVoiceNotificationTaskTimer != null) {
            mVoiceNotificationTaskTimer.cancel();
            mVoiceNotificationTaskTimer.purge();
            mVoiceNotificationTaskTimer = null;
        }
    }

    /**
     * Receives Kalman-service results and drops any older than twice the profile's time interval,
     * or 60 seconds with no profile. Example: with a 5000 ms interval, a location stamped 9 s ago
     * passes and one stamped 12 s ago is dropped. Both times are read as epoch milliseconds, so a
     * device clock that is off can reject valid results.
     */
    @Override
    public void locationChanged(Location location) {
        long currentLocationTimeDiffInMs = System.currentTimeMillis() - location.getTime();
        int maxLocationTimeDiffInMs = 60000; // 1 minute
        TrackRecordingProfile trackRecordingProfile = AppSettings.getInstance().getUsedTrackRecordingProfile();
        if (trackRecordingProfile != null) {
            maxLocationTimeDiffInMs = 2 * trackRecordingProfile.mTimeInterval;
        }
        if (currentLocationTimeDiffInMs < maxLocationTimeDiffInMs) {
            onLocationChanged(location);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Sets up what lives as long as the service: bus subscriptions, the activity-recognition
     * client and its PendingIntent, registration with the Kalman service, and the barometer and
     * step-counter listeners, which stay active even while recording is stopped or paused. Finally
     * it marks the service as running in the shared state.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        subscribeRxBus();

        mActivityRecognitionClient = ActivityRecognition.getClient(this);

        Intent intent = new Intent(getApplicationContext(), TrackRecordingService.class);
        // The intent targets this service with no action, so results it delivers pass through
        // handleIntent without effect.
        mActivityRecognitionPendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        ServicesHelper.getLocationService(this, new SimpleTempCallback<KalmanLocationService>() {
            @Override
            public void onCall(KalmanLocationService param) {
                param.addInterface(TrackRecordingService.this);
            }
        });

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            mSensorPressure = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            mSensorStepCounter = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

            if (mSensorPressure != null) {
                mPressureSensorEventListener = new SensorEventListener() {
                    @Override
                    public void onAccuracyChanged(Sensor sensor, int accuracy) {

                    }

                    @Override
                    public void onSensorChanged(SensorEvent event) {
                        if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
                            // For TYPE_PRESSURE, values[0] is atmospheric pressure in hPa, the
                            // unit SensorManager.getAltitude expects.
                            mLastPressure = event.values[0];
                        }
                    }
                };

                mSensorManager.registerListener(mPressureSensorEventListener, mSensorPressure, SensorManager.SENSOR_DELAY_NORMAL);
            }

            if (mSensorStepCounter != null) {
                mStepCounterSensorEventListener = new SensorEventListener() {
                    // The step counter reports a running total since boot, so steps are added as
                    // differences between readings. The first reading only sets the baseline
                    // because mLastStepCount is 0. Example: 1200 then 1215 adds 15. The baseline
                    // moves even when paused, so steps taken during a pause are not added later.
                    private int mLastStepCount = 0;

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int accuracy) {

                    }

                    @Override
                    public void onSensorChanged(SensorEvent event) {
                        if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
                            int currentStepCount = (int) event.values[0];
                            TrackRecordingProfile trackRecordingProfile = AppSettings.getInstance().getUsedTrackRecordingProfile();
                            if (trackRecordingProfile != null && trackRecordingProfile.mCountSteps && mLastStepCount > 0 && TrackRecordingState.getInstance().mStatus == TrackRecordingStatus.STARTED) {
                                TrackRecordingState.getInstance().addStepCount(TrackRecordingService.this, currentStepCount - mLastStepCount);
                            }
                            mLastStepCount = currentStepCount;
                        }
                    }
                };

                mSensorManager.registerListener(mStepCounterSensorEventListener, mSensorStepCounter, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }

        TrackRecordingState.getInstance().mTrackRecordingServiceRunning = true;
    }

    /**
     * Releases what onCreate set up, along with any alarm, provider connection and timers still
     * running. The shared TrackRecordingState is destroyed only when MainActivity is not running
     * either, since both share it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        unsubscribeRxBus();

        if (mSensorManager != null) {
            if (mSensorPressure != null) {
                mSensorManager.unregisterListener(mPressureSensorEventListener);
            }

            if (mSensorStepCounter != null) {
                mSensorManager.unregisterListener(mStepCounterSensorEventListener);
            }
        }

        // Also called when recording was never started; the removal task then just completes or
        // fails, and its callbacks ignore either outcome.
        stopActivityRecognitionUpdates();

        stopLocationAlarmManagerUpdates();

        disconnectLocationProvider();

        ServicesHelper.getLocationService(this, new SimpleTempCallback<KalmanLocationService>() {
            @Override
            public void onCall(KalmanLocationService param) {
                param.removeInterface(TrackRecordingService.this);
            }
        });

        // Timers are stopped only when still running, for example if the service is destroyed
        // without a Stop event.
        if (mCheckLastTrackPointTimeTask != null) {
            checkLastTrackPointTimeStop();
        }
        if (mUpdateStatsNotificationTask != null) {
            updateStatsNotificationStop();
        }
        if (mVoiceNotificationTask != null) {
            voiceNotificationStop();
        }

        if (mSaveTrackRecordingStateTask != null) {
            saveTrackRecordingStateStop();
        }

        TrackRecordingState.getInstance().mTrackRecordingServiceRunning = false;

        if (!TrackRecordingState.getInstance().mMainActivityRunning) {
            TrackRecordingState.destroyInstance();
        }
    }

    /**
     * Answers a waypoint request with the latest location, if it is valid, so the app can open its
     * waypoint dialog.
     */
    public void onEvent(TrackRecordingCommandEvent.AddWaypointRequestService event) {
        if (Util.isLocationValid(mLocation)) {
            ((MainApplication) getApplication()).getRxBus().postSticky(new TrackRecordingCommandEvent.WaypointApp(mLocation));
        }
    }

    /**
     * After the waypoint is added, its location is also stored as a track point while recording is
     * STARTED and segment splitting is off, so the track passes through the waypoint.
     * RecordedTrack is posted whenever the waypoint was accepted, even while paused.
     */
    public void onEvent(TrackRecordingCommandEvent.AddWaypointService event) {
        if (TrackRecordingState.getInstance().addWaypoint(event.mWaypoint)) {
            if (TrackRecordingState.getInstance().mStatus == TrackRecordingStatus.STARTED) {
                final TrackRecordingProfile trackRecordingProfile = AppSettings.getInstance().getUsedTrackRecordingProfile();
                if (trackRecordingProfile != null) {
                    if (!trackRecordingProfile.mAddSegmentWhenLostSignal) {
                        if (Util.isLocationValid(event.mLocation)) {
                            addTrackPoint(event.mLocation, trackRecordingProfile, true);
                        }
                    }
                }
            }
            ((MainApplication) getApplication()).getRxBus().post(new TrackRecordingUpdateEvent.RecordedTrack());
        }
    }

    /**
     * On each alarm wake-up while STARTED, makes a one-shot request at 200 ms and 1 m to force a
     * fresh location. The callback feeds onLocationChanged and, 50 ms later, removes every
     * one-shot callback still registered. The alarm is rescheduled whatever the status, until
     * stopLocationAlarmManagerUpdates clears mAlarmManager.
     */
    public void onEvent(TrackRecordingCommandEvent.LocationAlarmUpdate event) {
        if (TrackRecordingState.getInstance().mStatus == TrackRecordingStatus.STARTED) {
            if (RequestPermissionsWrapper.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (mFusedLocationClient != null) {
                    LocationRequest locationRequest = (new LocationRequest.Builder(AppSettings.getInstance().getUsedTrackRecordingProfile().getGoogleBatteryConsumption(), (long) 200))
                            .setWaitForAccurateLocation(true)
                            .setMinUpdateIntervalMillis(200)
                            .setMaxUpdateDelayMillis(200)
                            .setMinUpdateDistanceMeters(1)
                            .build();

                    GoogleLocationCallback googleLocationCallback = new GoogleLocationCallback() {
                        @Override
                        public void onLocationResult(@NonNull LocationResult result) {
                            TrackRecordingService.this.onLocationChanged(result.getLastLocation());
                            // new Handler() binds to the looper of the thread running this
                            // callback, so the cleanup runs on that same thread.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Remove one-time update requests
                                    if (mFusedLocationClient != null) {
                                        for (GoogleLocationCallback callback : mLocationAlarmGoogleLocationCallbacks) {
                                            mFusedLocationClient.removeLocationUpdates(callback);
                                        }
                                    }
                                    mLocationAlarmGoogleLocationCallbacks.clear();
                                }
                            }, 50);
                        }
                    };

                    mLocationAlarmGoogleLocationCallbacks.add(googleLocationCallback);

                    mFusedLocationClient.requestLocationUpdates(locationRequest, googleLocationCallback, null);
                }
            }
        }

        // setAndAllowWhileIdle fires only once, so scheduling again here is what makes the alarm
        // repeat.
        scheduleLocationAlarmManagerUpdate();
    }

    public void onEvent(TrackRecordingCommandEvent.ReconnectLocationProviderService event) {
        reconnectLocationProvider();
    }

    /**
     * The sender has already toggled TrackRecordingState; this handler applies the change to the
     * service and then asks the UI to refresh.
     */
    public void onEvent(TrackRecordingCommandEvent.StartPause event) {
        ((MainApplication) getApplication()).getRxBus().removeStickyEvent();
        startPauseRecording();
        ((MainApplication)getApplication()).getRxBus().post(new TrackRecordingUpdateEvent.AppUI());
    }

    /**
     * stopSelf comes after teardown and the UI event; onDestroy then releases what remains from
     * onCreate.
     */
    public void onEvent(TrackRecordingCommandEvent.Stop event) {
        stopRecording();
        ((MainApplication)getApplication()).getRxBus().post(new TrackRecordingUpdateEvent.AppUI());
        stopSelf();
    }

    /**
     * The timer is restarted to follow the changed setting. Stopping first is required because the
     * start method does nothing while a timer exists.
     */
    public void onEvent(TrackRecordingUpdateEvent.AddSegmentWhenLostSignalSettingsChanged event) {
        if (TrackRecordingState.getInstance().mStatus != TrackRecordingStatus.STOPPED) {
            final TrackRecordingProfile trackRecordingProfile = AppSettings.getInstance().getUsedTrackRecordingProfile();
            checkLastTrackPointTimeStop();
            if (trackRecordingProfile != null && trackRecordingProfile.mAddSegmentWhenLostSignal) {
                checkLastTrackPointTimeStart();
            }
        }
    }

    /**
     * Handled only so the event is consumed; there is nothing to do.
     */
    public void onEvent(TrackRecordingUpdateEvent.MapWrapperWasSwitched event) {

    }

    /**
     * Rebuilds the notification, for example to add or drop the buttons, then restarts the stats
     * timer only if stats are still enabled.
     */
    public void onEvent(TrackRecordingUpdateEvent.NotificationSettingsChanged event) {
        if (TrackRecordingState.getInstance().mStatus != TrackRecordingStatus.STOPPED) {
            showNotification();

            updateStatsNotificationStop();

            if (AppSettings.getInstance().mTrackRecordingShowNotificationStats) {
                updateStatsNotificationStart();
            }
        }
    }

    /**
     * Refreshes the notification whenever recording is not stopped, for example after a status or
     * language change.
     */
    public void onEvent(TrackRecordingUpdateEvent.NotificationUI event) {
        if (TrackRecordingState.getInstance().mStatus != TrackRecordingStatus.STOPPED) {
            showNotification();
        }
    }

    /**
     * Restarts the voice timer only for TIME mode; DISTANCE mode needs no timer because it is
     * checked per point.
     */
    public void onEvent(TrackRecordingUpdateEvent.VoiceNotificationSettingsChanged event) {
        if (TrackRecordingState.getInstance().mStatus != TrackRecordingStatus.STOPPED) {
            final TrackRecordingProfile trackRecordingProfile = AppSettings.getInstance().getUsedTrackRecordingProfile();

            voiceNotificationStop();

            if (trackRecordingProfile != null && trackRecordingProfile.mTrackRecordingVoiceNotification.mTrackRecordingVoiceNotificationType == TrackRecordingVoiceNotificationType.TIME) {
                voiceNotificationStart();
            }
        }
    }

    /**
     * Every location becomes mLocation before filtering. A point is added only while STARTED, for
     * a valid location whose accuracy is 0 (treated as unreported) or within the profile's limit,
     * and when moving is required, only with a reported speed above the threshold. Example: a
     * limit of 20 m drops accuracy 35 m; a threshold of 0.5 m/s drops a speed of 0.3 m/s or a
     * location with no speed.
     */
    public void onLocationChanged(Location location) {
        mLocation = location;
        TrackRecordingProfile trackRecordingProfile = AppSettings.getInstance().getUsedTrackRecordingProfile();
        if (trackRecordingProfile != null) {
            if (TrackRecordingState.getInstance().mStatus == TrackRecordingStatus.STARTED) {
                if (Util.isLocationValid(mLocation)) {
                    if ((mLocation.getAccuracy() == 0) || (mLocation.getAccuracy() <= trackRecordingProfile.mRequiredAccuracy)) {
                        if ((!trackRecordingProfile.mRecordOnlyWhenMoving) || (mLocation.hasSpeed() && (mLocation.getSpeed() > trackRecordingProfile.mSpeedThreshold))) {
                            addTrackPoint(location, trackRecordingProfile);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only asks the JVM for a garbage collection; no caches are released here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }

    /**
     * START_STICKY asks the system to restart the service after it is killed, with a null intent
     * that handleIntent ignores. If the shared state is not STOPPED, the notification is shown
     * again, and startPauseRecording brings this instance's timers and providers in line when its
     * local status differs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        subscribeRxBus();

        handleIntent(intent);

        if (TrackRecordingState.getInstance().mStatus != TrackRecordingStatus.STOPPED) {
            showNotification();

            if (TrackRecordingState.getInstance().mStatus != mTrackRecordingStatus) {
                startPauseRecording();
            }
        }

        return START_STICKY;
    }

    /**
     * Schedules the next keep-GPS wake-up half a profile interval ahead. Example: a 10000 ms
     * interval schedules it 5000 ms later. RTC_WAKEUP wakes the device, and setAndAllowWhileIdle
     * also fires in idle mode, though the system may delay it there. Nothing happens unless
     * startLocationAlarmManagerUpdates has set mAlarmManager.
     */
    public void scheduleLocationAlarmManagerUpdate() {
        if (mAlarmManager != null) {
            int alarmManagerUpdatePeriod = ALARM_MANAGER_UPDATE_PERIOD;
            TrackRecordingProfile trackRecordingProfile = AppSettings.getInstance().getUsedTrackRecordingProfile();
            if (trackRecordingProfile != null) {
                alarmManagerUpdatePeriod = trackRecordingProfile.mTimeInterval / 2;
            }
            mAlarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + alarmManagerUpdatePeriod, mLocationAlarmPendingIntent);
        }
    }
}
