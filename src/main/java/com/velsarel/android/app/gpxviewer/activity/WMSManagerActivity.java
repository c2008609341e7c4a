/*
 * Lists the WMS providers held in the app settings and lets the user add, open, select, deselect
 * or delete them. A provider is added from the address of its service: WMSProviderLoaderTask
 * downloads and parses the capabilities and adds the provider to the settings list, and its
 * WMSProviderActivity opens so that the image format and the layers can be chosen. That activity
 * comes back here by starting this activity anew, so this one finishes when it opens a provider;
 * the scroll position is kept in AppState.mWMSManagerActivity meanwhile. When the selected
 * provider changes, mProviderChanged and the MainActivity reload flag tell the settings screen and
 * the map to reload it.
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
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.model.ListItemWithIcon;
import com.velsarel.android.app.gpxviewer.model.WMSProvider;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.worker.WMSProviderLoaderTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Manage WMS providers - view, add, open, delete.
 */
public class WMSManagerActivity extends AppCompatActivity
{
    private Toolbar mToolbarActionbar = null;

    private ListView mListView = null;

    private ListItemArrayAdapter mAdapter = null;

    private FloatingActionButton mFab = null;

    /**
     * True between onResume and onPause; a loader failure is shown only then.
     */
    private boolean mIsApplicationInForeground = false;

    /**
     * The latest loader started here, cancelled in onDestroy.
     */
    private WMSProviderLoaderTask mWMSProviderLoaderTask = null;

