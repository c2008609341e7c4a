/*
 * Shows a list of search hits (tracks, waypoints and map features) and reports a tapped hit to the
 * hosting activity through SearchResultsFragmentListener. The SearchResults object comes from the
 * fragment arguments or, after recreation, from the saved state, and onViewCreated then calls
 * fill. fill turns each hit into a ListItemWithIcon whose internal name encodes its kind and key.
 * The click listener parses that name back: "track <index>" and "waypoint <index>" go through
 * GlobalTracksFilesIndex.fromString, and "map_feature <json>" is rebuilt with Gson. The fragment
 * works either as a dialog or as an activity's content, and button sizing and dismissFragment
 * branch on which one it is.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.peldelia.pelias.gson.Feature;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.model.ListItemWithIcon;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.MapMarker;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchResultsFragment extends BitmapCacheDialogFragment {

    public static final String TAG_DIALOG_SEARCH_RESULTS = "TAG_DIALOG_SEARCH_RESULTS";
    /**
     * Bundle key for the SearchResults object, used both in the fragment arguments and in the
     * saved instance state.
     */
    public static final String ARG_SEARCH_RESULTS = "ARG_ELEMENT_SEARCH_RESULTS";

    private View mView = null;
    private ListView mListView = null;
    private ListItemArrayAdapter mAdapter = null;

    /**
     * Stays null when neither bundle holds ARG_SEARCH_RESULTS, and then fill leaves the list
     * without an adapter.
     */
    private SearchResults mSearchResults = null;

    /**
     * Set in onAttach only when the host activity implements the interface and cleared in
     * onDetach, so every call site checks it for null first.
     */
    private SearchResultsFragmentListener mSearchResultsFragmentListener = null;

    public interface SearchResultsFragmentListener {
        void onSearchResultTrackClickListener(GlobalTracksFilesIndex trackIndex);

        void onSearchResultWaypointClickListener(GlobalTracksFilesIndex waypointIndex);

        void onSearchResultMapFeatureClickListener(Feature feature);

        void onNewSearchListenerListener();
    }

    /**
     * Serializable so it can be stored with Bundle.putSerializable; serialising it also needs
     * every element of the three lists to be serialisable.
     */
    public static class SearchResults implements Serializable {

        public ArrayList<GlobalTracksFilesIndex> mTrackIdxs = new ArrayList<>();
        public ArrayList<GlobalTracksFilesIndex> mWaypointIdxs = new ArrayList<>();
        public ArrayList<Feature> mMapFeatures = new ArrayList<>();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A context that is not an activity leaves the listener null, and an activity that does
        // not implement the interface raises a ClassCastException that is caught with the same
        // result.
        if (context instanceof Activity) {
            Activity a = (Activity) context;

            try {
                mSearchResultsFragmentListener = (SearchResultsFragmentListener) a;
            } catch (ClassCastException e) {
                mSearchResultsFragmentListener = null;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Saved state wins over the arguments, because onSaveInstanceState writes the current
        // results there.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ARG_SEARCH_RESULTS))
                mSearchResults = (SearchResults) savedInstanceState.getSerializable(ARG_SEARCH_RESULTS);
        } else {
            if (getArguments() != null) {
                Bundle bundle = getArguments();

                if (bundle.containsKey(ARG_SEARCH_RESULTS))
                    mSearchResults = (SearchResults) bundle.getSerializable(ARG_SEARCH_RESULTS);
            }
        }

        mView = inflater.inflate(R.layout.fragment_search_results, container, false);
        mListView = mView.findViewById(android.R.id.list);
        // ListView shows this empty view while it has no adapter or no rows, which includes the
        // case where mSearchResults is null.
        mListView.setEmptyView(mView.findViewById(android.R.id.empty));
        mListView.setOnItemClickListener(mOnClickListener);

        Button buttonCancel = mView.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissFragment();
            }
        });

        Button newSearchButton = mView.findViewById(R.id.buttonNewSearch);
        newSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the button does nothing at all, not even dismiss the dialog.
                if (mSearchResultsFragmentListener != null) {
                    // Only the dialog form closes itself here. An IllegalArgumentException from
                    // the dismiss is swallowed so that the listener is still notified.
                    if (isDialog())
                        try {
                            dismissAllowingStateLoss();
                        } catch (IllegalArgumentException e) {
                            // Do nothing..
                        }

                    mSearchResultsFragmentListener.onNewSearchListenerListener();
                }
            }
        });

        // In dialog form both buttons take the dialog button height and font size in pixels from
        // resources. The list gets a bottom margin of the same height so its last rows are not
        // covered by the buttons. The casts assume a LinearLayout parent for the buttons and a
        // RelativeLayout parent for the list.
        if (isDialog()) {
            int buttonsHeight = getResources().getDimensionPixelSize(R.dimen.dialog_button_height);
            int buttonsFontSize = getResources().getDimensionPixelSize(R.dimen.dialog_button_font_height);

            LinearLayout.LayoutParams param;

            param = (LinearLayout.LayoutParams) buttonCancel.getLayoutParams();
            param.height = buttonsHeight;
            buttonCancel.setLayoutParams(param);
            buttonCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonsFontSize);

            param = (LinearLayout.LayoutParams) newSearchButton.getLayoutParams();
            param.height = buttonsHeight;
            newSearchButton.setLayoutParams(param);
            newSearchButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonsFontSize);

            // Set space for the buttons
            RelativeLayout.LayoutParams listViewParams = (RelativeLayout.LayoutParams) mListView.getLayoutParams();
            listViewParams.bottomMargin = buttonsHeight;
            mListView.setLayoutParams(listViewParams);
        }

        return mView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dropping the reference stops callbacks from reaching an activity the fragment no longer
        // belongs to.
        mSearchResultsFragmentListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The original arguments are copied too, then ARG_SEARCH_RESULTS is overwritten with the
        // current results.
        if (getArguments() != null)
            outState.putAll(getArguments());

        outState.putSerializable(ARG_SEARCH_RESULTS, mSearchResults);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // fill runs here because it installs the adapter on mListView, which onCreateView has just
        // set.
        fill();
    }

    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int idx, long id) {
            // fill builds every row as a ListItemWithIcon, so this cast holds for rows from
            // mAdapter.
            ListItemWithIcon rowItem = (ListItemWithIcon) mAdapter.getItem(idx);

            // Dispatch goes by the prefix of the internal name written in fill.
            if (rowItem.getInternalName().startsWith("track") || rowItem.getInternalName().startsWith("waypoint")) {
                String[] nameParts = rowItem.getInternalName().split(" ");

                // The index text must contain no space: "track X" splits into ["track", "X"],
                // while any name giving more or fewer parts is ignored.
                if (nameParts.length != 2)
                    return;

                GlobalTracksFilesIndex index = GlobalTracksFilesIndex.fromString(nameParts[1]);

                // An index that cannot be rebuilt ends the click without a callback.
                if (index == null)
                    return;

                // The first word is compared exactly here, so a word that only starts with "track"
                // or "waypoint" triggers no callback. Unlike map features, track and waypoint taps
                // leave the results open.
                if (nameParts[0].equals("track")) {
                    if (mSearchResultsFragmentListener != null)
                        mSearchResultsFragmentListener.onSearchResultTrackClickListener(index);
                } else if (nameParts[0].equals("waypoint")) {
                    if (mSearchResultsFragmentListener != null)
                        mSearchResultsFragmentListener.onSearchResultWaypointClickListener(index);
                }
            } else if (rowItem.getInternalName().startsWith("map_feature")) {
                // Skips the 12 characters of "map_feature " (11 letters plus the space) to get the
                // JSON that fill produced with gson.toJson.
                String json = rowItem.getInternalName().substring(12);
                Gson gson = new GsonBuilder().create();

                Feature feature = gson.fromJson(json, new TypeToken<Feature>() {
                }.getType());

                // The fragment is dismissed only after a listener has received the feature.
                if (feature != null) {
                    if (mSearchResultsFragmentListener != null) {
                        mSearchResultsFragmentListener.onSearchResultMapFeatureClickListener(feature);

                        dismissFragment();
                    }
                }
            }
        }
    };

    @SuppressWarnings("deprecation")
    private void fill() {
        // Without results no adapter is set, so the empty view stays visible.
        if (mSearchResults == null)
            return;

        List<ListItem> items = new ArrayList<>();

        // A single tinted default icon is shared by every track that has no preview.
        Drawable defaultTrackIcon = ContextCompat.getDrawable(getActivity(), R.drawable.menu_all_tracks);
        Util.setColorFilter(defaultTrackIcon, AppSettings.getInstance().getColor(R.attr.default_text_primary));

        for (GlobalTracksFilesIndex trackIdx : mSearchResults.mTrackIdxs) {
            // Indexes whose track cannot be found are skipped, so the list can hold fewer rows
            // than there are results.
            Track track = AppState.getInstance().getAllTracksFiles().getTrack(trackIdx);

            if (track != null) {
                // The index's string form is stored here and parsed back by
                // GlobalTracksFilesIndex.fromString when the row is tapped.
                String internalName = "track " + trackIdx;

                Drawable trackIcon;

                // The stored preview bytes are decoded into a new bitmap on every run of fill.
                if (track.mPreview != null) {
                    trackIcon = new BitmapDrawable(getResources(),
                            BitmapFactory.decodeStream(new ByteArrayInputStream(track.mPreview.toByteArray())));
                } else {
                    trackIcon = defaultTrackIcon;
                }

                items.add(new ListItemWithIcon(this, getActivity(), internalName, track.mName, track.mDesc, trackIcon, R.layout.row_search_result));
            }
        }

        // Waypoints follow the same pattern, but each one gets its own marker bitmap from
        // MapMarker instead of a preview.
        for (GlobalTracksFilesIndex waypointIdx : mSearchResults.mWaypointIdxs) {
            Waypoint waypoint = AppState.getInstance().getAllTracksFiles().getWaypoint(waypointIdx);
            if (waypoint != null) {
                String internalName = "waypoint " + waypointIdx;

                Drawable wptIcon = new BitmapDrawable(getResources(), MapMarker.getWaypointMarkerBitmap(getActivity(), waypoint));
                items.add(new ListItemWithIcon(this, getActivity(), internalName, waypoint.mName, waypoint.mDesc, wptIcon, R.layout.row_search_result));
            }
        }

        // Gson is created the same way here and in the click listener, so the JSON written for a
        // feature reads back with the same settings.
        Gson gson = new GsonBuilder().create();
        Drawable mapIcon = ContextCompat.getDrawable(getActivity(), R.drawable.map);
        Util.setColorFilter(mapIcon, AppSettings.getInstance().getColor(R.attr.default_text_primary));

        for (Feature feature : mSearchResults.mMapFeatures) {
            if (feature != null) {
                // The whole feature is embedded as JSON in the row name, so a tap can rebuild it
                // without any other lookup.
                String internalName = "map_feature " + gson.toJson(feature);
                items.add(new ListItemWithIcon(this, getActivity(), internalName, feature.properties.name, feature.properties.label, mapIcon, R.layout.row_search_result));
            }
        }

        // Rows appear in a fixed order: tracks, then waypoints, then map features.
        mAdapter = new ListItemArrayAdapter(getActivity(), items, -1, ListItemArrayAdapter.HIGLIGHT_MODE_BACKGROUND);
        mListView.setAdapter(mAdapter);
    }

    private void dismissFragment() {
        if (isDialog()) {
            // The dialog is dismissed only while it is showing and the fragment is resumed;
            // otherwise nothing happens.
            if (getDialog() != null && getDialog().isShowing() && isResumed())
                try {
                    dismissAllowingStateLoss();
                } catch (IllegalArgumentException e) {
                    // Do nothing..
                }
        } else {
            // In activity form the whole host activity is finished instead.
            getActivity().finish();
        }
    }
}
