/*
 * Shows and edits the details of one waypoint, found through a global index kept in
 * mCurrentWaypoint. Each lookup goes through getWaypoint and getTracksFile against the tracks list
 * in AppState, so the fragment itself holds no Waypoint or TracksFile. onCreateView binds the
 * views, attaches the edit, visibility, preview and save/upload handlers, and then calls
 * showWaypoint, which fills every value and decides which rows to show for the file type. Each
 * edit handler changes the model object, sets its modified flag through onEditWaypoint or
 * onEditTracksFile, and calls showWaypoint again, which also switches the floating button between
 * save and upload. The options menu adds icon mapping, returning to the map, screenshots and a
 * file-info toggle, and onSaveInstanceState stores the index under the same key that onCreate
 * reads back.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.activity.InfoBaseActivity;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.CoordinateType;
import com.velsarel.android.app.gpxviewer.enumeration.TimeZoneType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackFileType;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.Connectivity;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.DiskCache;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.MapMarker;
import com.velsarel.android.app.gpxviewer.util.Text;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.worker.UploadToTrackbookTask;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.text.StringEscapeUtils;
import org.joda.time.DateTime;

/**
 * Implements the file browser completion callback so that a directory chosen for a screenshot
 * comes back to onFileBrowserBaseComplete, which then asks for a file name.
 */
public class WaypointInfoFragment extends WaypointInfoBaseFragment implements FileBrowserBaseFragment.OnCompleteListener
{
    /**
     * showOnMap puts this value under EXTRA_ACTION in the result intent before it finishes the
     * activity, so the caller can tell which action was requested.
     */
    public static final int VALUE_EXTRA_ACTION_SHOW_WAYPOINT = 100;
    public static final int VALUE_EXTRA_ACTION_TOGGLE_TRACK_RECORDING = 101;

    /**
     * Key for the waypoint index in that result intent. The value is the toString form of
     * mCurrentWaypoint, the same form that onSaveInstanceState stores under ARG_INDEX.
     */
    public static final String EXTRA_WAYPOINT_INDEX = "EXTRA_WAYPOINT_INDEX";

    protected RelativeLayout mRelativeLayoutWaypoint = null;

    protected LinearLayout mLinearLayoutWaypointInformationDescription = null;
    protected LinearLayout mLinearLayoutWaypointInformationCoordinates = null;
    protected LinearLayout mLinearLayoutWaypointInformationElevation = null;
    protected LinearLayout mLinearLayoutWaypointInformationUtcTime = null;
    protected LinearLayout mLinearLayoutWaypointInformationComment = null;
    protected LinearLayout mLinearLayoutWaypointInformationSource = null;
    protected LinearLayout mLinearLayoutWaypointInformationSymbol = null;
    protected LinearLayout mLinearLayoutWaypointInformationType = null;
    protected LinearLayout mLinearLayoutWaypointInformationLinks = null;

    /**
     * Filled in onCreateView in display order and passed to updateItemsBackgroundColors at the end
     * of showWaypoint. It stays null until the view exists.
     */
    protected LinearLayout[] mLinearLayoutsWaypointInformation = null;

    protected ImageView mImageViewShow = null;
    protected FloatingActionButton mFabExportUpload = null;
    protected ImageView mImageViewPreview = null;
    protected TextView mTextViewWaypointInformationNameValue = null;
    protected WebView mWebViewWaypointInformationDescriptionValue = null;
    protected TextView mTextViewWaypointInformationCoordinatesValue = null;
    protected TextView mTextViewWaypointInformationElevationValue = null;
    protected TextView mTextViewWaypointInformationUtcTimeValue = null;
    protected TextView mTextViewWaypointInformationCommentValue = null;
    protected TextView mTextViewWaypointInformationSourceValue = null;
    protected TextView mTextViewWaypointInformationSymbolValue = null;
    protected TextView mTextViewWaypointInformationTypeValue = null;
    protected TextView mTextViewWaypointInformationLinksValue = null;
    protected TextView mTextViewWaypointInformationUtcTimeLabel = null;
    private ImageView mImageViewWaypointInformationNameEdit = null;
    private ImageView mImageViewWaypointInformationDescriptionEdit = null;
    private ImageView mImageViewWaypointInformationUtcTimeEdit = null;
    private ImageView mImageViewWaypointInformationCommentEdit = null;
    private ImageView mImageViewWaypointInformationSourceEdit = null;
    private ImageView mImageViewWaypointInformationSymbolEdit = null;
    private ImageView mImageViewWaypointInformationTypeEdit = null;
    private ImageView mImageViewWaypointInformationLinksEdit = null;

    private ImageView mImageViewTrackFileInformationNameEdit = null;
    private ImageView mImageViewTrackFileInformationDescriptionEdit = null;
    private ImageView mImageViewTrackFileInformationCreatorEdit = null;
    private ImageView mImageViewTrackFileInformationAuthorEdit = null;
    private ImageView mImageViewTrackFileInformationCopyrightEdit = null;
    private ImageView mImageViewTrackFileInformationUtcTimeEdit = null;
    private ImageView mImageViewTrackFileInformationKeywordsEdit = null;
    private ImageView mImageViewTrackFileInformationLinksEdit = null;

    /**
     * Obtained from the activity in onCreateView. The coordinate copy action reads it through
     * getClipboardManager when the user picks the copy option.
     */
    private ClipboardManager mClipboardManager = null;

    /**
     * The only handle on the waypoint this fragment keeps. getWaypoint resolves it again on every
     * call, so a waypoint removed from the global list makes the lookups yield null and the
     * handlers do nothing. It stays null if neither saved state nor arguments held ARG_INDEX.
     */
    protected GlobalTracksFilesIndex mCurrentWaypoint = null;

    /**
     * Static forwarders to members of a given fragment instance. The listeners in this class use
     * them, for example callShowOnMap from the preview click and callSetIcon from the options
     * menu.
     */
    public static ClipboardManager getClipboardManager(WaypointInfoFragment fragment)
    {
        return fragment.mClipboardManager;
    }

    public static void callSetIcon(WaypointInfoFragment fragment, boolean setSymbol)
    {
        fragment.setIcon(setSymbol);
    }

    public static void callShowOnMap(WaypointInfoFragment fragment)
    {
        fragment.showOnMap();
    }

    public static void callShowSetIconDialog(WaypointInfoFragment fragment, Waypoint waypoint, boolean setSymbol)
    {
        fragment.showSetIconDialog(waypoint, setSymbol);
    }

    public static void callTakeScreenshot(WaypointInfoFragment fragment)
    {
        fragment.takeScreenshot();
    }

