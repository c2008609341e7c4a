/*
 * Lists the online services the user can subscribe to and starts the purchase of the one tapped.
 * The purchase goes through util/Billing, which connects to the billing service in onCreate,
 * acknowledges a completed purchase and updates the availability of the providers it unlocks;
 * this screen then thanks the user. Settings opens it when a locked online map or weather layer is
 * chosen.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.TwoRowsImageAdapter;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Billing;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Online services and their purchase.
 */
public class OnlineServicesActivity extends AppCompatActivity
{
    /**
     * Subscriptions offered, in the order of R.array.online_services_names and
     * R.array.online_services_descs.
     */
    private static final String[] SKUS = {"sku_sub_online_services", "sku_sub_trackbook_unlimited"};

    private Toolbar mToolbarActionbar = null;

    private ListView mListView = null;

    private TwoRowsImageAdapter mAdapter = null;

    private Billing mBilling = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));
        setContentView(R.layout.activity_online_services);

        mToolbarActionbar = findViewById(R.id.toolbarActionbar);
        setSupportActionBar(mToolbarActionbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Util.refreshAppCompatActivityLabel(this);

        mListView = findViewById(android.R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Billing starts the flow only once its client is connected; a tap before that
                // does nothing.
                mBilling.launchBillingFlow(OnlineServicesActivity.this, BillingClient.ProductType.SUBS, SKUS[position]);
            }
        });

        fill(new ArrayList<Purchase>());

        mBilling = new Billing();
        mBilling.init(this, new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult)
            {
                // The products are looked up when a purchase starts; the subscriptions held
                // mark their rows as purchased.
                mBilling.getBillingClient().queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS).build(), new PurchasesResponseListener()
                {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases)
                    {
                        fill(purchases);
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                // A purchase started while disconnected is not launched by Billing.
            }
        }, new SimpleCallback()
        {
            @Override
            public void call()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!isFinishing() && !isDestroyed())
                        {
                            Dialog.showOkDialog(OnlineServicesActivity.this, R.string.dialog_online_services_purchased);
                        }
                    }
                });
            }
        });
    }

    /**
     * Fill the list with the online services. Each row carries the purchase marker, set when the
     * purchases held include its subscription.
     */
    private void fill(List<Purchase> purchases)
    {
        String[] names = getResources().getStringArray(R.array.online_services_names);
        String[] descs = getResources().getStringArray(R.array.online_services_descs);
        Integer[] images = {R.drawable.menu_online_services, R.drawable.menu_trackbook};

        boolean[] purchased = new boolean[SKUS.length];
        for (Purchase purchase : purchases)
        {
            for (int i = 0; i < SKUS.length; i++)
            {
                purchased[i] |= purchase.getProducts().contains(SKUS[i]);
            }
        }

        mAdapter = new TwoRowsImageAdapter(this, names, descs, images, purchased, -1, false, R.layout.row_two_rows_image_map_big, null);
        mListView.setAdapter(mAdapter);
    }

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

    @Override
    public void attachBaseContext(Context context)
    {
        super.attachBaseContext(context);
        MainApplication.setLanguage(this, context);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        MainApplication.setLanguage(this, getBaseContext());
    }

    @Override
    public void onPause()
    {
        super.onPause();

        AppState.getInstance().saveState();
        AppSettings.getInstance().saveSettings(null);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Util.setWindowMode(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        mBilling.deinit();
    }
}
