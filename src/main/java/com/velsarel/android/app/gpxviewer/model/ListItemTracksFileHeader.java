/*
 * Builds the header row for one tracks file in a grouped list. It shows the file name, an icon
 * picked by file type, and a show/hide icon for the file as a whole. The header stores the index
 * of the file's first track or first waypoint. At each bind it uses that index to find the owning
 * TracksFile in AppState and reads its visibility flag. A first-track index takes precedence, so
 * the waypoint visibility flag is used only when that index is null.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.ListItemType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackFileType;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Util;

public class ListItemTracksFileHeader implements ListItem {

    private final String mFileName;
    private final TrackFileType mFileType;
    private final String mFilePath;
    /**
     * Either index may be null. When both are null, getView leaves the show icon as the layout or
     * the recycled view had it.
     */
    private final GlobalTracksFilesIndex mFirstTrackIndex;
    private final GlobalTracksFilesIndex mFirstWaypointIndex;

    private int mLayoutResId;

    public ListItemTracksFileHeader(final String fileName, final String filePath, final GlobalTracksFilesIndex firstTrackIndex,
                                    final GlobalTracksFilesIndex firstWaypointIndex, final TrackFileType fileType, final int layoutResId) {
        this.mFileName = fileName;
        this.mFilePath = filePath;
        this.mFirstTrackIndex = firstTrackIndex;
        this.mFirstWaypointIndex = firstWaypointIndex;
        this.mFileType = fileType;
        this.mLayoutResId = layoutResId;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public GlobalTracksFilesIndex getFirstTrackIndex() {
        return mFirstTrackIndex;
    }

    public GlobalTracksFilesIndex getFirstWaypointIndex() {
        return mFirstWaypointIndex;
    }

    @Override
    public int getViewType() {
        // Headers use their own view type, so they are recycled only among headers and not with
        // track or waypoint rows.
        return ListItemType.HEADER_ITEM.ordinal();
    }

    @Override
    public String getName() {
        return mFileName;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public View getView(final LayoutInflater inflater, final View convertView) {
        View view = convertView;

        if (view == null) {
            view = inflater.inflate(mLayoutResId, null);
        }

        TextView t = view.findViewById(R.id.textViewTitle);
        t.setText(mFileName);

        ImageView img = view.findViewById(R.id.imageViewImage);
        // The icon is looked up by resource name. For example, LOC and LOC_SIMPLE both give
        // "file_icon_loc". Any other type, including a null type, falls through to
        // "file_icon_storage", because the == comparisons are null-safe.
        String imageResName = mFileType == TrackFileType.GPX ? "file_icon_gpx" :
                mFileType == TrackFileType.KML ? "file_icon_kml" :
                        mFileType == TrackFileType.LOC || mFileType == TrackFileType.LOC_SIMPLE ? "file_icon_loc" : "file_icon_storage";
        img.setImageDrawable(ContextCompat.getDrawable(MainApplication.getAppContext(),
                Util.getDrawableId(MainApplication.getAppContext(), imageResName)));

        if (mFirstTrackIndex != null) {
            TracksFile tracksFile = AppState.getInstance().getAllTracksFiles().getTracksFileForTrack(mFirstTrackIndex);

            img = view.findViewById(R.id.imageViewShow);
            // A file that can no longer be found is shown with the darker hide icon, the same as
            // an invisible file.
            img.setColorFilter(tracksFile != null && tracksFile.mTracksVisible ?
                    AppSettings.getInstance().getColor(R.attr.menu_item_enabled) :
                    AppSettings.getInstance().getColor(R.attr.default_text_primary_darker));
            img.setImageDrawable(tracksFile != null && tracksFile.mTracksVisible ?
                    ContextCompat.getDrawable(MainApplication.getAppContext(), R.drawable.show) :
                    ContextCompat.getDrawable(MainApplication.getAppContext(), R.drawable.hide));
        } else if (mFirstWaypointIndex != null) {
            // With no first track, file visibility is taken from the waypoint flag of the file
            // that owns the first waypoint.
            TracksFile tracksFile = AppState.getInstance().getAllTracksFiles().getTracksFileForWaypoint(mFirstWaypointIndex);

            img = view.findViewById(R.id.imageViewShow);
            // This branch makes the show icon visible explicitly before setting its tint and
            // image.
            img.setVisibility(View.VISIBLE);
            img.setColorFilter(tracksFile != null && tracksFile.mWaypointsVisible ?
                    AppSettings.getInstance().getColor(R.attr.menu_item_enabled) :
                    AppSettings.getInstance().getColor(R.attr.default_text_primary_darker));
            img.setImageDrawable(tracksFile != null && tracksFile.mWaypointsVisible ?
                    ContextCompat.getDrawable(MainApplication.getAppContext(), R.drawable.show) :
                    ContextCompat.getDrawable(MainApplication.getAppContext(), R.drawable.hide));
        }

        return view;
    }

}
