/*
 * Keeps one opened track file in memory: its metadata strings, its tracks and waypoints, and flags
 * that record what changed since the last save. Statistics such as length, duration, pace,
 * elevation and data minimum, maximum and average are derived on demand from the per-track values,
 * and the format methods turn them into display strings through Unit, giving an empty string when
 * the data is absent. Map methods walk both lists to find, show, hide or release markers and
 * polylines through a MapWrapper, and waypoints are tied to tracks by a track index that the
 * removal methods keep in step. saveToCache writes a compressed binary cache and loadFromCache
 * reads it back in the same field order, rejecting caches of a newer format or built under
 * different smoothing or flat-elevation settings.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.app.Activity;
import android.content.Context;
import android.view.ContextThemeWrapper;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.TrackFileType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackType;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.OpenedState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.DiskCache;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.wrapper.MapWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.MarkerWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipFile;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.text.WordUtils;

/**
 * Overrides getCacheFilePath and hasFile from TracksFileBase only for the Trackbook path; every
 * other path falls through to the base class. State lives in public fields that callers edit
 * directly, and no method in this class ever sets a modification flag to true.
 */
public class TracksFile extends TracksFileBase {

    /**
     * The constructor sets every metadata string to an empty string. getAuthor, getCopyright and
     * hasFileMetadata compare them with equals(""), and saveToCache writes each with writeUTF,
     * which throws on null.
     */
    public String mXMLSchemaVersion;
    public String mCreator;
    public String mName;
    public String mDesc;
    public String mAuthorName;
    public String mAuthorEmail;
    public String mAuthorLink;
    public String mCopyrightAuthor;
    public String mCopyrightYear;
    public String mCopyrightLicense;
    /**
     * Link strings, cached in list order; their count is written in the cache header before any of
     * them.
     */
    public ArrayList<String> mLinks;
    /**
     * Start time value; 0 counts as unset in formatTime and hasFileMetadata.
     */
    public long mTime;
    public String mKeywords;
    /**
     * File-level visibility switches, separate from each element's own mVisible. getTrackCount and
     * getWaypointCount with countHiddenToo false return 0 while the matching switch is off. The
     * cache holds both only from the current cache version on.
     */
    public boolean mTracksVisible;
    public boolean mWaypointsVisible;

    /**
     * Positions in this list are the track indexes that waypoints carry in getTrackIdx and that
     * the clear, count and bounds methods take.
     */
    public ArrayList<Track> mTracks;
    public ArrayList<Waypoint> mWaypoints;

    /**
     * File-level change flags. isModified returns true when any of them is set, whatever element
     * types it is asked about, and unsetModified resets them.
     */
    public boolean mMetadataModified;
    public boolean mTracksAddedDeleted;
    public boolean mWaypointsAddedDeleted;

    /**
     * The exact value TRACKBOOK_TRACKS_FILE_PATH marks the Trackbook file.
     */
    public String mFilePath;
    /**
     * Lowercase hex SHA-256 of the file content, 64 characters, or of the path string when the
     * file cannot be read.
     */
    public String mFileHash;
    /**
     * Starts as NONE. loadFromCache sets it from an ordinal stored in the cache, so the order of
     * the TrackFileType constants is part of the cache format.
     */
    public TrackFileType mFileType;

    /**
     * Cache format number, written first in every cache file. loadFromCache refuses a larger
     * number, and it reads an older file without the visibility booleans and then rewrites it at
     * this number.
     */
    private final static int CACHE_FILE_VERSION = 100400;

    /**
     * Bit flags for searchFulltext; combine them with | to search both name and description (1 | 4
     * = 5).
     */
    public final static int SEARCH_DATA_NAME_FLAG = 1;
    public final static int SEARCH_DATA_DESC_FLAG = 4;

    /**
     * A sentinel path, not a file location. When mFilePath equals it, getCacheFilePath uses the
     * Trackbook cache directory and hasFile returns false.
     */
    public final static String TRACKBOOK_TRACKS_FILE_PATH = "trackbook-tracks-file";
    public final static String TRACKBOOK_TRACKS_FILE_NAME = "trackbook";

    /**
     * Creates a new instance of the tracks file.
     *
     * @param filePath
     */
    public TracksFile(String filePath) {

        this.mXMLSchemaVersion = "";
        this.mCreator = "";
        this.mName = "";
        this.mDesc = "";
        this.mAuthorName = "";
        this.mAuthorEmail = "";
        this.mAuthorLink = "";
        this.mCopyrightAuthor = "";
        this.mCopyrightYear = "";
        this.mCopyrightLicense = "";
        this.mLinks = new ArrayList<>();
        this.mTime = 0;
        this.mKeywords = "";
        this.mTracksVisible = true;
        this.mWaypointsVisible = true;
        this.mTracks = new ArrayList<>();
        this.mWaypoints = new ArrayList<>();

        this.mMetadataModified = false;
        this.mTracksAddedDeleted = false;
        this.mWaypointsAddedDeleted = false;

        this.mFileType = TrackFileType.NONE;
        this.mFilePath = "";
        this.mFileHash = "";

        // The path must be stored before the hash step, because that step reads mFilePath.
        this.mFilePath = filePath;

        // Calculate file hash
        InputStream inputStream = null;
        try {
            File file = new File(mFilePath);
            inputStream = new FileInputStream(file);
            // DigestUtils.sha256 reads the stream to its end, so every construction costs one full
            // read of the file.
            byte[] digest = DigestUtils.sha256(inputStream);

            // Two hex characters per digest byte give a 64-character lowercase string.
            mFileHash = new String(Hex.encodeHex(digest));
        } catch (Exception e) {
            // The file can't be read, so the hash of its path is used
            mFileHash = new String(Hex.encodeHex(DigestUtils.sha256(mFilePath)));
        } finally {
            // mFileHash is already set on both the success and the fallback path, so a failure
            // while closing is ignored.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) { }
        }
    }

    /**
     * Searches the specified elements within tracks (or maybe waypoints) and returns the elements matched the search.
     *
     * @param tracksFileElements
     * @param searchedText
     * @param searchInTypesFlag
     * @param allWords
     *
     * @return
     */
    private ArrayList<TracksFileElement> searchFulltext(ArrayList<? extends TracksFileElement> tracksFileElements, String searchedText, int searchInTypesFlag, boolean allWords) {

        ArrayList<TracksFileElement> results = new ArrayList<>();
        // Splitting is on a single space. Two adjacent spaces produce an empty word, and an empty
        // word is contained in every string, so it matches any element whenever a flag is set.
        String[] words = searchedText.split(" ");

        for (int i = 0; i < words.length; i++) {
            // Both the words and the fields are lowercased with the app locale, which makes the
            // match case-insensitive.
            words[i] = words[i].toLowerCase(AppSettings.LOCALE);
        }

        for (TracksFileElement tracksFileElement : tracksFileElements) {

            // matchCount counts words, not fields. A word found in both name and description still
            // adds only one, because the || stops at the first true side.
            int matchCount = 0;

            for (String word : words) {
                if (
                        ((searchInTypesFlag & SEARCH_DATA_NAME_FLAG) > 0 && tracksFileElement.getName().toLowerCase(AppSettings.LOCALE).contains(word)) ||
                        ((searchInTypesFlag & SEARCH_DATA_DESC_FLAG) > 0 && tracksFileElement.getDesc().toLowerCase(AppSettings.LOCALE).contains(word))
                ) {
                    matchCount++;
                }
            }

            // With allWords false a single word hit is enough; with allWords true every word must
            // hit. Example: searching "lake trail" in a name "Lake Loop" gives matchCount 1 of 2,
            // so the element is returned only when allWords is false. Results keep the input
            // order.
            if (matchCount > 0) {
                if (!allWords) {
                    results.add(tracksFileElement);
                } else if (matchCount == words.length) {
                    results.add(tracksFileElement);
                }
            }
        }

        return results;
    }

