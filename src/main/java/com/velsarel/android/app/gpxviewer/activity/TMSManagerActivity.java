/*
 * Lists the custom online maps (tile map services) held in the app settings and lets the user add,
 * edit, select, deselect or delete them. A custom map is a tile URL with {z}, {x} and {y}, a name,
 * an optional description and optional Basic authentication; it is added and edited in a dialog.
 * Its id is at or above STARTING_CUSTOM_TMS_PROVIDER_ID, apart from the built-in maps' ids. When
 * the selected map changes or is edited, AppState.mTMSManagerActivity.mProviderChanged and the
 * MainActivity reload flag tell the settings screen and the map to reload it.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.model.CustomTMSProvider;
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.model.ListItemWithIcon;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Manage custom online maps - view, add, edit, delete.
 */
public class TMSManagerActivity extends AppCompatActivity
{
    /**
     * Starting id of the custom online maps; lower ids are the built-in maps.
     */
    public static final int STARTING_CUSTOM_TMS_PROVIDER_ID = 1_000;

    private Toolbar mToolbarActionbar = null;

    private ListView mListView = null;

    private ListItemArrayAdapter mAdapter = null;

    private FloatingActionButton mFab = null;

    /*
     * onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));
        setContentView(R.layout.activity_tms_manager);

        mToolbarActionbar = findViewById(R.id.toolbarActionbar);
        setSupportActionBar(mToolbarActionbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Util.refreshAppCompatActivityLabel(this);

        mListView = findViewById(android.R.id.list);
        mListView.setOnItemClickListener(mOnClickListener);

        mFab = findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showTMSProviderDialog(null);
            }
        });

        fill();
    }

    /**
     * Fill the list with the custom online maps, sorted by name; the selected one has the
     * highlighted icon.
     */
    private void fill()
    {
        List<ListItem> data = new ArrayList<>();

        // A copy is sorted so the settings list keeps its own order.
        List<CustomTMSProvider> tmsProviders = new ArrayList<>(AppSettings.getInstance().mCustomTMSProviders);
        Collections.sort(tmsProviders);

        Drawable iconDefault = ContextCompat.getDrawable(this, R.drawable.menu_online_map);
        Util.setColorFilter(iconDefault, AppSettings.getInstance().getColor(R.attr.default_text_primary));

        // mutate() keeps the highlight colour filter off the other drawables of the resource.
        Drawable iconUsed = ContextCompat.getDrawable(this, R.drawable.menu_online_map).mutate();
        Util.setColorFilter(iconUsed, AppSettings.getInstance().getColor(R.attr.menu_item_enabled));

        for (CustomTMSProvider tmsProvider : tmsProviders)
        {
            ListItemWithIcon listItem = new ListItemWithIcon(null, this, tmsProvider.mName, tmsProvider.mName, tmsProvider.getDesc(this),
                    (tmsProvider.mId == AppSettings.getInstance().mTMSProviderId ? iconUsed : iconDefault));
            listItem.setId(tmsProvider.mId);
            data.add(listItem);
        }

        // Remember layout position
        int index = mListView.getFirstVisiblePosition();
        View view = mListView.getChildAt(0);
        int top = view != null ? view.getTop() : 0;

        mAdapter = new ListItemArrayAdapter(this, data);
        mListView.setAdapter(mAdapter);

        // Restore layout position
        mListView.setSelectionFromTop(index, top);
    }

    /**
     * Return the custom online map with the given id.
     *
     * @param id        Online map id.
     * @return          Online map, null if there is none.
     */
    private CustomTMSProvider getTMSProviderById(int id)
    {
        for (CustomTMSProvider tmsProvider : AppSettings.getInstance().mCustomTMSProviders)
        {
            if (tmsProvider.mId == id)
                return tmsProvider;
        }

        return null;
    }

    /**
     * Marks the online map for reload when the given one is selected.
     *
     * @param id        Online map id.
     */
    private void tmsProviderChanged(int id)
    {
        if (AppSettings.getInstance().mTMSProviderId == id)
        {
            AppState.getInstance().mTMSManagerActivity.mProviderChanged = true;
            AppState.getInstance().mMainActivity.mReloadTMSMap = true;
        }
    }

