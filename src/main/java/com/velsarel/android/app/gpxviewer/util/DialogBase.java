/*
 * Builds and shows modal AlertDialogs through static methods: editing a track's name, description
 * and links, picking offline map data entries by checkbox, choosing what to export from a tracks
 * file, picking an online or offline map, and setting up track recording voice notifications. Each
 * method inflates a layout or builds item arrays, keeps the user's choices in local arrays, sets
 * or holder objects captured by its listeners, and reports results through caller callbacks,
 * mostly from the positive button. The two link-editing dialogs share one pattern: a callback that
 * inflates a link row, tracks its EditText in a list and rewrites a count label. Global options
 * are read from and written to the AppSettings singleton.
 */
package com.velsarel.android.app.gpxviewer.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.activity.OfflineMapsManagerActivity;
import com.velsarel.android.app.gpxviewer.activity.OfflineMapStyleActivity;
import com.velsarel.android.app.gpxviewer.adapter.TwoRowsImageAdapter;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.ExportTracksFileType;
import com.velsarel.android.app.gpxviewer.enumeration.OfflineMapDataType;
import com.velsarel.android.app.gpxviewer.enumeration.OfflineMapStyleType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackRecordingVoiceNotificationType;
import com.velsarel.android.app.gpxviewer.model.OfflineMapDataBase;
import com.velsarel.android.app.gpxviewer.model.OfflineMapStyle;
import com.velsarel.android.app.gpxviewer.model.OfflineMapsDownloaded;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TrackRecordingProfile;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.preference.AppBaseState;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.wrapper.TTSWrapper;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Holds no instance state; every call builds a fresh dialog whose state lives only in locals
 * captured by that dialog's listeners.
 */
public class DialogBase
{
    /**
     * Result holder handed to the positive callback of showAddTrackDetailsDialog; its fields start
     * empty rather than null, so a caller can read them without null checks.
     */
    public static class TrackData
    {
        public String mName = "";
        public String mDesc = "";
        /**
         * Cleared and refilled from the non-blank link fields each time OK is pressed.
         */
        public ArrayList<String> mLinks = new ArrayList<>();
    }

    /**
     *
     * @param themeContextWrapper Theme context wrapper to get string resource.
     * @param track Containing track data.
     * @param onPositiveClickCallback Called positive button click with TrackData parameter.
     */
    public static void showAddTrackDetailsDialog(final ContextThemeWrapper themeContextWrapper, Track track,
                                                 final LayoutInflater layoutInflater, final SimpleCallbackParam<TrackData> onPositiveClickCallback)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(themeContextWrapper);

        builder.setTitle(R.string.dialog_add_track_details);

        // One instance per dialog, reused by the OK listener, which overwrites its fields rather
        // than adding to them.
        final TrackData trackData = new TrackData();

        // Inflated without a parent because the dialog attaches the view through setView.
        View addTrackDetailsLayout = layoutInflater.inflate(R.layout.dialog_add_track_details, null);

        final EditText editTextTrackName = addTrackDetailsLayout.findViewById(R.id.editTextTrackName);
        final EditText editTextTrackDesc = addTrackDetailsLayout.findViewById(R.id.editTextTrackDesc);
        RelativeLayout relativeLayoutTrackLinks = addTrackDetailsLayout.findViewById(R.id.relativeLayoutTrackLinks);
        final LinearLayout linearLayoutFileTrackLinks = addTrackDetailsLayout.findViewById(R.id.linearLayoutTrackLinksLinks);
        final TextView textViewTrackLinks = addTrackDetailsLayout.findViewById(R.id.textViewTrackLinks);
        Button buttonAddTrackLink = addTrackDetailsLayout.findViewById(R.id.buttonAddTrackLink);

        editTextTrackName.setText(track.mName);
        // Puts the cursor after the prefilled name so typing continues the existing text.
        editTextTrackName.setSelection(editTextTrackName.getText().length());
        editTextTrackDesc.setText(track.mDesc);
        editTextTrackDesc.setSelection(editTextTrackDesc.getText().length());
        // The links label is the dialog_links string formatted with a count; it starts at 0 and
        // every add or remove rewrites it from editTextFileLinks.size().
        textViewTrackLinks.setText(String.format(themeContextWrapper.getString(R.string.dialog_links), 0));