    /**
     * Checks if the cache file exists.
     *
     * @param context
     *
     * @return
     */
    public boolean cacheFileExists(Context context) {

        // Returns false when no cache path can be built, for instance when getCacheFilePath yields
        // null for the Trackbook file.
        boolean exists = false;
        String cachePath = getCacheFilePath(context);

        if (cachePath != null) {

            File file = new File(cachePath);

            if (file.exists()) {
                exists = true;
            }
        }

        return exists;
    }

    /**
     * Gets the name of the file without extension.
     *
     * @param activity
     * @param trackType
     *
     * @return
     */
    public String getTrackNameFromFilePath(ContextThemeWrapper activity, TrackType trackType) {
        // -1 tells the three-argument form to work out the number from the tracks currently open.
        return getTrackNameFromFilePath(activity, trackType, -1);
    }

    /**
     * Gets the name of the file without extension.
     *
     * @param activity
     * @param trackType
     * @param orderNumber
     *
     * @return
     */
    public String getTrackNameFromFilePath(ContextThemeWrapper activity, TrackType trackType, int orderNumber) {

        // Only the last path segment is used, and everything from its last dot on is dropped, so
        // "rides/my_ride.gpx" becomes "my_ride". A name like ".gpx", whose only dot comes first,
        // becomes empty.
        String parsedName = new File(mFilePath).getName();
        int extensionPosition = parsedName.lastIndexOf(".");

        if (extensionPosition >= 0) {
            parsedName = parsedName.substring(0, extensionPosition);
        }

        // An empty name gets a numbered default from the string resources for TRACK and ROUTE; any
        // other type returns the empty string.
        if (parsedName.equals("")) {
            if (trackType == TrackType.TRACK) {

                int order = orderNumber;

                if (order == -1) {
                    // The default number counts tracks of this type in this file, plus those in
                    // all opened files, plus one. With 2 here and 3 opened it yields 6.
                    order = getTrackCount(TrackType.TRACK) + OpenedState.getInstance().getTracksFiles().getTracksCount(TrackType.TRACK) + 1;
                }

                parsedName = String.format(activity.getString(R.string.default_track_name), order);
            } else if (trackType == TrackType.ROUTE) {

                int order = orderNumber;

                if (order == -1) {
                    order = getTrackCount(TrackType.ROUTE) + OpenedState.getInstance().getTracksFiles().getTracksCount(TrackType.ROUTE) + 1;
                }

                parsedName = String.format(activity.getString(R.string.default_route_name), order);
            }
        } else {
            // Underscores become spaces, runs of spaces collapse to one, and capitalizeFully
            // lowercases every letter but the first of each word, so "MY__ride" gives "My Ride".
            parsedName = WordUtils.capitalizeFully(parsedName.replace("_", " ").trim().replaceAll(" +", " "));
        }

        return parsedName;
    }

    /**
     * Removes all loaded tracks and waypoints from the map.
     *
     * @param mapWrapper
     */
    public void clear(MapWrapper mapWrapper) {

        // Only the link list and the element lists are emptied. Metadata strings, file-level
        // visibility and modification flags keep their values.
        if (mLinks != null) {
            mLinks.clear();
        }

        // Each element is cleared from the map while it is still in the list. Emptying the list
        // first would drop the references needed to remove its map objects.
        if (mWaypoints != null) {
            for (int i = 0; i < mWaypoints.size(); i++) {
                mWaypoints.get(i).clear(mapWrapper);
            }

            mWaypoints.clear();
        }

        if (mTracks != null) {
            for (int i = 0; i < mTracks.size(); i++) {
                mTracks.get(i).clear(mapWrapper);
            }

            mTracks.clear();
        }
    }

    /**
     * Removes tracks and waypoints from the map with specified tracks indexes.
     *
     * @param mapWrapper
     * @param tracksIndexes
     */
    public void clear(MapWrapper mapWrapper, ArrayList<Integer> tracksIndexes) {

        // Remove waypoints of the tracks
        if (mWaypoints != null) {

            // Waypoints of the removed tracks go first, while their indexes still match the
            // requested ones. The i-- re-checks the slot the next waypoint has shifted into. A
            // waypoint with index -1 is removed only if -1 is in the list.
            for (int i = 0; i < mWaypoints.size(); i++) {
                if (tracksIndexes.contains(mWaypoints.get(i).getTrackIdx())) {
                    mWaypoints.get(i).clear(mapWrapper);
                    mWaypoints.remove(i);
                    i--;
                }
            }
        }

        // Remove tracks
        if (mTracks != null) {

            // A sorted copy leaves the caller's list untouched and lets removal run from the
            // highest index down, so removing one track never shifts another that is still to be
            // removed. Example: indexes [2, 0] sort to [0, 2], and track 2 goes before track 0.
            ArrayList<Integer> indexes = new ArrayList<>(tracksIndexes);
            Collections.sort(indexes);

            for (int i = indexes.size() - 1; i >= 0; i--) {

                int index = indexes.get(i);

                // Indexes at or beyond the current list size are skipped without error.
                if (index < mTracks.size()) {
                    // Waypoints bound to later tracks move down by one so they keep pointing at
                    // the same track. A waypoint at index 3 becomes 2 after track 2 is removed and
                    // 1 after track 0 is removed. A waypoint with index -1 stays at -1 for any
                    // non-negative index.
                    for (int j = 0; j < mWaypoints.size(); j++) {
                        if (mWaypoints.get(j).getTrackIdx() > index) {
                            mWaypoints.get(j).setTrackIdx(mWaypoints.get(j).getTrackIdx() - 1);
                        }
                    }

                    mTracks.get(index).clear(mapWrapper);
                    mTracks.remove(index);
                }
            }

            // Every remaining track has its preview cleared, not only the tracks after a removed
            // position.
            for (int i = 0; i < mTracks.size(); i++) {
                mTracks.get(i).clearPreview();
            }
        }
    }

    /**
     * Removes all loaded tracks' and waypoints' map resources.
     *
     * @param mapWrapper
     */
    public void clearMapResources(MapWrapper mapWrapper) {

        // Releases map resources but keeps every element in both lists.
        if (mWaypoints != null) {
            for (int i = 0; i < mWaypoints.size(); i++) {
                mWaypoints.get(i).clearMapResources(mapWrapper);
            }
        }

        if (mTracks != null) {
            for (int i = 0; i < mTracks.size(); i++) {
                mTracks.get(i).clearMapResources(mapWrapper);
            }
        }
    }

    /**
     * Removes map resources of tracks and waypoints with specified tracks indexes.
     *
     * @param mapWrapper
     * @param tracksIndexes
     */
    public void clearMapResources(MapWrapper mapWrapper, ArrayList<Integer> tracksIndexes) {

        // Remove waypoints of the tracks
        if (mWaypoints != null) {
            // Unlike the no-argument form, this one also removes the matching waypoints and tracks
            // from the lists, and it reindexes waypoints the same way clear does. It differs from
            // clear in that it calls clearMapResources instead of clear and leaves previews alone.
            for (int i = 0; i < mWaypoints.size(); i++) {
                if (tracksIndexes.contains(mWaypoints.get(i).getTrackIdx())) {
                    mWaypoints.get(i).clearMapResources(mapWrapper);
                    mWaypoints.remove(i);
                    i--;
                }
            }
        }

        // Remove tracks
        if (mTracks != null) {

            ArrayList<Integer> indexes = new ArrayList<>(tracksIndexes);
            Collections.sort(indexes);

            // Removal runs from the highest index down, as in clear, so earlier removals do not
            // move positions that are still pending.
            for (int i = indexes.size() - 1; i >= 0; i--) {

                int index = indexes.get(i);

                if (index < mTracks.size()) {
                    for (int j = 0; j < mWaypoints.size(); j++) {
                        if (mWaypoints.get(j).getTrackIdx() > index) {
                            mWaypoints.get(j).setTrackIdx(mWaypoints.get(j).getTrackIdx() - 1);
                        }
                    }

                    mTracks.get(index).clearMapResources(mapWrapper);
                    mTracks.remove(index);
                }
            }
        }
    }

