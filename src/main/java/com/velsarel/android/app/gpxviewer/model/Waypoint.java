/*
 * Holds a GPX waypoint's metadata (name, description, comment, source, links, symbol, type and an
 * optional custom icon) on top of the position, elevation and time kept by WaypointBase and Point,
 * plus the indices of its two map markers. The owning tracks file is looked up through the shared
 * AppState each time it is needed. From that file, the link helpers resolve every link to a ZIP
 * entry, a local file or a cached web image. saveToCache and loadFromCache write and read the
 * fields in one fixed order, after the base class's fields.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;
import android.view.ContextThemeWrapper;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.DiskCache;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Network;
import com.velsarel.android.app.gpxviewer.util.Text;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.wrapper.MapWrapper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class Waypoint extends WaypointBase {
	/**
	 * Number of photos passed to Network.getPanoramioPhotosLinks for each waypoint.
	 */
	private static final int PANORAMIO_PHOTOS_COUNT = 7;

	public boolean mMetadataModified = false;
	public boolean mDataModified = false;
	
	public String mName = "";
	public String mDesc = "";
	public String mCmt = "";
	public String mSrc = "";
	/**
	 * Non-null after either constructor; copyMetadata can leave two waypoints sharing one list.
	 */
	public ArrayList<String> mLinks = null;

	public String mSymbol = "";
	public String mType = "";
	public boolean mCustomIcon = false;
	/**
	 * Read and written by the cache methods only when mCustomIcon is true.
	 */
	public String mIcon = null;
	
	// Runtime fields
	public int mMarker = -1;
	/**
	 * Marker indices from the map wrapper; -1 means no marker is on the map, and clearMapResources
	 * checks for this before removing anything.
	 */
	public int mNameMarker = -1;
	/**
	 * Saved as the last field of the cache record.
	 */
	public boolean mVisible = true;

	public Waypoint() {
		super();
		mLinks = new ArrayList<String>();
	}
	
	public Waypoint(LatLng latLng, float elevation, long time) {
		super(latLng, elevation, time);
		mLinks = new ArrayList<String>();
	}
	
	public Waypoint(Point point) {
		this(point.mLatLng, point.mElevation, point.mTime);
	}

	/**
	 * Resolves icon in three steps: a file at that path, decoded by FileSystem; else a drawable id
	 * from Util.getDrawableId; else the default marker drawable. The string returned is icon
	 * itself for a file, the resource entry name for a drawable, or the localized default label.
	 * For example, if icon has no file but a drawable id is found, the result is that drawable's
	 * bitmap and its entry name.
	 */
	public static Pair<Bitmap, String> getBitmapAndFilePath(Activity activity, Resources resources, String icon) {
		Bitmap bitmap = null;
		// A literal "default" is shown as the localized default label rather than as a path.
		String filePath = icon.equals("default") ? activity.getString(R.string.other_default) : icon;
		
		// Try to get marker icon from the file
		File file = new File(icon);
		if (file.exists()) 
		{
			bitmap = FileSystem.decodeMarkerIconFile(activity, icon);
		}
		
		// Get marker icon from the drawable
		if (bitmap == null)
		{
			// Reached when no file exists or when decoding it returned null.
			int id = Util.getDrawableId(activity, icon);

			// Zero means no drawable was found, so the default marker and label are used.
			if (id != 0)
			{
				filePath = resources.getResourceEntryName(id);
				bitmap = BitmapFactory.decodeResource(resources, id);
			}
			else
			{
				filePath = activity.getString(R.string.other_default);
				bitmap = BitmapFactory.decodeResource(resources, R.drawable.map_marker_default);
			}				
		}
		
		return new Pair<Bitmap, String>(bitmap, filePath);
	}

	/**
	 * Markers are removed only when a map is given; the link list is cleared either way.
	 */
	public void clear(MapWrapper map) {
		if (map != null)
		{
			clearMapResources(map);
		}
		clearData();
	}
	
	/**
	 * Empties mLinks in place, which also empties it for any waypoint that shares the list through
	 * copyMetadata.
	 */
	public void clearData()	
	{
		// Metadata fields
		if (mLinks != null)
		{		
			mLinks.clear();
		}
	}

	public void clearMapResources(MapWrapper map) 
	{
		// Markers can be removed only through an initialized map; otherwise the indices are just
		// reset so none of them refers to an old marker.
		if (map.isInited())
		{
			// Marker
			if (mMarker > -1)
			{
				map.removeMarker(mMarker);
				mMarker = -1;
			}
			
			// Name marker
			if (mNameMarker > -1)
			{
				map.removeMarker(mNameMarker);
				mNameMarker = -1;
			}
		}
		else
		{
			clearMapResourcesOnlyNull();
		}
	}
	
	public void clearMapResourcesOnlyNull()
	{
		mMarker = -1;
		mNameMarker = -1;
	}

	/**
	 * Copies the marker indices so that newWaypoint can later remove the markers already on the
	 * map.
	 */
	public void copyMapResources(Waypoint newWaypoint) 
	{
		newWaypoint.mMarker = mMarker;
		newWaypoint.mNameMarker = mNameMarker;
	}

	/**
	 * Copies the list reference, not its entries, so both waypoints share one mLinks; mCustomIcon
	 * and mIcon are not copied.
	 */
	public void copyMetadata(Waypoint newWaypoint) 
	{
		newWaypoint.mName = mName;
		newWaypoint.mDesc = mDesc;
		newWaypoint.mCmt = mCmt;
		newWaypoint.mSrc = mSrc;
		newWaypoint.mLinks = mLinks;
		
		newWaypoint.mSymbol = mSymbol;
		newWaypoint.mType = mType;
	}
	
	public String formatElevation(boolean showUnit, boolean decimals) {
		String result = "";

		double value = Unit.convertMetersToCurrentElevationUnits(mElevation);

		// Values of zero or below give an empty string, so a missing elevation shows nothing; for
		// example 0 m gives "" while 1200 m gives the formatted value.
		if (value > 0)
		{
			result = Unit.formatElevation(value, showUnit, decimals);
		}

		return result;
	}
	
	public String formatElevationExtraPrecision(boolean showUnit) {
		String result = "";

		double value = Unit.convertMetersToCurrentElevationUnits(mElevation);

		// Same zero-or-below rule as formatElevation, using the extra-precision format.
		if (value > 0)
		{
			result = Unit.formatElevationExtraPrecision(value, showUnit);
		}

		return result;
	}

	public String formatTime(ContextThemeWrapper context) {
		String result = "";

		// A time of 0 means no recorded time and gives an empty string.
		if (mTime == 0)
		{
			return result;
		}

		result = Unit.formatTime(context, mTime, mLatLng, true, true, true);

		return result;
	}	

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getDesc() {
		return mDesc;
	}
	
	/**
	 * Gathers links in a fixed order: the stored mLinks, then links extracted from this waypoint's
	 * description, then links from the tracks file's description when there is one.
	 */
	public ArrayList<String> getAllLinks(ContextThemeWrapper context, boolean withPanoramioPhotos) {
		ArrayList<String> links = new ArrayList<String>();
		TracksFile tracksFile = getTracksFile();

		links.addAll(mLinks);				
		links.addAll(Text.extractLinks(mDesc));	

		if (tracksFile != null)
		{
			links.addAll(Text.extractLinks(tracksFile.mDesc));
		}
		
		return links;
	}
	
	/**
	 * Maps each link to a displayable path: the link itself when the tracks file is zipped and
	 * holds that entry, else a local path derived from the tracks file, else an existing image
	 * cache file. Links with none of these are dropped, so the result can be shorter than
	 * getAllLinks.
	 */
	public ArrayList<String> getAllLinksCachePaths(ContextThemeWrapper context, boolean withPanoramioPhotos) {
		TracksFile tracksFile = getTracksFile();
		ArrayList<String> allLinks = getAllLinks(context, withPanoramioPhotos);
		ArrayList<String> cachePaths = new ArrayList<String>();
		
		for (int i = 0; i < allLinks.size(); i++)
		{
			String link = allLinks.get(i);
			String filePath = null;
			
			if (tracksFile != null)
			{
				if (FileSystem.isTracksFileZipped(tracksFile.mFilePath) && 
					isPathInZipFile(tracksFile.mFilePath, link))
				{
					// It's a reference to a ZIP archive file
					filePath = link;
				}
				else
				{
					// It's a reference to a local file
					filePath = FileSystem.getLocalPathForLink(tracksFile.mFilePath, link);
				}
			}
			
			if (filePath != null)
			{
				cachePaths.add(filePath);
			}
			else
			{
				// It's a web image URL
				String cachePath = DiskCache.getImageCachePathForLink(context, link, false);
				
				// A web link whose image is not in the cache yet is left out.
				if (cachePath != null && new File(cachePath).exists())
				{
					cachePaths.add(cachePath);
				}
			}
		}
		
		return cachePaths;
	}

	/**
	 * Walks the links with the same decisions as getAllLinksCachePaths and adds one entry per kept
	 * link: the file path, or the photo label for a cached web image. The two lists therefore line
	 * up by index.
	 */
	public ArrayList<String> getAllLinksDescriptions(ContextThemeWrapper context, boolean withPanoramioPhotos) {
		TracksFile tracksFile = getTracksFile();
		ArrayList<String> allLinks = getAllLinks(context, withPanoramioPhotos);
		ArrayList<String> descriptions = new ArrayList<String>();
		String photoDescription = context.getString(R.string.other_panoramio_photo);
		
		for (int i = 0; i < allLinks.size(); i++)
		{
			String link = allLinks.get(i);
			String filePath = null;
						
			if (tracksFile != null)
			{
				if (FileSystem.isTracksFileZipped(tracksFile.mFilePath) && 
					isPathInZipFile(tracksFile.mFilePath, link))
				{
					// It's a reference to a ZIP archive file
					filePath = link;
				}
				else
				{
					// It's a reference to a local file
					filePath = FileSystem.getLocalPathForLink(tracksFile.mFilePath, link);
				}
			}
			
			if (filePath != null)
			{
				descriptions.add(filePath);
			}
			else
			{
				// It's a web image URL
				String cachePath = DiskCache.getImageCachePathForLink(context, link, false);
				
				if (cachePath != null && new File(cachePath).exists())
				{
					descriptions.add(photoDescription);
				}
			}
		}
		
		return descriptions;
	}
	
	/**
	 * Returns list containing "ONLY_NORMAL_SIZE_IMAGE" for every link of this waypoint,
	 * its description and the description of its tracks file.
	 * 
	 * @param activity
	 * @return
	 */
	public ArrayList<String> getAllLinksMetadata(Activity activity) {
		ArrayList<String> links = new ArrayList<String>();
		TracksFile trackFile = getTracksFile();
		// Sums the same three sources that getAllLinks reads, so the count matches its size; for
		// example 2 stored links, 1 in the description and 1 in the file description give 4
		// entries.
		int linksCount = trackFile != null ? Text.extractLinks(trackFile.mDesc).size() : 0;
		
		linksCount += mLinks.size() + Text.extractLinks(mDesc).size();
		
		for (int i = 0; i < linksCount; i++)
		{
			links.add("ONLY_NORMAL_SIZE_IMAGE");
		}
		
		return links;
	}

	public ArrayList<String> getPanoramioPhotosLinks(ContextThemeWrapper context, boolean originalSize) {
		return getPanoramioPhotosLinks(context, originalSize, false);		
	}

	public ArrayList<String> getPanoramioPhotosLinks(ContextThemeWrapper context, boolean originalSize, boolean moreInfo) {
		// Queries a box reaching 0.01 degrees on each side; for example, at 50.0, 14.0 the corners
		// are 49.99, 13.99 and 50.01, 14.01.
		LatLng pt1 = new LatLng(mLatLng.latitude - 0.01, mLatLng.longitude - 0.01);
		LatLng pt2 = new LatLng(mLatLng.latitude + 0.01, mLatLng.longitude + 0.01);
		return Network.getPanoramioPhotosLinks(context, pt1, pt2, PANORAMIO_PHOTOS_COUNT, originalSize, moreInfo);
	}

	/**
	 * Looked up in the shared AppState on every call rather than stored; the callers here handle a
	 * null result.
	 */
	public TracksFile getTracksFile()
	{
		AppState appState = AppState.getInstance();
		TracksFiles tracksFiles = appState.getAllTracksFiles();
		
		return tracksFiles.getTracksFileForWaypoint(this);
	}
	
	/**
	 * Builds "index#hash" from this waypoint's position in its file's waypoint list and that
	 * file's hash, for example "2#" followed by the hash for the third waypoint. The result is
	 * empty when no tracks file is found.
	 */
	public String getWaypointId() 
	{
		TracksFile tracksFile = getTracksFile();
		String waypointId = "";
		
		if (tracksFile != null)
		{
			int idx = tracksFile.mWaypoints.indexOf(this);
			waypointId = idx + "#" + tracksFile.mFileHash;
		}
		
		return waypointId;
	}

	public boolean isTrackbookWaypoint()
	{
		TracksFile tracksFile = getTracksFile();
		return tracksFile != null && tracksFile.isTrackbookTracksFile();
	}

	@Override
	public void loadFromCache(DataInputStream in, int formatVersion) throws IOException {
		super.loadFromCache(in, formatVersion);
		mName = in.readUTF();
		mCmt = in.readUTF();
		mDesc = in.readUTF();
		mSrc = in.readUTF();
		mSymbol = in.readUTF();
		mType = in.readUTF();

		mCustomIcon = in.readBoolean();

		// The icon string is present only when this flag was written as true.
		if (mCustomIcon) 
		{
			mIcon = in.readUTF();
		}

		int count = in.readInt();

		for (int i = 0; i < count; i++) {
			mLinks.add(in.readUTF());
		}
		
		mVisible = in.readBoolean();
	}

	@Override
	public void saveToCache(DataOutputStream out) throws IOException {
		super.saveToCache(out);
		out.writeUTF(mName);
		out.writeUTF(mCmt);
		out.writeUTF(mDesc);
		out.writeUTF(mSrc);
		out.writeUTF(mSymbol);
		out.writeUTF(mType);

		out.writeBoolean(mCustomIcon);

		if (mCustomIcon) 
		{
			out.writeUTF(mIcon);
		}

		// The link count comes before the strings so the reader knows how many to read.
		out.writeInt(mLinks.size());

		for (int i = 0; i < mLinks.size(); i++) {
			out.writeUTF(mLinks.get(i));
		}
		
		out.writeBoolean(mVisible);
	}

	/**
	 * Checks for the entry by opening a stream to it and closing it at once; a null stream means
	 * the entry is missing.
	 */
	private static boolean isPathInZipFile(String zipFilePath, String path) {
		InputStream in = FileSystem.getInputStreamForPathInZipFile(zipFilePath, path);

		if (in == null)
		{
			return false;
		}

		try {
			in.close();
		} catch (IOException e) {
			// Ignored; the entry was found
		}

		return true;
	}

}