    /**
     * When the menu becomes visible, the preview icon and the file-info section are refreshed from
     * AppSettings, because the menu toggle in showOptionsContextMenu changes that shared field.
     * The file-info section is only allowed when the waypoint's tracks file has a backing file.
     * Otherwise it is forced hidden whatever the setting says.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible)
    {
        super.setMenuVisibility(menuVisible);

        if (menuVisible)
        {
            updateIcon();

            if (mCurrentWaypoint != null)
            {
                TracksFile tracksFile = AppState.getInstance().getAllTracksFiles().getTracksFileForWaypoint(mCurrentWaypoint);
                if (tracksFile != null && tracksFile.hasFile())
                {
                    setTrackFileInformationVisibility(AppSettings.getInstance().mWaypointInfoShowFileInfo);
                }
                else
                {
                    setTrackFileInformationVisibility(false);
                }
            }
        }
    }

    /**
     * Saved state takes priority over the fragment arguments, and both use the ARG_INDEX key.
     * After a configuration change, the index written by onSaveInstanceState wins even if the
     * arguments named a different waypoint. With neither source present, mCurrentWaypoint stays
     * null, and updateIcon, setIcon, showOnMap and takeScreenshot check for that before doing
     * anything.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            mCurrentWaypoint = GlobalTracksFilesIndex.fromString(savedInstanceState.getString("ARG_INDEX"));
        }
        else if (getArguments() != null)
        {
            Bundle b = getArguments();

            if (b.containsKey("ARG_INDEX"))
            {
                mCurrentWaypoint = GlobalTracksFilesIndex.fromString(b.getString("ARG_INDEX"));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The base class inflates the given layout into mView, so every findViewById below must
        // come after this call.
        super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_waypoint_info);

        mRelativeLayoutWaypoint = mView.findViewById(R.id.relativeLayoutWaypoint);

        mLinearLayoutWaypointInformationDescription = mView.findViewById(R.id.linearLayoutWaypointInformationDescription);
        mLinearLayoutWaypointInformationCoordinates = mView.findViewById(R.id.linearLayoutWaypointInformationCoordinates);
        mLinearLayoutWaypointInformationElevation = mView.findViewById(R.id.linearLayoutWaypointInformationElevation);
        mLinearLayoutWaypointInformationUtcTime = mView.findViewById(R.id.linearLayoutWaypointInformationUtcTime);
        mLinearLayoutWaypointInformationComment = mView.findViewById(R.id.linearLayoutWaypointInformationComment);
        mLinearLayoutWaypointInformationSource = mView.findViewById(R.id.linearLayoutWaypointInformationSource);
        mLinearLayoutWaypointInformationSymbol = mView.findViewById(R.id.linearLayoutWaypointInformationSymbol);
        mLinearLayoutWaypointInformationType = mView.findViewById(R.id.linearLayoutWaypointInformationType);
        mLinearLayoutWaypointInformationLinks = mView.findViewById(R.id.linearLayoutWaypointInformationLinks);

        // The rows are listed in the order they appear, and updateItemsBackgroundColors colours
        // them in this order.
        mLinearLayoutsWaypointInformation = new LinearLayout[]{
            mLinearLayoutWaypointInformationDescription,
            mLinearLayoutWaypointInformationCoordinates,
            mLinearLayoutWaypointInformationElevation,
            mLinearLayoutWaypointInformationUtcTime,
            mLinearLayoutWaypointInformationComment,
            mLinearLayoutWaypointInformationSource,
            mLinearLayoutWaypointInformationSymbol,
            mLinearLayoutWaypointInformationType,
            mLinearLayoutWaypointInformationLinks
        };

        mImageViewShow = (ImageView) mView.findViewById(R.id.imageViewShow);
        mFabExportUpload = (FloatingActionButton) mView.findViewById(R.id.fabExportUpload);
        mImageViewPreview = (ImageView) mView.findViewById(R.id.imageViewPreview);
        mTextViewWaypointInformationNameValue = mView.findViewById(R.id.textViewWaypointInformationNameValue);
        mWebViewWaypointInformationDescriptionValue = mView.findViewById(R.id.webViewWaypointInformationDescriptionValue);
        mTextViewWaypointInformationCoordinatesValue = mView.findViewById(R.id.textViewWaypointInformationCoordinatesValue);
        mTextViewWaypointInformationElevationValue = mView.findViewById(R.id.textViewWaypointInformationElevationValue);
        mTextViewWaypointInformationUtcTimeValue = mView.findViewById(R.id.textViewWaypointInformationUtcTimeValue);
        mTextViewWaypointInformationCommentValue = mView.findViewById(R.id.textViewWaypointInformationCommentValue);
        mTextViewWaypointInformationSourceValue = mView.findViewById(R.id.textViewWaypointInformationSourceValue);
        mTextViewWaypointInformationSymbolValue = mView.findViewById(R.id.textViewWaypointInformationSymbolValue);
        mTextViewWaypointInformationTypeValue = mView.findViewById(R.id.textViewWaypointInformationTypeValue);
        mTextViewWaypointInformationLinksValue = mView.findViewById(R.id.textViewWaypointInformationLinksValue);
        mTextViewWaypointInformationUtcTimeLabel = mView.findViewById(R.id.textViewWaypointInformationUtcTimeLabel);
        mImageViewWaypointInformationNameEdit = mView.findViewById(R.id.imageViewWaypointInformationNameEdit);
        mImageViewWaypointInformationDescriptionEdit = mView.findViewById(R.id.imageViewWaypointInformationDescriptionEdit);
        mImageViewWaypointInformationUtcTimeEdit = mView.findViewById(R.id.imageViewWaypointInformationUtcTimeEdit);
        mImageViewWaypointInformationCommentEdit = mView.findViewById(R.id.imageViewWaypointInformationCommentEdit);
        mImageViewWaypointInformationSourceEdit = mView.findViewById(R.id.imageViewWaypointInformationSourceEdit);
        mImageViewWaypointInformationSymbolEdit = mView.findViewById(R.id.imageViewWaypointInformationSymbolEdit);
        mImageViewWaypointInformationTypeEdit = mView.findViewById(R.id.imageViewWaypointInformationTypeEdit);
        mImageViewWaypointInformationLinksEdit = mView.findViewById(R.id.imageViewWaypointInformationLinksEdit);

        mImageViewTrackFileInformationNameEdit = mView.findViewById(R.id.imageViewTrackFileInformationNameEdit);
        mImageViewTrackFileInformationDescriptionEdit = mView.findViewById(R.id.imageViewTrackFileInformationDescriptionEdit);
        mImageViewTrackFileInformationCreatorEdit = mView.findViewById(R.id.imageViewTrackFileInformationCreatorEdit);
        mImageViewTrackFileInformationAuthorEdit = mView.findViewById(R.id.imageViewTrackFileInformationAuthorEdit);
        mImageViewTrackFileInformationCopyrightEdit = mView.findViewById(R.id.imageViewTrackFileInformationCopyrightEdit);
        mImageViewTrackFileInformationUtcTimeEdit = mView.findViewById(R.id.imageViewTrackFileInformationUtcTimeEdit);
        mImageViewTrackFileInformationKeywordsEdit = mView.findViewById(R.id.imageViewTrackFileInformationKeywordsEdit);
        mImageViewTrackFileInformationLinksEdit = mView.findViewById(R.id.imageViewTrackFileInformationLinksEdit);

        // Resolved once for the initial icon state and for the name-edit listener, which captures
        // tracksFile to set the activity title. The other handlers look up the waypoint or file
        // again when they are clicked.
        final Waypoint waypoint = getWaypoint();
        final TracksFile tracksFile = getTracksFile();

        if (waypoint != null)
        {
            // The tint and drawable follow only the waypoint's own mVisible flag. toggleShowItem
            // repeats the same two steps after flipping the flag, so the two places must change
            // together.
            mImageViewShow.setColorFilter(waypoint.mVisible ? AppSettings.getInstance().getColor(R.attr.menu_item_enabled) : AppSettings.getInstance().getColor(R.attr.default_text_primary_darker));
            mImageViewShow.setImageDrawable(waypoint.mVisible ?
                    ContextCompat.getDrawable(MainApplication.getAppContext(), R.drawable.show) :
                    ContextCompat.getDrawable(MainApplication.getAppContext(), R.drawable.hide));
        }

        // The ripple background is applied even when the waypoint did not resolve, since the view
        // is still part of the layout.
        mImageViewShow.setBackgroundResource(AppSettings.getInstance().getRippleBackground());

        mImageViewShow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleShowItem();
            }
        });

        mFabExportUpload.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The button's action is chosen by its tag, which updateFabExportUpload sets to
                // FAB_STATE_EXPORT or FAB_STATE_UPLOAD. A missing or other tag makes the click do
                // nothing.
                Object tag = mFabExportUpload.getTag();

                if (tag instanceof String)
                {
                    String state = (String) tag;

                    if (state.equals("FAB_STATE_EXPORT"))
                    {
                        onExportButtonClick();
                    }
                    else if (state.equals("FAB_STATE_UPLOAD"))
                    {
                        onUploadButtonClick();
                    }
                }
            }
        });

        // Sets the initial button state. showWaypoint at the end of onCreateView calls it again
        // after the values are filled.
        updateFabExportUpload();

        mImageViewPreview.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                callShowOnMap(WaypointInfoFragment.this);
            }
        });

        // Edit buttons are wired only when the waypoint resolves to a tracks file
        // (canShowEditButtons). Otherwise the else branch hides all sixteen of them, and
        // onViewCreated strips the value margins.
        if (canShowEditButtons())
        {
            mImageViewWaypointInformationNameEdit.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            mImageViewWaypointInformationDescriptionEdit.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            mImageViewWaypointInformationUtcTimeEdit.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            mImageViewWaypointInformationCommentEdit.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            mImageViewWaypointInformationSourceEdit.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            mImageViewWaypointInformationSymbolEdit.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            mImageViewWaypointInformationTypeEdit.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            mImageViewWaypointInformationLinksEdit.setBackgroundResource(AppSettings.getInstance().getRippleBackground());

            mImageViewTrackFileInformationNameEdit.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            mImageViewTrackFileInformationDescriptionEdit.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            mImageViewTrackFileInformationCreatorEdit.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            mImageViewTrackFileInformationAuthorEdit.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            mImageViewTrackFileInformationCopyrightEdit.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            mImageViewTrackFileInformationUtcTimeEdit.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            mImageViewTrackFileInformationKeywordsEdit.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            mImageViewTrackFileInformationLinksEdit.setBackgroundResource(AppSettings.getInstance().getRippleBackground());

            mImageViewWaypointInformationNameEdit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Unlike the other waypoint handlers, this one also requires the captured
                    // tracksFile, which it needs for the title's visibility flag.
                    final Waypoint waypoint = getWaypoint();

                    if (waypoint != null && tracksFile != null)
                    {
                        Dialog.showEnterTextInputDialog(getActivity(), getString(R.string.waypoints_info_waypoint_name), waypoint.mName, new SimpleCallbackParam<EditText>()
                        {
                            @Override
                            public void call(EditText editText)
                            {
                                // An empty or missing text is ignored, so the name can never be
                                // cleared. The other text fields accept an empty string.
                                if (editText.getText() != null && !editText.getText().toString().equals(""))
                                {
                                    waypoint.mName = editText.getText().toString();

                                    // The title's visible flag combines both levels. A visible
                                    // waypoint in a file whose waypoints are hidden is shown as
                                    // hidden.
                                    if (getActivity() instanceof InfoBaseActivity)
                                    {
                                        ((InfoBaseActivity) getActivity()).setTitle(waypoint.mName, waypoint.mVisible && tracksFile.mWaypointsVisible);
                                    }

                                    // Order matters here: onEditWaypoint sets the modified flag
                                    // before showWaypoint runs, so the refresh sees it and
                                    // switches the button to save. Name, description and symbol
                                    // edits also set mRedrawMarkers so the main activity redraws
                                    // its markers. Time, comment, source, type and links edits do
                                    // not.
                                    onEditWaypoint(waypoint);
                                    showWaypoint();
                                    AppState.getInstance().mMainActivity.mRedrawMarkers = true;
                                }
                            }
                        });
                    }
                }
            });

            mImageViewWaypointInformationDescriptionEdit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    final Waypoint waypoint = getWaypoint();

                    if (waypoint != null)
                    {
                        Dialog.showEnterMultilineTextInputDialog(getActivity(), getString(R.string.waypoints_info_waypoint_description), waypoint.mDesc, new SimpleCallbackParam<EditText>()
                        {
                            @Override
                            public void call(EditText editText)
                            {
                                // Only a null text is rejected, so an empty description is stored
                                // and clears the field.
                                if (editText.getText() != null)
                                {
                                    waypoint.mDesc = editText.getText().toString();
                                    onEditWaypoint(waypoint);
                                    showWaypoint();
                                    AppState.getInstance().mMainActivity.mRedrawMarkers = true;
                                }
                            }
                        });
                    }
                }
            });

            mImageViewWaypointInformationUtcTimeEdit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    final Waypoint waypoint = getWaypoint();

                    if (waypoint != null)
                    {
                        DateTime dateTime;

                        // A time of 0 counts as "no time", so the picker opens at the current
                        // moment instead of the epoch. A stored value such as 1500000000000 opens
                        // at that instant.
                        if (waypoint.mTime == 0)
                        {
                            dateTime = DateTime.now();
                        }
                        else
                        {
                            dateTime = new DateTime(waypoint.mTime);
                        }

                        // The waypoint's position is passed to the date dialog. The file-level
                        // time dialog below passes null there.
                        Dialog.showDateTimeDialog(getActivity(), dateTime, waypoint.mLatLng, new SimpleCallbackParam<DateTime>()
                        {
                            @Override
                            public void call(DateTime dateTime)
                            {
                                // The chosen moment is stored as epoch milliseconds, the same unit
                                // that the 0 check above and the DateTime constructor use.
                                waypoint.mTime = dateTime.getMillis();
                                onEditWaypoint(waypoint);
                                showWaypoint();
                            }
                        });
                    }
                }
            });

            mImageViewWaypointInformationCommentEdit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    final Waypoint waypoint = getWaypoint();

                    if (waypoint != null)
                    {
                        Dialog.showEnterMultilineTextInputDialog(getActivity(), getString(R.string.waypoints_info_waypoint_comment), waypoint.mCmt, new SimpleCallbackParam<EditText>()
                        {
                            @Override
                            public void call(EditText editText)
                            {
                                if (editText.getText() != null)
                                {
                                    waypoint.mCmt = editText.getText().toString();
                                    onEditWaypoint(waypoint);
                                    showWaypoint();
                                }
                            }
                        });
                    }
                }
            });

            mImageViewWaypointInformationSourceEdit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    final Waypoint waypoint = getWaypoint();

                    if (waypoint != null)
                    {
                        Dialog.showEnterTextInputDialog(getActivity(), getString(R.string.waypoints_info_waypoint_source), waypoint.mSrc, new SimpleCallbackParam<EditText>()
                        {
                            @Override
                            public void call(EditText editText)
                            {
                                if (editText.getText() != null)
                                {
                                    waypoint.mSrc = editText.getText().toString();
                                    onEditWaypoint(waypoint);
                                    showWaypoint();
                                }
                            }
                        });
                    }
                }
            });

            mImageViewWaypointInformationSymbolEdit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    final Waypoint waypoint = getWaypoint();

                    if (waypoint != null)
                    {
                        CharSequence[] dialogItems;

                        // Index 0 opens the internal symbol list and index 1 opens free text
                        // entry. The order of this array must match the item checks in the
                        // listener below.
                        dialogItems = new CharSequence[]{
                            getString(R.string.other_internal),
                            getString(R.string.other_custom)
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.waypoints_info_waypoint_symbol);

                        builder.setItems(dialogItems, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int item)
                            {
                                if (item == 0)
                                {
                                    Dialog.showWaypointSymbolDialog(getActivity(), waypoint, new SimpleCallbackParam<String>()
                                    {
                                        @Override
                                        public void call(String symbol)
                                        {
                                            // A null result from the symbol list means nothing was
                                            // chosen, and the waypoint is left unchanged.
                                            if (symbol != null)
                                            {
                                                waypoint.mSymbol = symbol;
                                                onEditWaypoint(waypoint);
                                                showWaypoint();
                                                AppState.getInstance().mMainActivity.mRedrawMarkers = true;
                                            }
                                        }
                                    });
                                }
                                else if (item == 1)
                                {
                                    Dialog.showEnterTextInputDialog(getActivity(), getString(R.string.waypoints_info_waypoint_symbol), waypoint.mSymbol, new SimpleCallbackParam<EditText>()
                                    {
                                        @Override
                                        public void call(EditText editText)
                                        {
                                            if (editText.getText() != null)
                                            {
                                                waypoint.mSymbol = editText.getText().toString();
                                                onEditWaypoint(waypoint);
                                                showWaypoint();
                                                AppState.getInstance().mMainActivity.mRedrawMarkers = true;
                                            }
                                        }
                                    });
                                }
                            }
                        });

                        builder.show();
                    }
                }
            });

            mImageViewWaypointInformationTypeEdit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    final Waypoint waypoint = getWaypoint();

                    if (waypoint != null)
                    {
                        Dialog.showEnterTextInputDialog(getActivity(), getString(R.string.waypoints_info_waypoint_type), waypoint.mType, new SimpleCallbackParam<EditText>()
                        {
                            @Override
                            public void call(EditText editText)
                            {
                                if (editText.getText() != null)
                                {
                                    waypoint.mType = editText.getText().toString();
                                    onEditWaypoint(waypoint);
                                    showWaypoint();
                                }
                            }
                        });
                    }
                }
            });

            mImageViewWaypointInformationLinksEdit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    final Waypoint waypoint = getWaypoint();

                    if (waypoint != null)
                    {
                        Dialog.showEditLinksDialog(getActivity(), waypoint.mLinks, getLayoutInflater(), new SimpleCallbackParam<ArrayList<String>>()
                        {
                            @Override
                            public void call(ArrayList<String> result)
                            {
                                // The list returned by the dialog replaces the waypoint's list as
                                // a whole, with no null check before it is stored.
                                waypoint.mLinks = result;
                                onEditWaypoint(waypoint);
                                showWaypoint();
                            }
                        });

                    }
                }
            });

            // File-level edits go through onEditTracksFile, which only sets mMetadataModified. The
            // refresh is still showWaypoint because the file section belongs to this same view.
            mImageViewTrackFileInformationNameEdit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    final TracksFile tracksFile = getTracksFile();

                    if (tracksFile != null)
                    {
                        Dialog.showEnterTextInputDialog(getActivity(), getString(R.string.track_file_info_name), tracksFile.mName, new SimpleCallbackParam<EditText>()
                        {
                            @Override
                            public void call(EditText editText)
                            {
                                if (editText.getText() != null)
                                {
                                    tracksFile.mName = editText.getText().toString();
                                    onEditTracksFile(tracksFile);
                                    showWaypoint();
                                }
                            }
                        });
                    }
                }
            });

            mImageViewTrackFileInformationDescriptionEdit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    final TracksFile tracksFile = getTracksFile();

                    if (tracksFile != null)
                    {
                        Dialog.showEnterMultilineTextInputDialog(getActivity(), getString(R.string.track_file_info_description), tracksFile.mDesc, new SimpleCallbackParam<EditText>()
                        {
                            @Override
                            public void call(EditText editText)
                            {
                                if (editText.getText() != null)
                                {
                                    tracksFile.mDesc = editText.getText().toString();
                                    onEditTracksFile(tracksFile);
                                    showWaypoint();
                                }
                            }
                        });
                    }
                }
            });

            mImageViewTrackFileInformationCreatorEdit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    final TracksFile tracksFile = getTracksFile();

                    if (tracksFile != null)
                    {
                        Dialog.showEnterTextInputDialog(getActivity(), getString(R.string.track_file_info_creator), tracksFile.mCreator, new SimpleCallbackParam<EditText>()
                        {
                            @Override
                            public void call(EditText editText)
                            {
                                if (editText.getText() != null)
                                {
                                    tracksFile.mCreator = editText.getText().toString();
                                    onEditTracksFile(tracksFile);
                                    showWaypoint();
                                }
                            }
                        });
                    }
                }
            });

            mImageViewTrackFileInformationAuthorEdit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    final TracksFile tracksFile = getTracksFile();

                    if (tracksFile != null)
                    {
                        // Author fields are packed in the fixed order name, email, link. The
                        // callback reads the result back at indices 0 to 2, so the dialog must
                        // return at least three elements in that order.
                        String[] author = new String[]{
                            tracksFile.mAuthorName,
                            tracksFile.mAuthorEmail,
                            tracksFile.mAuthorLink
                        };

                        Dialog.showEditAuthorDialog(getActivity(), author, getLayoutInflater(), new SimpleCallbackParam<String[]>()
                        {
                            @Override
                            public void call(String[] result)
                            {
                                tracksFile.mAuthorName = result[0];
                                tracksFile.mAuthorEmail = result[1];
                                tracksFile.mAuthorLink = result[2];
                                onEditTracksFile(tracksFile);
                                showWaypoint();
                            }
                        });
                    }
                }
            });

            mImageViewTrackFileInformationCopyrightEdit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    final TracksFile tracksFile = getTracksFile();

                    if (tracksFile != null)
                    {
                        String[] copyright = new String[]{
                            tracksFile.mCopyrightAuthor,
                            tracksFile.mCopyrightYear,
                            tracksFile.mCopyrightLicense
                        };

                        Dialog.showEditCopyrightDialog(getActivity(), copyright, getLayoutInflater(), new SimpleCallbackParam<String[]>()
                        {
                            @Override
                            public void call(String[] result)
                            {
                                tracksFile.mCopyrightAuthor = result[0];
                                tracksFile.mCopyrightYear = result[1];
                                tracksFile.mCopyrightLicense = result[2];
                                onEditTracksFile(tracksFile);
                                showWaypoint();
                            }
                        });
                    }
                }
            });

            mImageViewTrackFileInformationUtcTimeEdit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    final TracksFile tracksFile = getTracksFile();

                    if (tracksFile != null)
                    {
                        DateTime dateTime;

                        // As with the waypoint time, 0 means unset, and the picker then starts at
                        // the current time.
                        if (tracksFile.mTime == 0)
                        {
                            dateTime = DateTime.now();
                        }
                        else
                        {
                            dateTime = new DateTime(tracksFile.mTime);
                        }

                        Dialog.showDateTimeDialog(getActivity(), dateTime, null, new SimpleCallbackParam<DateTime>()
                        {
                            @Override
                            public void call(DateTime dateTime)
                            {
                                tracksFile.mTime = dateTime.getMillis();
                                onEditTracksFile(tracksFile);
                                showWaypoint();
                            }
                        });
                    }
                }
            });

            mImageViewTrackFileInformationKeywordsEdit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    final TracksFile tracksFile = getTracksFile();

                    if (tracksFile != null)
                    {
                        Dialog.showEnterMultilineTextInputDialog(getActivity(), getString(R.string.track_file_info_keywords), tracksFile.mKeywords, new SimpleCallbackParam<EditText>()
                        {
                            @Override
                            public void call(EditText editText)
                            {
                                if (editText.getText() != null)
                                {
                                    tracksFile.mKeywords = editText.getText().toString();
                                    onEditTracksFile(tracksFile);
                                    showWaypoint();
                                }
                            }
                        });
                    }
                }
            });

            mImageViewTrackFileInformationLinksEdit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    final TracksFile tracksFile = getTracksFile();

                    if (tracksFile != null)
                    {
                        Dialog.showEditLinksDialog(getActivity(), tracksFile.mLinks, getLayoutInflater(), new SimpleCallbackParam<ArrayList<String>>()
                        {
                            @Override
                            public void call(ArrayList<String> result)
                            {
                                tracksFile.mLinks = result;
                                onEditTracksFile(tracksFile);
                                showWaypoint();
                            }
                        });
                    }
                }
            });
        }
        else
        {
            // Without a tracks file nothing can be edited, so all edit icons are removed from the
            // layout rather than left inactive.
            mImageViewWaypointInformationNameEdit.setVisibility(View.GONE);
            mImageViewWaypointInformationDescriptionEdit.setVisibility(View.GONE);
            mImageViewWaypointInformationUtcTimeEdit.setVisibility(View.GONE);
            mImageViewWaypointInformationCommentEdit.setVisibility(View.GONE);
            mImageViewWaypointInformationSourceEdit.setVisibility(View.GONE);
            mImageViewWaypointInformationSymbolEdit.setVisibility(View.GONE);
            mImageViewWaypointInformationTypeEdit.setVisibility(View.GONE);
            mImageViewWaypointInformationLinksEdit.setVisibility(View.GONE);

            mImageViewTrackFileInformationNameEdit.setVisibility(View.GONE);
            mImageViewTrackFileInformationDescriptionEdit.setVisibility(View.GONE);
            mImageViewTrackFileInformationCreatorEdit.setVisibility(View.GONE);
            mImageViewTrackFileInformationAuthorEdit.setVisibility(View.GONE);
            mImageViewTrackFileInformationCopyrightEdit.setVisibility(View.GONE);
            mImageViewTrackFileInformationUtcTimeEdit.setVisibility(View.GONE);
            mImageViewTrackFileInformationKeywordsEdit.setVisibility(View.GONE);
            mImageViewTrackFileInformationLinksEdit.setVisibility(View.GONE);
        }

        // getActivity is non-null here because onCreateView only runs while the fragment is
        // attached.
        mClipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        // Fills every value, sets row visibility and the button state. It must run after the views
        // are bound above.
        showWaypoint();

        return mView;
    }

    /**
     * Derived from the waypoint on every call, so it is null whenever the index does not resolve
     * to a waypoint.
     */
    @Override
    public TracksFile getTracksFile()
    {
        Waypoint waypoint = getWaypoint();

        return waypoint != null ? waypoint.getTracksFile() : null;
    }

