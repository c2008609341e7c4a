/*
 * Holds the settings of one track recording profile and turns them into localized display text,
 * Google Play services and Kalman filter values, and auto-export file paths. The three
 * constructors all end in the full one: the first builds a built-in profile whose name index also
 * serves as its id, and the second builds a user profile named by a plain string. Display getters
 * read resource string arrays indexed by enum ordinals or by the name index, and read
 * locale-specific strings through AppSettings. Export paths combine the lazily filled default
 * export directory with a time-stamped file name and an extension chosen from the export file
 * type.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.content.Context;
import android.view.ContextThemeWrapper;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.ExportTracksFileType;
import com.velsarel.android.app.gpxviewer.enumeration.KalmanFilterLocationProvider;
import com.velsarel.android.app.gpxviewer.enumeration.TrackRecordingBatteryConsumption;
import com.velsarel.android.app.gpxviewer.enumeration.TrackRecordingVoiceNotificationType;
import com.velsarel.android.app.gpxviewer.preference.AppBaseSettings;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.Unit;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;

import mad.location.manager.lib.Services.Settings;

public class TrackRecordingProfile {

    /**
     * Groups a voice notification type with its distance and time intervals; the profile keeps one
     * instance, and getVoiceNotificationName reads only its type.
     */
    public static class TrackRecordingVoiceNotification {

        public TrackRecordingVoiceNotificationType mTrackRecordingVoiceNotificationType;
        public float mDistanceInterval;
        public int mTimeInterval;

        public TrackRecordingVoiceNotification(TrackRecordingVoiceNotificationType trackRecordingVoiceNotificationType, float distanceInterval, int timeInterval) {

            mTrackRecordingVoiceNotificationType = trackRecordingVoiceNotificationType;
            mDistanceInterval = distanceInterval;
            mTimeInterval = timeInterval;
        }
    }

    /**
     * Orders profiles by their displayed names, so built-in and custom profiles sort together by
     * their localized text; it keeps the Context to resolve resource names on each comparison.
     */
    public static class TrackRecordingProfileComparator implements Comparator<TrackRecordingProfile> {

        private Context mContext;

        public TrackRecordingProfileComparator(Context context) {
            mContext = context;
        }

        @Override
        public int compare(TrackRecordingProfile object1, TrackRecordingProfile object2) {
            // Null profiles sort after all others: a null first argument counts as greater and a
            // null second argument as smaller.
            if (object1 == null) {
                return 1;
            }
            else if (object2 == null) {
                return -1;
            }

            // String.compareTo is case-sensitive and compares UTF-16 code units, so for example
            // "Walk" sorts before "bike".
            return object1.getName(mContext).compareTo(object2.getName(mContext));
        }
    }

    /**
     * An id of -1 marks a profile that was never given one; the first constructor reuses the name
     * index as the id.
     */
    public int mId = -1;
    /**
     * A value above -1 indexes the localized profile names array; -1 means the name comes from
     * mName or from the default custom name.
     */
    public int mNameResIdx = -1;
    /**
     * An empty name makes getName fall back to resource strings, so only a non-empty value
     * overrides them.
     */
    public String mName = "";
    public float mDistanceInterval = 0;
    public int mTimeInterval = 0;
    public float mRequiredAccuracy = 0;
    public TrackRecordingBatteryConsumption mBatteryConsumption = TrackRecordingBatteryConsumption.HIGH_ACCURACY;
    /**
     * The default voice notification has type NONE, with 1000 passed as its distance interval and
     * 60 as its time interval.
     */
    public TrackRecordingVoiceNotification mTrackRecordingVoiceNotification = new TrackRecordingVoiceNotification(TrackRecordingVoiceNotificationType.NONE, 1000f, 60);
    public boolean mKeepGPSOn = true;
    public boolean mRecordOnlyWhenMoving = true;
    public boolean mCountSteps = false;
    public float mSpeedThreshold = 0.2f;
    public boolean mAddSegmentWhenLostSignal = false;
    public boolean mKalmanFilter = false;
    public KalmanFilterLocationProvider mKalmanFilterLocationProvider = KalmanFilterLocationProvider.GPS;
    public boolean mCustomColor = false;
    /**
     * Starts as the first of the default track recording colors.
     */
    public int mColor = AppBaseSettings.DEFAULT_TRACK_RECORDING_COLORS[0];
    public boolean mAutoExportSetDefaultTrackName = false;
    public boolean mAutoExportToDefaultDirectory = false;
    public ExportTracksFileType mAutoExportToDefaultDirectoryFileType = ExportTracksFileType.GPX;
    /**
     * Private so that reads go through getDefaultExportDir, which fills it lazily; an empty value
     * means it has not been set yet.
     */
    private String mDefaultExportDir = "";
    public String mDefaultExportNamePrefix;

    /***********************************************************************************************
     * Constructors
     */

    public TrackRecordingProfile(final int nameResIdx, final float distanceInterval, final int timeInterval, final float requiredAccuracy, 
            final TrackRecordingBatteryConsumption batteryConsumption, final TrackRecordingVoiceNotification trackRecordingVoiceNotification, 
            final boolean keepGPSOn, final boolean recordOnlyWhenMoving, final boolean countSteps, final float speedThreshold,
            final boolean addSegmentWhenLostSignal, final boolean kalmanFilter, 
            final KalmanFilterLocationProvider kalmanFilterLocationProvider,
            final String defaultExportNamePrefix) {
        
        // Built-in profile: the name index also becomes the id and the name stays empty, so
        // getName reads the localized names array.
        this(nameResIdx, nameResIdx, "", distanceInterval, timeInterval, requiredAccuracy, batteryConsumption,
                trackRecordingVoiceNotification, keepGPSOn, recordOnlyWhenMoving, countSteps, speedThreshold,
                addSegmentWhenLostSignal, kalmanFilter, kalmanFilterLocationProvider, defaultExportNamePrefix);
    }

    public TrackRecordingProfile(final int id, final String name, final float distanceInterval, final int timeInterval, final float requiredAccuracy,
            final TrackRecordingBatteryConsumption batteryConsumption, final TrackRecordingVoiceNotification trackRecordingVoiceNotification, 
            final boolean keepGPSOn, final boolean recordOnlyWhenMoving, final boolean countSteps, final float speedThreshold,
            final boolean addSegmentWhenLostSignal, final boolean kalmanFilter,
            final KalmanFilterLocationProvider kalmanFilterLocationProvider,
            final String defaultExportNamePrefix) {
        
        // User profile: the name index is -1, so getName returns the given name, or the default
        // custom name when that is empty.
        this(id, -1, name, distanceInterval, timeInterval, requiredAccuracy, batteryConsumption, trackRecordingVoiceNotification, 
                keepGPSOn, recordOnlyWhenMoving, countSteps, speedThreshold, addSegmentWhenLostSignal, kalmanFilter, 
                kalmanFilterLocationProvider, defaultExportNamePrefix);
    }

    /**
     * Every constructor ends here; fields not passed in, such as the color and auto-export
     * options, keep their initial values.
     */
    public TrackRecordingProfile(final int id, final int nameResIdx, final String name, final float distanceInterval, final int timeInterval, final float requiredAccuracy,
            final TrackRecordingBatteryConsumption batteryConsumption, final TrackRecordingVoiceNotification trackRecordingVoiceNotification,
            final boolean keepGPSOn, final boolean recordOnlyWhenMoving, final boolean countSteps, final float speedThreshold,
            final boolean addSegmentWhenLostSignal, final boolean kalmanFilter, final KalmanFilterLocationProvider kalmanFilterLocationProvider,
            final String defaultExportNamePrefix) {

        mId = id;
        mNameResIdx = nameResIdx;
        mName = name;
        mDistanceInterval = distanceInterval;
        mTimeInterval = timeInterval;
        mRequiredAccuracy = requiredAccuracy;
        mBatteryConsumption = batteryConsumption;
        mTrackRecordingVoiceNotification = trackRecordingVoiceNotification;
        mKeepGPSOn = keepGPSOn;
        mRecordOnlyWhenMoving = recordOnlyWhenMoving;
        mCountSteps = countSteps;
        mSpeedThreshold = speedThreshold;
        mAddSegmentWhenLostSignal = addSegmentWhenLostSignal;
        mKalmanFilter = kalmanFilter;
        mKalmanFilterLocationProvider = kalmanFilterLocationProvider;
        mDefaultExportNamePrefix = defaultExportNamePrefix;
    }

    /***********************************************************************************************
     * Public methods
     */

    public String getName(Context context) {

        // A non-empty explicit name always wins; only an empty name falls back to resources.
        if (mName.equals("")) {
            // The name index must lie within the names array for the app locale, or the lookup
            // throws.
            if (mNameResIdx > -1) {
                return AppSettings.getStringArrayForLocale(context, R.array.track_recording_profiles_names, AppSettings.getInstance().getLocale())[mNameResIdx];
            }
            else {
                return AppSettings.getStringForLocale(context, R.string.default_custom_track_recording_profile_name, AppSettings.getInstance().getLocale());
            }
        }
        else {
            return mName;
        }
    }

    /**
     * Joins the localized name and the stats text with a single space; longStats selects the long
     * or short stats template, as in getStats.
     */
    public String getNameAndStats(Context context, boolean longStats) {

        return getName(context) + " " + getStats(context, longStats);
    }

    /**
     * Fills a localized template with three values in this order: the distance interval, the time
     * interval in whole seconds, and the required accuracy, with both distances shown in the
     * current distance units.
     */
    public String getStats(Context context, boolean longStats) {

        Locale locale = AppSettings.getInstance().getLocale();
        String stats;
        if (longStats) {
            stats = AppSettings.getStringForLocale(context, R.string.track_recording_profile_stats_long, locale);
        }
        else {
            stats = AppSettings.getStringForLocale(context, R.string.track_recording_profile_stats_short, AppSettings.getInstance().getLocale());
        }

        // The time interval is held in milliseconds, and integer division drops the fraction, so
        // 5000 gives "5 s" and 1500 gives "1 s"; the seconds text uses the fixed
        // AppSettings.LOCALE rather than the user locale.
        return String.format(stats,
                Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(mDistanceInterval), mDistanceInterval, true, true),
                String.format(AppSettings.LOCALE, "%d s", (mTimeInterval / 1000)),
                Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(mRequiredAccuracy), mRequiredAccuracy, true, true));
    }

    public String getVoiceNotificationName(Context context) {

        String[] trackRecordingVoiceNotificationTypes = context.getResources().getStringArray(R.array.track_recording_voice_notification_types);
        int trackRecordingVoiceNotificationTypeIdx = mTrackRecordingVoiceNotification.mTrackRecordingVoiceNotificationType.ordinal();
        
        // The enum ordinal picks the entry, so the array must list names in enum order; an ordinal
        // past the end of the array yields an empty string instead of throwing.
        if (trackRecordingVoiceNotificationTypeIdx >= 0 && trackRecordingVoiceNotificationTypeIdx < trackRecordingVoiceNotificationTypes.length) {
            return trackRecordingVoiceNotificationTypes[trackRecordingVoiceNotificationTypeIdx];
        }

        return "";
    }

    /**
     * Uses the same ordinal lookup as the voice notification name, over the battery consumption
     * names.
     */
    public String getBatteryConsumptionName(Context context) {

        String[] trackRecordingBatteryConsumptions = context.getResources().getStringArray(R.array.track_recording_battery_consumptions);
        int trackRecordingBatteryConsumptionIdx = mBatteryConsumption.ordinal();

        if (trackRecordingBatteryConsumptionIdx >= 0 && trackRecordingBatteryConsumptionIdx < trackRecordingBatteryConsumptions.length) {
            return trackRecordingBatteryConsumptions[trackRecordingBatteryConsumptionIdx];
        }

        return "";
    }

    /**
     * Uses the same ordinal lookup over the Kalman filter location provider names; an out-of-range
     * ordinal gives an empty string.
     */
    public String getKalmanFilterLocationProviderName(Context context) {
        
        String[] kalmanFilterLocationProviderTypes = context.getResources().getStringArray(R.array.kalman_filter_location_provider_types);
        int kalmanFilterLocationProviderTypeIdx = mKalmanFilterLocationProvider.ordinal();

        if (kalmanFilterLocationProviderTypeIdx >= 0 && kalmanFilterLocationProviderTypeIdx < kalmanFilterLocationProviderTypes.length) {
            return kalmanFilterLocationProviderTypes[kalmanFilterLocationProviderTypeIdx];
        }

        return "";
    }

    // Returns the location request priority values used by Google Play services
    // (104 low power, 100 high accuracy, 102 balanced power accuracy)
    public int getGoogleBatteryConsumption() {

        // Any battery consumption value other than the two checked here gets 102.
        if (mBatteryConsumption == TrackRecordingBatteryConsumption.LOW_POWER) {
            return 104;
        }
        else if (mBatteryConsumption == TrackRecordingBatteryConsumption.HIGH_ACCURACY) {
            return 100;
        }
        
        return 102;
    }

    public Settings.LocationProvider getKalmanFilterLocationProvider() {

        // Only FUSED maps to the library's fused provider; every other value, GPS included, maps
        // to GPS.
        return (mKalmanFilterLocationProvider == KalmanFilterLocationProvider.FUSED) ?
                Settings.LocationProvider.FUSED : Settings.LocationProvider.GPS;
    }

    /**
     * Stores the directory as given; once it is non-empty, getDefaultExportDir returns it
     * unchanged.
     */
    public void setDefaultExportDir(String defaultExportDir) {
        mDefaultExportDir = defaultExportDir;
    }

    public String getDefaultExportDir() {

        // Fills the directory once, on the first call after the app tracks directory is known, as
        // that directory plus the name prefix; a later change to the tracks directory does not
        // update a value already stored.
        if (mDefaultExportDir.equals("") && !AppSettings.getInstance().mTracksDir.equals("")) {
            setDefaultExportDir(AppSettings.getInstance().mTracksDir + File.separator + mDefaultExportNamePrefix);
        }

        // While nothing is stored, a placeholder path built from /DEFAULT_TRACKS_DIR and the
        // prefix is returned but not saved, so a later call can still fill in the real directory.
        return (mDefaultExportDir.equals("") ? ("/DEFAULT_TRACKS_DIR" + File.separator + mDefaultExportNamePrefix) : mDefaultExportDir);
    }

    public String getAutoExportToDefaultDirectoryFileTypeName(Context context) {
        
        String[] exportTracksFileTypeNames = context.getResources().getStringArray(R.array.export_tracks_file_types);
        // The ordinal indexes the names array directly, so the array needs an entry, in enum
        // order, for every export file type.
        return exportTracksFileTypeNames[mAutoExportToDefaultDirectoryFileType.ordinal()];
    }

    public String generateFileNameWithoutExtension() {

        // An empty prefix adds nothing; otherwise the prefix and an underscore come first, so
        // prefix "Walk" gives "Walk_" followed by the formatted current time.
        String defaultExportNamePrefix = (mDefaultExportNamePrefix.equals("") ? "" : (mDefaultExportNamePrefix + "_"));
        return defaultExportNamePrefix + Unit.formatTimeUni(System.currentTimeMillis(), true);
    }

    public String generateAutoExportFilePath(ContextThemeWrapper context) {

        String trackFileExtension = "";
        // Types other than these four get no extension, so the path ends at the generated name.
        if (mAutoExportToDefaultDirectoryFileType == ExportTracksFileType.GPX) {
            trackFileExtension = ".gpx";
        }
        else if (mAutoExportToDefaultDirectoryFileType == ExportTracksFileType.GPZ) {
            trackFileExtension = ".gpz";
        }
        else if (mAutoExportToDefaultDirectoryFileType == ExportTracksFileType.KML) {
            trackFileExtension = ".kml";
        }
        else if (mAutoExportToDefaultDirectoryFileType == ExportTracksFileType.KMZ) {
            trackFileExtension = ".kmz";
        }

        // Joins the directory, the time-stamped name and the extension with the platform
        // separator; for prefix Walk and type GPX the path ends in "/Walk_" plus the time and
        // ".gpx".
        return getDefaultExportDir() + File.separator + generateFileNameWithoutExtension() + trackFileExtension;
    }
}