    /**
     * Show the dialog that adds a new online map (tmsProvider null) or edits the given one. OK with
     * an empty name or URL only tells so.
     *
     * @param tmsProvider       Online map to edit, null to add one.
     */
    private void showTMSProviderDialog(final CustomTMSProvider tmsProvider)
    {
        View view = View.inflate(this, R.layout.dialog_tms_provider, null);
        final EditText editTextName = view.findViewById(R.id.editTextName);
        final EditText editTextDescription = view.findViewById(R.id.editTextDescription);
        final EditText editTextUrl = view.findViewById(R.id.editTextUrl);
        final EditText editTextUsername = view.findViewById(R.id.editTextUsername);
        final EditText editTextPassword = view.findViewById(R.id.editTextPassword);

        if (tmsProvider != null)
        {
            editTextName.setText(tmsProvider.mName);
            editTextDescription.setText(tmsProvider.mDesc);
            editTextUrl.setText(tmsProvider.mUrls != null && tmsProvider.mUrls.length > 0 ? tmsProvider.mUrls[0] : "");
            editTextUsername.setText(tmsProvider.mUsername);
            editTextPassword.setText(tmsProvider.mPassword);
        }
        else
        {
            editTextUrl.setText("https://");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(tmsProvider == null ? R.string.tms_manager_menu_add_new_tms_provider : R.string.tms_manager_menu_edit_tms_provider));
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                String name = editTextName.getText().toString().trim();
                String desc = editTextDescription.getText().toString().trim();
                String url = editTextUrl.getText().toString().trim();
                String username = editTextUsername.getText().toString();
                String password = editTextPassword.getText().toString();

                if (name.equals("") || url.equals(""))
                {
                    Dialog.showOkDialog(TMSManagerActivity.this, R.string.dialog_tms_provider_no_name_or_url);
                    return;
                }

                if (tmsProvider == null)
                {
                    // One above the larger of the custom base and the highest existing id.
                    int newId = STARTING_CUSTOM_TMS_PROVIDER_ID;

                    for (CustomTMSProvider customTMSProvider : AppSettings.getInstance().mCustomTMSProviders)
                    {
                        if (customTMSProvider.mId > newId)
                            newId = customTMSProvider.mId;
                    }

                    newId++;

                    // The constructor takes the tile URLs, the light-map flags (one map type, a
                    // light map), then the Basic authentication username and password.
                    AppSettings.getInstance().mCustomTMSProviders.add(new CustomTMSProvider(newId, name, desc, new String[] {url},
                            new boolean[] {true}, username, password));
                }
                else
                {
                    tmsProvider.mName = name;
                    tmsProvider.mDesc = desc;
                    tmsProvider.mUrls = new String[] {url};
                    tmsProvider.mUsername = username;
                    tmsProvider.mPassword = password;

                    tmsProviderChanged(tmsProvider.mId);
                }

                fill();
            }
        });
        builder.setNegativeButton(getString(R.string.dialog_button_cancel), null);
        builder.show();
    }

    /**
     * Delete the custom online map after a confirmation; the selection falls back to the default
     * map when it is the selected one.
     *
     * @param id        Online map id.
     */
    private void deleteTMSProvider(final int id)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getString(R.string.dialog_confirm_delete_tms_provider));
        dialog.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                tmsProviderChanged(id);

                if (AppSettings.getInstance().mTMSProviderId == id)
                    AppSettings.getInstance().mTMSProviderId = AppSettings.TMS_PROVIDER_GOOGLE_MAPS_ID;

                AppSettings.getInstance().mCustomTMSProviders.remove(getTMSProviderById(id));

                fill();
            }
        });
        dialog.setNegativeButton(getString(R.string.dialog_button_no), null);
        dialog.show();
    }

    /*
     * onItemClick.
     */
    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            final ListItemWithIcon listItem = (ListItemWithIcon) mAdapter.getItem(position);
            final boolean tmsProviderUsed = (AppSettings.getInstance().mTMSProviderId == listItem.getId());

            // The order of these entries fixes the meaning of the index in the callback below.
            CharSequence[] items = new CharSequence[4];
            items[0] = getString(R.string.tms_manager_menu_add_new_tms_provider);
            items[1] = getString(R.string.tms_manager_menu_edit_tms_provider);
            items[2] = getString(!tmsProviderUsed ? R.string.tms_manager_menu_use_this_tms_provider : R.string.tms_manager_menu_stop_use_this_tms_provider);
            items[3] = getString(R.string.tms_manager_menu_delete_tms_provider);

            AlertDialog.Builder dialog = new AlertDialog.Builder(TMSManagerActivity.this);
            dialog.setTitle(getString(R.string.dialog_options));
            dialog.setItems(items, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    if (i == 0)
                    {
                        showTMSProviderDialog(null);
                    }
                    else if (i == 1)
                    {
                        CustomTMSProvider tmsProvider = getTMSProviderById(listItem.getId());

                        if (tmsProvider != null)
                            showTMSProviderDialog(tmsProvider);
                    }
                    else if (i == 2)
                    {
                        if (!tmsProviderUsed)
                        {
                            // Choosing a map stores its id and goes back to the map, which
                            // reloads with it.
                            AppSettings.getInstance().mTMSProviderId = listItem.getId();
                            tmsProviderChanged(listItem.getId());

                            NavUtils.navigateUpTo(TMSManagerActivity.this, new Intent(TMSManagerActivity.this, MainActivity.class));
                        }
                        else
                        {
                            tmsProviderChanged(listItem.getId());
                            AppSettings.getInstance().mTMSProviderId = AppSettings.TMS_PROVIDER_GOOGLE_MAPS_ID;

                            fill();
                        }
                    }
                    else if (i == 3)
                    {
                        deleteTMSProvider(listItem.getId());
                    }
                }
            });
            dialog.show();
        }
    };

    /*
     * onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /*
     * attachBaseContext.
     */
    @Override
    public void attachBaseContext(Context context)
    {
        super.attachBaseContext(context);
        MainApplication.setLanguage(this, context);
    }

    /*
     * onConfigurationChanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        MainApplication.setLanguage(this, getBaseContext());
    }

    /*
     * onPause.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // The maps are changed in memory only; leaving the screen stores them.
        AppState.getInstance().saveState();
        AppSettings.getInstance().saveSettings(null);
    }

    /*
     * onResume.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        Util.setWindowMode(this);
    }
}
