package com.velsarel.android.app.gpxviewer.activity;

import androidx.appcompat.app.AppCompatActivity;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.TrackColorType;

/**
 * Texts of the track colours screen, which depend on the edited TrackColorType (the intent's
 * EXTRA_TRACK_COLOR_TYPE ordinal, TRACK_ROUTE when absent).
 */
public abstract class TrackColorsBaseActivity extends AppCompatActivity
{
    // Help links
    private static final String HELP_LINK_TRACK_ROUTE = "https://docs.example/app/doku.php?id=docs:settings_track_route_colors";
    private static final String HELP_LINK_RECORDED_TRACK = "https://docs.example/app/doku.php?id=docs:settings_track_recording_track_colors";


    private TrackColorType getTrackColorType()
    {
        if (getIntent() != null)
            return TrackColorType.values()[getIntent().getIntExtra(TrackColorsActivity.EXTRA_TRACK_COLOR_TYPE, TrackColorType.TRACK_ROUTE.ordinal())];

        return TrackColorType.TRACK_ROUTE;
    }


    /**
     * Name of the colour with the 1-based number.
     */
    public String formatColorName(int number)
    {
        return getString(R.string.track_route_colors_color_name, number);
    }


    /**
     * Description of the colour with the 1-based number: which track in turn gets it.
     */
    public String formatColorDesc(int number)
    {
        if (getTrackColorType() == TrackColorType.RECORDED_TRACK)
            return getString(R.string.track_route_colors_color_desc_recorded_track, number);

        return getString(R.string.track_route_colors_color_desc_track_route, number);
    }


    public String getActivityTitle()
    {
        if (getTrackColorType() == TrackColorType.RECORDED_TRACK)
            return getString(R.string.settings_item_track_recording_track_colors_name);

        return getString(R.string.settings_item_track_route_track_route_colors_name);
    }


    public String getHelpLink()
    {
        if (getTrackColorType() == TrackColorType.RECORDED_TRACK)
            return HELP_LINK_RECORDED_TRACK;

        return HELP_LINK_TRACK_ROUTE;
    }
}