    /**
     * Removes all loaded tracks' and waypoints' map resources.
     */
    public void clearMapResourcesOnlyNull() {

        // Calls each element's clearMapResourcesOnlyNull, which takes no MapWrapper, and keeps
        // both lists intact.
        if (mWaypoints != null) {
            for (int i = 0; i < mWaypoints.size(); i++) {
                mWaypoints.get(i).clearMapResourcesOnlyNull();
            }
        }

        if (mTracks != null) {
            for (int i = 0; i < mTracks.size(); i++) {
                mTracks.get(i).clearMapResourcesOnlyNull();
            }
        }
    }

    /**
     * Removes map resources of tracks and waypoints with specified tracks indexes.
     *
     * @param tracksIndexes
     */
    public void clearMapResourcesOnlyNull(ArrayList<Integer> tracksIndexes) {

        // Elements stay in the lists. Only waypoints bound to the listed tracks are touched, so a
        // waypoint with index -1 is skipped unless -1 is listed.
        if (mWaypoints != null) {
            for (int i = 0; i < mWaypoints.size(); i++) {
                if (tracksIndexes.contains(mWaypoints.get(i).getTrackIdx())) {
                    mWaypoints.get(i).clearMapResourcesOnlyNull();
                }
            }
        }

        if (mTracks != null) {
            // The indexes go to get with no size check, so each one must be a valid position in
            // mTracks, or get throws IndexOutOfBoundsException.
            for (int i = 0; i < tracksIndexes.size(); i++) {
                mTracks.get(tracksIndexes.get(i)).clearMapResourcesOnlyNull();
            }
        }
    }

    /**
     * Gets formatted data average value.
     *
     * @param dataType
     * @param showUnit
     * @param decimals
     *
     * @return
     */
    public String formatDataAvg(int dataType, boolean showUnit, boolean decimals) {

        // getDataAvg returns 0 both when no track has the data and when the mean really is zero,
        // and both show as an empty string.
        float value = getDataAvg(dataType);

        if (value == 0) {
            return "";
        }

        switch (dataType) {
            // DATA_ELEVATION has no average shown here, while max and min format it as elevation.
            // DATA_ELEVATION_CHANGE and DATA_SPEED_CHANGE fall through to the empty default.
            case Track.DATA_ELEVATION:
                return "";
            case Track.DATA_SPEED:
                return Unit.formatSpeed(value, showUnit, decimals);
            case Track.DATA_CADENCE:
                return Unit.formatCadence(value, showUnit, decimals);
            case Track.DATA_HEART_RATE:
                return Unit.formatHeartrate(value, showUnit, decimals);
            case Track.DATA_POWER:
                return Unit.formatPower(value, showUnit, decimals);
            case Track.DATA_TEMPERATURE:
                return Unit.formatTemperature(value, showUnit, decimals);
            default:
                return "";
        }
    }

    /**
     * Gets formatted data maximum value.
     *
     * @param dataType
     * @param showUnit
     * @param decimals
     *
     * @return
     */
    public String formatDataMax(int dataType, boolean showUnit, boolean decimals) {

        // hasData is needed because getDataMax returns -Float.MAX_VALUE, not 0, when no track has
        // the data. A real maximum of exactly 0 also shows as empty.
        float value = getDataMax(dataType);

        if (value == 0 || !hasData(dataType)) {
            return "";
        }

        switch (dataType) {
            case Track.DATA_ELEVATION:
                return Unit.formatElevation(value, showUnit, decimals);
            case Track.DATA_SPEED:
                return Unit.formatSpeed(value, showUnit, decimals);
            case Track.DATA_CADENCE:
                return Unit.formatCadence(value, showUnit, decimals);
            case Track.DATA_HEART_RATE:
                return Unit.formatHeartrate(value, showUnit, decimals);
            case Track.DATA_POWER:
                return Unit.formatPower(value, showUnit, decimals);
            case Track.DATA_TEMPERATURE:
                return Unit.formatTemperature(value, showUnit, decimals);
            default:
                return "";
        }
    }

    /**
     * Gets formatted data minimum value.
     *
     * @param dataType
     * @param showUnit
     * @param decimals
     *
     * @return
     */
    public String formatDataMin(int dataType, boolean showUnit, boolean decimals) {

        float value = getDataMin(dataType);

        // getDataMin returns Float.MAX_VALUE when no track has the data, which passes the zero
        // test, so hasData is what filters that case.
        if (value == 0 || !hasData(dataType)) {
            return "";
        }

        switch (dataType) {
            case Track.DATA_ELEVATION:
                return Unit.formatElevation(value, showUnit, decimals);
            case Track.DATA_SPEED:
                return Unit.formatSpeed(value, showUnit, decimals);
            case Track.DATA_CADENCE:
                return Unit.formatCadence(value, showUnit, decimals);
            case Track.DATA_HEART_RATE:
                return Unit.formatHeartrate(value, showUnit, decimals);
            case Track.DATA_POWER:
                return Unit.formatPower(value, showUnit, decimals);
            case Track.DATA_TEMPERATURE:
                return Unit.formatTemperature(value, showUnit, decimals);
            default:
                return "";
        }
    }

    /**
     * Gets formatted duration.
     *
     * @return
     */
    public String formatDuration() {

        // The duration is summed over all tracks even when only some have time data; hasTimeData
        // only decides whether anything is shown.
        if (hasTimeData()) {
            return Unit.formatDuration(getDuration());
        } else {
            return "";
        }
    }

    /**
     * Gets formatted duration while moving.
     *
     * @return
     */
    public String formatDurationMovement() {

        // Uses the time in motion, with the same gating on time data as formatDuration.
        if (hasTimeData()) {
            return Unit.formatDuration(getDurationMovement());
        } else {
            return "";
        }
    }

    /**
     * Gets formatted elevation difference.
     *
     * @param showUnit
     * @param decimals
     *
     * @return
     */
    public String formatElevationDifference(boolean showUnit, boolean decimals) {

        float diff = getElevationDifference();

        // Only a positive difference is shown. A zero difference is hidden, and so is the case
        // with no elevation data, where the sentinels from getDataMax and getDataMin make the raw
        // difference negative.
        if (diff > 0) {
            return Unit.formatElevation(diff, showUnit, decimals);
        } else {
            return "";
        }
    }

    /**
     * Gets formatted elevation gain.
     *
     * @param showUnit
     * @param decimals
     *
     * @return
     */
    public String formatElevationGain(boolean showUnit, boolean decimals) {

        float gain = getElevationGain();

        // A zero gain is still shown when elevation data exists, so a flat track reads 0 rather
        // than blank. Without elevation data it is blank, and a negative sum is blank too.
        if (gain > 0) {
            return Unit.formatElevation(gain, showUnit, decimals);
        } else if (gain == 0 && hasData(Track.DATA_ELEVATION)) {
            return Unit.formatElevation(gain, showUnit, decimals);
        } else {
            return "";
        }
    }

    /**
     * Gets formatted elevation loss.
     *
     * @param showUnit
     * @param decimals
     *
     * @return
     */
    public String formatElevationLoss(boolean showUnit, boolean decimals) {

        float loss = getElevationLoss();

        // Loss is kept as a negative number, so any real loss is below zero. Zero is shown only
        // when some track has DATA_ELEVATION data.
        if (loss < 0) {
            return Unit.formatElevation(loss, showUnit, decimals);
        } else if (loss == 0 && hasData(Track.DATA_ELEVATION)) {
            return Unit.formatElevation(loss, showUnit, decimals);
        } else {
            return "";
        }
    }