    /**
     * This is not cached. Each call asks AppState's global list, so changes made to that list
     * elsewhere are seen on the next call.
     */
    public Waypoint getWaypoint()
    {
        return AppState.getInstance().getAllTracksFiles().getWaypoint(mCurrentWaypoint);
    }

    /**
     * Returns true exactly when the waypoint resolves to a tracks file, the same test as
     * getTracksFile() != null.
     */
    public boolean canShowEditButtons()
    {
        TracksFile tracksFile = getTracksFile();

        if (tracksFile != null)
        {
            return true;
        }

        return false;
    }

    /**
     * onViewCreated runs after onCreateView, so the value views already exist. When the edit icons
     * are hidden, their margins are stripped. For the description, the margins of the WebView's
     * parent container are stripped, not those of the WebView itself.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (!canShowEditButtons())
        {
            Util.removeMargins(mTextViewWaypointInformationNameValue);
            Util.removeMargins((View) mWebViewWaypointInformationDescriptionValue.getParent());
            Util.removeMargins(mTextViewWaypointInformationUtcTimeValue);
            Util.removeMargins(mTextViewWaypointInformationCommentValue);
            Util.removeMargins(mTextViewWaypointInformationSourceValue);
            Util.removeMargins(mTextViewWaypointInformationSymbolValue);
            Util.removeMargins(mTextViewWaypointInformationTypeValue);
            Util.removeMargins(mTextViewWaypointInformationLinksValue);
        }
    }

    /**
     * Checks in priority order. Any unsaved change, whether file metadata, waypoint metadata or
     * waypoint data, gives the save state. Otherwise a file that is not a Trackbook file, while
     * logged in, gives the upload state. Anything else hides the button. Example: a modified
     * waypoint in a regular file while logged in shows save, and upload only appears after the
     * export clears the flags.
     */
    public void updateFabExportUpload()
    {
        TracksFile tracksFile = getTracksFile();
        Waypoint waypoint = getWaypoint();

        if (tracksFile != null && waypoint != null)
        {
            if ((tracksFile.mMetadataModified || waypoint.mMetadataModified || waypoint.mDataModified) && canShowEditButtons())
            {
                mFabExportUpload.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.save));
                mFabExportUpload.setTag("FAB_STATE_EXPORT");

                // show is called only when the button is not already on screen, so repeated
                // refreshes do not call it again.
                if (!mFabExportUpload.isShown())
                {
                    mFabExportUpload.show();
                }

                return;
            }

