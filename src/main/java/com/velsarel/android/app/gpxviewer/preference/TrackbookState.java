package com.velsarel.android.app.gpxviewer.preference;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.enumeration.TrackType;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TrackPoint;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.parser.TracksFileParser;
import com.velsarel.android.app.gpxviewer.util.Text;
import com.velsarel.android.app.gpxviewer.worker.UrlInputStreamThread;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Singleton holding the tracks and waypoints of the user's Trackbook account (the online track
 * service): the single Trackbook tracks file, cached like the other files, and the calls that
 * synchronize it with the service and upload, update and delete its items.
 *
 * The service speaks JSON with the token of the logged-in account (AppSettings.mTrackbookJwtToken):
 * GET {@link #TRACKBOOK_URL}/items gives {"tracks": [track], "waypoints": [waypoint]}; POST
 * /tracks and /waypoints create an item and POST /tracks/{id} and /waypoints/{id} update it, each
 * answering the stored item; POST /tracks/{id}/delete and /waypoints/{id}/delete delete it. A track
 * is {"id", "name", "desc", "cmt", "type": "TRACK"|"ROUTE", "points": [[lat, lng, elevation, time
 * in ms]], "segments": [index of the first point of each segment]}, a waypoint {"id", "name",
 * "desc", "cmt", "sym", "lat", "lng", "ele", "time"}. An item keeps its address on the service,
 * TRACKBOOK_URL/tracks/{id} or /waypoints/{id}, among its links.
 */
public class TrackbookState
{
    /**
     * Offset key under which Trackbook files appear in combined TracksFiles lists.
     */
    public static final int GLOBAL_TRACKS_FILES_INDEX = 1;

    public static final String TRACKBOOK_URL = "https://api.service.example/trackbook";
    private static final String TRACKS_URL = TRACKBOOK_URL + "/tracks";
    private static final String WAYPOINTS_URL = TRACKBOOK_URL + "/waypoints";

    private static final String LAST_SYNCHRONIZATION_TIME = "TRACKBOOK_LAST_SYNCHRONIZATION_TIME";
    private static final String EDITED_ITEMS = "TRACKBOOK_EDITED_ITEMS";

    private static TrackbookState mInstance;

    private SharedPreferences mPreferences = null;

    private TracksFiles mTracksFiles;

    /**
     * Time of the last successful synchronization in ms, 0 if there was none.
     */
    public long mLastSynchronizationTime = 0;

    /**
     * Addresses of the items edited here and not uploaded yet; a synchronization keeps their local
     * version, and the edited flags are restored when the file is loaded from the cache.
     */
    private HashSet<String> mEditedItems = new HashSet<>();

    public TrackbookState() {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
        mTracksFiles = createNewTracksFiles();

        loadState();
    }

    private static TrackbookState createInstance() {
        mInstance = new TrackbookState();
        return mInstance;
    }

    public static TracksFiles createNewTracksFiles() {
        TracksFiles ret = new TracksFiles();
        ret.mTracksFilesIndices.put(GLOBAL_TRACKS_FILES_INDEX, 0);
        return ret;
    }

    public static void destroyInstance() {
        mInstance = null;
    }

    public static synchronized TrackbookState getInstance() {
        if (mInstance != null) {
            return mInstance;
        } else {
            return createInstance();
        }
    }

    public TracksFiles getTracksFiles() {
        return mTracksFiles;
    }

    /**
     * @param forceReload <code>true</code> to read the Trackbook file from its cache again first.
     */
    public TracksFiles getTracksFiles(boolean forceReload) {
        if (forceReload) {
            loadTracksFile();
        }
        return mTracksFiles;
    }

    public synchronized void loadState() {
        mLastSynchronizationTime = mPreferences.getLong(LAST_SYNCHRONIZATION_TIME, 0);

        HashSet<String> editedItems = null;
        try {
            editedItems = new GsonBuilder().create().fromJson(mPreferences.getString(EDITED_ITEMS, null),
                    new TypeToken<HashSet<String>>(){}.getType());
        } catch (Exception e) {
            // An unreadable value leaves no edited items
        }
        mEditedItems = editedItems != null ? editedItems : new HashSet<String>();

        loadTracksFile();
    }

    public synchronized void saveState() {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(LAST_SYNCHRONIZATION_TIME, mLastSynchronizationTime);
        editor.putString(EDITED_ITEMS, new GsonBuilder().create().toJson(mEditedItems));
        editor.apply();
    }

    /**
     * Reads the Trackbook file from its cache; without a cache the file is empty until the next
     * synchronization.
     */
    public synchronized void loadTracksFile() {
        TracksFile file = createTracksFile();

        if (!file.loadFromCache(MainApplication.getAppContext())) {
            file = createTracksFile();
        }

        for (Track track : file.mTracks) {
            if (mEditedItems.contains(getItemUrl(track.mLinks, TRACKS_URL))) {
                track.mMetadataModified = true;
            }
        }
        for (Waypoint waypoint : file.mWaypoints) {
            if (mEditedItems.contains(getItemUrl(waypoint.mLinks, WAYPOINTS_URL))) {
                waypoint.mMetadataModified = true;
            }
        }

        setTracksFile(file);
    }

    private static TracksFile createTracksFile() {
        TracksFile file = new TracksFile(TracksFile.TRACKBOOK_TRACKS_FILE_PATH);
        file.mName = TracksFile.TRACKBOOK_TRACKS_FILE_NAME;
        return file;
    }

    private TracksFile getTracksFile() {
        return mTracksFiles.mTracksFiles.isEmpty() ? null : mTracksFiles.mTracksFiles.get(0);
    }

    private void setTracksFile(TracksFile file) {
        mTracksFiles.mTracksFiles.clear();
        mTracksFiles.mTracksFiles.add(file);
    }

    //####################################################################################
    // Service calls
    //####################################################################################

    /**
     * Runs {@link #synchronize(Context, SimpleCallback, SimpleCallback)} on a new thread; the
     * callbacks are called on that thread.
     */
    public void synchronizeAsync(final Context context, final SimpleCallback onSuccess, final SimpleCallback onFailure) {
        new Thread() {
            @Override
            public void run() {
                synchronize(context, onSuccess, onFailure);
            }
        }.start();
    }

    /**
     * Downloads the tracks and waypoints of the account and replaces the Trackbook file with them,
     * keeping the local version of items edited and not uploaded yet. Runs on the calling thread,
     * which must not be the UI thread.
     *
     * @param onSuccess Called after the file has been replaced and cached, may be null.
     * @param onFailure Called when logged out or the download or its reading fails, may be null.
     */
    public void synchronize(final Context context, SimpleCallback onSuccess, SimpleCallback onFailure) {
        final TrackbookItems[] downloaded = new TrackbookItems[1];

        if (AppSettings.getInstance().isLoggedInTrackbook()) {
            UrlInputStreamThread request = new UrlInputStreamThread(TRACKBOOK_URL + "/items", "", "", AppSettings.getInstance().mTrackbookJwtToken);
            request.setOnSuccessCallback(new UrlInputStreamThread.OnSuccessThreadListener() {
                @Override
                public void onSuccess(InputStream inputStream) {
                    downloaded[0] = readJson(inputStream, TrackbookItems.class);
                }
            });
            request.runSync();
        }

        if (downloaded[0] == null) {
            if (onFailure != null) {
                onFailure.call();
            }
            return;
        }

        TracksFile file = createTracksFile();
        TracksFile oldFile = getTracksFile();

        if (downloaded[0].tracks != null) {
            for (TrackbookTrack item : downloaded[0].tracks) {
                String url = TRACKS_URL + "/" + item.id;
                Track localTrack = (oldFile != null && mEditedItems.contains(url)) ? findTrack(oldFile, url) : null;
                file.mTracks.add(localTrack != null ? localTrack : item.toTrack(url));
            }
        }
        if (downloaded[0].waypoints != null) {
            for (TrackbookWaypoint item : downloaded[0].waypoints) {
                String url = WAYPOINTS_URL + "/" + item.id;
                Waypoint localWaypoint = (oldFile != null && mEditedItems.contains(url)) ? findWaypoint(oldFile, url) : null;
                file.mWaypoints.add(localWaypoint != null ? localWaypoint : item.toWaypoint(url));
            }
        }

        // Items added here and not uploaded yet stay too
        if (oldFile != null) {
            for (Track track : oldFile.mTracks) {
                if (getItemUrl(track.mLinks, TRACKS_URL) == null && (track.mMetadataModified || track.mDataModified)) {
                    file.mTracks.add(track);
                }
            }
            for (Waypoint waypoint : oldFile.mWaypoints) {
                if (getItemUrl(waypoint.mLinks, WAYPOINTS_URL) == null && (waypoint.mMetadataModified || waypoint.mDataModified)) {
                    file.mWaypoints.add(waypoint);
                }
            }
        }

        file.postprocessTracks(true);
        file.saveToCache(context);

        synchronized (this) {
            setTracksFile(file);
            mLastSynchronizationTime = System.currentTimeMillis();
        }
        saveState();

        // The main screen draws the new file instead of the old one
        AppState.getInstance().mMainActivity.mRedrawTracks = true;

        if (onSuccess != null) {
            onSuccess.call();
        }
    }

    /**
     * Uploads a track: an update if it is on the service already, otherwise a new track. Runs on
     * the calling thread, which must not be the UI thread.
     *
     * @return <code>true</code> on success.
     */
    public boolean uploadToTrackbook(Context context, Track track) {
        String url = getItemUrl(track.mLinks, TRACKS_URL);
        TrackbookTrack stored = upload(url != null ? url : TRACKS_URL, TrackbookTrack.fromTrack(track), TrackbookTrack.class);
        if (stored == null) {
            return false;
        }

        if (url == null) {
            track.mLinks.add(TRACKS_URL + "/" + stored.id);
        } else {
            removeEditedItem(url);
        }
        return true;
    }

    /**
     * Uploads a waypoint: an update if it is on the service already, otherwise a new waypoint.
     * Runs on the calling thread, which must not be the UI thread.
     *
     * @return <code>true</code> on success.
     */
    public boolean uploadToTrackbook(Context context, Waypoint waypoint) {
        String url = getItemUrl(waypoint.mLinks, WAYPOINTS_URL);
        TrackbookWaypoint stored = upload(url != null ? url : WAYPOINTS_URL, TrackbookWaypoint.fromWaypoint(waypoint), TrackbookWaypoint.class);
        if (stored == null) {
            return false;
        }

        if (url == null) {
            waypoint.mLinks.add(WAYPOINTS_URL + "/" + stored.id);
        } else {
            removeEditedItem(url);
        }
        return true;
    }

    /**
     * Deletes a track from the service. Runs on the calling thread, which must not be the UI
     * thread.
     *
     * @param onSuccess Called when deleted, may be null.
     * @param onFailure Called when the track is not on the service or the deletion fails, may be
     *                  null.
     */
    public void deleteFromTrackbook(Context context, Track track, SimpleCallback onSuccess, SimpleCallback onFailure) {
        delete(getItemUrl(track.mLinks, TRACKS_URL), onSuccess, onFailure);
    }

    /**
     * Deletes a waypoint from the service, as {@link #deleteFromTrackbook(Context, Track, SimpleCallback, SimpleCallback)}.
     */
    public void deleteFromTrackbook(Context context, Waypoint waypoint, SimpleCallback onSuccess, SimpleCallback onFailure) {
        delete(getItemUrl(waypoint.mLinks, WAYPOINTS_URL), onSuccess, onFailure);
    }

    /**
     * Records an edit of a Trackbook track, to be uploaded later.
     */
    public void onEditTrack(Context context, Track track) {
        addEditedItem(getItemUrl(track.mLinks, TRACKS_URL));
    }

    /**
     * Records an edit of a Trackbook waypoint, to be uploaded later.
     */
    public void onEditWaypoint(Context context, Waypoint waypoint) {
        addEditedItem(getItemUrl(waypoint.mLinks, WAYPOINTS_URL));
    }

    //####################################################################################
    // Helpers
    //####################################################################################

    private <T> T upload(String url, Object item, final Class<T> resultClass) {
        if (!AppSettings.getInstance().isLoggedInTrackbook()) {
            return null;
        }

        final ArrayList<T> result = new ArrayList<>();
        String json = new GsonBuilder().create().toJson(item);
        UrlInputStreamThread request = new UrlInputStreamThread(url, "", "", AppSettings.getInstance().mTrackbookJwtToken, json);
        request.setOnSuccessCallback(new UrlInputStreamThread.OnSuccessThreadListener() {
            @Override
            public void onSuccess(InputStream inputStream) {
                T stored = readJson(inputStream, resultClass);
                if (stored != null) {
                    result.add(stored);
                }
            }
        });
        request.runSync();

        return result.isEmpty() ? null : result.get(0);
    }

    private void delete(String url, SimpleCallback onSuccess, SimpleCallback onFailure) {
        boolean deleted = false;

        if (url != null && AppSettings.getInstance().isLoggedInTrackbook()) {
            // A body makes the request a POST
            UrlInputStreamThread request = new UrlInputStreamThread(url + "/delete", "", "", AppSettings.getInstance().mTrackbookJwtToken, "{}");
            deleted = request.runSync();
        }

        if (deleted) {
            removeEditedItem(url);
            if (onSuccess != null) {
                onSuccess.call();
            }
        } else if (onFailure != null) {
            onFailure.call();
        }
    }

    private void addEditedItem(String url) {
        if (url != null) {
            synchronized (this) {
                mEditedItems.add(url);
            }
            saveState();
        }
    }

    private void removeEditedItem(String url) {
        synchronized (this) {
            mEditedItems.remove(url);
        }
        saveState();
    }

    private static <T> T readJson(InputStream inputStream, Class<T> resultClass) {
        String response = Text.inputStreamToString(inputStream);
        if (response == null) {
            return null;
        }
        try {
            return new Gson().fromJson(response, resultClass);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gets the address of an item on the service among its links, null if it has none.
     */
    private static String getItemUrl(ArrayList<String> links, String itemsUrl) {
        if (links != null) {
            for (String link : links) {
                if (link.startsWith(itemsUrl + "/")) {
                    return link;
                }
            }
        }
        return null;
    }

    private static Track findTrack(TracksFile file, String url) {
        for (Track track : file.mTracks) {
            if (url.equals(getItemUrl(track.mLinks, TRACKS_URL))) {
                return track;
            }
        }
        return null;
    }

    private static Waypoint findWaypoint(TracksFile file, String url) {
        for (Waypoint waypoint : file.mWaypoints) {
            if (url.equals(getItemUrl(waypoint.mLinks, WAYPOINTS_URL))) {
                return waypoint;
            }
        }
        return null;
    }

    //####################################################################################
    // JSON of the service
    //####################################################################################

    private static class TrackbookItems {
        ArrayList<TrackbookTrack> tracks;
        ArrayList<TrackbookWaypoint> waypoints;
    }

    private static class TrackbookTrack {
        String id;
        String name;
        String desc;
        String cmt;
        String type;
        /**
         * Each point is [latitude, longitude, elevation in m, time in ms].
         */
        ArrayList<double[]> points;
        ArrayList<Integer> segments;

        static TrackbookTrack fromTrack(Track track) {
            TrackbookTrack item = new TrackbookTrack();
            item.name = track.mName;
            item.desc = track.mDesc;
            item.cmt = track.mCmt;
            item.type = track.mTrackType == TrackType.ROUTE ? "ROUTE" : "TRACK";
            item.points = new ArrayList<>();
            for (TrackPoint trackPoint : track.mTrackPoints) {
                item.points.add(new double[] {trackPoint.mLatLng.latitude, trackPoint.mLatLng.longitude,
                        trackPoint.mElevation, trackPoint.mTime});
            }
            item.segments = new ArrayList<>(track.mSegments);
            return item;
        }

        Track toTrack(String url) {
            Track track = new Track(name != null ? name : "", desc != null ? desc : "");
            track.mCmt = cmt != null ? cmt : "";
            track.mTrackType = "ROUTE".equals(type) ? TrackType.ROUTE : TrackType.TRACK;
            track.mLinks.add(url);
            if (points != null) {
                for (double[] point : points) {
                    if (point.length < 2) {
                        continue;
                    }
                    TrackPoint trackPoint = new TrackPoint();
                    trackPoint.mLatLng = new LatLng(point[0], point[1]);
                    trackPoint.mElevation = point.length > 2 ? (float) point[2] : 0.0f;
                    trackPoint.mTime = point.length > 3 ? (long) point[3] : 0;
                    track.mTrackPoints.add(trackPoint);
                }
            }
            if (segments != null && !segments.isEmpty()) {
                track.mSegments.addAll(segments);
            } else {
                track.mSegments.add(0);
            }
            // The statistics a track read from a file gets before its post-processing
            TracksFileParser.computeTrackData(track);
            return track;
        }
    }

    private static class TrackbookWaypoint {
        String id;
        String name;
        String desc;
        String cmt;
        String sym;
        double lat;
        double lng;
        float ele;
        long time;

        static TrackbookWaypoint fromWaypoint(Waypoint waypoint) {
            TrackbookWaypoint item = new TrackbookWaypoint();
            item.name = waypoint.mName;
            item.desc = waypoint.mDesc;
            item.cmt = waypoint.mCmt;
            item.sym = waypoint.mSymbol;
            item.lat = waypoint.mLatLng.latitude;
            item.lng = waypoint.mLatLng.longitude;
            item.ele = waypoint.mElevation;
            item.time = waypoint.mTime;
            return item;
        }

        Waypoint toWaypoint(String url) {
            Waypoint waypoint = new Waypoint(new LatLng(lat, lng), ele, time);
            waypoint.mName = name != null ? name : "";
            waypoint.mDesc = desc != null ? desc : "";
            waypoint.mCmt = cmt != null ? cmt : "";
            waypoint.mSymbol = sym != null ? sym : "";
            waypoint.mLinks.add(url);
            return waypoint;
        }
    }
}
