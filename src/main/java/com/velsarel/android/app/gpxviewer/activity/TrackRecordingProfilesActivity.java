/*
 * Shows the stored track recording profiles as a list and lets the user choose the profile in use,
 * open a profile in the editor or create one, delete a profile, or reset all profiles to the
 * defaults. The profiles and the id of the one in use live in the shared AppSettings singleton,
 * and each list row carries the id of its profile. The row of the profile in use gets a separately
 * tinted icon. Whenever the profile in use changes, events go out on the application bus so
 * location tracking and voice notifications pick up the new settings. onResume rebuilds the list,
 * so edits made in the editor appear on return, and onPause saves state and settings.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.enumeration.KalmanFilterLocationProvider;
import com.velsarel.android.app.gpxviewer.enumeration.TrackRecordingBatteryConsumption;
import com.velsarel.android.app.gpxviewer.enumeration.TrackRecordingVoiceNotificationType;
import com.velsarel.android.app.gpxviewer.event.TrackRecordingCommandEvent;
import com.velsarel.android.app.gpxviewer.event.TrackRecordingUpdateEvent;
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.model.ListItemWithIcon;
import com.velsarel.android.app.gpxviewer.model.TrackRecordingProfile;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity that displays a list of track recording profiles
 */
public class TrackRecordingProfilesActivity extends AppCompatActivity
{
    /**
     * The link to the help page of the track recording profile manager
     */
    private static final String HELP_LINK = "https://docs.example/gpxviewer/doku.php?id=docs:settings_track_recording_profile_manager";


    private Toolbar mToolbarActionbar = null;

    private ListView mListView = null;
    /**
     * Replaced with a new adapter on every fill call, so the listeners always read it through
     * getAdapter rather than caching it.
     */
    private ListItemArrayAdapter mAdapter = null;
    private FloatingActionButton mFab = null;

    /**
     * Id of the profile in use when onCreate ran; compared with the current id after a profile is
     * chosen, to decide whether recorded tracks need redrawing.
     */
    private int mOriginalTrackRecordingProfileId;

