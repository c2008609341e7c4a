/*
 * Shows a list with one row per segment of one loaded track. onCreate turns the intent's index
 * string back into an index, looks the track up in AppState's track files and, if found, shows its
 * name as the toolbar subtitle. fill then builds one ListItemSetting per segment from that
 * segment's track points and hands the rows to a ListItemArrayAdapter. Distances go through Unit,
 * so they follow the user's distance units. Durations appear only when the track has time data.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.fragment.TrackInfoFragment;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.model.ListItemSetting;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TrackPoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the segments of one track (TrackInfoFragment.EXTRA_TRACK_INDEX) with their points count,
 * length and duration.
 */
public class SegmentsActivity extends AppCompatActivity
{
    // Toolbar
    private     Toolbar                 mToolbarActionbar = null;

    // Bottom content
    private     ListView                mListView = null;
    private     ListItemArrayAdapter    mAdapter  = null;


    @Override
    public void attachBaseContext(Context context)
    {
        super.attachBaseContext(context);

        // Set selected app language
        MainApplication.setLanguage(this, context);
    }


////////////////////////////////////////////////////////////////////////////////////////////
// Activity lifecycle


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set selected theme
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));

        // Set layout
        setContentView(R.layout.activity_segments);

        // Set toolbar as ActionBar
        mToolbarActionbar = findViewById(R.id.toolbarActionbar);
        setSupportActionBar(mToolbarActionbar);

        if (getSupportActionBar() != null)
        {
            // Show app icon in ActionBar as up button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle(R.string.segments_activity_label);

        mListView = findViewById(android.R.id.list);

        // The index travels as a string extra and is parsed back here; the track itself is read
        // from the shared AppState, not from the intent.
        GlobalTracksFilesIndex index = GlobalTracksFilesIndex.fromString(getIntent().getStringExtra(TrackInfoFragment.EXTRA_TRACK_INDEX));
        Track track = AppState.getInstance().getAllTracksFiles().getTrack(index);

        // With no track the subtitle stays unset and fill still runs, so the screen opens with an
        // empty list instead of failing.
        if (track != null)
        {
            mToolbarActionbar.setSubtitle(track.mName);
        }

        fill(track);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // The up button finishes this screen, returning to whichever screen started it.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume()
    {
        // The window mode is applied again on every resume, not only when the screen is created.
        super.onResume();

        // Set window mode
        Util.setWindowMode(this);
    }


////////////////////////////////////////////////////////////////////////////////////////////
// Other methods


    // Fill list with one row per segment; a track that is gone leaves the list empty
    private void fill(Track track)
    {
        List<ListItem> list = new ArrayList<>();

        // All three must be present; a track with no points or no segment list also gives an empty
        // list.
        if (track != null && track.mTrackPoints != null && track.mSegments != null)
        {
            for (int i = 0; i < track.mSegments.size(); i++)
            {
                List<TrackPoint> points = track.getSegmentTrackPoints(i);

                // The distance from start does not grow across the gap before a segment, so the
                // difference of the ends is the segment length.
                float length = 0f;
                // An empty segment keeps length 0. For example, a segment whose points lie 1200 m
                // and 3450 m from the start gives a length of 2250 m.
                if (points.size() > 0)
                    length = points.get(points.size() - 1).mDistanceFromStart - points.get(0).mDistanceFromStart;

                String duration = getString(R.string.other_not_available_abbreviation);
                // Both conditions are needed: without time data, or for an empty segment, the row
                // shows the not-available abbreviation.
                if (track.hasTimeData() && points.size() > 0)
                    duration = Unit.formatDuration(track.computeSegmentDuration(i));

                // Segments are numbered from 1 for display, so index 0 is shown as segment 1.
                String name = getString(R.string.segments_segment_name, i + 1);
                String description = getString(R.string.segments_segment_desc,
                        points.size(),
                        Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(length), length, true, true),
                        duration);

                // The rows are for display only; no click listener is set on this list.
                list.add(new ListItemSetting(name, description, 0, false));
            }
        }

        mAdapter = new ListItemArrayAdapter(this, list);
        mListView.setAdapter(mAdapter);
    }
}