    /*
     * onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));
        setContentView(R.layout.activity_wms_manager);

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
                addNewWMSProvider();
            }
        });
    }

    /**
     * Fill the list with the WMS providers, sorted by title; the selected one has the highlighted
     * icon.
     */
    private void fill()
    {
        List<ListItem> data = new ArrayList<>();

        // A copy is sorted so the settings list keeps its own order.
        List<WMSProvider> wmsProviders = new ArrayList<>(AppSettings.getInstance().mWMSProviders);
        Collections.sort(wmsProviders);

        Drawable iconDefault = ContextCompat.getDrawable(this, R.drawable.layers);
        Util.setColorFilter(iconDefault, AppSettings.getInstance().getColor(R.attr.default_text_primary));

        // mutate() keeps the highlight colour filter off the other drawables of the resource.
        Drawable iconUsed = ContextCompat.getDrawable(this, R.drawable.layers).mutate();
        Util.setColorFilter(iconUsed, AppSettings.getInstance().getColor(R.attr.menu_item_enabled));

        for (WMSProvider wmsProvider : wmsProviders)
        {
            // The title as in the settings' WMS choice: the service title, else the map URL.
            String title = !wmsProvider.mService.mTitle.equals("") ? wmsProvider.mService.mTitle : wmsProvider.mUrl;

            ListItemWithIcon listItem = new ListItemWithIcon(null, this, title, title, wmsProvider.mService.mUrl,
                    (wmsProvider.mId == AppSettings.getInstance().mWMSProviderId ? iconUsed : iconDefault));
            listItem.setId(wmsProvider.mId);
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
     * Marks the WMS map for reload when the given provider is selected.
     *
     * @param id        WMS provider id.
     */
    private void wmsProviderChanged(int id)
    {
        if (AppSettings.getInstance().mWMSProviderId == id)
        {
            AppState.getInstance().mWMSManagerActivity.mProviderChanged = true;
            AppState.getInstance().mMainActivity.mReloadWMSMap = true;
        }
    }

    /**
     * Ask for the address of a WMS service (with optional Basic authentication) and load it. The
     * loader adds the new provider to the settings list; its activity then opens.
     */
    private void addNewWMSProvider()
    {
        View view = View.inflate(this, R.layout.dialog_url_auth, null);
        final EditText editTextUrl = view.findViewById(R.id.editTextUrl);
        final EditText editTextUsername = view.findViewById(R.id.editTextUsername);
        final EditText editTextPassword = view.findViewById(R.id.editTextPassword);

        editTextUrl.setHint(R.string.source_url_hint);
        editTextUrl.setText("https://");
        editTextUrl.setSelection(editTextUrl.getText().length());
        editTextUsername.setHint(R.string.source_username_hint);
        editTextPassword.setHint(R.string.source_password_hint);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_add_wms_provider));
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                String url = editTextUrl.getText().toString().trim();

                if (!url.equals(""))
                    loadWMSProvider(url, editTextUsername.getText().toString(), editTextPassword.getText().toString());
            }
        });
        builder.setNegativeButton(getString(R.string.dialog_button_cancel), null);
        builder.show();
    }

    /**
     * Start the loader that adds the WMS provider at the given address.
     */
    private void loadWMSProvider(String url, String username, String password)
    {
        // -1 makes the loader add the provider with a new id.
        mWMSProviderLoaderTask = new WMSProviderLoaderTask(this, url, username, password, -1);

        mWMSProviderLoaderTask.setOnSuccessListener(new WMSProviderLoaderTask.OnSuccessListener()
        {
            @Override
            public void onSuccess(final WMSProvider wmsProvider)
            {
                // Called on the loader's thread.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!isFinishing() && !isDestroyed())
                            showWMSProviderActivity(wmsProvider.mId);
                    }
                });
            }
        });

        mWMSProviderLoaderTask.setOnFailureListener(new WMSProviderLoaderTask.OnFailureListener()
        {
            @Override
            public void onFailure(final String message, String devInfo1, String devInfo2, String devInfo3)
            {
                if (mIsApplicationInForeground)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Dialog.showOkDialog(WMSManagerActivity.this, message);
                        }
                    });
                }
            }
        });

        mWMSProviderLoaderTask.execute();
    }

    /**
     * Open the WMS provider in its activity and finish this one, keeping the scroll position for
     * the return.
     *
     * @param wmsProviderId     WMS provider id.
     */
    private void showWMSProviderActivity(int wmsProviderId)
    {
        int index = mListView.getFirstVisiblePosition();
        View view = mListView.getChildAt(0);
        int top = (view == null ? 0 : view.getTop());

        AppState.getInstance().mWMSManagerActivity.mScrollbarPositionIndex = index;
        AppState.getInstance().mWMSManagerActivity.mScrollbarPositionTop = top;
        AppState.getInstance().saveState();

        Intent intent = new Intent(this, WMSProviderActivity.class);
        intent.putExtra(WMSProviderActivity.EXTRA_WMS_PROVIDER_ID, wmsProviderId);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * Delete the WMS provider after a confirmation; the WMS map is switched off when it is the
     * selected one.
     *
     * @param id        WMS provider id.
     */
    private void deleteWMSProvider(final int id)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getString(R.string.dialog_confirm_delete_wms_provider));
        dialog.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                wmsProviderChanged(id);

                if (AppSettings.getInstance().mWMSProviderId == id)
                    AppSettings.getInstance().mWMSProviderId = -1;

                AppSettings.getInstance().mWMSProviders.remove(AppSettings.getInstance().getWMSProviderById(id));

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
            final boolean wmsProviderUsed = (AppSettings.getInstance().mWMSProviderId == listItem.getId());

            // The order of these entries fixes the meaning of the index in the callback below.
            CharSequence[] items = new CharSequence[4];
            items[0] = getString(R.string.wms_manager_menu_add_new_wms_provider);
            items[1] = getString(R.string.wms_manager_menu_edit_wms_provider);
            items[2] = getString(!wmsProviderUsed ? R.string.menu_title_use_this_wms : R.string.wms_manager_menu_stop_use_this_wms_provider);
            items[3] = getString(R.string.wms_manager_menu_delete_wms_provider);

            AlertDialog.Builder dialog = new AlertDialog.Builder(WMSManagerActivity.this);
            dialog.setTitle(getString(R.string.dialog_options));
            dialog.setItems(items, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    if (i == 0)
                    {
                        addNewWMSProvider();
                    }
                    else if (i == 1)
                    {
                        showWMSProviderActivity(listItem.getId());
                    }
                    else if (i == 2)
                    {
                        if (!wmsProviderUsed)
                        {
                            WMSProvider wmsProvider = AppSettings.getInstance().getWMSProviderById(listItem.getId());

                            // Only a provider with an image format and layers can be used; the
                            // others are opened for setting up.
                            if (wmsProvider != null && wmsProvider.isCorrectlySet())
                            {
                                AppSettings.getInstance().mWMSProviderId = wmsProvider.mId;
                                wmsProviderChanged(wmsProvider.mId);

                                NavUtils.navigateUpTo(WMSManagerActivity.this, new Intent(WMSManagerActivity.this, MainActivity.class));
                            }
                            else
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(WMSManagerActivity.this);
                                builder.setMessage(getString(R.string.dialog_wms_use_no_image_format_or_layers));
                                builder.setNegativeButton(getString(R.string.dialog_button_cancel), null);
                                builder.setPositiveButton(getString(R.string.dialog_button_settings), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        showWMSProviderActivity(listItem.getId());
                                    }
                                });
                                builder.show();
                            }
                        }
                        else
                        {
                            wmsProviderChanged(listItem.getId());
                            AppSettings.getInstance().mWMSProviderId = -1;

                            fill();
                        }
                    }
                    else if (i == 3)
                    {
                        deleteWMSProvider(listItem.getId());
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
     * onDestroy.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (mWMSProviderLoaderTask != null)
            mWMSProviderLoaderTask.cancel(true);
    }

    /*
     * onPause.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        mIsApplicationInForeground = false;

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

        mIsApplicationInForeground = true;

        // The list is rebuilt on every resume; on the first one it is put back where it was when
        // a provider was opened.
        boolean firstFill = (mAdapter == null);
        fill();
        if (firstFill)
            mListView.setSelectionFromTop(AppState.getInstance().mWMSManagerActivity.mScrollbarPositionIndex, AppState.getInstance().mWMSManagerActivity.mScrollbarPositionTop);
    }
}