    /**
     * List item click listener implementation
     */
    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
        {
            // Captured as final so the nested dialog listeners, which run later, act on the tapped
            // profile. Positions alone could shift after a deletion or refresh.
            final ListItemWithIcon item = (ListItemWithIcon) getAdapter(TrackRecordingProfilesActivity.this).getItem(position);

            // The order of these strings fixes the which index handled below: 0 add, 1 edit, 2
            // use, 3 delete.
            final String[] menuItems = { getString(R.string.track_recording_profiles_menu_add_new_profile),
                                         getString(R.string.track_recording_profiles_menu_edit_profile),
                                         getString(R.string.track_recording_profiles_menu_use_this_profile),
                                         getString(R.string.track_recording_profiles_menu_delete_profile) };

            AlertDialog.Builder builder = new AlertDialog.Builder(TrackRecordingProfilesActivity.this);
            builder.setTitle(getString(R.string.dialog_options));
            builder.setItems(menuItems, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int which)
                {
                    // Add new profile
                    if (which == 0)
                    {
                        showNewProfileActivity(TrackRecordingProfilesActivity.this);
                    }
                    // Edit profile
                    else if (which == 1)
                    {
                        showExistingProfileActivity(TrackRecordingProfilesActivity.this, item.getId());
                    }
                    // Use this profile
                    else if (which == 2)
                    {
                        // Read before the id changes, so the old profile's row can be rebuilt
                        // afterwards with the plain icon.
                        TrackRecordingProfile previousTrackRecordingProfile = AppSettings.getInstance().getUsedTrackRecordingProfile();

                        // Finds the row of the profile currently in use. It stays -1 if no row
                        // matches, and then only the tapped row is rebuilt.
                        int previousSelectionIndex = -1;
                        for (int i = 0; i < getAdapter(TrackRecordingProfilesActivity.this).getCount(); i++)
                        {
                            ListItemWithIcon li = (ListItemWithIcon) getAdapter(TrackRecordingProfilesActivity.this).getItem(i);

                            if (li != null && li.getId() == AppSettings.getInstance().mTrackRecordingProfileId)
                            {
                                previousSelectionIndex = i;
                                break;
                            }
                        }

                        AppSettings.getInstance().mTrackRecordingProfileId = item.getId();

                        // Built after the id change, so getListItem sees the match and picks the
                        // highlighted icon. If the tapped profile was already in use, both setItem
                        // calls target the same row and give the same result.
                        getAdapter(TrackRecordingProfilesActivity.this).setItem(position, getProfileListItem(TrackRecordingProfilesActivity.this, AppSettings.getInstance().getUsedTrackRecordingProfile()));

                        if (previousSelectionIndex != -1)
                        {
                            getAdapter(TrackRecordingProfilesActivity.this).setItem(previousSelectionIndex, getProfileListItem(TrackRecordingProfilesActivity.this, previousTrackRecordingProfile));
                        }
                        // setItem alone does not redraw the list; this call makes the icon changes
                        // visible.
                        getAdapter(TrackRecordingProfilesActivity.this).notifyDataSetChanged();

                        // Reconnect location provider with new settings
                        ((MainApplication) getApplication()).getRxBus().post(new TrackRecordingCommandEvent.ReconnectLocationProviderService());

                        ((MainApplication) getApplication()).getRxBus().post(new TrackRecordingUpdateEvent.VoiceNotificationSettingsChanged());

                        // Redraw recorded tracks if track recording profile was changed
                        if (getOriginalTrackRecordingProfileId(TrackRecordingProfilesActivity.this) != AppSettings.getInstance().mTrackRecordingProfileId)
                        {
                            AppState.getInstance().mTrackRecordingProfileActivity.mTrackRecordingProfileIdChanged = true;
                            AppState.getInstance().mMainActivity.mRedrawRecordedTracks = true;
                        }
                    }
                    // Delete profile
                    else if (which == 3)
                    {
                        // Deletion is refused while only one profile exists, so this dialog never
                        // leaves the settings without a profile.
                        if (AppSettings.getInstance().mTrackRecordingProfiles.size() > 1)
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(TrackRecordingProfilesActivity.this);
                            builder.setMessage(getString(R.string.dialog_confirm_delete_track_recording_profile));
                            builder.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which)
                                {
                                    // Deleting the profile in use needs another profile to take
                                    // its place first. The row below is chosen, or the row above
                                    // when the tapped row is last. With three rows, deleting
                                    // position 2 picks position 1, and deleting position 0 picks
                                    // position 1.
                                    if (AppSettings.getInstance().mTrackRecordingProfileId == item.getId())
                                    {
                                        ListItemWithIcon newProfileItem = (ListItemWithIcon) getAdapter(TrackRecordingProfilesActivity.this).getItem((position + 1 < getAdapter(TrackRecordingProfilesActivity.this).getCount()) ? position + 1 : position - 1);

                                        if (newProfileItem != null)
                                        {
                                            // Looked up by the row's id; the result is used
                                            // without a null check.
                                            TrackRecordingProfile newProfile = AppSettings.getInstance().getTrackRecordingProfileById(newProfileItem.getId());
                                            AppSettings.getInstance().mTrackRecordingProfileId = newProfile.mId;

                                            // Deleted only after the replacement id is stored, so
                                            // the settings never point at the removed profile.
                                            AppSettings.getInstance().deleteTrackRecordingProfileById(item.getId());
                                            getAdapter(TrackRecordingProfilesActivity.this).remove(item);

                                            // Searched again because removal shifts positions: a
                                            // replacement that was below the deleted row moves up
                                            // by one.
                                            int index = -1;
                                            for (int i = 0; i < getAdapter(TrackRecordingProfilesActivity.this).getCount(); i++)
                                            {
                                                ListItemWithIcon li = (ListItemWithIcon) getAdapter(TrackRecordingProfilesActivity.this).getItem(i);

                                                if (li != null && li.getId() == newProfile.mId)
                                                {
                                                    index = i;
                                                    break;
                                                }
                                            }

                                            // The replacement's row is rebuilt so it now shows the
                                            // highlighted icon.
                                            getAdapter(TrackRecordingProfilesActivity.this).setItem(index, getProfileListItem(TrackRecordingProfilesActivity.this, newProfile));
                                            getAdapter(TrackRecordingProfilesActivity.this).notifyDataSetChanged();

                                            // Reconnect location provider with new settings
                                            ((MainApplication) getApplication()).getRxBus().post(new TrackRecordingCommandEvent.ReconnectLocationProviderService());

                                            ((MainApplication) getApplication()).getRxBus().post(new TrackRecordingUpdateEvent.VoiceNotificationSettingsChanged());
                                        }
                                    }
                                    else
                                    {
                                        // The profile is not in use, so only the settings entry
                                        // and its row are removed; nothing needs reconnecting.
                                        AppSettings.getInstance().deleteTrackRecordingProfileById(item.getId());
                                        getAdapter(TrackRecordingProfilesActivity.this).remove(item);
                                        getAdapter(TrackRecordingProfilesActivity.this).notifyDataSetChanged();
                                    }
                                }
                            });
                            // A null listener just closes the dialog and leaves the profile
                            // untouched.
                            builder.setNegativeButton(getString(R.string.dialog_button_no), null);
                            builder.show();
                        }
                        else
                        {
                            // Shown when the tapped profile is the only one left.
                            Dialog.showOkDialog(TrackRecordingProfilesActivity.this, R.string.dialog_one_track_recording_profile_must_be_defined);
                        }
                    }
                }
            });
            builder.show();
        }
    };

    /**
     * Refresh list view
     */
    private void fill()
    {
        List< ListItem > listItems = new ArrayList<>();

        // Sort profiles
        AppSettings.getInstance().sortTrackRecordingProfiles(this);

        // This is the settings list itself after sorting, so the row order follows the sort order.
        ArrayList< TrackRecordingProfile > trackRecordingProfiles = AppSettings.getInstance().mTrackRecordingProfiles;

        // One drawable is shared by every row whose profile is not in use.
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.profile);
        Util.setColorFilter(drawable, AppSettings.getInstance().getColor(R.attr.default_text_primary));

        // mutate gives this copy its own state, so the enabled tint does not spill onto the plain
        // icon loaded from the same resource.
        Drawable drawableUsed = ContextCompat.getDrawable(this, R.drawable.profile).mutate();
        Util.setColorFilter(drawableUsed, AppSettings.getInstance().getColor(R.attr.menu_item_enabled));

        // Add profiles
        for (int i = 0; i < trackRecordingProfiles.size(); i++)
        {
            listItems.add(getListItem(trackRecordingProfiles.get(i), drawable, drawableUsed));
        }

        // The scroll position and the pixel offset of the first visible child are saved before the
        // adapter swap. The offset is 0 when the list has no children yet.
        int index = mListView.getFirstVisiblePosition();
        View v = mListView.getChildAt(0);
        int top = (v == null) ? 0 : (v.getTop());

        mAdapter = new ListItemArrayAdapter(TrackRecordingProfilesActivity.this, listItems);
        mListView.setAdapter(mAdapter);

        // Restoring the position keeps a refresh from jumping back to the top of the list.
        mListView.setSelectionFromTop(index, top);
    }

    /**
     * Get a single list item record
     *
     * @param trackRecordingProfile the track recording profile
     * @return the list item record
     */
    private ListItemWithIcon getListItem(final TrackRecordingProfile trackRecordingProfile)
    {
        // Loads fresh drawables on every call for single-row updates, whereas fill passes shared
        // ones for the whole list. Both icons are tinted as in fill.
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.profile);
        Util.setColorFilter(drawable, AppSettings.getInstance().getColor(R.attr.default_text_primary));
        Drawable drawableUsed = ContextCompat.getDrawable(this, R.drawable.profile).mutate();
        Util.setColorFilter(drawableUsed, AppSettings.getInstance().getColor(R.attr.menu_item_enabled));

        return getListItem(trackRecordingProfile, drawable, drawableUsed);
    }

    /**
     * Get a single list item record
     *
     * @param trackRecordingProfile the track recording profile
     * @param drawable an icon
     * @param drawableUsed an icon used in case the profile is currently in use
     * @return the list item record
     */
    private ListItemWithIcon getListItem(final TrackRecordingProfile trackRecordingProfile, final Drawable drawable, final Drawable drawableUsed)
    {
        // The icon is chosen by comparing with the current in-use id, so callers must change that
        // id before building rows that reflect a new selection.
        ListItemWithIcon item = new ListItemWithIcon(null, this, trackRecordingProfile.getName(this), trackRecordingProfile.getName(this), trackRecordingProfile.getStats(this, true),
            (trackRecordingProfile.mId == AppSettings.getInstance().mTrackRecordingProfileId) ? drawableUsed : drawable);
        // The listeners find profiles by this id, not by list position.
        item.setId(trackRecordingProfile.mId);

        return item;
    }

    /**
     * Get the list view adapter
     *
     * @param activity the track recording profiles activity
     * @return the list view adapter
     */
    public static ListItemArrayAdapter getAdapter(final TrackRecordingProfilesActivity activity)
    {
        // Like the other static helpers, it takes the activity explicitly and forwards to its
        // private state, which is how the anonymous listeners reach it.
        return activity.mAdapter;
    }

    /**
     * Get the track recording profile id at the time the activity was created
     *
     * @param activity the track recording profiles activity
     * @return the track recording profile id
     */
    public static int getOriginalTrackRecordingProfileId(final TrackRecordingProfilesActivity activity)
    {
        return activity.mOriginalTrackRecordingProfileId;
    }

    /**
     * Refresh the list with profiles
     *
     * @param activity the track recording profiles activity
     */
    public static void refreshList(final TrackRecordingProfilesActivity activity)
    {
        // Rebuilds the adapter from the settings, dropping any per-row changes made with setItem.
        activity.fill();
    }

    /**
     * Get a list item with information related to given track recording profile
     *
     * @param activity the track recording profiles activity
     * @param trackRecordingProfile the track recording profile
     * @return a list item containing the given track recording profile information
     */
    public static ListItemWithIcon getProfileListItem(final TrackRecordingProfilesActivity activity, final TrackRecordingProfile trackRecordingProfile)
    {
        return activity.getListItem(trackRecordingProfile);
    }

    /**
     * Show a new track recording profile activity
     */
    private void showTrackRecordingProfileActivity()
    {
        // -1 asks the next method to create a new profile before opening the editor.
        showTrackRecordingProfileActivity(-1);
    }

    /**
     * Show the track recording profile activity, creating a new profile first if the id is -1
     *
     * @param trackRecordingProfileId the track recording profile id to show, or -1 for a new profile
     */
    private void showTrackRecordingProfileActivity(final int trackRecordingProfileId)
    {
        int profileId = trackRecordingProfileId;

        if (profileId == -1)
        {
            // The new id is the largest existing id plus one. Ids 0, 3 and 4 give 5, and an empty
            // list gives 0. The id of a deleted highest profile can be handed out again.
            int newId = -1;
            for (TrackRecordingProfile trackRecordingProfile : AppSettings.getInstance().mTrackRecordingProfiles)
            {
                if (trackRecordingProfile.mId > newId)
                {
                    newId = trackRecordingProfile.mId;
                }
            }

            newId++;

            // The profile is added to the settings with an empty name and default values before
            // the editor opens. It therefore stays in the list even if the editor is left without
            // changes.
            AppSettings.getInstance().mTrackRecordingProfiles.add(new TrackRecordingProfile(newId, "", 5f, 10000, 100f,
                TrackRecordingBatteryConsumption.HIGH_ACCURACY,
                new TrackRecordingProfile.TrackRecordingVoiceNotification(TrackRecordingVoiceNotificationType.NONE, 1000f, 60),
                true, true,
                false, 0.2f, false,
                false, KalmanFilterLocationProvider.GPS, "custom_profile"));

            profileId = newId;
        }

        // Refreshes the list so a newly added profile has a row before the editor covers the
        // screen.
        fill();

        Intent intent = new Intent(this, TrackRecordingProfileActivity.class);
        // Only the id is passed; the editor has to look the profile up in the settings itself.
        intent.putExtra("EXTRA_TRACK_RECORDING_PROFILE_ID", profileId);
        startActivity(intent);
    }

    /**
     * Show a new profile activity
     *
     * @param activity the track recording profiles activity
     */
    public static void showNewProfileActivity(final TrackRecordingProfilesActivity activity)
    {
        activity.showTrackRecordingProfileActivity();
    }

    /**
     * Show an existing profile activity
     *
     * @param activity the track recording profiles activity
     * @param trackRecordingProfileId the track recording profile id to show
     */
    public static void showExistingProfileActivity(final TrackRecordingProfilesActivity activity, final int trackRecordingProfileId)
    {
        activity.showTrackRecordingProfileActivity(trackRecordingProfileId);
    }

    /**
     * Method called by the application framework when activity need to be attached
     *
     * @param newBase the base context for the activity
     */
    @Override
    public void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(newBase);
        // The language is applied right after the base context is attached, so the strings this
        // activity loads use the app's chosen language.
        MainApplication.setLanguage(this, newBase);
    }

    /**
     * Method called by the application framework when activity is created for the first time
     *
     * @param savedInstanceState the activity's previously frozen state, if there is one
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView, so the inflated layout uses the app theme.
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));
        setContentView(R.layout.activity_track_recording_profiles);

        mToolbarActionbar = findViewById(R.id.toolbarActionbar);
        setSupportActionBar(mToolbarActionbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Util.refreshAppCompatActivityLabel(this);

        mListView = findViewById(android.R.id.list);
        // A long press opens the editor directly and skips the options dialog.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id)
            {
                final ListItemWithIcon item = (ListItemWithIcon) getAdapter(TrackRecordingProfilesActivity.this).getItem(position);
                showExistingProfileActivity(TrackRecordingProfilesActivity.this, item.getId());
                return true;
            }
        });
        // A normal tap shows the options dialog defined in mOnClickListener.
        mListView.setOnItemClickListener(mOnClickListener);

        mFab = findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                // The button has the same effect as the add entry in the options dialog.
                showNewProfileActivity(TrackRecordingProfilesActivity.this);
            }
        });

        // Remember profile id at the time the activity was created
        mOriginalTrackRecordingProfileId = AppSettings.getInstance().mTrackRecordingProfileId;
    }

    /**
     * Method called by the application framework to initialize the contents of the Activity's standard options menu
     *
     * @param menu the menu in which you place your items.
     * @return true for the menu to be displayed; if you return false it will not be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // The menu's items are handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.track_recording_profiles, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_help);
        if (menuItem != null)
        {
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.menu_help_padding);
            if (drawable != null)
            {
                // Mutated so the tint applies only to this icon and not to other users of the same
                // resource.
                drawable.mutate();
                Util.setColorFilter(drawable, AppSettings.getInstance().getColor(R.attr.default_text_primary));
                menuItem.setIcon(drawable);
            }
        }

        return true;
    }

    /**
     * Method called by the application framework when a menu option has been selected
     *
     * @param item the menu item that was selected
     * @return true to consume it here, false to allow normal menu processing to proceed
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The home arrow only closes the activity; onPause still saves the settings.
                finish();
                return true;

            case R.id.menu_add_new_profile:
                // Calls the private method directly, with the same effect as
                // showNewProfileActivity.
                showTrackRecordingProfileActivity();
                return true;

            case R.id.menu_reset_to_default_profiles:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.dialog_confirm_reset_track_recording_profiles));
                builder.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        // The reset runs first, then the list is refreshed from the new profiles.
                        // The settings are saved before listeners are told to reconnect with them.
                        AppSettings.getInstance().resetDefaultTrackRecordingProfilesToDefault();
                        refreshList(TrackRecordingProfilesActivity.this);
                        AppSettings.getInstance().saveSettings(null);

                        // Reconnect location provider with new settings
                        ((MainApplication) getApplication()).getRxBus().post(new TrackRecordingCommandEvent.ReconnectLocationProviderService());

                        ((MainApplication) getApplication()).getRxBus().post(new TrackRecordingUpdateEvent.VoiceNotificationSettingsChanged());
                    }
                });
                builder.setNegativeButton(getString(R.string.dialog_button_no), null);
                builder.show();
                return true;

            case R.id.menu_help:
                // Opens the help page in an external browser.
                Util.openInternetBrowser(this, HELP_LINK, 0);
                return true;
        }
        // Items not handled here go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Method called by the application framework when current activity is suspended
     */
    @Override
    public void onPause()
    {
        super.onPause();
        // Saving on every pause stores selections and deletions made here, including when the
        // editor is opened on top of this activity.
        AppState.getInstance().saveState();
        AppSettings.getInstance().saveSettings(null);
    }

    /**
     * Method called by the application framework when activity is resumed
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // The window mode is applied again on each resume.
        Util.setWindowMode(this);

        // This is also the first fill after onCreate. It runs on every return from the editor, so
        // new or edited profiles show up.
        fill();
    }
}