        // Link fields currently shown, in order; the OK listener reads links only from this list,
        // so entries must be added and removed here in step with the rows in the layout.
        final ArrayList<EditText> editTextFileLinks = new ArrayList<>();

        // Adds one link row and its field; a null or empty argument leaves the field blank, which
        // is how the add button creates a new row. Example: a track with two links calls this
        // twice during setup, giving two rows and a label formatted with 2.
        final SimpleCallbackParam<String> addTrackLinkCallback = new SimpleCallbackParam<String>()
        {
            @Override
            public void call(String link)
            {
                final RelativeLayout relativeLayoutLink = (RelativeLayout) layoutInflater.inflate(R.layout.layout_embed_link, null);
                final EditText editTextLink = relativeLayoutLink.findViewById(R.id.editTextLink);
                Button buttonRemoveLink = relativeLayoutLink.findViewById(R.id.buttonRemoveLink);

                if (link != null && !link.equals(""))
                    editTextLink.setText(link);

                buttonRemoveLink.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Removes this row's own field by reference, then its view, then recounts,
                        // so the label always matches what OK will read.
                        editTextFileLinks.remove(editTextLink);
                        linearLayoutFileTrackLinks.removeView(relativeLayoutLink);
                        textViewTrackLinks.setText(String.format(themeContextWrapper.getString(R.string.dialog_links), editTextFileLinks.size()));
                    }
                });

                editTextFileLinks.add(editTextLink);
                linearLayoutFileTrackLinks.addView(relativeLayoutLink);
                textViewTrackLinks.setText(String.format(themeContextWrapper.getString(R.string.dialog_links), editTextFileLinks.size()));
            }
        };

        // Prefills one row per existing track link before the dialog is shown.
        for (int i = 0; i < track.mLinks.size(); i++)
            addTrackLinkCallback.call(track.mLinks.get(i));

        buttonAddTrackLink.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addTrackLinkCallback.call(null);
            }
        });

        // Hiding the section only hides it: rows prefilled above still exist, so OK still returns
        // the track's non-blank existing links.
        if (!AppSettings.getInstance().mTrackRecordingShowOptionsToAddLinks)
            relativeLayoutTrackLinks.setVisibility(View.GONE);

        builder.setView(addTrackDetailsLayout);

        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // Without a callback, OK just closes the dialog and nothing is read.
                if (onPositiveClickCallback != null)
                {
                    trackData.mName = editTextTrackName.getText().toString();
                    trackData.mDesc = editTextTrackDesc.getText().toString();
                    trackData.mLinks.clear();

                    for (int idx = 0; idx < editTextFileLinks.size(); idx++)
                    {
                        String fileLink = editTextFileLinks.get(idx).getText().toString();

                        // Blank fields are dropped; three rows with one left empty yield two
                        // links.
                        if (!fileLink.equals(""))
                            trackData.mLinks.add(fileLink);
                    }

                    onPositiveClickCallback.call(trackData);
                }
            }
        });

        // Back presses and outside taps do not close the dialog; the OK button, the only one set,
        // is the way out.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Lists offline map data entries as checkboxes labelled with the type's display name and
     * formatted size, and on OK passes the entries still checked, in input order, to the callback.
     */
    public static void showDataCheckboxDialog(ContextThemeWrapper themeContextWrapper, String title, ArrayList<? extends OfflineMapDataBase> data, final SimpleCallbackParam<ArrayList<OfflineMapDataBase>> onPositiveClickCallback)
    {
        // Initialize items.
        final String[] dataItems = new String[data.size()];
        // Three parallel arrays share one index per entry: label, checked state and the entry
        // itself; both listeners depend on that alignment.
        final boolean[] dataItemsChecked = new boolean[data.size()];
        final OfflineMapDataBase[] dataItemsData = new OfflineMapDataBase[data.size()];

        for (int i = 0; i < data.size(); i++)
        {
            OfflineMapDataBase dataElement = data.get(i);

            dataItems[i] = OfflineMapDataType.getDisplayName(themeContextWrapper, dataElement.mType) + " (" + Unit.formatFileSize(dataElement.mSize) + ")";
            // Every entry starts checked, so OK without changes returns all of them.
            dataItemsChecked[i] = true;
            dataItemsData[i] = dataElement;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(themeContextWrapper);
        builder.setTitle(title);
        builder.setMultiChoiceItems(dataItems, dataItemsChecked, new DialogInterface.OnMultiChoiceClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked)
            {
                // which is the row index, the same index used by all three arrays.
                dataItemsChecked[which] = isChecked;
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ArrayList<OfflineMapDataBase> selectedData = new ArrayList<>();

                // Example: with three entries and the second unchecked, the callback receives the
                // first and third; with all unchecked it still runs, with an empty list.
                for (int i = 0; i < dataItemsChecked.length; i++)
                {
                    if (dataItemsChecked[i])
                    {
                        selectedData.add(dataItemsData[i]);
                    }
                }

                onPositiveClickCallback.call(selectedData);
            }
        });

        // show() returns the displayed dialog, which is then passed to
        // Dialog.setListPaddingInDialog.
        Dialog.setListPaddingInDialog(themeContextWrapper, builder.show());
    }

    /**
     * Export choices collected while the export dialog is open; checkbox and spinner listeners
     * change it live and the OK listener fills the text fields before passing it on.
     */
    public static class TrackFileData
    {
        public String mFileName = "";
        public String mFileDesc = "";
        public ArrayList<String> mFileLinks = new ArrayList<>();
        /**
         * GPX until the spinner listener sets the enum constant at the selected position.
         */
        public ExportTracksFileType mExportFileType = ExportTracksFileType.GPX;
        /**
         * Indices into tracksFile.mTracks of the checked track boxes.
         */
        public HashSet<Integer> mExportTracksIdxs = new HashSet<>();
        /**
         * Null unless waypoint choices are shown; then it holds the checked indices into
         * tracksFile.mWaypoints.
         */
        public HashSet<Integer> mExportWaypointsIdxs = null;
    }

    /**
     *
     * @param themeContextWrapper Theme context wrapper to get string resource.
     * @param tracksFile Data to work with.
     * @param exportWaypoints Whether waypoints should be exported.
     * @param layoutInflater Inflater to create embedded components from layout files.
     * @param onPositiveClickCallback Called positive button click with TrackFileData parameter.
     */
    public static void showExportTrackDialog(final ContextThemeWrapper themeContextWrapper, final TracksFile tracksFile, boolean exportWaypoints, final LayoutInflater layoutInflater, final SimpleCallbackParam<TrackFileData> onPositiveClickCallback)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(themeContextWrapper);

        builder.setTitle(R.string.dialog_export_tracks);
        // Shared by the spinner, checkbox and OK listeners of this one dialog.
        final TrackFileData trackFileData = new TrackFileData();

        // Inflate layout more details.
        View exportTrackLayout = layoutInflater.inflate(R.layout.dialog_export_tracks, null);

        final EditText editTextFileName = exportTrackLayout.findViewById(R.id.editTextFileName);
        editTextFileName.setText(tracksFile.mName);
        editTextFileName.setSelection(editTextFileName.getText().length());

        final EditText editTextFileDesc = exportTrackLayout.findViewById(R.id.editTextFileDesc);
        RelativeLayout relativeLayoutFileLinks = exportTrackLayout.findViewById(R.id.relativeLayoutFileLinks);
        final LinearLayout linearLayoutFileLinksLinks = exportTrackLayout.findViewById(R.id.linearLayoutFileLinksLinks);
        final TextView textViewFileLinks = exportTrackLayout.findViewById(R.id.textViewFileLinks);
        Button buttonAddFileLink = exportTrackLayout.findViewById(R.id.buttonAddFileLink);
        final TextView textViewExportTracksTracksTitle = exportTrackLayout.findViewById(R.id.textViewExportTracksTracksTitle);
        final TextView textViewExportTracksWaypointsTitle = exportTrackLayout.findViewById(R.id.textViewExportTracksWaypointsTitle);

        // All three counters start at 0; the track and waypoint counts change as the checkbox
        // listeners run during setup below.
        textViewFileLinks.setText(String.format(themeContextWrapper.getString(R.string.dialog_links), 0));
        textViewExportTracksTracksTitle.setText(String.format(themeContextWrapper.getString(R.string.dialog_export_tracks_tracks), 0));
        textViewExportTracksWaypointsTitle.setText(String.format(themeContextWrapper.getString(R.string.dialog_export_tracks_waypoints), 0));

        final ArrayList<EditText> editTextFileLinks = new ArrayList<>();

        // Same row logic as in showAddTrackDetailsDialog, bound here to the file links layout,
        // label and list.
        final SimpleCallbackParam<String> addTrackLinkCallback = new SimpleCallbackParam<String>()
        {
            @Override
            public void call(String link)
            {
                final RelativeLayout relativeLayoutLink = (RelativeLayout) layoutInflater.inflate(R.layout.layout_embed_link, null);
                final EditText editTextLink = relativeLayoutLink.findViewById(R.id.editTextLink);
                Button buttonRemoveLink = relativeLayoutLink.findViewById(R.id.buttonRemoveLink);

                if (link != null && !link.equals(""))
                    editTextLink.setText(link);

                buttonRemoveLink.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        editTextFileLinks.remove(editTextLink);
                        linearLayoutFileLinksLinks.removeView(relativeLayoutLink);
                        textViewFileLinks.setText(String.format(themeContextWrapper.getString(R.string.dialog_links), editTextFileLinks.size()));
                    }
                });

                editTextFileLinks.add(editTextLink);
                linearLayoutFileLinksLinks.addView(relativeLayoutLink);
                textViewFileLinks.setText(String.format(themeContextWrapper.getString(R.string.dialog_links), editTextFileLinks.size()));
            }
        };

        // One row per existing file link.
        for (String link : tracksFile.mLinks)
            addTrackLinkCallback.call(link);

        buttonAddFileLink.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addTrackLinkCallback.call(null);
            }
        });

        // The same setting as in the track details dialog hides the links section; prefilled rows
        // are still read on OK.
        if (!AppSettings.getInstance().mTrackRecordingShowOptionsToAddLinks)
            relativeLayoutFileLinks.setVisibility(View.GONE);

        // Set file types.
        AdapterView.OnItemSelectedListener exportTypeListener = new AdapterView.OnItemSelectedListener()
        {
            // The position selects the enum constant with the same ordinal; positions beyond the
            // last constant are ignored and the previous type is kept.
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                if (pos < ExportTracksFileType.values().length)
                    trackFileData.mExportFileType = ExportTracksFileType.values()[pos];
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        };

        Spinner spinnerExportFileType = exportTrackLayout.findViewById(R.id.spinnerExportFileType);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(themeContextWrapper, R.array.export_tracks_file_types, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerExportFileType.setAdapter(adapter);
        spinnerExportFileType.setOnItemSelectedListener(exportTypeListener);
        // Starts on the first listed file type.
        spinnerExportFileType.setSelection(0);

        // Set tracks in tracks file.
        LinearLayout linearLayoutExportTracksTracks = exportTrackLayout.findViewById(R.id.linearLayoutExportTracksTracks);

        // A file without tracks hides the tracks list, and mExportTracksIdxs stays empty.
        if (tracksFile.mTracks.size() > 0)
        {
            for (int idx = 0; idx < tracksFile.mTracks.size(); idx++)
            {
                CheckBox checkBoxTrack = (CheckBox) layoutInflater.inflate(R.layout.layout_embed_export_track_element_checkbox, null);
                checkBoxTrack.setText(tracksFile.mTracks.get(idx).mName);

                // Copied into a final local so each listener captures its own index.
                final int trackIdx = idx;
                checkBoxTrack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // Set add and remove keep each index at most once however often the box is
                        // toggled; the title shows the set size.
                        if (isChecked)
                            trackFileData.mExportTracksIdxs.add(trackIdx);
                        else
                            trackFileData.mExportTracksIdxs.remove(trackIdx);

                        textViewExportTracksTracksTitle.setText(String.format(themeContextWrapper.getString(R.string.dialog_export_tracks_tracks), trackFileData.mExportTracksIdxs.size()));
                    }
                });

                // Called after the listener is attached so a state change is recorded in
                // mExportTracksIdxs and the title count.
                checkBoxTrack.setChecked(true);

                linearLayoutExportTracksTracks.addView(checkBoxTrack);
            }
        }
        else
        {
            linearLayoutExportTracksTracks.setVisibility(View.GONE);
        }

        // Set waypoints in tracks file.
        LinearLayout linearLayoutExportTracksWaypoints = exportTrackLayout.findViewById(R.id.linearLayoutExportTracksWaypoints);

        // Waypoints are offered only when the caller asks for them and the file has at least one;
        // otherwise the section is hidden and mExportWaypointsIdxs stays null.
        if (exportWaypoints && tracksFile.mWaypoints.size() > 0)
        {
            // Created before the checkboxes so their listeners, which setChecked can trigger, have
            // a set to write to.
            trackFileData.mExportWaypointsIdxs = new HashSet<>();

            for (int idx = 0; idx < tracksFile.mWaypoints.size(); idx++)
            {
                CheckBox checkBoxWaypoint = (CheckBox) layoutInflater.inflate(R.layout.layout_embed_export_track_element_checkbox, null);
                checkBoxWaypoint.setText(tracksFile.mWaypoints.get(idx).mName);

                // Final copy so each waypoint listener captures its own index.
                final int waypointIdx = idx;
                checkBoxWaypoint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        if (isChecked)
                            trackFileData.mExportWaypointsIdxs.add(waypointIdx);
                        else
                            trackFileData.mExportWaypointsIdxs.remove(waypointIdx);

                        textViewExportTracksWaypointsTitle.setText(String.format(themeContextWrapper.getString(R.string.dialog_export_tracks_waypoints), trackFileData.mExportWaypointsIdxs.size()));
                    }
                });

                checkBoxWaypoint.setChecked(true);

                linearLayoutExportTracksWaypoints.addView(checkBoxWaypoint);
            }
        }
        else
        {
            linearLayoutExportTracksWaypoints.setVisibility(View.GONE);
        }

        builder.setView(exportTrackLayout);

        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // An empty file name makes OK close the dialog without the callback, so nothing is
                // exported.
                trackFileData.mFileName = editTextFileName.getText().toString();

                if (!trackFileData.mFileName.equals(""))
                {
                    if (onPositiveClickCallback != null)
                    {
                        trackFileData.mFileDesc = editTextFileDesc.getText().toString();

                        // Non-blank link fields are appended to mFileLinks in row order.
                        for (int idx = 0; idx < editTextFileLinks.size(); idx++)
                        {
                            String fileLink = editTextFileLinks.get(idx).getText().toString();

                            if (!fileLink.equals(""))
                                trackFileData.mFileLinks.add(fileLink);
                        }

                        onPositiveClickCallback.call(trackFileData);
                    }
                }
            }
        });
        // Cancel has no listener and only dismisses; with cancelable off, the two buttons are the
        // only ways out.
        builder.setNegativeButton(R.string.dialog_button_cancel, null);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Offline variant of the map picker, with a style callback per row and data checks on OK.
     */
    public static AlertDialog showOfflineMapItemsDialog(final Activity activity, int titleStringRes, final AppSettings.MapItems mapItems,
                                                        final SimpleCallbackParam<Integer> onClickCallback, final SimpleCallbackParam<Integer> onDialogExitListener)
    {
        return showOnlineOfflineMapItemsDialog(activity, titleStringRes, true, mapItems, onClickCallback, onDialogExitListener);
    }

    /**
     * Online variant of the same picker, with no style callback and no offline checks.
     */
    public static AlertDialog showOnlineMapItemsDialog(final Activity activity, int titleStringRes, final AppSettings.MapItems mapItems,
                                                       final SimpleCallbackParam<Integer> onClickCallback, final SimpleCallbackParam<Integer> onDialogExitListener)
    {
        return showOnlineOfflineMapItemsDialog(activity, titleStringRes, false, mapItems, onClickCallback, onDialogExitListener);
    }

    /**
     * Shows the map list from mapItems, whose arrays are indexed by row. Tapping a row whose
     * mAvailable flag is false hands the position to onClickCallback and leaves the dialog open;
     * tapping any other row highlights it. OK stores the online or offline mode in AppSettings and
     * passes the highlighted row to onDialogExitListener once the offline checks pass. Returns the
     * shown dialog.
     */
    private static AlertDialog showOnlineOfflineMapItemsDialog(final Activity activity, int titleStringRes, final boolean offlineMap, final AppSettings.MapItems mapItems,
                                                               final SimpleCallbackParam<Integer> onClickCallback, final SimpleCallbackParam<Integer> onDialogExitListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // The title is a TextView inside the inflated layout, not the builder's own title.
        View listViewLayout = activity.getLayoutInflater().inflate(R.layout.dialog_offline_online_map, null);

        TextView textViewTitle = listViewLayout.findViewById(R.id.textViewTitle);
        textViewTitle.setText(titleStringRes);

        // Handed to the adapter; null for online maps.
        final SimpleCallbackParam<Integer> onStyleClickCallback;

        if (offlineMap)
        {
            onStyleClickCallback = new SimpleCallbackParam<Integer>()
            {
                @Override
                public void call(Integer position)
                {
                    // The position indexes mIds, so row order must match the order of the mapItems
                    // arrays.
                    int styleId = mapItems.mIds[position];

                    Intent styleActivity = new Intent(activity, OfflineMapStyleActivity.class);
                    styleActivity.putExtra("EXTRA_OFFLINE_MAP_STYLE_ID", styleId);
                    // The style screen's result comes back to this activity with request code
                    // AppBaseState.REQUEST_CODE_SHOW_OFFLINE_MAP_STYLE.
                    activity.startActivityForResult(styleActivity, AppBaseState.REQUEST_CODE_SHOW_OFFLINE_MAP_STYLE);
                }
            };
        }
        else
            onStyleClickCallback = null;

        final ListView listViewContent = listViewLayout.findViewById(R.id.listViewContent);

        // All the mapItems arrays go to the adapter, so positions from the list and from the
        // adapter map back into the same arrays.
        final TwoRowsImageAdapter adapter = new TwoRowsImageAdapter(activity, mapItems.mNames, mapItems.mDescs, mapItems.mDrawables,
                mapItems.mAvailable, mapItems.mUsed, false, R.layout.row_two_rows_image_map_big, onStyleClickCallback);
        listViewContent.setAdapter(adapter);

        listViewContent.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // Rows not flagged available go to the caller instead of being highlighted.
                if (!mapItems.mAvailable[position])
                    onClickCallback.call(position);
                else {
                    // notifyDataSetChanged redraws the rows so the new highlight shows.
                    adapter.setHighlighted(position);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        builder.setView(listViewLayout);

        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (offlineMap)
                {
                    // Raster style without an mbtiles file can't be used.
                    int styleId = mapItems.mIds[adapter.getHighlighted()];
                    // A null style passes this check and moves on to the data check.
                    OfflineMapStyle style = AppSettings.getInstance().getOfflineMapStyleById(styleId);

                    if (style != null && style.getOfflineMapStyleType() == OfflineMapStyleType.RASTER && style.mRasterPath.equals(""))
                    {
                        Dialog.showOkDialog(activity, R.string.dialog_raster_offline_style_no_mbtiles);
                        // Returning skips the mode update and the exit callback; the picker itself
                        // still closes, as AlertDialog buttons dismiss their dialog.
                        return;
                    }

                    // Check if offline map data are available.
                    OfflineMapsDownloaded offlineMaps = new OfflineMapsDownloaded();
                    // The downloaded maps list is loaded fresh each time OK is pressed.
                    offlineMaps.load(activity);

                    // With no downloaded data, a second dialog offers the maps manager or the help
                    // page, and the selection is not applied.
                    if (offlineMaps.mOfflineMaps.size() == 0)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                        builder.setMessage(R.string.dialog_no_offline_map_data_detected);

                        builder.setPositiveButton(R.string.dialog_button_download, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Intent intent = new Intent(activity, OfflineMapsManagerActivity.class);
                                activity.startActivity(intent);
                            }
                        });

                        builder.setNeutralButton(R.string.dialog_button_help, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Opens the FAQ address stored as a string resource.
                                Util.openInternetBrowser(activity, activity.getString(R.string.other_faq_offline_map_website), 0);
                            }
                        });

                        builder.setCancelable(false);
                        builder.show();

                        return;
                    }
                }

                // Reached only for online maps or after the offline checks pass; the mode flag is
                // written before the caller is told the highlighted row.
                AppSettings.getInstance().mOfflineMap = offlineMap;
                onDialogExitListener.call(adapter.getHighlighted());
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, null);

        if (offlineMap)
        {
            // Offline mode adds a neutral button that opens the maps manager directly.
            builder.setNeutralButton(R.string.dialog_button_download, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent intent = new Intent(activity, OfflineMapsManagerActivity.class);
                    activity.startActivity(intent);
                }
            });
        }

        // Returned so the caller can keep a reference to the open dialog.
        return builder.show();
    }

    public static void addTrackbookDialogButtons(Activity activity, AlertDialog.Builder ab)
    {
    }

    /**
     * Edits a copy of the profile's voice notification settings and writes the copy back only on
     * OK, so Cancel or a cancel leaves the profile as it was. A TTSWrapper is set up for the test
     * button, and each of the three exits calls its deinit.
     */
    public static void showTrackRecordingVoiceNotificationDialog(final Activity activity, LayoutInflater layoutInflater,
                                                                 final TrackRecordingProfile trackRecordingProfile, final SimpleCallback onPositiveClickCallback)
    {
        // New object holding the type, distance interval and time interval, so spinner and field
        // edits stay off the profile until OK.
        final TrackRecordingProfile.TrackRecordingVoiceNotification tmpTrackRecordingVoiceNotification = new TrackRecordingProfile.TrackRecordingVoiceNotification(trackRecordingProfile.mTrackRecordingVoiceNotification.mTrackRecordingVoiceNotificationType, trackRecordingProfile.mTrackRecordingVoiceNotification.mDistanceInterval, trackRecordingProfile.mTrackRecordingVoiceNotification.mTimeInterval);

                final TTSWrapper ttsWrapper = new TTSWrapper();
        // Initialised up front so the test button can speak at once; every exit path below calls
        // deinit.
        ttsWrapper.init(activity, true);

        final String[] voiceNotificationTypes = activity.getResources().getStringArray(R.array.track_recording_voice_notification_types);

        View voiceNotificationLayout = layoutInflater.inflate(R.layout.dialog_track_recording_voice_notification, null);

        final LinearLayout linearLayoutValue = voiceNotificationLayout.findViewById(R.id.linearLayoutValue);
        final LinearLayout linearLayoutTestTTS = voiceNotificationLayout.findViewById(R.id.linearLayoutTestTTS);
        final TextView textViewValue = voiceNotificationLayout.findViewById(R.id.textViewValue);
        final EditText editTextValue = voiceNotificationLayout.findViewById(R.id.editTextValue);
        final EditText editTextTestTTS = voiceNotificationLayout.findViewById(R.id.editTextTestTTS);
        Button buttonTestTTS = voiceNotificationLayout.findViewById(R.id.buttonTestTTS);

        // The test text starts as a formatted string containing the app name and can be edited
        // before testing.
        editTextTestTTS.setText(String.format(activity.getString(R.string.dialog_quit_rate), activity.getString(R.string.app_name)));

        buttonTestTTS.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Checks the app's current locale before speaking; results -1 and -2 each show
                // their own OK dialog and nothing is spoken.
                int ttsInfo = ttsWrapper.isLanguageAvailable(AppSettings.getInstance().getLocale());

                if (ttsInfo == -1)
                {
                    Dialog.showOkDialog(activity, R.string.dialog_tts_not_available_connect_to_internet);
                    return;
                }
                else if (ttsInfo == -2)
                {
                    Dialog.showOkDialog(activity, R.string.dialog_tts_not_available_unsupported_language);
                    return;
                }

                ttsWrapper.speak(activity, editTextTestTTS.getText().toString());
            }
        });

        AdapterView.OnItemSelectedListener voiceNotificationTypeListener = new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                // Spinner positions map to enum constants by ordinal, the reverse of how
                // selectedItem is computed below.
                tmpTrackRecordingVoiceNotification.mTrackRecordingVoiceNotificationType = TrackRecordingVoiceNotificationType.values()[pos];

                // Every entry but the last shows the value and test rows, and the last hides them;
                // with three entries, positions 0 and 1 show them and 2 hides them.
                if (pos < voiceNotificationTypes.length - 1)
                {
                    linearLayoutValue.setVisibility(View.VISIBLE);
                    linearLayoutTestTTS.setVisibility(View.VISIBLE);

                    if (tmpTrackRecordingVoiceNotification.mTrackRecordingVoiceNotificationType == TrackRecordingVoiceNotificationType.DISTANCE)
                    {
                        // The stored distance is converted to the user's current unit for display,
                        // and the label gets the short unit name.
                        textViewValue.setText(String.format(activity.getString(R.string.dialog_track_recording_voice_notification_distance_interval), Unit.getInstance().getCurrentDistanceUnitsShort(1.0f)));
                        editTextValue.setText(Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(tmpTrackRecordingVoiceNotification.mDistanceInterval, 1.0f), 1.0, false, true, AppSettings.LOCALE));
                    }
                    else if (tmpTrackRecordingVoiceNotification.mTrackRecordingVoiceNotificationType == TrackRecordingVoiceNotificationType.TIME)
                    {
                        textViewValue.setText(activity.getString(R.string.dialog_track_recording_voice_notification_time_interval));
                        // The time interval is shown as a plain integer formatted with
                        // AppSettings.LOCALE.
                        editTextValue.setText(String.format(AppSettings.LOCALE, "%d", tmpTrackRecordingVoiceNotification.mTimeInterval));
                    }

                    // Cursor after the value so typing continues the existing text.
                    editTextValue.setSelection(editTextValue.getText().toString().length());
                }
                else if (pos == voiceNotificationTypes.length - 1)
                {
                    linearLayoutValue.setVisibility(View.GONE);
                    linearLayoutTestTTS.setVisibility(View.GONE);

                }
            }

            public void onNothingSelected(AdapterView<?> parent) {  }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // A cancel, such as a back press, also releases the TTS wrapper, as the buttons
                // do.
                ttsWrapper.deinit();
            }
        };

        DialogInterface.OnClickListener onNegativeListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ttsWrapper.deinit();
            }
        };

        DialogInterface.OnClickListener onPositiveListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // An empty field keeps the copied value, and input that fails to parse is
                // swallowed by the catch, also keeping it; typing abc for a time interval leaves
                // the old interval.
                if (!editTextValue.getText().toString().equals(""))
                {
                    try
                    {
                        // A typed distance is in the current unit and is converted back before
                        // storing.
                        if (tmpTrackRecordingVoiceNotification.mTrackRecordingVoiceNotificationType == TrackRecordingVoiceNotificationType.DISTANCE)
                            tmpTrackRecordingVoiceNotification.mDistanceInterval = Unit.convertCurrentDistanceUnitsToMeters(Float.valueOf(editTextValue.getText().toString()), 1.0f);
                       else if (tmpTrackRecordingVoiceNotification.mTrackRecordingVoiceNotificationType == TrackRecordingVoiceNotificationType.TIME)
                            tmpTrackRecordingVoiceNotification.mTimeInterval = Integer.valueOf(editTextValue.getText().toString());
                     }
                    catch (NumberFormatException ignored)
                    {}
                }

                // Both intervals are raised to their minimums whatever type is selected: a time of
                // 3 becomes 5 and a distance of 4 becomes 10.
                if (tmpTrackRecordingVoiceNotification.mDistanceInterval < 10)
                    tmpTrackRecordingVoiceNotification.mDistanceInterval = 10;

                if (tmpTrackRecordingVoiceNotification.mTimeInterval < 5)
                    tmpTrackRecordingVoiceNotification.mTimeInterval = 5;

                // The profile now holds the edited copy object itself.
                trackRecordingProfile.mTrackRecordingVoiceNotification = tmpTrackRecordingVoiceNotification;

                // Released before the caller's callback runs.
                ttsWrapper.deinit();

                if (onPositiveClickCallback != null)
                    onPositiveClickCallback.call();
            }
        };

        // The initial position is the copied type's ordinal; when the spinner reports this
        // selection, the type listener fills the value field for it.
        int selectedItem = tmpTrackRecordingVoiceNotification.mTrackRecordingVoiceNotificationType.ordinal();

        Spinner spinnerVoiceNotificationType = voiceNotificationLayout.findViewById(R.id.spinnerVoiceNotificationType);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.track_recording_voice_notification_types, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerVoiceNotificationType.setAdapter(adapter);
        spinnerVoiceNotificationType.setOnItemSelectedListener(voiceNotificationTypeListener);
        spinnerVoiceNotificationType.setSelection(selectedItem);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setView(voiceNotificationLayout);
        alertDialogBuilder.setTitle(activity.getString(R.string.track_recording_profile_item_voice_notification_name));
        // Covers dismissals that go through cancel rather than through a button.
        alertDialogBuilder.setOnCancelListener(onCancelListener);
        alertDialogBuilder.setNegativeButton(R.string.dialog_button_cancel, onNegativeListener);
        alertDialogBuilder.setPositiveButton(R.string.dialog_button_ok, onPositiveListener);

        alertDialogBuilder.show();
    }
}