            if (!tracksFile.isTrackbookTracksFile() && AppSettings.getInstance().isLoggedInTrackbook())
            {
                mFabExportUpload.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.upload));
                mFabExportUpload.setTag("FAB_STATE_UPLOAD");

                if (!mFabExportUpload.isShown())
                {
                    mFabExportUpload.show();
                }

                return;
            }
        }

        mFabExportUpload.hide();
    }

    /**
     * A successful export clears every modified flag on the file and on this waypoint, but not on
     * other waypoints of the file. Once cleared, the next showWaypoint switches the button away
     * from save. The refresh is posted with runOnUiThread because showWaypoint touches views. It
     * runs at once if already on the UI thread.
     */
    @Override
    public void onExportTracksFileComplete(final TracksFile file, String filePath, final HashSet<Integer> exportTracksIdxs)
    {
        Waypoint waypoint = getWaypoint();

        if (file != null && waypoint != null)
        {
            file.mMetadataModified = false;
            file.mTracksAddedDeleted = false;
            file.mWaypointsAddedDeleted = false;
            waypoint.mMetadataModified = false;
            waypoint.mDataModified = false;

            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showWaypoint();
                }
            });
        }
    }

    /**
     * Nothing is reset on failure, so the modified flags stay set and the button keeps offering
     * save.
     */
    @Override
    public void onExportTracksFileFailure(TracksFile file, String filePath, HashSet<Integer> exportTracksIdxs)
    {

    }

    /**
     * mImageViewPreview is null until onCreateView, and setMenuVisibility can call this method
     * before then, hence the null check. The marker bitmap is built again on every call, so it
     * reflects the latest symbol or icon mapping.
     */
    public void updateIcon()
    {
        if (mCurrentWaypoint != null && mImageViewPreview != null)
        {
            Waypoint waypoint = getWaypoint();

            if (waypoint != null && AppSettings.getInstance().mWaypointShowWaypointPreview)
            {
                mImageViewPreview.setVisibility(View.VISIBLE);
                mImageViewPreview.setImageBitmap(MapMarker.getWaypointMarkerBitmap(getActivity(), waypoint));
            }
            else
            {
                mImageViewPreview.setVisibility(View.GONE);
            }
        }
    }

    /**
     * canShowHideTracksWaypoints comes from the base class. When it refuses, only the error is
     * shown and the flag is left as it was. On success the file is saved to the cache right away,
     * so the visibility change persists without going through export.
     */
    public void toggleShowItem()
    {
        if (canShowHideTracksWaypoints())
        {
            Waypoint waypoint = getWaypoint();
            TracksFile tracksFile = getTracksFile();

            if (tracksFile != null && waypoint != null)
            {
                waypoint.mVisible = !waypoint.mVisible;
                tracksFile.saveToCache(getContext(), false);

                onWaypointVisibilityChanged(waypoint.mVisible);

                // As in the name edit, the title combines the waypoint flag with the file's
                // mWaypointsVisible. The icon below uses the waypoint flag alone.
                if (getActivity() instanceof InfoBaseActivity)
                {
                    ((InfoBaseActivity) getActivity()).setTitle(waypoint.mName, waypoint.mVisible && tracksFile.mWaypointsVisible);
                }

                mImageViewShow.setColorFilter(waypoint.mVisible ? AppSettings.getInstance().getColor(R.attr.menu_item_enabled) : AppSettings.getInstance().getColor(R.attr.default_text_primary_darker));
                mImageViewShow.setImageDrawable(waypoint.mVisible ?
                        ContextCompat.getDrawable(MainApplication.getAppContext(), R.drawable.show) :
                        ContextCompat.getDrawable(MainApplication.getAppContext(), R.drawable.hide));
            }
        }
        else
        {
            showCanShowHideTracksWaypointsError();
        }
    }

    /**
     * The central refresh that every edit handler calls. The button is updated first, even when
     * the waypoint is gone, and in that case it is hidden. If the waypoint or its file no longer
     * resolves, the whole waypoint layout is hidden.
     */
    public void showWaypoint()
    {
        TracksFile tracksFile = getTracksFile();
        Waypoint waypoint = getWaypoint();

        updateFabExportUpload();

        if (tracksFile != null && waypoint != null)
        {
            Text.formatTextView(getActivity(), mTextViewWaypointInformationNameValue, waypoint.mName);

            // The formatted coordinate parts are joined with single spaces and styled as a link
            // (underline plus link colour over the whole text). A click offers copy or a map
            // search.
            String[] coordinates = Unit.formatCoordinate(getActivity(), waypoint.mLatLng);
            String coordinatesText = Unit.coordinatesArrayToString(new ArrayList<>(Arrays.asList(coordinates)), " ", true, false);

            SpannableString coordinatesString = new SpannableString(coordinatesText);
            coordinatesString.setSpan(new UnderlineSpan(), 0, coordinatesString.length(), 0);
            coordinatesString.setSpan(new ForegroundColorSpan(AppSettings.getInstance().getColor(R.attr.link_text)),
                    0, coordinatesString.length(), 0);
            mTextViewWaypointInformationCoordinatesValue.setText(coordinatesString);

            mTextViewWaypointInformationCoordinatesValue.setOnClickListener(new View.OnClickListener()
            {
                @Override
                @SuppressLint("NewApi")
                public void onClick(View view)
                {
                    CharSequence[] dialogItems =
                    {
                        getActivity().getString(R.string.dialog_copy_to_clipboard),
                        getActivity().getString(R.string.dialog_show_in_google_maps)
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getActivity().getString(R.string.dialog_options));

                    builder.setItems(dialogItems, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int item)
                        {
                            if (item == 0)
                            {
                                // The copy uses the displayed text, not the raw numbers. For the
                                // LAT_LNG type every space becomes a comma, so "48.1 11.5" is
                                // copied as "48.1,11.5". Other coordinate types are copied exactly
                                // as shown.
                                String latLngString = mTextViewWaypointInformationCoordinatesValue.getText().toString();

                                ClipData clip;

                                if (AppSettings.getInstance().mCoordinateType == CoordinateType.LAT_LNG)
                                {
                                    clip = ClipData.newPlainText("LatLng", latLngString.replace(" ", ","));
                                }
                                else
                                {
                                    clip = ClipData.newPlainText("LatLng", latLngString);
                                }

                                getClipboardManager(WaypointInfoFragment.this).setPrimaryClip(clip);

                                Toast.makeText(getActivity(), getActivity().getString(R.string.dialog_success_copy_to_clipboard), Toast.LENGTH_LONG).show();
                            }
                            else if (item == 1)
                            {
                                // The map search uses the raw latitude and longitude from mLatLng,
                                // not the formatted display text, joined with a comma as the query
                                // of an ACTION_VIEW intent.
                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                        Uri.parse("https://www.google.com/maps/search/?api=1&query=" + waypoint.mLatLng.latitude + "," + waypoint.mLatLng.longitude));
                                startActivity(intent);
                            }
                        }
                    });

                    builder.show();
                }
            });

            mTextViewWaypointInformationElevationValue.setText(Text.formatValue(getActivity(), waypoint.formatElevationExtraPrecision(true)));
            mTextViewWaypointInformationUtcTimeValue.setText(Text.formatValue(getActivity(), waypoint.formatTime(getActivity())));
            mTextViewWaypointInformationSymbolValue.setText(Text.formatValue(getActivity(), waypoint.mSymbol));
            mTextViewWaypointInformationTypeValue.setText(Text.formatValue(getActivity(), waypoint.mType));

            // The description WebView is only filled for GPX, KML or file-less tracks. The base
            // URL is the track file path, so relative references in the HTML resolve against the
            // file's location.
            if (tracksFile.mFileType == TrackFileType.GPX || tracksFile.mFileType == TrackFileType.KML || !tracksFile.hasFile())
            {
                // The description is unescaped twice, so doubly escaped text such as
                // "&amp;lt;b&amp;gt;" becomes "<b>". Links are then turned into HTML, and the page
                // background is set to the second item background colour.
                mWebViewWaypointInformationDescriptionValue.loadDataWithBaseURL("file://" + tracksFile.mFilePath,
                        Text.formatHTMLValue(getActivity(), Text.createHTMLLinks(StringEscapeUtils.unescapeHtml4(StringEscapeUtils.unescapeHtml4(waypoint.mDesc))), Util.color2rgb(mItemBackgroundColors[1])),
                        "text/html; charset=UTF-8", "UTF-8", null);

                // Links are extracted from the raw description and handled through
                // setLinksOnClickListener, because the WebViewClient below blocks all navigation
                // inside the view.
                ArrayList<String> links = Text.extractLinks(waypoint.mDesc);
                if (links.size() > 0)
                {
                    Text.setLinksOnClickListener(getActivity(), mWebViewWaypointInformationDescriptionValue, links);
                }

                // Both overloads return true so that no URL ever loads inside the WebView. The
                // newer overload comes with newer platform versions and the string form with older
                // ones.
                mWebViewWaypointInformationDescriptionValue.setWebViewClient(new WebViewClient()
                {
                    @TargetApi(Build.VERSION_CODES.N)
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
                    {
                        return true;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        return true;
                    }
                });
            }

            // Links are resolved against the track file path and joined with newlines, with no
            // trailing one. For example, ["a", "b"] becomes "a\nb". An empty list shows the
            // not-available text instead.
            ArrayList<String> links = Text.resolveLocalLinks(tracksFile.mFilePath, waypoint.mLinks);
            String linksText = "";
            for (int i = 0; i < links.size(); i++)
            {
                linksText += links.get(i) + (i < links.size() - 1 ? "\n" : "");
            }

            if (links.size() > 0)
            {
                Text.setLinksOnClickListener(getActivity(), mTextViewWaypointInformationLinksValue, links);

                SpannableString linksString = new SpannableString(linksText);
                linksString.setSpan(new UnderlineSpan(), 0, linksString.length(), 0);
                linksString.setSpan(new ForegroundColorSpan(AppSettings.getInstance().getColor(R.attr.link_text)), 0, linksString.length(), 0);
                mTextViewWaypointInformationLinksValue.setText(linksString);
            }
            else
            {
                mTextViewWaypointInformationLinksValue.setText(getString(R.string.other_not_available));
            }

            // The label follows the time zone setting, covering UTC, SYSTEM and LOCAL. Any other
            // value leaves the label as it was.
            if (AppSettings.getInstance().mTimeZoneType == TimeZoneType.UTC)
            {
                mTextViewWaypointInformationUtcTimeLabel.setText(getActivity().getString(R.string.waypoints_info_waypoint_utc_time));
            }
            else if (AppSettings.getInstance().mTimeZoneType == TimeZoneType.SYSTEM)
            {
                mTextViewWaypointInformationUtcTimeLabel.setText(getActivity().getString(R.string.waypoints_info_waypoint_time));
            }
            else if (AppSettings.getInstance().mTimeZoneType == TimeZoneType.LOCAL)
            {
                mTextViewWaypointInformationUtcTimeLabel.setText(getActivity().getString(R.string.waypoints_info_waypoint_local_time));
            }

            // Row visibility depends on the file type. GPX and NONE fill comment and source. LOC
            // hides description, time, comment and source. Every other type hides source, symbol
            // and type, and LOC_SIMPLE also hides description, time and comment. Rows are only
            // hidden here and never made visible again.
            if (tracksFile.mFileType == TrackFileType.GPX || tracksFile.mFileType == TrackFileType.NONE)
            {
                mTextViewWaypointInformationCommentValue.setText(Text.formatValue(getActivity(), waypoint.mCmt));
                mTextViewWaypointInformationSourceValue.setText(Text.formatValue(getActivity(), waypoint.mSrc));
            }
            else if (tracksFile.mFileType == TrackFileType.LOC)
            {
                mLinearLayoutWaypointInformationDescription.setVisibility(View.GONE);
                mLinearLayoutWaypointInformationUtcTime.setVisibility(View.GONE);
                mLinearLayoutWaypointInformationComment.setVisibility(View.GONE);
                mLinearLayoutWaypointInformationSource.setVisibility(View.GONE);
            }
            else
            {
                mLinearLayoutWaypointInformationSource.setVisibility(View.GONE);
                mLinearLayoutWaypointInformationSymbol.setVisibility(View.GONE);
                mLinearLayoutWaypointInformationType.setVisibility(View.GONE);

                if (tracksFile.mFileType == TrackFileType.LOC_SIMPLE)
                {
                    mLinearLayoutWaypointInformationDescription.setVisibility(View.GONE);
                    mLinearLayoutWaypointInformationUtcTime.setVisibility(View.GONE);
                    mLinearLayoutWaypointInformationComment.setVisibility(View.GONE);
                }
            }

            updateIcon();

            // Recolours the rows after their visibility has been set above, using the array built
            // in onCreateView.
            updateItemsBackgroundColors(mLinearLayoutsWaypointInformation);

            // The file details are filled and shown only for a tracks file that has a backing
            // file, and even then only if the user setting allows it.
            if (tracksFile.hasFile())
            {
                showTrackFileInformation(tracksFile);
                setTrackFileInformationVisibility(AppSettings.getInstance().mWaypointInfoShowFileInfo);
            }
            else
            {
                setTrackFileInformationVisibility(false);
            }

            showImages(tracksFile, waypoint);
        }
        else
        {
            mRelativeLayoutWaypoint.setVisibility(View.GONE);
        }
    }

    /**
     * Only sets the flag that makes updateFabExportUpload offer save. Unlike onEditWaypoint,
     * nothing is saved to the cache or forwarded here.
     */
    public void onEditTracksFile(TracksFile file)
    {
        file.mMetadataModified = true;
    }

    /**
     * Always marks the waypoint modified. For Trackbook files the edit is also passed to
     * TrackbookState and the file is saved to the cache at once. Other files wait for the user to
     * save through the button.
     */
    public void onEditWaypoint(Waypoint waypoint)
    {
        waypoint.mMetadataModified = true;

        TracksFile file = getTracksFile();

        if (file != null && file.isTrackbookTracksFile())
        {
            TrackbookState.getInstance().onEditWaypoint(getActivity(), waypoint);
            file.saveToCache(getActivity(), false);
        }
    }

    /**
     * When setting a symbol icon for a waypoint with an empty symbol, a notice is shown first, and
     * OK still continues into showSetIconDialog with setSymbol true. There the name field is
     * prefilled with the localized default label. mSymbol is expected to be non-null.
     */
    private void setIcon(boolean setSymbol)
    {
        if (mCurrentWaypoint == null)
        {
            return;
        }

        Waypoint waypoint = getWaypoint();
        if (waypoint != null)
        {
            if (waypoint.mSymbol.equals("") && setSymbol)
            {
                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.dialog_no_waypoint_symbol_name))
                        .setPositiveButton(getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                callShowSetIconDialog(WaypointInfoFragment.this, waypoint, true);
                            }
                        })
                        .setNegativeButton(getString(R.string.dialog_button_cancel), null)
                        .show();
            }
            else
            {
                showSetIconDialog(waypoint, setSymbol);
            }
        }
    }

    /**
     * Returns to the caller only when both the file's waypoints and the waypoint itself are
     * visible. Otherwise the call does nothing and shows no message. The result carries the action
     * code and the index string, and the activity then finishes.
     */
    private void showOnMap()
    {
        if (mCurrentWaypoint != null)
        {
            TracksFile tracksFile = getTracksFile();
            Waypoint waypoint = getWaypoint();

            if (tracksFile != null && tracksFile.mWaypointsVisible && waypoint != null && waypoint.mVisible)
            {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("EXTRA_ACTION", VALUE_EXTRA_ACTION_SHOW_WAYPOINT);
                returnIntent.putExtra(EXTRA_WAYPOINT_INDEX, mCurrentWaypoint.toString());

                getActivity().setResult(Activity.RESULT_OK, returnIntent);
                getActivity().finish();
            }
        }
    }

    /**
     * Icon mappings are keyed by a name. In symbol mode the user types the symbol name. Otherwise
     * the waypoint's id is used directly. Both paths end in the same options menu through the
     * listener defined here.
     */
    private void showSetIconDialog(final Waypoint waypoint, final boolean setSymbol)
    {
        OnIconDialogListener onIconDialogListener = new OnIconDialogListener()
        {
            @Override
            public void onShowIconDialog(String newName, final boolean setSymbol)
            {
                // An empty name ends the flow without showing a menu.
                if (!newName.equals(""))
                {
                    // Keeping the prefilled localized default label maps to the literal key
                    // "default", so the stored key is the same in every language.
                    newName = newName.equals(getString(R.string.other_default)) ? "default" : newName;

                    final String finalNewName = newName;

                    CharSequence[] dialogItems = new CharSequence[]
                    {
                        getString(R.string.waypoint_icons_menu_choose_from_filesystem),
                        getString(R.string.waypoint_icons_menu_choose_from_library),
                        getString(R.string.waypoint_icons_menu_choose_from_linked_images),
                        getString(R.string.waypoint_icons_menu_delete_mapping)
                    };

                    // Symbol mode drops the linked-images entry, so indices shift. Delete is item
                    // 3 for a waypoint icon but item 2 for a symbol, which is why the checks below
                    // test both item and setSymbol.
                    if (setSymbol)
                    {
                        dialogItems = new CharSequence[]
                        {
                            getString(R.string.waypoint_icons_menu_choose_from_filesystem),
                            getString(R.string.waypoint_icons_menu_choose_from_library),
                            getString(R.string.waypoint_icons_menu_delete_mapping)
                        };
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.dialog_options));
                    builder.setItems(dialogItems, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int item)
                        {
                            if (item == 0)
                            {
                                AppSettings.getInstance().editWaypointIcon((AppCompatActivity) getActivity(), waypoint, finalNewName, BitmapCacheDialogFragment.CHOOSE_ICON_FROM_FILESYSTEM, setSymbol);
                            }
                            else if (item == 1)
                            {
                                AppSettings.getInstance().editWaypointIcon((AppCompatActivity) getActivity(), waypoint, finalNewName, BitmapCacheDialogFragment.CHOOSE_ICON_FROM_LIBRARY_MARKER, setSymbol);
                            }
                            else if ((item == 2) && !setSymbol)
                            {
                                AppSettings.getInstance().editWaypointIcon((AppCompatActivity) getActivity(), waypoint, finalNewName, BitmapCacheDialogFragment.CHOOSE_ICON_FROM_LINKED_IMAGES, setSymbol);
                            }
                            else if (((item == 2) && setSymbol) || ((item == 3) && !setSymbol))
                            {
                                // Deleting removes the cached bitmap for the name and asks the
                                // main activity to redraw markers. For a symbol, the key "default"
                                // is mapped back to "default" instead of being removed, and any
                                // other symbol entry is removed. For a waypoint icon, only the
                                // waypoint's custom icon fields are cleared.
                                AppState.getInstance().mCaching.mCachedBitmaps.remove(finalNewName);
                                AppState.getInstance().mMainActivity.mRedrawMarkers = true;

                                if (setSymbol)
                                {
                                    if (finalNewName.equalsIgnoreCase("default"))
                                    {
                                        AppSettings.getInstance().mWaypointSymbolIcons.put(finalNewName, "default");
                                    }
                                    else
                                    {
                                        AppSettings.getInstance().mWaypointSymbolIcons.remove(finalNewName);
                                    }

                                    AppState.getInstance().mWaypointIconsActivity.mSymbolsChanged = true;
                                }
                                else
                                {
                                    waypoint.mCustomIcon = false;
                                    waypoint.mIcon = null;
                                }

                                // Refreshes the preview so the removed mapping shows at once.
                                updateIcon();
                            }
                        }
                    });
                    builder.show();
                }
            }
        };

        if (setSymbol)
        {
            String dialogTitle = getString(R.string.dialog_enter_waypoint_symbol);
            String currentValue = waypoint.mSymbol;
            currentValue = currentValue.equals("") ? getString(R.string.other_default) : currentValue;

            Dialog.showEnterTextInputDialog(getActivity(), dialogTitle, currentValue, new SimpleCallbackParam<EditText>()
            {
                @Override
                public void call(EditText editText)
                {
                    // The keyboard is hidden before the options dialog opens on top.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                    onIconDialogListener.onShowIconDialog(editText.getText().toString(), setSymbol);
                }
            });
        }
        else
        {
            onIconDialogListener.onShowIconDialog(waypoint.getWaypointId(), setSymbol);
        }
    }

    /**
     * Offers save, save to, and share. All three name the JPEG after the waypoint name through
     * waypointNameToFileName.
     */
    private void takeScreenshot()
    {
        if (mCurrentWaypoint != null)
        {
            final Waypoint waypoint = getWaypoint();

            if (waypoint != null)
            {
                CharSequence[] dialogItems = new CharSequence[]
                {
                    getString(R.string.dialog_button_save),
                    getString(R.string.dialog_button_save_to),
                    getString(R.string.dialog_button_share)
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.main_activity_menu_take_screenshot));
                builder.setItems(dialogItems, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int item)
                    {
                        if (item == 0)
                        {
                            // The name starts with a separator so it can be appended straight to a
                            // directory. For example, a directory "dir" and the name "Peak" give
                            // "dir/Peak.jpg".
                            final String fileName = File.separator + FileSystem.waypointNameToFileName(getActivity(), waypoint.mName) + ".jpg";
                            final String filePath = AppSettings.getInstance().mScreenshotsDir + fileName;

                            RequestPermissionsWrapper.OnPermissionListener onPermissionListener = new RequestPermissionsWrapper.OnPermissionListener()
                            {
                                @Override
                                public void onPermission()
                                {
                                    // If no directories are configured, defaults are set first.
                                    // The path is then built again from mScreenshotsDir instead of
                                    // reusing filePath, so it reflects the directory
                                    // setDefaultDirs may have just set.
                                    if (!AppSettings.getInstance().isDirsSet())
                                    {
                                        AppSettings.getInstance().setDefaultDirs(true);
                                    }

                                    screenshotImageSave(AppSettings.getInstance().mScreenshotsDir + fileName);
                                }
                            };

                            // From API level 30 (Build.VERSION_CODES.R), saving needs all-files
                            // access. Without it, the system settings screen is opened with a
                            // request code. Any exception from that is swallowed, so the save is
                            // then not started.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                            {
                                if (!Environment.isExternalStorageManager())
                                {
                                    try
                                    {
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                        Uri uri = Uri.fromParts("package", "com.velsarel.android.app.gpxviewer.pro", null);

                                        intent.setData(uri);
                                        startActivityForResult(intent, AppState.REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_SAVE_SCREENSHOT);

                                        // Records the path for later use when the settings result
                                        // returns. This path was built before any default
                                        // directory setup.
                                        mSaveScreenshotFile = new File(filePath);
                                    }
                                    catch (Exception e)
                                    {
                                        // Ignore all exceptions
                                    }
                                }
                                else
                                {
                                    onPermissionListener.onPermission();
                                }
                            }
                            else
                            {
                                // Before API 30 the runtime storage permission is requested, with
                                // the same listener passed as the first and third callbacks.
                                mRequestPermissionsWrapper.requestReadWriteStoragePermission(
                                        getActivity(),
                                        onPermissionListener,
                                        null,
                                        onPermissionListener
                                );
                            }
                        }
                        else if (item == 1)
                        {
                            screenshotImageSaveTo();
                        }
                        else if (item == 2)
                        {
                            // For sharing, the directory and file name are passed separately, so
                            // the name has no leading separator here.
                            String dirPath = DiskCache.getMapImagesShareDir(getActivity());
                            String fileName = FileSystem.waypointNameToFileName(getActivity(), waypoint.mName) + ".jpg";

                            screenshotShare(dirPath, fileName);
                        }
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Checks the same conditions that selected the upload state, because the login or file state
     * may have changed since the button was set. Without a connection, only a notice is shown.
     */
    @Override
    public void onUploadButtonClick()
    {
        if (getActivity() != null)
        {
            TracksFile tracksFile = getTracksFile();

            if (tracksFile != null && !tracksFile.isTrackbookTracksFile() && AppSettings.getInstance().isLoggedInTrackbook())
            {
                if (Connectivity.isConnected(getActivity()))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.dialog_trackbook_confirm_waypoint_upload));
                    builder.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            Waypoint waypoint = getWaypoint();

                            // The waypoint is resolved again at confirmation time. A new upload is
                            // started only if no earlier task is still running, so double
                            // confirmations do not start parallel uploads. The single waypoint is
                            // wrapped in a one-element array for the task.
                            if (waypoint != null && (mUploadToTrackbookTask == null || mUploadToTrackbookTask.getStatus() != AsyncTask.Status.RUNNING))
                            {
                                Waypoint[] waypoints = new Waypoint[1];
                                waypoints[0] = waypoint;

                                mUploadToTrackbookTask = new UploadToTrackbookTask(getActivity(), waypoints, true);

                                mUploadToTrackbookTask.execute();
                            }
                        }
                    });
                    builder.setNegativeButton(getString(R.string.dialog_button_no), null);
                    builder.show();
                }
                else
                {
                    Dialog.showOkDialog(getActivity(), R.string.dialog_not_connected_to_internet);
                }
            }
        }
    }

    @Override
    public void showOptionsContextMenu(View view)
    {
        try
        {
            PopupMenu popup = new PopupMenu(getActivity(), view);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.waypoint_info, popup.getMenu());

            // The last menu item is taken to be the show-file-info checkbox, and its checked state
            // is set from the shared setting before the menu opens.
            if (popup.getMenu().size() > 0)
            {
                popup.getMenu().getItem(popup.getMenu().size() - 1).setChecked(AppSettings.getInstance().mWaypointInfoShowFileInfo);
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    if (item.getItemId() == R.id.menu_set_icon)
                    {
                        callSetIcon(WaypointInfoFragment.this, false);
                    }
                    else if (item.getItemId() == R.id.menu_set_symbol_icon)
                    {
                        callSetIcon(WaypointInfoFragment.this, true);
                    }
                    else if (item.getItemId() == R.id.menu_show_on_map)
                    {
                        callShowOnMap(WaypointInfoFragment.this);
                    }
                    else if (item.getItemId() == R.id.menu_take_screenshot)
                    {
                        callTakeScreenshot(WaypointInfoFragment.this);
                    }
                    else if (item.getItemId() == R.id.menu_show_file_info)
                    {
                        // The checkbox is toggled by hand and written to AppSettings, then the
                        // same file-backed check as in setMenuVisibility decides whether the
                        // section is shown.
                        item.setChecked(!item.isChecked());

                        AppSettings.getInstance().mWaypointInfoShowFileInfo = item.isChecked();

                        if (mCurrentWaypoint != null)
                        {
                            TracksFile tracksFile = AppState.getInstance().getAllTracksFiles().getTracksFileForWaypoint(mCurrentWaypoint);
                            if (tracksFile != null && tracksFile.hasFile())
                            {
                                setTrackFileInformationVisibility(AppSettings.getInstance().mWaypointInfoShowFileInfo);
                            }
                            else
                            {
                                setTrackFileInformationVisibility(false);
                            }
                        }
                    }

                    // Returning true marks every click as handled, including items not matched
                    // above.
                    return true;
                }
            });

            popup.show();
        }
        catch (NoClassDefFoundError e)
        {
            // ignore
        }
    }

    @Override
    public void onFileBrowserBaseComplete(ArrayList<String> checkedFiles, Bundle fileBrowserArgs)
    {
        // This only reacts to a non-empty result whose arguments name the screenshot directory and
        // whose first entry is non-null. Only that first entry is used as the target directory.
        if (checkedFiles.size() > 0 && fileBrowserArgs != null)
        {
            String directoryRequiredArg = fileBrowserArgs.getString("ARG_DIRECTORY");
            if (directoryRequiredArg != null && directoryRequiredArg.equals("VALUE_ARG_DIRECTORY_MAP_SCREENSHOTS") &&
                    checkedFiles.get(0) != null)
            {
                if (mCurrentWaypoint != null)
                {
                    final Waypoint waypoint = getWaypoint();

                    if (waypoint != null)
                    {
                        String dialogTitle = getString(R.string.dialog_file_name);
                        String currentValue = FileSystem.waypointNameToFileName(getActivity(), waypoint.mName);

                        Dialog.showEnterTextInputDialog(getActivity(), dialogTitle, currentValue, new SimpleCallbackParam<EditText>()
                        {
                            @Override
                            public void call(EditText etFileName)
                            {
                                // An empty file name cancels the save. Otherwise the path is the
                                // directory, a separator, the name and ".jpg", so "dir" and
                                // "Summit" give "dir/Summit.jpg".
                                if (etFileName.getText() != null && !etFileName.getText().toString().equals(""))
                                {
                                    String filePath = checkedFiles.get(0) + File.separator +
                                            etFileName.getText().toString() + ".jpg";

                                    screenshotImageSave(filePath);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * The arguments are copied first and ARG_INDEX is then overwritten with the current index, so
     * onCreate restores the waypoint in use at save time. A null index is stored as a null string.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle)
    {
        super.onSaveInstanceState(outBundle);

        if (getArguments() != null)
        {
            outBundle.putAll(getArguments());
        }

        outBundle.putString("ARG_INDEX", (mCurrentWaypoint == null ? null : mCurrentWaypoint.toString()));
    }

    /**
     * Lets showSetIconDialog run the same options menu after either the typed symbol name or the
     * waypoint id supplies the mapping key.
     */
    public interface OnIconDialogListener
    {
        void onShowIconDialog(String name, boolean setSymbol);
    }
}
