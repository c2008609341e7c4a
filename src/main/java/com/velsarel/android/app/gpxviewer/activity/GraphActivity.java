/*
 * Shows one track as a line chart with up to two Y-axis series, plus an optional smaller preview
 * chart that marks and moves the visible range of the main chart. The series pair comes from a
 * graph-type extra on first start, or from saved instance state after recreation. Menu actions
 * change the series, zoom, point and preview settings or the X axis, then call showGraph to
 * rebuild both charts. The two charts keep their viewports in step through two listeners that use
 * the preview view's tag as a guard, so each move is passed on only once. Changes to the X-axis
 * setting are compared with the value captured at start to tell the main screen whether its graphs
 * must be regenerated.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.enumeration.TrackGraphXAxis;
import com.velsarel.android.app.gpxviewer.enumeration.TrackType;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.Graph;
import com.velsarel.android.app.gpxviewer.util.Util;

import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.listener.ViewportChangeListener;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;
import lecho.lib.hellocharts.view.PreviewLineChartView;

public class GraphActivity extends AppCompatActivity
{
    /**
     * Intent extra keys: the track index as a string, and one of the VALUE_EXTRA_GRAPH_TYPE_* ints
     * below.
     */
    public final static String EXTRA_TRACK_INDEX = "EXTRA_TRACK_INDEX";
    public final static String EXTRA_GRAPH_TYPE = "EXTRA_GRAPH_TYPE";

    /**
     * Bundle keys for onSaveInstanceState; the track index and both axis identifiers are restored
     * in onCreate.
     */
    public final static String ARG_TRACK_INDEX = "ARG_TRACK_INDEX";
    public final static String ARG_FIRST_AXIS = "ARG_FIRST_AXIS";
    public final static String ARG_SECOND_AXIS = "ARG_SECOND_AXIS";
    private final static String ARG_ORIGINAL_X_AXIS = "ARG_ORIGINAL_X_AXIS";

    /**
     * Graph types read in onCreate; each maps to a fixed pair of Track.DATA_* identifiers. An
     * unknown value leaves both axes at their field default of 0.
     */
    public final static int VALUE_EXTRA_GRAPH_TYPE_ELEVATION_SPEED = 0;
    public final static int VALUE_EXTRA_GRAPH_TYPE_ELEVATION_CHANGE_SPEED_CHANGE = 1;
    public final static int VALUE_EXTRA_GRAPH_TYPE_CADENCE_HEARTRATE = 2;
    public final static int VALUE_EXTRA_GRAPH_TYPE_POWER_TEMPERATURE = 3;

    /**
     * Lets showYAxisSelectionDialog read and write either axis field without knowing which one;
     * onOptionsItemSelected binds one instance to mFirstYAxis and one to mSecondYAxis.
     */
    public interface YAxisSelector
    {
        public int getYAxis();
        public void setYAxis(int yAxis);
    }

    private Toolbar mToolbarActionbar = null;

    private LineChartView mGraph = null;
    private PreviewLineChartView mPreviewGraph = null;
    private TextView mTextViewGraphEmpty = null;
    private View mGraphDivider = null;
    private LineChartData mData = null;
    private LineChartData mPreviewData = null;
    private TextView mTextViewLegendFirst = null;
    private TextView mTextViewLegendSecond = null;

    // Share currently selected track and graph between configuration changes
    private GlobalTracksFilesIndex mCurrentTrack = null;
    /**
     * Track.DATA_* identifiers for the left and right series; the right one may be
     * Track.DATA_NONE.
     */
    private int mFirstYAxis = 0;
    private int mSecondYAxis = 0;

    /**
     * X-axis setting as it was when the activity was first created; kept across recreation through
     * the saved state.
     */
    private TrackGraphXAxis mOriginalTrackGraphXAxis;

    @Override
    public void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(newBase);
        // The language is applied after super so the base context is already attached;
        // onConfigurationChanged applies it again after each configuration change.
        MainApplication.setLanguage(this, newBase);
    }

    @Override
    public void onBackPressed()
    {
        this.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        MainApplication.setLanguage(this, getBaseContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated layout uses it.
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));
        setContentView(R.layout.activity_graph);

        mToolbarActionbar = findViewById(R.id.toolbarActionbar);
        setSupportActionBar(mToolbarActionbar);
        Util.refreshAppCompatActivityLabel(this);

        mGraph = findViewById(R.id.graph);
        mPreviewGraph = findViewById(R.id.previewGraph);
        mTextViewGraphEmpty = findViewById(R.id.textViewGraphEmpty);
        mGraphDivider = findViewById(R.id.graphDivider);
        // The views' tags are read as Boolean flags by the viewport listeners; the main chart
        // starts with true here.
        mGraph.setTag(true);
        mTextViewLegendFirst = findViewById(R.id.textViewLegendFirst);
        mTextViewLegendSecond = findViewById(R.id.textViewLegendSecond);

        if (savedInstanceState == null)
        {
            Intent intent = getIntent();
            // The track index arrives as a string and is parsed here; if no track matches it,
            // showGraph later draws nothing.
            mCurrentTrack = GlobalTracksFilesIndex.fromString(intent.getStringExtra(EXTRA_TRACK_INDEX));

            // A missing extra falls back to the elevation and speed graph.
            int graphType = intent.getIntExtra(EXTRA_GRAPH_TYPE, VALUE_EXTRA_GRAPH_TYPE_ELEVATION_SPEED);

            if (graphType == VALUE_EXTRA_GRAPH_TYPE_ELEVATION_SPEED)
            {
                mFirstYAxis = Track.DATA_ELEVATION;
                // Track.DATA_NONE for the second axis means no second series. The speed series appears only
                // when the speed-in-graph setting is on.
                if (AppSettings.getInstance().mSpeedInGraph)
                    mSecondYAxis = Track.DATA_SPEED;
                else
                    mSecondYAxis = Track.DATA_NONE;
            }
            else if (graphType == VALUE_EXTRA_GRAPH_TYPE_ELEVATION_CHANGE_SPEED_CHANGE)
            {
                mFirstYAxis = Track.DATA_ELEVATION_CHANGE;
                if (AppSettings.getInstance().mSpeedInGraph)
                    mSecondYAxis = Track.DATA_SPEED_CHANGE;
                else
                    mSecondYAxis = Track.DATA_NONE;
            }
            else if (graphType == VALUE_EXTRA_GRAPH_TYPE_CADENCE_HEARTRATE)
            {
                mFirstYAxis = Track.DATA_CADENCE;
                mSecondYAxis = Track.DATA_HEART_RATE;
            }
            else if (graphType == VALUE_EXTRA_GRAPH_TYPE_POWER_TEMPERATURE)
            {
                mFirstYAxis = Track.DATA_POWER;
                mSecondYAxis = Track.DATA_TEMPERATURE;
            }
        }
        else
        {
            // After recreation the axis choices come from the bundle, so menu changes made before
            // a rotation are kept instead of being reset to the graph type.
            mCurrentTrack = GlobalTracksFilesIndex.fromString(savedInstanceState.getString(ARG_TRACK_INDEX));
            mFirstYAxis = savedInstanceState.getInt(ARG_FIRST_AXIS);
            mSecondYAxis = savedInstanceState.getInt(ARG_SECOND_AXIS);
        }

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The title becomes the track name only when the index still resolves to a track;
            // otherwise the default label stays.
            Track track = AppState.getInstance().getAllTracksFiles().getTrack(mCurrentTrack);
            if (track != null)
                getSupportActionBar().setTitle(track.mName);
        }

        // Draws the charts once the axis fields and views are ready.
        showGraph();
        // The X-axis setting is captured once the activity is set up.
        // updateMainActivityRegenerateGraphs compares against it, so only changes made in this
        // activity count. After recreation the value is restored from the saved instance state.
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_ORIGINAL_X_AXIS))
            mOriginalTrackGraphXAxis = (TrackGraphXAxis) savedInstanceState.getSerializable(ARG_ORIGINAL_X_AXIS);
        else
            mOriginalTrackGraphXAxis = AppSettings.getInstance().mTrackGraphXAxis;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.graph, menu);

        // Each checkable item mirrors its saved setting; the null checks let the menu resource
        // omit an item.
        MenuItem menuItem = menu.findItem(R.id.menu_zoom_y_axis);
        if (menuItem != null)
            menuItem.setChecked(AppSettings.getInstance().mGraphZoomYAxis);

        menuItem = menu.findItem(R.id.menu_show_all_points);
        if (menuItem != null)
            menuItem.setChecked(AppSettings.getInstance().mGraphShowAllPoints);

        menuItem = menu.findItem(R.id.menu_show_preview_graph);
        if (menuItem != null)
            menuItem.setChecked(AppSettings.getInstance().mGraphShowPreviewGraph);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Looked up once per selection and made final so the anonymous callbacks below can use it;
        // it may be null.
        final Track track = AppState.getInstance().getAllTracksFiles().getTrack(mCurrentTrack);

        switch (item.getItemId())
        {
            case android.R.id.home:
                this.finish();
                return true;

            case R.id.menu_left_y_axis:
                // The selector writes mFirstYAxis when the user picks a series, and the dialog
                // callback redraws.
                showYAxisSelectionDialog(track,
                                         new GraphActivity.YAxisSelector() {
                                             @Override
                                             public int getYAxis() { return GraphActivity.this.mFirstYAxis; }
                                             @Override
                                             public void setYAxis(int yAxis) { GraphActivity.this.mFirstYAxis = yAxis; }
                                         },
                                         R.string.graph_activity_menu_left_y_axis);
                return true;

            case R.id.menu_right_y_axis:
                showYAxisSelectionDialog(track,
                                         new GraphActivity.YAxisSelector() {
                                             @Override
                                             public int getYAxis() { return GraphActivity.this.mSecondYAxis; }
                                             @Override
                                             public void setYAxis(int yAxis) { GraphActivity.this.mSecondYAxis = yAxis; }
                                         },
                                         R.string.graph_activity_menu_right_y_axis);
                return true;

            // Both charts are rebuilt so the legends and series colors follow the swapped axes.
            case R.id.menu_swap_y_axes:
                // Swapping only exchanges the axis identifiers. If the second axis was Track.DATA_NONE, the
                // first becomes empty and the second takes the old first.
                int yAxis = mFirstYAxis;
                mFirstYAxis = mSecondYAxis;
                mSecondYAxis = yAxis;
                showGraph();
                return true;

            case R.id.menu_zoom_y_axis:
                // The setting is stored before showGraph because showGraph reads it, then saved
                // for later sessions.
                item.setChecked(!item.isChecked());
                AppSettings.getInstance().mGraphZoomYAxis = item.isChecked();
                showGraph();
                AppSettings.getInstance().saveSettings(null);
                return true;

            case R.id.menu_show_all_points:
                // Same order as the Y zoom toggle: flip the check, store the setting, redraw,
                // save.
                item.setChecked(!item.isChecked());
                AppSettings.getInstance().mGraphShowAllPoints = item.isChecked();
                showGraph();
                AppSettings.getInstance().saveSettings(null);
                return true;

            case R.id.menu_show_preview_graph:
                // showGraph shows or hides the preview chart and divider from this setting.
                item.setChecked(!item.isChecked());
                AppSettings.getInstance().mGraphShowPreviewGraph = item.isChecked();
                showGraph();
                AppSettings.getInstance().saveSettings(null);
                return true;

            case R.id.menu_x_axis:
                Dialog.showTrackGraphXAxisDialog(this,
                                                 new SimpleCallbackParam<TrackGraphXAxis>() {
                                                     @Override
                                                     public void call(TrackGraphXAxis param) {
                                                         // The new X axis is stored first, so
                                                         // updateMainActivityRegenerateGraphs and showGraph
                                                         // both see it.
                                                         AppSettings.getInstance().mTrackGraphXAxis = param;
                                                         updateMainActivityRegenerateGraphs();

                                                         // True only for a known track when the chosen X axis
                                                         // is time-based and the track has no time data; the
                                                         // graph is still redrawn and the setting saved.
                                                         boolean noTimeData =
                                                                 track != null && TrackGraphXAxis.isTime(AppSettings.getInstance().mTrackGraphXAxis) &&
                                                                 !track.hasTimeData();

                                                         // Show message
                                                         if (noTimeData)
                                                         {
                                                             String message = getString(R.string.dialog_no_time_data);
                                                             String trackType;

                                                             // The message holds one placeholder that is filled
                                                             // with the word for route or track, picked from the
                                                             // track type.
                                                             if (track.mTrackType == TrackType.ROUTE)
                                                                 trackType = getString(R.string.dialog_insert_route);
                                                             else
                                                                 trackType = getString(R.string.dialog_insert_track);

                                                             message = String.format(message, trackType);
                                                             Dialog.showOkDialog(GraphActivity.this, message);
                                                         }

                                                         showGraph();
                                                         AppSettings.getInstance().saveSettings(null);
                                                     }
                                                 });
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // App state is saved each time the activity leaves the foreground.
        AppState.getInstance().saveState();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Util.setWindowMode(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Save the currently selected track and graph type
        outState.putString(ARG_TRACK_INDEX, mCurrentTrack != null ? mCurrentTrack.toString() : null);
        outState.putInt(ARG_FIRST_AXIS, mFirstYAxis);
        outState.putInt(ARG_SECOND_AXIS, mSecondYAxis);
        // Keeping the original X axis means a change made before a rotation still counts as a
        // change afterwards.
        outState.putSerializable(ARG_ORIGINAL_X_AXIS, mOriginalTrackGraphXAxis);
    }

    /**
     * Rebuilds the main chart from the current track and axis fields, then, if enabled, builds the
     * preview chart from the same data. Preview visibility is updated first so it follows the
     * setting even when there is no track to draw.
     */
    public void showGraph()
    {
        if (AppSettings.getInstance().mGraphShowPreviewGraph)
        {
            mPreviewGraph.setTag(true);
            mPreviewGraph.setVisibility(View.VISIBLE);
            mGraphDivider.setVisibility(View.VISIBLE);
        }
        else
        {
            mPreviewGraph.setVisibility(View.GONE);
            mGraphDivider.setVisibility(View.GONE);
        }

        // No track, or a track index that no longer resolves, leaves the charts as they were.
        if (mCurrentTrack == null)
            return;

        Track track = AppState.getInstance().getAllTracksFiles().getTrack(mCurrentTrack);
        if (track == null)
            return;

        // Graph.showGraph fills the main chart and both legend views and returns the chart data
        // with the per-series data and preview colors.
        Graph.GraphData gd = Graph.showGraph(this,
                                             track,
                                             mGraph,
                                             mTextViewLegendFirst,
                                             mTextViewLegendSecond,
                                             mFirstYAxis,
                                             mSecondYAxis,
                                             false);
        mData = gd.mData;

        // Hide graph, show empty hint
        if (mData.getLines().size() == 0)
        {
            mGraph.setVisibility(View.GONE);
            mTextViewGraphEmpty.setVisibility(View.VISIBLE);
        }
        else
        {
            mGraph.setVisibility(View.VISIBLE);
            mTextViewGraphEmpty.setVisibility(View.GONE);
        }

        // With Y zoom off, pinch and scroll act only along the X axis.
        mGraph.setZoomType(AppSettings.getInstance().mGraphZoomYAxis ? ZoomType.HORIZONTAL_AND_VERTICAL : ZoomType.HORIZONTAL);

        // Starting range for the preview: the full viewport narrowed by a quarter of its width on
        // each side, so the middle half is marked. For example, 0 to 100 becomes 25 to 75.
        Viewport tempViewport = new Viewport(mGraph.getMaximumViewport());
        tempViewport.inset(tempViewport.width() / 4, 0);

        // Preview graph
        if (AppSettings.getInstance().mGraphShowPreviewGraph)
        {
            // Main chart moves are passed on to the preview only while the preview is in use.
            mGraph.setViewportChangeListener(new ViewportGraphListener());

            // Create preview graph
            mPreviewData = new LineChartData(mData);

            // Set colors
            if ((gd.mFirstData != null) && (gd.mFirstData.hasData()) && (gd.mSecondData != null) && (gd.mSecondData.hasData()))
            {
                mPreviewData.getLines().get(0).setColor(gd.mFirstColorPreview);
                mPreviewData.getLines().get(1).setColor(gd.mSecondColorPreview);
                mPreviewData.getAxisYLeft().setInside(true).setTextColor(Color.TRANSPARENT).setLineColor(Color.TRANSPARENT);
                mPreviewData.getAxisYRight().setInside(true).setTextColor(Color.TRANSPARENT).setLineColor(Color.TRANSPARENT);
                mPreviewData.getAxisXBottom().setInside(true).setTextColor(Color.TRANSPARENT).setLineColor(Color.TRANSPARENT);
            }
            else if ((gd.mFirstData != null) && (gd.mFirstData.hasData()))
            {
                mPreviewData.getLines().get(0).setColor(gd.mFirstColorPreview);
                mPreviewData.getAxisYLeft().setInside(true).setTextColor(Color.TRANSPARENT).setLineColor(Color.TRANSPARENT);
                mPreviewData.getAxisXBottom().setInside(true).setTextColor(Color.TRANSPARENT).setLineColor(Color.TRANSPARENT);
            }
            else if ((gd.mSecondData != null) && (gd.mSecondData.hasData()))
            {
                mPreviewData.getLines().get(0).setColor(gd.mSecondColorPreview);
                mPreviewData.getAxisYRight().setInside(true).setTextColor(Color.TRANSPARENT).setLineColor(Color.TRANSPARENT);
                mPreviewData.getAxisXBottom().setInside(true).setTextColor(Color.TRANSPARENT).setLineColor(Color.TRANSPARENT);
            }

            mPreviewGraph.setLineChartData(mPreviewData);

            // The listener is set before the viewport, so setting the starting range is also
            // passed on to the main chart.
            mPreviewGraph.setViewportChangeListener(new ViewportPreviewGraphListener());
            mPreviewGraph.setCurrentViewport(tempViewport);
            mPreviewGraph.setZoomType(AppSettings.getInstance().mGraphZoomYAxis ? ZoomType.HORIZONTAL_AND_VERTICAL : ZoomType.HORIZONTAL);
        }
    }

    /**
     * Sets the graph flag when the X axis now differs from the value captured at creation, and
     * asks the main screen to regenerate its graphs only if that flag is set and the track graph
     * is shown there. Changing the axis and then changing it back clears both flags again.
     */
    public void updateMainActivityRegenerateGraphs()
    {
        // Reflect track graph X axis settings
        AppState.getInstance().mGraphActivity.mShowOptionsChanged = mOriginalTrackGraphXAxis != AppSettings.getInstance().mTrackGraphXAxis;
        AppState.getInstance().mMainActivity.mRegenerateGraphs = (AppSettings.getInstance().mShowTrackGraph && AppState.getInstance().mGraphActivity.mShowOptionsChanged);
    }

    /**
     * Does nothing when the track is null; otherwise opens the dialog with the current axis
     * preselected, writes the chosen identifier through the selector and redraws.
     */
    private void showYAxisSelectionDialog(Track track, final YAxisSelector yAxisSelector, int titleId)
    {
        if (track != null)
        {
            Dialog.showGraphWithDataDialog(this,
                                           track,
                                           titleId,
                                           yAxisSelector.getYAxis(),
                                           false,
                                           true,
                                           new SimpleCallbackParam<Integer>() {
                                                   @Override
                                                   public void call(Integer param)
                                                   {
                                                       yAxisSelector.setYAxis(param);
                                                       showGraph();
                                                   }
                                               });
        }
    }

    /**
     * Follows the main chart and moves the preview to the same viewport.
     */
    public class ViewportGraphListener implements ViewportChangeListener
    {
        private ViewportGraphListener()
        {
        }

        @Override
        public void onViewportChanged(Viewport viewport)
        {
            // The preview tag is cleared while its viewport is set, so the preview listener sees
            // false and does not send the move back to the main chart.
            if ((Boolean) mPreviewGraph.getTag())
            {
                mPreviewGraph.setTag(false);
                mPreviewGraph.setCurrentViewport(viewport);
                mPreviewGraph.setTag(true);
            }
        }
    }

    /**
     * Follows the preview chart and moves the main chart to the same viewport.
     */
    public class ViewportPreviewGraphListener implements ViewportChangeListener
    {
        private ViewportPreviewGraphListener()
        {
        }

        @Override
        public void onViewportChanged(Viewport viewport)
        {
            // It checks the preview tag, so a preview move that the main chart listener caused is
            // ignored. A move started on the preview reaches the main chart, whose listener sets
            // the preview to the same viewport with the tag cleared, which ends the chain.
            if ((Boolean) mPreviewGraph.getTag())
            {
                mGraph.setTag(false);
                mGraph.setCurrentViewport(viewport);
                mGraph.setTag(true);
            }
        }
    }
}
