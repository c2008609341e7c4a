/*
 * Supplies the pager of InfoBaseActivity with its pages, one for each track of all loaded files.
 * Count, first, last, neighbours, title, visibility and the conversions between pager position and
 * GlobalTracksFilesIndex are read from AppState.getAllTracksFiles() on every call, so they follow
 * the files loaded at that moment. Each page is a TrackInfoFragment that gets its index as a
 * string and its pager position. onCreate chooses the starting page. File browser results are
 * passed on to the fragment of the current page only.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserBaseFragment;
import com.velsarel.android.app.gpxviewer.fragment.TrackInfoFragment;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;

import java.util.ArrayList;

/**
 * Pager activity over every track and route of all opened tracks files (request
 * AppState.REQUEST_CODE_SHOW_TRACK); the current index lives in AppState, not in this instance,
 * so it outlives recreation.
 */
public class TrackInfoActivity extends InfoBaseActivity implements FileBrowserBaseFragment.OnCompleteListener {

    /**
     * Holds a GlobalTracksFilesIndex in its string form; onCreate parses it back with fromString.
     */
    public static final String EXTRA_SHOW_TRACK = "EXTRA_SHOW_TRACK";

    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        MainApplication.setLanguage(this, context);
    }

    @Override
    public int getCount() {
        // Nothing is cached here, so loading or closing files changes the page count on the next
        // call.
        return AppState.getInstance().getAllTracksFiles().getTracksCount();
    }

    @Override
    public GlobalTracksFilesIndex getCurrent() {
        return AppState.getInstance().mTrackInfoActivity.mCurrent;
    }

    @Override
    public void setCurrent(GlobalTracksFilesIndex index) {
        AppState.getInstance().mTrackInfoActivity.mCurrent = index;
    }

    @Override
    public GlobalTracksFilesIndex getFirst() {
        return AppState.getInstance().getAllTracksFiles().getTrackFirstIndex();
    }

    @Override
    public GlobalTracksFilesIndex getLast() {
        return AppState.getInstance().getAllTracksFiles().getTrackLastIndex();
    }

    @Override
    public GlobalTracksFilesIndex getNext() {
        GlobalTracksFilesIndex current = AppState.getInstance().mTrackInfoActivity.mCurrent;
        // With no current index there is no neighbour, so null is returned without calling the
        // lookup.
        if (current != null)
            return AppState.getInstance().getAllTracksFiles().getTrackNextIndex(current);
        return null;
    }

    @Override
    public GlobalTracksFilesIndex getPrev() {
        GlobalTracksFilesIndex current = AppState.getInstance().mTrackInfoActivity.mCurrent;
        if (current != null)
            return AppState.getInstance().getAllTracksFiles().getTrackPrevIndex(current);
        return null;
    }

    @Override
    public int getPosition(GlobalTracksFilesIndex index) {
        return AppState.getInstance().getAllTracksFiles().getTrackPosition(index);
    }

    @Override
    public GlobalTracksFilesIndex getIndex(int position) {
        // The pager works in positions and the model in indexes; getPosition and this method
        // convert between them, and this one may return null.
        return AppState.getInstance().getAllTracksFiles().getTrackIndex(position);
    }

    @Override
    public Fragment getNewFragment(int position) {
        GlobalTracksFilesIndex index = getIndex(position);
        Bundle bundle = new Bundle();
        // An unresolved position gives the fragment a null index string instead of failing here.
        bundle.putString(ARG_INDEX, (index != null) ? index.toString() : null);
        // Stored so file browser results can be matched against the pager's current item.
        bundle.putInt(ARG_FRAGMENT_POSITION, position);
        Fragment fragment = new TrackInfoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public String getTitle(GlobalTracksFilesIndex index) {
        Track track = AppState.getInstance().getAllTracksFiles().getTrack(index);
        if (track != null) {
            // A track with a null or empty name gets the "not available" text; an index that finds
            // no track gives an empty title.
            if (track.mName == null || track.mName.equals(""))
                return getString(R.string.other_not_available);
            else
                return track.mName;
        }
        return "";
    }

    @Override
    public boolean getVisible(GlobalTracksFilesIndex index) {
        // The default is true, so an index that resolves to no track counts as visible.
        boolean result = true;
        // Hidden if either the track or its whole file hides tracks.
        Track track = AppState.getInstance().getAllTracksFiles().getTrack(index);
        if (track != null) {
            TracksFile tracksFile = AppState.getInstance().getAllTracksFiles().getTracksFileForTrack(track);
            // When the file of the track can't be found, only the track's own flag decides.
            if (!track.mVisible || (tracksFile != null && !tracksFile.mTracksVisible))
                result = false;
        }
        return result;
    }

    @Override
    public void setColorBottomDivider(GlobalTracksFilesIndex index) {
        // activity_track_info has no divider under the toolbar.
    }

    @Override
    public String getNothingToShowText() {
        return getString(R.string.tracks_routes_info_no_tracks_routes_loaded);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme is set before setContentView, so the inflated layout picks it up.
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));
        setContentView(R.layout.activity_track_info);

        // Runs after setContentView and before mPager is used below.
        setUp();

        GlobalTracksFilesIndex intentTrack = GlobalTracksFilesIndex.fromString(getIntent().getStringExtra(EXTRA_SHOW_TRACK));

        TracksFiles tracksFiles = AppState.getInstance().getAllTracksFiles();
        GlobalTracksFilesIndex currentTrack = AppState.getInstance().mTrackInfoActivity.mCurrent;

        // Priority: a track passed in the intent, then the one remembered in AppState, then the
        // first; each is used only if it still resolves in the loaded files.
        if (intentTrack != null && tracksFiles.getTrack(intentTrack) != null) {
            // The pager is moved to the track's position and the same index is passed to
            // selectPage, so both stay in step.
            mPager.setCurrentItem(getPosition(intentTrack));
            selectPage(intentTrack);
        } else if (tracksFiles.getTrack(currentTrack) != null) {
            mPager.setCurrentItem(getPosition(currentTrack));
            selectPage(currentTrack);
        } else
            selectPage(getFirst());
    }

    @Override
    public void onFileBrowserBaseComplete(ArrayList<String> files, Bundle args) {
        // The only file browser of this screen picks the folder of a page screenshot; it goes to
        // the fragment of the current page.
        if (files.size() > 0 && args != null) {
            // The pager keeps several pages alive, so every fragment is checked. For example, with
            // pages 2, 3 and 4 alive and current item 3, only the fragment stored with position 3
            // gets the result.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                // The null check comes first because getInt is then read from the same arguments.
                if (fragment.getArguments() != null && fragment instanceof TrackInfoFragment) {
                    if (fragment.getArguments().getInt(ARG_FRAGMENT_POSITION) == mPager.getCurrentItem())
                        ((TrackInfoFragment) fragment).onFileBrowserBaseComplete(files, args);
                }
            }
        }
    }
}