    /**
     * Gets formatted length.
     *
     * @param showUnit
     *
     * @return
     */
    public String formatLength(boolean showUnit) {

        float length = getLength();

        // No empty case: a file without tracks formats a length of 0. Both the converted value and
        // the raw meters are passed to formatDistance.
        return Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(length), length, showUnit, true);
    }

    /**
     * Gets all tracks' lengths with elevation [flat, gain, loss].
     *
     * @param showUnit
     *
     * @return
     */
    public String formatLengthsElevation(boolean showUnit) {

        // Per-track flat, gain and loss lengths are summed in meters, converted once per category,
        // and joined in the order flat / gain / loss.
        float lengthElevationFlat = 0;
        float lengthElevationGain = 0;
        float lengthElevationLoss = 0;

        for (Track track : mTracks) {
            lengthElevationFlat += track.mLengthElevationFlat;
            lengthElevationGain += track.mLengthElevationGain;
            lengthElevationLoss += track.mLengthElevationLoss;
        }

        float curLengthElevationFlat = Unit.convertMetersToCurrentDistanceUnits(lengthElevationFlat);
        float curLengthElevationGain = Unit.convertMetersToCurrentDistanceUnits(lengthElevationGain);
        float curLengthElevationLoss = Unit.convertMetersToCurrentDistanceUnits(lengthElevationLoss);

        return Unit.formatDistance(curLengthElevationFlat, lengthElevationFlat, showUnit, true) +
                " / " + Unit.formatDistance(curLengthElevationGain, lengthElevationGain, showUnit, true) +
                " / " + Unit.formatDistance(curLengthElevationLoss, lengthElevationLoss, showUnit, true);
    }

    /**
     * Gets formatted pace.
     *
     * @return
     */
    public String formatPace() {

        if (hasTimeData()) {
            // getPace gives seconds per converted distance unit. It is formatted as a duration
            // with the unit's short name after a slash, and the total length in meters is passed
            // to choose that name.
            return Unit.formatDuration(getPace(), true, false) + "/" + Unit.getInstance().getCurrentDistanceUnitsShort(getLength());
        } else {
            return "";
        }
    }

    /**
     * Gets formatted pace while moving.
     *
     * @return
     */
    public String formatPaceMovement() {

        if (hasTimeData()) {
            // Same layout as formatPace, built on the time in motion.
            return Unit.formatDuration(getPaceMovement(), true, false) + "/" + Unit.getInstance().getCurrentDistanceUnitsShort(getLength());
        } else {
            return "";
        }
    }

    /**
     * Gets formatted average speed while moving.
     *
     * @param showUnit
     * @param decimals
     *
     * @return
     */
    public String formatSpeedMovementAvg(boolean showUnit, boolean decimals) {

        if (hasTimeData()) {
            // getSpeedMovementAvg is in meters per second and is converted to the current speed
            // unit here. For example, 10000 m over 2000 s of motion gives 5 m/s before conversion.
            return Unit.formatSpeed(Unit.convertMetersPerSecondToCurrentSpeedUnits(getSpeedMovementAvg()), showUnit, decimals);
        } else {
            return "";
        }
    }

    /**
     * Gets formatted starting time.
     *
     * @param activity
     *
     * @return
     */
    public String formatTime(ContextThemeWrapper activity) {

        // A zero mTime means no time was set, so nothing is formatted.
        if (mTime == 0) {
            return "";
        }

        return Unit.formatTime(activity, mTime, null, true, true, true);
    }

    /**
     * Generates graphs for all tracks.
     *
     * @param activity
     */
    public void generateGraphs(Activity activity) {

        // The display size is read once and shared by every track's graph generation.
        android.graphics.Point displaySize = Util.getDisplaySize(activity);

        for (int i = 0; i < mTracks.size(); i++) {
            mTracks.get(i).generateGraphs(this, displaySize, activity);
        }
    }

    /**
     * Generates and saves previews for tracks.
     *
     * @param context
     * @param addToIndex
     */
    public void generatePreviews(Activity context, int addToIndex) {

        android.graphics.Point displaySize = Util.getDisplaySize(context);

        for (int i = 0; i < mTracks.size(); i++) {
            // Each preview gets an index whose first part is 0 and whose second part is the track
            // position offset by addToIndex. With addToIndex 3, three tracks get 3, 4 and 5.
            mTracks.get(i).generatePreview(this, displaySize, new GlobalTracksFilesIndex(0, i + addToIndex));
        }
    }

    /**
     * Gets Author's name, email and link as a formatted string.
     *
     * @return
     */
    public String getAuthor() {

        // Non-empty parts are joined by single spaces in the order name, email, link, and empty
        // parts add nothing. An email and a link alone give "email link", and all parts empty give
        // "".
        String author = "";

        if (!mAuthorName.equals("")) {
            author = mAuthorName;
        }

        if (!mAuthorEmail.equals("")) {
            author += (!author.equals("") ? " " : "") + mAuthorEmail;
        }

        if (!mAuthorLink.equals("")) {
            author += (!author.equals("") ? " " : "") + mAuthorLink;
        }

        return author;
    }

    /**
     * Gets the cache file path.
     *
     * @param context
     *
     * @return
     */
    @Override
    public String getCacheFilePath(Context context) {

        String cacheDirPath;

        // For the Trackbook file the cache lives in its own directory under the name mFileHash. A
        // null directory yields a null path, which every cache method in this class treats as no
        // cache.
        if (isTrackbookTracksFile()) {
            cacheDirPath = FileSystem.getTrackbookTrackFilesDir(context);

            if (cacheDirPath == null) {
                return cacheDirPath;
            } else {
                return cacheDirPath + File.separator + mFileHash;
            }
        } else {
            return super.getCacheFilePath(context);
        }
    }

    /**
     * Gets copyright as a formatted string.
     *
     * @return
     */
    public String getCopyright() {

        // Same joining rule as getAuthor, in the order author, year, license, with empty parts
        // skipped.
        String copyright = "";

        if (!mCopyrightAuthor.equals("")) {
            copyright = mCopyrightAuthor;
        }

        if (!mCopyrightYear.equals("")) {
            copyright += (!copyright.equals("") ? " " : "") + mCopyrightYear;
        }

        if (!mCopyrightLicense.equals("")) {
            copyright += (!copyright.equals("") ? " " : "") + mCopyrightLicense;
        }

        return copyright;
    }

    /**
     * Gets the average value of specified data type.
     *
     * @param dataType
     *
     * @return
     */
    public float getDataAvg(int dataType) {

        // A plain mean of per-track averages over the tracks that have the data, not weighted by
        // length or point count. Track averages of 10 and 20 give 15 whatever the track sizes.
        float sum = 0;
        int numTracks = 0;

        for (Track track : mTracks) {
            if (track.hasData(dataType)) {
                sum += track.getDataAvg(dataType);
                numTracks++;
            }
        }

        if (numTracks > 0) {
            return (sum / numTracks);
        }

        return 0;
    }

    /**
     * Gets the maximal value of specified data type.
     *
     * @param dataType
     *
     * @return
     */
    public float getDataMax(int dataType) {

        // Starts at the most negative float so that any real value replaces it. When no track has
        // the data, that sentinel is returned.
        float max = -Float.MAX_VALUE;

        for (Track track : mTracks) {

            if (track.hasData(dataType)) {

                float trackValue = track.getDataMax(dataType);

                if (trackValue > max) {
                    max = trackValue;
                }
            }
        }

        return max;
    }

    /**
     * Gets the minimal value of specified data type.
     *
     * @param dataType
     *
     * @return
     */
    public float getDataMin(int dataType) {

        // Starts at the largest float so that any real value replaces it. When no track has the
        // data, that sentinel is returned.
        float min = Float.MAX_VALUE;

        for (Track track : mTracks) {

            if (track.hasData(dataType)) {

                float trackValue = track.getDataMin(dataType);

                if (trackValue < min) {
                    min = trackValue;
                }
            }
        }

        return min;
    }

    /**
     * Gets the total seconds count of the tracks file.
     *
     * @return
     */
    public float getDuration() {

        // Sums every track's mDuration in seconds, with no check for time data.
        float duration = 0;

        for (Track track : mTracks) {
            duration += track.mDuration;
        }

        return duration;
    }

    /**
     * Gets the total seconds count of the tracks file when moving.
     *
     * @return
     */
    public float getDurationMovement() {

        float duration = 0;

        for (Track track : mTracks) {
            duration += track.mDurationMovement;
        }

        return duration;
    }

    /**
     * Gets the elevation difference between highest and lowest point in the tracks file.
     *
     * @return
     */
    public float getElevationDifference() {

        // The difference is taken in meters and then converted to the current elevation unit.
        return Unit.convertMetersToCurrentElevationUnits(getDataMax(Track.DATA_ELEVATION) - getDataMin(Track.DATA_ELEVATION));
    }

    /**
     * Gets the total elevation gain.
     *
     * @return
     */
    public float getElevationGain() {

        // Per-track gains are simply added. The file total is the sum of the track totals, not a
        // figure recomputed across track boundaries.
        float elevationGain = 0;

        for (Track track : mTracks) {
            elevationGain += track.getElevationGain();
        }

        return elevationGain;
    }

    /**
     * Gets the total elevation loss.
     *
     * @return
     */
    public float getElevationLoss() {

        // Per-track losses are added as they are, so the total keeps their sign.
        float elevationLoss = 0;

        for (Track track : mTracks) {
            elevationLoss += track.getElevationLoss();
        }

        return elevationLoss;
    }

    /**
     * Gets the tracks file length.
     *
     * @return
     */
    public float getLength() {

        // A sum of track lengths in meters; conversion to display units happens in the callers.
        float length = 0;

        for (Track track : mTracks) {
            length += track.mLength;
        }

        return length;
    }

    /**
     * Gets the pace in seconds per current distance unit.
     *
     * @return
     */
    public float getPace() {

        if (hasTimeData()) {
            // Example: 1800 s over a length that converts to 6 units gives 300 s per unit. A zero
            // length makes the float division return infinity rather than throw.
            return getDuration() / Unit.convertMetersToCurrentDistanceUnits(getLength());
        } else {
            return 0;
        }
    }

    /**
     * Gets the pace in seconds per current distance unit when moving.
     *
     * @return
     */
    public float getPaceMovement() {

        if (hasTimeData()) {
            // Same as getPace, but with the time in motion.
            return getDurationMovement() / Unit.convertMetersToCurrentDistanceUnits(getLength());
        } else {
            return 0;
        }
    }

    /**
     * Gets the smoothed data of the first track.
     *
     * @return
     */
    public int getSmoothedData() {

        // Reports the smoothing value of the first track only. saveToCache writes it in the cache
        // header, and loadFromCache applies the header value back to every track.
        if (mTracks.size() > 0) {
            return mTracks.get(0).getSmoothedData();
        } else {
            return 0;
        }
    }

    /**
     * Gets average speed in meters per second when moving.
     *
     * @return
     */
    public float getSpeedMovementAvg() {
        // This is float division, so a zero moving duration gives infinity or NaN instead of an
        // exception. formatSpeedMovementAvg calls it only when hasTimeData is true.
        return getLength() / getDurationMovement();
    }

    /**
     * Gets track which starts or ends with the specified marker.
     *
     * @param markerId
     *
     * @return
     */
    public Track getTrackByMarkerId(int markerId) {

        Track track;

        for (int i = 0; i < mTracks.size(); i++) {

            track = mTracks.get(i);

            // The single marker fields use -1 for absent, which is skipped. Checks run in the
            // order start, start base, end, end base, direction list, distance list, and the first
            // track in list order that matches is returned.
            if (track.mStartMarker != -1 && track.mStartMarker == markerId) {
                return track;
            }

            if (track.mStartBaseMarker != -1 && track.mStartBaseMarker == markerId) {
                return track;
            }

            if (track.mEndMarker != -1 && track.mEndMarker == markerId) {
                return track;
            }

            if (track.mEndBaseMarker != -1 && track.mEndBaseMarker == markerId) {
                return track;
            }

            if (track.mDirectionMarkers != null && track.mDirectionMarkers.contains(markerId)) {
                return track;
            }

            if (track.mDistanceMarkers != null && track.mDistanceMarkers.contains(markerId)) {
                return track;
            }
        }

        return null;
    }

    /**
     * Gets track which has a polyline with specified id.
     *
     * @param polylineId
     *
     * @return
     */
    public Track getTrackByPolylineId(int polylineId) {

        Track track;

        for (int i = 0; i < mTracks.size(); i++) {

            track = mTracks.get(i);

            // Looks in the polylines, the outlines and the data polylines in turn. The first track
            // in list order that owns the id is returned, or null when none does.
            if (track.mPolylines != null && track.mPolylines.contains(polylineId)) {
                return track;
            }

            if (track.mPolylinesOutlines != null && track.mPolylinesOutlines.contains(polylineId)) {
                return track;
            }

            if (track.mDataPolylines != null) {
                for (int j = 0; j < track.mDataPolylines.size(); j++) {
                    if (track.mDataPolylines.get(j).equals(polylineId)) {
                        return track;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Gets the count of tracks of specified type.
     *
     * @param trackType
     *
     * @return
     */
    public int getTrackCount(TrackType trackType) {
        return getTrackCount(trackType, true);
    }

    /**
     * Gets the count of tracks of specified type.
     *
     * @param trackType
     * @param countHiddenToo
     *
     * @return
     */
    public int getTrackCount(TrackType trackType, boolean countHiddenToo) {

        int count = 0;

        // With countHiddenToo true, every track of the type counts. With false, a hidden file
        // counts 0 and a visible file counts only the tracks whose own mVisible is true.
        if (countHiddenToo || mTracksVisible) {

            for (int i = 0; i < mTracks.size(); i++) {
                if (mTracks.get(i).mTrackType == trackType) {
                    if (countHiddenToo || mTracks.get(i).mVisible) {
                        count++;
                    }
                }
            }
        }

        return count;
    }

    /**
     * Gets NorthEast LatLng with regards to all tracks.
     *
     * @param withSpecifiedTrackOnly
     *
     * @return
     */
    public LatLng getTrackNortheastWithWaypoints(int withSpecifiedTrackOnly) {

        LatLng northeast = null;
        Track track;

        for (int i = 0; i < mTracks.size(); i++) {
            // -1 means all tracks plus the waypoints. Any other value limits the bounds to that
            // one track and leaves the waypoints out.
            if (withSpecifiedTrackOnly == -1 || withSpecifiedTrackOnly == i) {
                track = mTracks.get(i);
                if (track != null) {
                    // The running corner is passed into each track, which returns the extended
                    // corner; null starts the fold.
                    northeast = track.getTrackNortheast(northeast);
                }
            }
        }

        // Waypoints
        if (withSpecifiedTrackOnly == -1) {
            // Waypoints join the bounds only when the app setting to show waypoints is on; a
            // waypoint's own mVisible is not checked.
            if (AppSettings.getInstance().mShowWaypoints) {

                Waypoint waypoint;

                for (int i = 0, len = mWaypoints.size(); i < len; i++) {

                    waypoint = mWaypoints.get(i);

                    // Latitude and longitude are maximized separately, so the corner may be a
                    // point that no track or waypoint reaches. The result stays null when nothing
                    // contributes.
                    if (northeast == null) {
                        northeast = waypoint.mLatLng;
                    } else {
                        if (waypoint.mLatLng.latitude > northeast.latitude) {
                            northeast = new LatLng(waypoint.mLatLng.latitude, northeast.longitude);
                        }

                        if (waypoint.mLatLng.longitude > northeast.longitude) {
                            northeast = new LatLng(northeast.latitude, waypoint.mLatLng.longitude);
                        }
                    }
                }
            }
        }

        return northeast;
    }

    /**
     * Gets SouthWest LatLng with regards to all tracks.
     *
     * @param withSpecifiedTrackOnly
     *
     * @return
     */
    public LatLng getTrackSouthwestWithWaypoints(int withSpecifiedTrackOnly) {

        LatLng southwest = null;
        Track track;

        for (int i = 0; i < mTracks.size(); i++) {
            if (withSpecifiedTrackOnly == -1 || withSpecifiedTrackOnly == i) {
                track = mTracks.get(i);
                if (track != null) {
                    // Mirror of getTrackNortheastWithWaypoints, using minima and the track's
                    // southwest corner.
                    southwest = track.getTrackSouthwest(southwest);
                }
            }
        }

        // Waypoints
        if (withSpecifiedTrackOnly == -1) {
            if (AppSettings.getInstance().mShowWaypoints) {

                Waypoint waypoint;

                for (int i = 0, len = mWaypoints.size(); i < len; i++) {

                    waypoint = mWaypoints.get(i);

                    // The first waypoint seeds the corner when no track contributed. Each axis
                    // then takes its minimum independently.
                    if (southwest == null) {
                        southwest = waypoint.mLatLng;
                    } else {
                        if (waypoint.mLatLng.latitude < southwest.latitude) {
                            southwest = new LatLng(waypoint.mLatLng.latitude, southwest.longitude);
                        }

                        if (waypoint.mLatLng.longitude < southwest.longitude) {
                            southwest = new LatLng(southwest.latitude, waypoint.mLatLng.longitude);
                        }
                    }
                }
            }
        }

        return southwest;
    }

    /**
     * Gets index of the specified track.
     *
     * @param track
     *
     * @return
     */
    public GlobalTracksFilesIndex getTracksFileIndex(Track track) {

        for (int i = 0; i < mTracks.size(); i++) {
            // Compares by reference, so an equal but distinct Track object is not found. The first
            // part of the returned index is 0.
            if (mTracks.get(i) == track) {
                return new GlobalTracksFilesIndex(0, i);
            }
        }

        return null;
    }

    /**
     * Gets waypoint which includes the specified marker.
     *
     * @param markerId
     *
     * @return
     */
    public Waypoint getWaypointByMarkerId(int markerId) {

        Waypoint waypoint;

        for (int i = 0; i < mWaypoints.size(); i++) {

            waypoint = mWaypoints.get(i);

            // A waypoint whose marker is -1 has no marker and never matches.
            if (waypoint.mMarker != -1 && waypoint.mMarker == markerId) {
                return waypoint;
            }
        }

        return null;
    }

    /**
     * Gets the count of waypoints of specified track.
     *
     * @param trackIdx
     *
     * @return
     */
    public int getWaypointCount(int trackIdx) {
        // Counts hidden waypoints too.
        return getWaypointCount(trackIdx, true);
    }

    /**
     * Gets the count of waypoints of specified track.
     *
     * @param trackIdx
     * @param countHiddenToo
     *
     * @return
     */
    public int getWaypointCount(int trackIdx, boolean countHiddenToo) {

        int count = 0;

        // For a track index, waypoints bound to that track count, and so do waypoints with index
        // -1. For example, waypoints with indexes -1, 0, 1, 0 give 3 for track 0. With -1 every
        // waypoint counts.
        if (trackIdx != -1) {

            // With countHiddenToo false, a hidden file counts 0 and a visible file counts only
            // waypoints whose own mVisible is true.
            if (countHiddenToo || mWaypointsVisible) {

                for (int i = 0; i < mWaypoints.size(); i++) {

                    if (mWaypoints.get(i).getTrackIdx() == -1 || mWaypoints.get(i).getTrackIdx() == trackIdx) {
                        if (countHiddenToo || mWaypoints.get(i).mVisible) {
                            count++;
                        }
                    }
                }
            }
        } else {

            if (countHiddenToo || mWaypointsVisible) {

                for (int i = 0; i < mWaypoints.size(); i++) {

                    if (countHiddenToo || mWaypoints.get(i).mVisible) {
                        count++;
                    }
                }
            }
        }

        return count;
    }

    /**
     * Checks if at least one track from tracks file has specified data.
     *
     * @param dataType
     *
     * @return
     */
    public boolean hasData(int dataType) {

        for (Track track : mTracks) {
            if (track.hasData(dataType)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if the tracks file has a location on the file system.
     *
     * @return
     */
    @Override
    public boolean hasFile() {

        // The Trackbook file has no location of its own, so it reports no file whatever the
        // base-class check would say.
        if (isTrackbookTracksFile()) {
            return false;
        } else {
            return super.hasFile();
        }
    }

    /**
     * Checks if tracks file has metadata.
     *
     * @return
     */
    public boolean hasFileMetadata() {

        // Schema version and creator are left out, so a file that carries only those counts as
        // having no metadata.
        return (
                !mName.equals("") ||
                        !mDesc.equals("") ||
                        !getAuthor().equals("") ||
                        !getCopyright().equals("") ||
                        mLinks.size() > 0 ||
                        mTime != 0 ||
                        !mKeywords.equals("")
        );
    }

    /**
     * Checks whether the tracks file has at least one time data values.
     *
     * @return
     */
    public boolean hasTimeData() {

        for (Track track : mTracks) {
            if (track.hasTimeData()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Hides all markers' info windows.
     *
     * @param mapWrapper
     */
    public void hideAllMarkerInfoWindows(MapWrapper mapWrapper) {

        // For tracks only the start and end markers are covered, plus each waypoint's marker.
        // Markers that the MapWrapper does not return are skipped.
        if (mTracks != null) {
            for (int i = 0; i < mTracks.size(); i++) {
                if (mTracks.get(i).mStartMarker > -1) {
                    MarkerWrapper marker = mapWrapper.getMarker(mTracks.get(i).mStartMarker);
                    if (marker != null) {
                        marker.hideInfoWindow();
                    }
                }

                if (mTracks.get(i).mEndMarker > -1) {
                    MarkerWrapper marker = mapWrapper.getMarker(mTracks.get(i).mEndMarker);
                    if (marker != null) {
                        marker.hideInfoWindow();
                    }
                }
            }
        }

        if (mWaypoints != null) {
            for (int i = 0; i < mWaypoints.size(); i++) {
                if (mWaypoints.get(i).mMarker > -1) {
                    MarkerWrapper marker = mapWrapper.getMarker(mWaypoints.get(i).mMarker);
                    if (marker != null) {
                        marker.hideInfoWindow();
                    }
                }
            }
        }
    }

    /**
     * Checks whether the tracks file has been modified and hence should be saved to a file.
     *
     * @param managedTracksFileElementTypes
     * @param  modificationTypesFlags
     *
     * @return
     */
    public boolean isModified(int managedTracksFileElementTypes, int modificationTypesFlags) {

        // TracksFiles.TRACKS_FLAG selects tracks and TracksFiles.WAYPOINTS_FLAG selects waypoints.
        // In modificationTypesFlags, TracksFiles.MODE_DATA means data changes and
        // TracksFiles.MODE_METADATA means metadata changes.
        if ((managedTracksFileElementTypes & TracksFiles.TRACKS_FLAG) > 0) {
            // Element flags count only for the element types chosen in
            // managedTracksFileElementTypes and the change kinds chosen in modificationTypesFlags.
            // For example, with tracks and MODE_DATA selected, a track that only has
            // mMetadataModified does not count.
            for (int i = 0; i < mTracks.size(); i++) {
                if ((modificationTypesFlags & TracksFiles.MODE_DATA) > 0 && mTracks.get(i).mDataModified ||
                        (modificationTypesFlags & TracksFiles.MODE_METADATA) > 0 && mTracks.get(i).mMetadataModified) {
                    return true;
                }
            }
        }

        if ((managedTracksFileElementTypes & TracksFiles.WAYPOINTS_FLAG) > 0) {
            for (int i = 0; i < mWaypoints.size(); i++) {
                if ((modificationTypesFlags & TracksFiles.MODE_DATA) > 0 && mWaypoints.get(i).mDataModified ||
                        (modificationTypesFlags & TracksFiles.MODE_METADATA) > 0 && mWaypoints.get(i).mMetadataModified) {
                    return true;
                }
            }
        }

        // File-level flags are checked whatever the arguments, so added or deleted waypoints mark
        // the file modified even when only tracks are selected.
        return mMetadataModified || mTracksAddedDeleted || mWaypointsAddedDeleted;
    }

    /**
     * Checks if tracks file is source Trackbook tracks file.
     *
     * @return
     */
    public boolean isTrackbookTracksFile() {
        // An exact, case-sensitive comparison with the sentinel path.
        return mFilePath.equals(TRACKBOOK_TRACKS_FILE_PATH);
    }

    /**
     * Loads the tracks file from the cached binary file.
     *
     * @param context
     *
     * @return
     */
    public boolean loadFromCache(final Context context) {

        String filePath = getCacheFilePath(context);

        if (filePath != null) {

            ZipFile zipFile = null;
            DataInputStream dis = null;

            try {
                // The cache is a zip archive. FileSystem supplies a buffered stream over its
                // content, or null, which is reported as no usable cache.
                zipFile = new ZipFile(filePath);
                BufferedInputStream bis = FileSystem.getBufferedInputStreamFromZipFile(zipFile);

                if (bis == null) {
                    return false;
                }

                dis = new DataInputStream(bis);

                int cacheFileVersion = dis.readInt();
                // A cache in a newer format cannot be read. Older ones are read and upgraded
                // below.
                if (cacheFileVersion > CACHE_FILE_VERSION) {
                    return false;
                }

                float trackElevationChangeFlat;
                int smoothedDataType;
                int tracksCount;
                int waypointsCount;
                int linksCount;

                // The header order must match saveToCache exactly: flat-elevation setting,
                // smoothing type, counts of tracks, waypoints and links, then the file type
                // ordinal.
                trackElevationChangeFlat = dis.readFloat();
                smoothedDataType = dis.readInt();
                tracksCount = dis.readInt();
                waypointsCount = dis.readInt();
                linksCount = dis.readInt();
                // An ordinal outside the enum throws, and the catch below turns that into false.
                mFileType = TrackFileType.values()[dis.readInt()];

                // The cache is rejected when it has tracks and a known file type and either stored
                // setting differs from the current app setting. A cache with no tracks, or with
                // type NONE, is accepted whatever the settings.
                if (
                        tracksCount > 0 &&
                                mFileType != TrackFileType.NONE &&
                                (trackElevationChangeFlat != AppSettings.getInstance().mTrackElevationChangeFlat ||
                                        smoothedDataType != AppSettings.getInstance().mSmoothTrackData)
                ) {

                    try {
                        dis.close();
                    } catch (IOException ie) {
                        // Nothing done
                    }

                    try {
                        zipFile.close();
                    } catch (Exception te) {
                        // Nothing done
                    }

                    // Setting both references to null stops the finally block from closing them a
                    // second time.
                    zipFile = null;
                    dis = null;

                    return false;
                }

                // Strings are read in the same order saveToCache writes them.
                mXMLSchemaVersion = dis.readUTF();
                mCreator = dis.readUTF();
                mName = dis.readUTF();
                mDesc = dis.readUTF();
                mAuthorName = dis.readUTF();
                mAuthorEmail = dis.readUTF();
                mAuthorLink = dis.readUTF();
                mCopyrightAuthor = dis.readUTF();
                mCopyrightYear = dis.readUTF();
                mCopyrightLicense = dis.readUTF();
                mTime = dis.readLong();
                mKeywords = dis.readUTF();

                if (cacheFileVersion >= CACHE_FILE_VERSION) {
                    // Only current-version caches carry the two visibility flags; older ones keep
                    // the constructor's true values.
                    mTracksVisible = dis.readBoolean();
                    mWaypointsVisible = dis.readBoolean();
                }

                // Links
                for (int i = 0; i < linksCount; i++) {
                    // Links, tracks and waypoints are appended to the existing lists without
                    // clearing them first, so a failure partway leaves the entries read so far in
                    // place.
                    mLinks.add(dis.readUTF());
                }

                // Tracks
                for (int i = 0; i < tracksCount; i++) {

                    final Track track = new Track();
                    // Each track is added to the list before its data is read, so a track whose
                    // read fails stays in mTracks.
                    mTracks.add(track);

                    track.loadFromCache(dis, cacheFileVersion);

                    (new Thread() {
                        @Override
                        public void run() {
                            // Graphs and previews load on a separate thread for each track, so
                            // they may still be loading after this method returns true.
                            track.loadGraphsFromCache(TracksFile.this);
                            track.loadPreviewFromCache(TracksFile.this);
                        }
                    }).start();

                    // The header's smoothing type is set on each track after its data is read,
                    // overriding anything the track read for itself.
                    track.mDataSmoothed = smoothedDataType;
                }

                // Waypoints
                for (int i = 0; i < waypointsCount; i++) {

                    Waypoint waypoint = new Waypoint();
                    mWaypoints.add(waypoint);

                    waypoint.loadFromCache(dis, cacheFileVersion);
                }

                if (cacheFileVersion < CACHE_FILE_VERSION) {
                    // saveToCache catches exceptions from writing, so a failed upgrade still
                    // leaves this load reported as successful.
                    saveToCache(context); // Saving it in new binary model schema version
                }

                return true;
            } catch (Exception e) {
                // Any read error, including end of file in a truncated cache, is reported as
                // false.
                return false;
            } finally {
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException ie) { }
                }
                if (zipFile != null) {
                    try {
                        zipFile.close();
                    } catch (Exception e) { }
                }
            }
        }

        return false;
    }

    /**
     * Postprocesses the tracks added to the tracks files in background.
     *
     * @param smoothable
     */
    public void postprocessTracks(boolean smoothable) {

        // Runs in the calling thread, one track after another.
        for (int i = 0; i < mTracks.size(); i++) {
            mTracks.get(i).postProcessTrack(smoothable);
        }
    }

    /**
     * Removes cached binary files of tracks.
     *
     * @param context
     */
    public void removeFromCache(Context context) {

        for (int i = 0; i < mTracks.size(); i++) {
            // Each track's own cache files are removed first, then this file's cache. A null cache
            // path leaves only the track removals done.
            mTracks.get(i).removeFromCache(this);
        }

        String filePath = getCacheFilePath(context);

        if (filePath != null) {
            File file = new File(filePath);

            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Saves the tracks file including its tracks and waypoints data into the binary cache file.
     *
     * @param context
     */
    public void saveToCache(Context context) {
        saveToCache(context, true);
    }

    /**
     * Saves the tracks file including its tracks and waypoints data into the binary cache file.
     *
     * @param context
     * @param generateGraphs
     */
    public void saveToCache(Context context, boolean generateGraphs) {

        // Make sure cache files dir does not exceed max size
        DiskCache.cleanTrackFilesCacheDirToMaxSize(context);

        // A null path means no cache location, and then nothing is written.
        String filePath = getCacheFilePath(context);

        if (filePath != null) {

            // Data is written uncompressed to _tmp, compressed into _tmpc, and only then renamed
            // to the final name, so the final name only ever receives a finished compressed file.
            File fileTmp = new File(filePath + "_tmp");
            File fileTmpC = new File(filePath + "_tmpc");
            File finalFile = new File(filePath);

            DataOutputStream dataOutputStream = null;

            try {
                dataOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileTmp, false)));
                // loadFromCache reads this header in exactly this order. Any change here must be
                // matched there, or existing caches are misread.
                dataOutputStream.writeInt(CACHE_FILE_VERSION);
                // The current settings are stamped into the header so that loadFromCache can
                // reject the cache once they change.
                dataOutputStream.writeFloat(AppSettings.getInstance().mTrackElevationChangeFlat);
                dataOutputStream.writeInt(getSmoothedData());
                dataOutputStream.writeInt(mTracks.size());
                dataOutputStream.writeInt(mWaypoints.size());
                dataOutputStream.writeInt(mLinks.size());
                dataOutputStream.writeInt(mFileType.ordinal());
                dataOutputStream.writeUTF(mXMLSchemaVersion);
                dataOutputStream.writeUTF(mCreator);
                dataOutputStream.writeUTF(mName);
                dataOutputStream.writeUTF(mDesc);
                dataOutputStream.writeUTF(mAuthorName);
                dataOutputStream.writeUTF(mAuthorEmail);
                dataOutputStream.writeUTF(mAuthorLink);
                dataOutputStream.writeUTF(mCopyrightAuthor);
                dataOutputStream.writeUTF(mCopyrightYear);
                dataOutputStream.writeUTF(mCopyrightLicense);
                dataOutputStream.writeLong(mTime);
                dataOutputStream.writeUTF(mKeywords);
                // These two booleans are the fields that loadFromCache reads only from
                // current-version caches.
                dataOutputStream.writeBoolean(mTracksVisible);
                dataOutputStream.writeBoolean(mWaypointsVisible);

                // Links
                for (int i = 0; i < mLinks.size(); i++) {
                    dataOutputStream.writeUTF(mLinks.get(i));
                }

                // Tracks
                for (int i = 0; i < mTracks.size(); i++) {
                    final Track track = mTracks.get(i);
                    track.saveToCache(dataOutputStream);

                    // With generateGraphs true, each track saves its graphs and preview on its own
                    // background thread, which may still be running after this method returns.
                    if (generateGraphs) {
                        (new Thread() {
                            @Override
                            public void run() {
                                track.saveGraphsToCache(TracksFile.this);
                                track.savePreviewToCache(TracksFile.this);
                            }
                        }).start();
                    }
                }

                // Waypoints
                for (int i = 0; i < mWaypoints.size(); i++) {
                    mWaypoints.get(i).saveToCache(dataOutputStream);
                }

                // Closing flushes the buffered stream, which has to happen before the temp file is
                // compressed.
                dataOutputStream.close();

                // Compress file
                if (FileSystem.compressFile(context, fileTmp, fileTmpC) != null) {
                    // If compression fails, the previous cache file is left as it was.
                    finalFile.delete();
                    fileTmpC.renameTo(finalFile);
                }

                // The uncompressed temp file is deleted once compression has been tried, whether
                // or not it succeeded.
                fileTmp.delete();
            } catch (Exception e) {
                // Close the uncompressed temp file stream
                if (dataOutputStream != null) {
                    try {
                        dataOutputStream.close();
                    } catch (IOException ie) { }
                }

                // Delete the cache file
                if (finalFile.exists()) {
                    // After a write failure any existing cache is deleted, so a later load cannot
                    // pick up older data. writeUTF, for example, throws for a string whose encoded
                    // form exceeds 65535 bytes, and that also lands here.
                    finalFile.delete();
                }
            }
        }
    }

    /**
     * Searches the tracks and returns the elements matched the search.
     *
     * @param searchedText
     * @param searchInTypesFlag
     * @param allWords
     *
     * @return
     */
    public ArrayList<Track> searchFulltextTracks(String searchedText, int searchInTypesFlag, boolean allWords) {

        ArrayList<TracksFileElement> base = searchFulltext(mTracks, searchedText, searchInTypesFlag, allWords);
        ArrayList<Track> results = new ArrayList<>();

        for (TracksFileElement element : base) {
            // The cast holds because every returned element came from mTracks.
            results.add((Track)element);
        }

        return results;
    }

    /**
     * Searches waypoints and returns the elements matched the search.
     *
     * @param searchedText
     * @param searchInTypesFlag
     * @param allWords
     *
     * @return
     */
    public ArrayList<Waypoint> searchFulltextWaypoints(String searchedText, int searchInTypesFlag, boolean allWords) {

        ArrayList<TracksFileElement> base = searchFulltext(mWaypoints, searchedText, searchInTypesFlag, allWords);
        ArrayList<Waypoint> results = new ArrayList<>();

        for (TracksFileElement element : base) {
            // The cast holds because every returned element came from mWaypoints.
            results.add((Waypoint)element);
        }

        return results;
    }

    /**
     * Sets all tracks' visibility.
     *
     * @param visible
     */
    public void setAllTracksVisible(boolean visible) {
        for (int i = 0; i < mTracks.size(); i++) {
            // Sets only each track's own flag. mTracksVisible and the map are left as they are;
            // showTracks applies visibility on the map.
            mTracks.get(i).mVisible = visible;
        }
    }

    /**
     * Sets all waypoints' visibility.
     *
     * @param visible
     */
    public void setAllWaypointsVisible(boolean visible) {
        for (int i = 0; i < mWaypoints.size(); i++) {
            // Sets only each waypoint's own flag. mWaypointsVisible and the map markers are not
            // changed; showWaypoints changes the markers.
            mWaypoints.get(i).mVisible = visible;
        }
    }

    /**
     * Shows tracks other than the specified one on a layer visible or invisible.
     *
     * @param  activity
     * @param mapWrapper
     * @param track
     * @param visible
     */
    public void showTracks(ContextThemeWrapper activity, MapWrapper mapWrapper, Track track, boolean visible) {

        if (mTracks != null) {
            for (int i = 0; i < mTracks.size(); i++) {
                // A null track means every track; otherwise every track except that one, compared
                // by reference.
                if (track == null || mTracks.get(i) != track) {
                    mTracks.get(i).showTrack(activity, mapWrapper, visible);
                }
            }
        }
    }

    /**
     * Shows waypoints on a layer visible or invisible.
     *
     * @param mapWrapper
     * @param visible
     */
    public void showWaypoints(MapWrapper mapWrapper, boolean visible) {

        if (mWaypoints != null) {
            for (int i = 0; i < mWaypoints.size(); i++) {

                // A waypoint's name marker is updated only when its main marker exists. Either
                // lookup may return null, and that marker is then skipped. The waypoint's mVisible
                // is not changed.
                if (mWaypoints.get(i).mMarker > -1) {
                    MarkerWrapper marker = mapWrapper.getMarker(mWaypoints.get(i).mMarker);
                    if (marker != null) {
                        marker.setVisibility(visible);
                    }

                    marker = mapWrapper.getMarker(mWaypoints.get(i).mNameMarker);
                    if (marker != null) {
                        marker.setVisibility(visible);
                    }
                }
            }
        }
    }

    /**
     * Sets that the tracks file has been saved to the file and is not modified anymore.
     */
    public void unsetModified() {

        // Clears both flags on every track and waypoint and the three file-level flags, after
        // which isModified returns false for any arguments.
        for (int i = 0; i < mTracks.size(); i++) {
            mTracks.get(i).mMetadataModified = false;
            mTracks.get(i).mDataModified = false;
        }

        for (int i = 0; i < mWaypoints.size(); i++) {
            mWaypoints.get(i).mMetadataModified = false;
            mWaypoints.get(i).mDataModified = false;
        }

        mMetadataModified = false;
        mTracksAddedDeleted = false;
        mWaypointsAddedDeleted = false;
    }
}
