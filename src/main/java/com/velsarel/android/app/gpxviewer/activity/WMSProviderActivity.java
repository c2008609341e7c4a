/*
 * Shows one WMS provider's service details and lets the user edit its connection settings, image
 * format, tile size, transparency and layer selection. onCreate binds the views, looks the
 * provider up by the id in the intent, and calls showWMSProvider, which fills the screen and wires
 * every listener. Those listeners write straight into the WMSProvider object and raise AppState
 * flags so the manager screen and the main map reload. redownloadWMSInformation replaces the
 * provider through a loader task, testWMS fetches a single tile on a background task, and useWMS
 * makes this provider the selected one. onPause rebuilds the layer string, deselects an incomplete
 * selected provider, and saves state and settings.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.model.WMSProvider;
import com.velsarel.android.app.gpxviewer.model.WMSTileProviderFactory;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.Text;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.worker.WMSProviderLoaderTask;

import java.util.ArrayList;

import org.apache.commons.text.StringEscapeUtils;

public class WMSProviderActivity extends AppCompatActivity
{
    /**
     * Intent extra that carries the provider id. onCreate reads it with a default of -1, and any
     * negative value leaves mWMSProvider null, so nothing on the screen is filled or wired.
     */
    public static final String EXTRA_WMS_PROVIDER_ID = "EXTRA_WMS_PROVIDER_ID";

    private Toolbar mToolbarActionbar = null;
    private LinearLayout mLinearLayoutServiceInformationDescription = null;
    private LinearLayout mLinearLayoutContactInformationPerson = null;
    private LinearLayout mLinearLayoutContactInformationOrganization = null;
    private LinearLayout mLinearLayoutContactInformationAddress = null;
    private LinearLayout mLinearLayoutContactInformationZip = null;
    private LinearLayout mLinearLayoutContactInformationCity = null;
    private LinearLayout mLinearLayoutContactInformationState = null;
    private LinearLayout mLinearLayoutContactInformationCountry = null;
    private LinearLayout mLinearLayoutContactInformationPhone = null;
    private LinearLayout mLinearLayoutContactInformationEmail = null;
    private LinearLayout mLinearLayoutLimitsInformationAccessConstraints = null;
    private LinearLayout mLinearLayoutLimitsInformationFees = null;
    private LinearLayout mLinearLayoutContactInformationSection = null;
    private LinearLayout mLinearLayoutLimitsInformationSection = null;

    private TextView mTextViewServiceInformationTitleValue = null;
    private TextView mTextViewServiceInformationNameValue = null;
    private WebView mWebViewServiceInformationDescriptionValue = null;
    private TextView mTextViewContactInformationPersonValue = null;
    private TextView mTextViewContactInformationOrganizationValue = null;
    private TextView mTextViewContactInformationAddressValue = null;
    private TextView mTextViewContactInformationZipValue = null;
    private TextView mTextViewContactInformationCityValue = null;
    private TextView mTextViewContactInformationStateValue = null;
    private TextView mTextViewContactInformationCountryValue = null;
    private TextView mTextViewContactInformationPhoneValue = null;
    private TextView mTextViewContactInformationEmailValue = null;
    private WebView mWebViewLimitsInformationAccessConstraintsValue = null;
    private TextView mTextViewLimitsInformationFeesValue = null;
    private EditText mEditTextConnectionSettingsUrl = null;
    private EditText mEditTextConnectionSettingsUsername = null;
    private EditText mEditViewConnectionSettingsPassword = null;
    private Button mButtonConnectionSettingsRedownload = null;
    private Button mButtonConnectionSettingsTest = null;
    private Button mButtonConnectionSettingsUse = null;
    private TextView mTextViewImageFormatSettingsImageFormat = null;
    private TextView mTextViewImageFormatSettingsImageSize = null;
    private CheckBox mCheckBoxImageFormatSettingsImageTransparent = null;
    private LinearLayout mLinearLayoutLayersSettingsContainer = null;

    /**
     * Set true in onResume and false in onPause. The loader callbacks check it so their result
     * dialogs only appear while this screen is in the foreground.
     */
    private boolean mIsApplicationInForeground = false;
    /**
     * Each redownload overwrites this with a new task. Only the latest one is kept for onDestroy
     * to cancel.
     */
    private WMSProviderLoaderTask mWMSProviderLoaderTask = null;
    /**
     * Each test overwrites this with a new tester. Only the latest one is kept for onDestroy to
     * cancel.
     */
    private WMSSettingsTester mWMSSettingsTester = null;
    /**
     * The provider shown and edited here. The format, size, transparency and layer listeners
     * mutate its fields directly, and a successful redownload replaces it with the loader's
     * result.
     */
    private WMSProvider mWMSProvider = null;

    /**
     * Reads the URL (trimmed), username and password (not trimmed) from the edit fields and starts
     * a WMSProviderLoaderTask for the current provider id. On success the returned provider
     * replaces mWMSProvider and the whole screen is rebuilt; on failure the task's message is
     * shown. It reads mWMSProvider.mId, so it expects a provider to be loaded.
     */
    private void redownloadWMSInformation()
    {
        // These empty defaults are kept for any edit field whose getText() returns null.
        String newURL = "";
        String username = "";
        String password = "";

        if ( mEditTextConnectionSettingsUrl.getText() != null )
            newURL = mEditTextConnectionSettingsUrl.getText().toString().trim();

        if ( mEditTextConnectionSettingsUsername.getText() != null )
            username = mEditTextConnectionSettingsUsername.getText().toString();

        if ( mEditViewConnectionSettingsPassword.getText() != null )
            password = mEditViewConnectionSettingsPassword.getText().toString();

        final int wmsProviderId = mWMSProvider.mId;
        mWMSProviderLoaderTask = new WMSProviderLoaderTask(this, newURL, username, password, mWMSProvider.mId);

        mWMSProviderLoaderTask.setOnSuccessListener(new WMSProviderLoaderTask.OnSuccessListener()
        {
            @Override
            public void onSuccess(final WMSProvider wmsProvider)
            {
                // The UI work is posted to the UI thread because it touches views. The success
                // dialog depends on the foreground flag, but the provider is replaced and redrawn
                // either way.
                WMSProviderActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if ( mIsApplicationInForeground )
                            Dialog.showOkDialog(WMSProviderActivity.this, R.string.dialog_wms_redownload_successfull);

                        mWMSProvider = wmsProvider;
                        showWMSProvider();
                    }
                });

                // These lines run on the callback's own thread, outside the posted runnable.
                // The id is reset to -1 only when this WMS provider is the selected one. The two
                // flags ask the manager screen and the main map to refresh.
                if ( AppSettings.getInstance().mWMSProviderId == wmsProviderId )
                    AppSettings.getInstance().mWMSProviderId = -1;
                AppState.getInstance().mWMSManagerActivity.mProviderChanged = true;
                AppState.getInstance().mMainActivity.mReloadWMSMap = true;
            }
        });

        mWMSProviderLoaderTask.setOnFailureListener(new WMSProviderLoaderTask.OnFailureListener()
        {
            @Override
            public void onFailure(final String message, String devInfo1, String devInfo2, String devInfo3)
            {
                // Unlike success, the foreground check happens before posting. A failure that
                // arrives while the screen is paused is dropped entirely.
                if ( mIsApplicationInForeground )
                {
                    WMSProviderActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Dialog.showOkDialog(WMSProviderActivity.this, message);
                        }
                    });
                }
            }
        });

        mWMSProviderLoaderTask.execute();
    }

    /**
     * Returns to the manager screen with a fade and finishes this activity. Both the back key and
     * the toolbar Up item use this path.
     */
    private void showWMSManagerActivity()
    {
        startActivity(new Intent(this, WMSManagerActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * Rebuilds every part of the screen from mWMSProvider and does nothing when it is null. It can
     * run again after a redownload because the layer container is cleared before the layers are
     * recreated. All the mService string fields are compared with equals, so they must be
     * non-null.
     */
    private void showWMSProvider()
    {
        if ( mWMSProvider != null )
        {
            // The first section background as an RGB string. It is passed into the HTML wrapper so
            // the WebView content matches the surrounding section colour.
            String sectionColor = Util.color2rgb(AppSettings.getInstance().getColor(R.attr.section_background_first));

            mTextViewServiceInformationNameValue.setText(mWMSProvider.mService.mName);
            mTextViewServiceInformationTitleValue.setText(mWMSProvider.mService.mTitle);
            // The description is HTML-unescaped twice, so doubly escaped markup renders as markup:
            // "&amp;lt;b&amp;gt;" becomes "&lt;b&gt;" and then "<b>". Plain links are then turned
            // into anchors, and the result is wrapped with the section colour and loaded as UTF-8
            // HTML.
            mWebViewServiceInformationDescriptionValue.loadData(Text.formatHTMLValue(this, Text.createHTMLLinks(StringEscapeUtils.unescapeHtml4(StringEscapeUtils.unescapeHtml4(mWMSProvider.mService.mDescription))), sectionColor), "text/html; charset=UTF-8", null);
            
            // Enable HTML links
            ArrayList<String> descriptionLinks = Text.extractLinks(mWMSProvider.mService.mDescription);
            // Links are extracted from the raw description, not the unescaped text. A click
            // listener is attached only when at least one link was found.
            if ( descriptionLinks.size() > 0 )
                Text.setLinksOnClickListener(this, mWebViewServiceInformationDescriptionValue, descriptionLinks);

            // Disable redirection for webview links
            mWebViewServiceInformationDescriptionValue.setWebViewClient(new WebViewClient()
            {
                // Both overloads return true, so the WebView never navigates by itself. The
                // request-based overload is called on API 24 and later, and the string overload on
                // older versions.
                @Override
                @TargetApi(Build.VERSION_CODES.N)
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
                {
                    return true;
                }

                @SuppressWarnings("deprecation")
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    return true;
                }
            });

            // Contact values are set as they are. The rows for empty values are hidden further
            // below.
            mTextViewContactInformationPersonValue.setText(mWMSProvider.mService.mContactPerson);
            mTextViewContactInformationOrganizationValue.setText(mWMSProvider.mService.mContactOrganization);
            mTextViewContactInformationAddressValue.setText(mWMSProvider.mService.mContactAddress);
            mTextViewContactInformationZipValue.setText(mWMSProvider.mService.mContactZip);
            mTextViewContactInformationCityValue.setText(mWMSProvider.mService.mContactCity);
            mTextViewContactInformationStateValue.setText(mWMSProvider.mService.mContactState);
            mTextViewContactInformationCountryValue.setText(mWMSProvider.mService.mContactCountry);
            mTextViewContactInformationPhoneValue.setText(mWMSProvider.mService.mContactPhone);

            // The email is made clickable only when it is non-empty. The single address is passed
            // as the only link for the click listener.
            if ( ! mWMSProvider.mService.mContactEmail.equals("") )
            {
                ArrayList<String> emailLinks = new ArrayList<>();
                emailLinks.add(mWMSProvider.mService.mContactEmail);
                Text.setLinksOnClickListener(this, mTextViewContactInformationEmailValue, emailLinks);

                // Enhance email text
                SpannableString content = new SpannableString(mWMSProvider.mService.mContactEmail);
                // The underline and the theme's link colour make the plain TextView look like a
                // link, spanning the whole address from 0 to its length.
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                content.setSpan(new ForegroundColorSpan(AppSettings.getInstance().getColor(R.attr.link_text)), 0, content.length(), 0);
                mTextViewContactInformationEmailValue.setText(content);
            }

            // Access constraints go through the same double unescape, link creation and colour
            // wrapping as the description.
            mWebViewLimitsInformationAccessConstraintsValue.loadData(Text.formatHTMLValue(this, Text.createHTMLLinks(StringEscapeUtils.unescapeHtml4(StringEscapeUtils.unescapeHtml4(mWMSProvider.mService.mAccessConstraints))), sectionColor), "text/html; charset=UTF-8", null);

            // Enable HTML links
            ArrayList<String> accessConstraintsLinks = Text.extractLinks(mWMSProvider.mService.mAccessConstraints);
            if ( accessConstraintsLinks.size() > 0 )
                Text.setLinksOnClickListener(this, mWebViewLimitsInformationAccessConstraintsValue, accessConstraintsLinks);

            // Disable redirection for webview links
            mWebViewLimitsInformationAccessConstraintsValue.setWebViewClient(new WebViewClient()
            {
                // Returns true for the same reason as the description WebView: in-page navigation
                // is always suppressed.
                @Override
                @TargetApi(Build.VERSION_CODES.N)
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return true;
                }

                @SuppressWarnings("deprecation")
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    return true;
                }
            });

            mTextViewLimitsInformationFeesValue.setText(mWMSProvider.mService.mFees);
            // The connection fields are prefilled from the provider. A redownload therefore reuses
            // the stored URL and credentials unless the user edits them.
            mEditTextConnectionSettingsUrl.setText(mWMSProvider.mService.mUrl);
            mEditTextConnectionSettingsUsername.setText(mWMSProvider.mService.mUsername);
            mEditViewConnectionSettingsPassword.setText(mWMSProvider.mService.mPassword);

            // The buttons are wired here rather than in onCreate, so they do nothing when no
            // provider was found.
            mButtonConnectionSettingsRedownload.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    redownloadWMSInformation();
                }
            });

            mButtonConnectionSettingsTest.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    testWMS();
                }
            });

            mButtonConnectionSettingsUse.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    useWMS();
                }
            });

            // Shows the chosen format. When the format is null or empty, the prompt text is shown
            // instead.
            if ( mWMSProvider.mFormat != null && ! mWMSProvider.mFormat.equals("") )
                mTextViewImageFormatSettingsImageFormat.setText(mWMSProvider.mFormat);
            else
                mTextViewImageFormatSettingsImageFormat.setText(getString(R.string.wms_provider_format_settings_image_format));

            mTextViewImageFormatSettingsImageFormat.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The choices are rebuilt on every click from the capability's format list, so
                    // they always reflect the current provider.
                    final String[] items = mWMSProvider.mCapability.mFormats.toArray(new String[mWMSProvider.mCapability.mFormats.size()]);
                    int selectedItemId;
                    for ( selectedItemId = 0; selectedItemId < items.length; selectedItemId++ )
                    {
                        if ( items[selectedItemId].equals(mWMSProvider.mFormat) )
                            break;
                    }

                    // When the loop ran to the end without a match, the current format is not in
                    // the list and the preselection is passed as -1.
                    if ( selectedItemId == items.length )
                        selectedItemId = -1;

                    Dialog.showListOneRowDialog(WMSProviderActivity.this, getString(R.string.wms_provider_format_settings_image_format), items, selectedItemId, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Stores the chosen format in the provider. The map reload flags are
                            // raised only when this provider is the currently selected one.
                            mWMSProvider.mFormat = items[id];
                            mTextViewImageFormatSettingsImageFormat.setText(mWMSProvider.mFormat);

                            // If this map is selected, reload it
                            if ( AppSettings.getInstance().mWMSProviderId == mWMSProvider.mId )
                            {
                                AppState.getInstance().mWMSManagerActivity.mProviderChanged = true;
                                AppState.getInstance().mMainActivity.mReloadWMSMap = true;
                            }
                        }
                    });
                }
            });

            final ArrayList<String> sizes = new ArrayList<>();

            int maxWMSSize;

            // 512 is kept for any dimension that fails to parse. If only the height fails, the
            // parsed width is still used together with a height of 512.
            int serviceMaxWidth = 512;
            int serviceMaxHeight = 512;

            try
            {
                serviceMaxWidth = Integer.valueOf(mWMSProvider.mService.mMaxWidth);
                serviceMaxHeight = Integer.valueOf(mWMSProvider.mService.mMaxHeight);
            }
            catch (Exception e)
            {
                // Do nothing
            }

            // The smaller of the two dimensions becomes the largest square tile offered.
            if ( serviceMaxWidth <= serviceMaxHeight )
                maxWMSSize = serviceMaxWidth;
            else
                maxWMSSize = serviceMaxHeight;

            // When the maxWMSSize is the power of two, the log2(maxWMSSize) must be the whole number
            double maxWMSSizeLog2 = Math.log(maxWMSSize) / Math.log(2);
            // A fractional log2 means the value is not a power of two, so it is rounded down to
            // one. For example, 1000 gives log2 about 9.97, floor 9, so 512; and 300 gives 256.
            if ( maxWMSSizeLog2 - Math.floor(maxWMSSizeLog2) > 0 )
            {
                // It isn't a whole number, so find a nearest power of two from the below
                maxWMSSize = (int) Math.pow(2, Math.floor(maxWMSSizeLog2));
            }

            // Create the image sizes
            int size = maxWMSSize;
            // Halves the size while it is above 64, so 64 itself is never offered. A maximum of
            // 512 yields 512, 256 and 128, and a maximum of 64 or less leaves the list empty.
            while ( size > 64 )
            {
                sizes.add(String.valueOf(size));
                size /= 2;
            }

            // Shows the chosen size, or the prompt text when the size is null or empty.
            if ( mWMSProvider.mSize != null && ! mWMSProvider.mSize.equals("") )
                mTextViewImageFormatSettingsImageSize.setText(mWMSProvider.mSize);
            else
                mTextViewImageFormatSettingsImageSize.setText(getString(R.string.wms_provider_format_settings_image_size));

            mTextViewImageFormatSettingsImageSize.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Uses the same preselection rule as the format list: -1 when the current size
                    // is not among the offered sizes.
                    final String[] items = sizes.toArray(new String[sizes.size()]);
                    int selectedItemId;
                    for ( selectedItemId = 0; selectedItemId < items.length; selectedItemId++ )
                    {
                        if ( items[selectedItemId].equals(mWMSProvider.mSize) )
                            break;
                    }

                    if ( selectedItemId == items.length )
                        selectedItemId = -1;

                    Dialog.showListOneRowDialog(WMSProviderActivity.this, getString(R.string.wms_provider_format_settings_image_size), items, selectedItemId, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Stores the chosen size in the provider. The map reload flags are
                            // raised only when this provider is selected.
                            mWMSProvider.mSize = items[id];
                            mTextViewImageFormatSettingsImageSize.setText(mWMSProvider.mSize);

                            // If this map is selected, reload it
                            if ( AppSettings.getInstance().mWMSProviderId == mWMSProvider.mId )
                            {
                                AppState.getInstance().mWMSManagerActivity.mProviderChanged = true;
                                AppState.getInstance().mMainActivity.mReloadWMSMap = true;
                            }
                        }
                    });
                }
            });

            // The box is checked only when mTransparent is exactly "true". It is enabled only when
            // the provider has a requestable transparent layer. On the first build this runs
            // before the listener below is attached, so it does not mark the map for reload.
            mCheckBoxImageFormatSettingsImageTransparent.setChecked(mWMSProvider.mTransparent.equals("true"));
            mCheckBoxImageFormatSettingsImageTransparent.setEnabled(mWMSProvider.hasRequestableTransparentLayer());

            mCheckBoxImageFormatSettingsImageTransparent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Records the state as the strings "true" or "false", the same form read on
                    // the line that initialises the checkbox.
                    if ( mWMSProvider != null )
                    {
                        mWMSProvider.mTransparent = ( isChecked ? "true" : "false" );

                        // If this map is selected, reload it
                        if ( AppSettings.getInstance().mWMSProviderId == mWMSProvider.mId )
                        {
                            AppState.getInstance().mWMSManagerActivity.mProviderChanged = true;
                            AppState.getInstance().mMainActivity.mReloadWMSMap = true;
                        }
                    }
                }
            });

            // Create layer layouts and populate them
            mLinearLayoutLayersSettingsContainer.removeAllViews();
            // Starts the layer tree at depth 0 with no parent checkbox. The preceding
            // removeAllViews prevents duplicates when the screen is rebuilt.
            createLayersLayouts(mLinearLayoutLayersSettingsContainer, null, mWMSProvider.mLayersList, 0);

            // Hide not available sections
            if ( mWMSProvider.mService.mDescription.equals("") )
                mLinearLayoutServiceInformationDescription.setVisibility(View.GONE);
            else
                mLinearLayoutServiceInformationDescription.setVisibility(View.VISIBLE);

            // Sections background
            int sectionBackgroundFirst = AppSettings.getInstance().getColor(R.attr.section_background_first);
            // Visible contact rows alternate between these two colours. colorIndex starts at -1,
            // so the first visible row gets index 0. For example, if only organization and city
            // are set, organization gets the first colour and city the second.
            int sectionBackgroundSecond = AppSettings.getInstance().getColor(R.attr.section_background_second);
            int[] backgroundColors = { sectionBackgroundFirst, sectionBackgroundSecond };
            int colorIndex = -1;

            // Contact information
            if ( mWMSProvider.mService.mContactPerson.equals("") )
                mLinearLayoutContactInformationPerson.setVisibility(View.GONE);
            else
            {
                mLinearLayoutContactInformationPerson.setVisibility(View.VISIBLE);
                // colorIndex is advanced only for rows that are shown, so hidden rows do not break
                // the alternation.
                colorIndex++;
                mLinearLayoutContactInformationPerson.setBackgroundColor(backgroundColors[colorIndex%2]);
            }

            if ( mWMSProvider.mService.mContactOrganization.equals("") )
                mLinearLayoutContactInformationOrganization.setVisibility(View.GONE);
            else
            {
                mLinearLayoutContactInformationOrganization.setVisibility(View.VISIBLE);
                colorIndex++;
                mLinearLayoutContactInformationOrganization.setBackgroundColor(backgroundColors[colorIndex%2]);
            }

            if ( mWMSProvider.mService.mContactAddress.equals("") )
                mLinearLayoutContactInformationAddress.setVisibility(View.GONE);
            else
            {
                mLinearLayoutContactInformationAddress.setVisibility(View.VISIBLE);
                colorIndex++;
                mLinearLayoutContactInformationAddress.setBackgroundColor(backgroundColors[colorIndex%2]);
            }

            if ( mWMSProvider.mService.mContactZip.equals("") )
                mLinearLayoutContactInformationZip.setVisibility(View.GONE);
            else
            {
                mLinearLayoutContactInformationZip.setVisibility(View.VISIBLE);
                colorIndex++;
                mLinearLayoutContactInformationZip.setBackgroundColor(backgroundColors[colorIndex%2]);
            }

            if ( mWMSProvider.mService.mContactCity.equals("") )
                mLinearLayoutContactInformationCity.setVisibility(View.GONE);
            else
            {
                mLinearLayoutContactInformationCity.setVisibility(View.VISIBLE);
                colorIndex++;
                mLinearLayoutContactInformationCity.setBackgroundColor(backgroundColors[colorIndex%2]);
            }

            if ( mWMSProvider.mService.mContactState.equals("") )
                mLinearLayoutContactInformationState.setVisibility(View.GONE);
            else
            {
                mLinearLayoutContactInformationState.setVisibility(View.VISIBLE);
                colorIndex++;
                mLinearLayoutContactInformationState.setBackgroundColor(backgroundColors[colorIndex%2]);
            }

            if ( mWMSProvider.mService.mContactCountry.equals("") )
                mLinearLayoutContactInformationCountry.setVisibility(View.GONE);
            else
            {
                mLinearLayoutContactInformationCountry.setVisibility(View.VISIBLE);
                colorIndex++;
                mLinearLayoutContactInformationCountry.setBackgroundColor(backgroundColors[colorIndex%2]);
            }

            if ( mWMSProvider.mService.mContactPhone.equals("") )
                mLinearLayoutContactInformationPhone.setVisibility(View.GONE);
            else
            {
                mLinearLayoutContactInformationPhone.setVisibility(View.VISIBLE);
                colorIndex++;
                mLinearLayoutContactInformationPhone.setBackgroundColor(backgroundColors[colorIndex%2]);
            }

            if ( mWMSProvider.mService.mContactEmail.equals("") )
                mLinearLayoutContactInformationEmail.setVisibility(View.GONE);
            else
            {
                mLinearLayoutContactInformationEmail.setVisibility(View.VISIBLE);
                colorIndex++;
                mLinearLayoutContactInformationEmail.setBackgroundColor(backgroundColors[colorIndex%2]);
            }

            // The whole contact section is hidden only when all nine contact values are empty.
            if ( mWMSProvider.mService.mContactPerson.equals("") && mWMSProvider.mService.mContactOrganization.equals("") && mWMSProvider.mService.mContactAddress.equals("") && mWMSProvider.mService.mContactZip.equals("") && mWMSProvider.mService.mContactCity.equals("") && mWMSProvider.mService.mContactState.equals("") && mWMSProvider.mService.mContactCountry.equals("") && mWMSProvider.mService.mContactPhone.equals("") && mWMSProvider.mService.mContactEmail.equals("") )
                mLinearLayoutContactInformationSection.setVisibility(View.GONE);
            else
                mLinearLayoutContactInformationSection.setVisibility(View.VISIBLE);

            // Limits information
            if ( mWMSProvider.mService.mAccessConstraints.equals("") )
                mLinearLayoutLimitsInformationAccessConstraints.setVisibility(View.GONE);
            else
                mLinearLayoutLimitsInformationAccessConstraints.setVisibility(View.VISIBLE);

            // The limits rows are not given alternating colours. The section as a whole is hidden
            // only when both values are empty.
            if ( mWMSProvider.mService.mFees.equals("") )
                mLinearLayoutLimitsInformationFees.setVisibility(View.GONE);
            else
                mLinearLayoutLimitsInformationFees.setVisibility(View.VISIBLE);

            if ( mWMSProvider.mService.mAccessConstraints.equals("") && mWMSProvider.mService.mFees.equals("") )
                mLinearLayoutLimitsInformationSection.setVisibility(View.GONE);
            else
                mLinearLayoutLimitsInformationSection.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Regenerates the layer string from the current checkbox state, then checks the provider. A
     * correctly set provider is tested on a background task; otherwise an explanatory dialog is
     * shown and no request is made.
     */
    private void testWMS()
    {
        if ( mWMSProvider != null )
        {
            mWMSProvider.generateLayersString();

            if ( mWMSProvider.isCorrectlySet() )
            {
                mWMSSettingsTester = new WMSSettingsTester();
                mWMSSettingsTester.execute();
            }
            else
                Dialog.showOkDialog(this, R.string.dialog_wms_test_no_image_format_or_layers);
        }
    }

    /**
     * Makes this provider the selected one, flags the manager screen and the map for reload, and
     * navigates up to MainActivity. It applies the same correctness check as testWMS first.
     */
    private void useWMS()
    {
        if ( mWMSProvider != null )
        {
            mWMSProvider.generateLayersString();

            if ( mWMSProvider.isCorrectlySet() )
            {
                AppSettings.getInstance().mWMSProviderId = mWMSProvider.mId;

                AppState.getInstance().mWMSManagerActivity.mProviderChanged = true;
                AppState.getInstance().mMainActivity.mReloadWMSMap = true;

                NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class));
            }
            else
                Dialog.showOkDialog(this, R.string.dialog_wms_use_no_image_format_or_layers);
        }
    }

    @Override
    public void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(newBase);

        // Applies the app's language setting to this activity after the base context is attached,
        // so resources resolve in the chosen language.
        MainApplication.setLanguage(this, newBase);
    }

    /**
     * Recursively flattens the layer tree into one vertical list inside parentLayout. Each layer
     * becomes a checkbox indented by its depth and followed by a one-pixel divider, and its
     * children come directly below it. The returned list holds this level's checkboxes and all
     * their descendants in display order.
     */
    public ArrayList<CheckBox> createLayersLayouts(LinearLayout parentLayout, final CheckBox parentCheckBox, final ArrayList<WMSProvider.Layer> layers, int depth)
    {
        ArrayList<CheckBox> checkBoxes = new ArrayList<>();

        for ( int i = 0; i < layers.size(); i++ )
        {
            final WMSProvider.Layer layer = layers.get(i);

            // Create and configure checkbox with its listener
            final AppCompatCheckBox checkBox = new AppCompatCheckBox(this);
            // The text size is 14, interpreted in scaled pixels by TextView.setTextSize(float).
            checkBox.setTextSize(14);
            checkBox.setText(layer.mTitle);

            // Layers that have children are drawn in bold.
            if ( layer.mLayersList.size() > 0 )
                checkBox.setTypeface(Typeface.DEFAULT_BOLD);

            // Tag is true unless the change comes from a child checkbox's listener
            checkBox.setTag(true);

            // A long press shows the layer's description, but only when the description is
            // non-empty.
            if ( ! layer.mDescription.equals("") )
            {
                checkBox.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View view)
                    {
                        Dialog.showOkDialog(WMSProviderActivity.this, getString(R.string.wms_provider_service_description), layer.mDescription);
                        return true;
                    }
                });
            }

            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The left margin is 15 pixels per tree level; for example, depth 2 gives a
            // margin of 30.
            linearLayoutParams.leftMargin = depth*15;

            // The checkbox is added before its children, which keeps the returned list in display
            // order.
            checkBoxes.add(checkBox);

            parentLayout.addView(checkBox, linearLayoutParams);

            // Create and add divider for checkboxes
            ImageView divider = new ImageView(this);
            divider.setBackgroundColor(AppSettings.getInstance().getColor(R.attr.wms_layers_checkbox_divider));
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            parentLayout.addView(divider, dividerParams);

            // Create children layers
            ArrayList<CheckBox> childrenCheckBoxes = new ArrayList<>();
            if ( layer.mLayersList.size() > 0 )
            {
                // Recurses with this checkbox as the parent at depth + 1. The returned list holds
                // all descendants, not just direct children, so a toggle here reaches the whole
                // subtree.
                childrenCheckBoxes = createLayersLayouts(parentLayout, checkBox, layer.mLayersList, depth+1);
                checkBoxes.addAll(childrenCheckBoxes);
            }

            // An effectively final copy is made for use inside the anonymous listener.
            final ArrayList<CheckBox> finalChildrenCheckBoxes = childrenCheckBoxes;
            // The listener is attached only after the children exist, so the initial setChecked at
            // the end of the loop can reach them. A layer that starts checked fires this listener
            // with tag true and checks every descendant. While the children were being built,
            // their own initial setChecked calls changed this checkbox before its listener
            // existed.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // If this map is selected, reload it
                    if ( AppSettings.getInstance().mWMSProviderId == mWMSProvider.mId )
                    {
                        AppState.getInstance().mWMSManagerActivity.mProviderChanged = true;
                        AppState.getInstance().mMainActivity.mReloadWMSMap = true;
                    }

                    // Writes the state into the layer model. The sibling scan below reads these
                    // mChecked values rather than the views.
                    layer.mChecked = isChecked;

                    // If this checkbox is triggered by user, set all children checkboxes
                    if ( buttonView.getTag() == Boolean.TRUE )
                    {
                        // The tag test above uses ==, which works because setTag(true) autoboxes
                        // to the cached Boolean.TRUE. A user toggle pushes the value to every
                        // descendant, and each descendant's listener then runs with its own tag
                        // true.
                        for ( int i = 0; i < finalChildrenCheckBoxes.size(); i++ )
                            finalChildrenCheckBoxes.get(i).setChecked(isChecked);
                    }

                    // If parent exists, set its checkbox
                    if ( parentCheckBox != null )
                    {
                        // The parent is checked only when every layer at this level is checked.
                        // With children A and B both checked, unchecking A sets isChildChecked
                        // false and unchecks the parent; checking A again rechecks it.
                        boolean isChildChecked = true;

                        for ( int i = 0; i < layers.size(); i++ )
                        {
                            if ( ! layers.get(i).mChecked )
                            {
                                isChildChecked = false;
                                break;
                            }
                        }

                        // Set the false value into tag, to notify the parent's checkbox listener
                        parentCheckBox.setTag(false);

                        // While the tag is false, the parent's listener updates its own layer and
                        // its ancestors but does not push the value back down, so B stays checked.
                        // setChecked fires the listener only when the state actually changes.
                        if ( isChildChecked )
                            parentCheckBox.setChecked(true);
                        else
                            parentCheckBox.setChecked(false);

                        // Reset the true value into tag
                        parentCheckBox.setTag(true);
                    }
                }
            });

            // Set the initial state from the layer
            checkBox.setChecked(layer.mChecked);
        }

        // The recursive call uses this return value to gather all descendants for the parent's
        // listener.
        return checkBoxes;
    }

    @Override
    public void onBackPressed()
    {
        // Back goes to the manager screen rather than to whatever activity is below this one in
        // the stack.
        showWMSManagerActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView, so the inflated layout and the colours read
        // through AppSettings use it.
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));
        setContentView(R.layout.activity_wms_provider);

        mToolbarActionbar = findViewById(R.id.toolbarActionbar);
        setSupportActionBar(mToolbarActionbar);
        Util.refreshAppCompatActivityLabel(this);

        mLinearLayoutServiceInformationDescription = findViewById(R.id.linearLayoutServiceInformationDescription);
        mLinearLayoutContactInformationPerson = findViewById(R.id.linearLayoutContactInformationPerson);
        mLinearLayoutContactInformationOrganization = findViewById(R.id.linearLayoutContactInformationOrganization);
        mLinearLayoutContactInformationAddress = findViewById(R.id.linearLayoutContactInformationAddress);
        mLinearLayoutContactInformationZip = findViewById(R.id.linearLayoutContactInformationZip);
        mLinearLayoutContactInformationCity = findViewById(R.id.linearLayoutContactInformationCity);
        mLinearLayoutContactInformationState = findViewById(R.id.linearLayoutContactInformationState);
        mLinearLayoutContactInformationCountry = findViewById(R.id.linearLayoutContactInformationCountry);
        mLinearLayoutContactInformationPhone = findViewById(R.id.linearLayoutContactInformationPhone);
        mLinearLayoutContactInformationEmail = findViewById(R.id.linearLayoutContactInformationEmail);
        mLinearLayoutLimitsInformationAccessConstraints = findViewById(R.id.linearLayoutLimitsInformationAccessConstraints);
        mLinearLayoutLimitsInformationFees = findViewById(R.id.linearLayoutLimitsInformationFees);
        mLinearLayoutContactInformationSection = findViewById(R.id.linearLayoutContactInformationSection);
        mLinearLayoutLimitsInformationSection = findViewById(R.id.linearLayoutLimitsInformationSection);


        mTextViewServiceInformationTitleValue = findViewById(R.id.textViewServiceInformationTitleValue);
        mTextViewServiceInformationNameValue = findViewById(R.id.textViewServiceInformationNameValue);
        mWebViewServiceInformationDescriptionValue = findViewById(R.id.webViewServiceInformationDescriptionValue);
        mTextViewContactInformationPersonValue = findViewById(R.id.textViewContactInformationPersonValue);
        mTextViewContactInformationOrganizationValue = findViewById(R.id.textViewContactInformationOrganizationValue);
        mTextViewContactInformationAddressValue = findViewById(R.id.textViewContactInformationAddressValue);
        mTextViewContactInformationZipValue = findViewById(R.id.textViewContactInformationZipValue);
        mTextViewContactInformationCityValue = findViewById(R.id.textViewContactInformationCityValue);
        mTextViewContactInformationStateValue = findViewById(R.id.textViewContactInformationStateValue);
        mTextViewContactInformationCountryValue = findViewById(R.id.textViewContactInformationCountryValue);
        mTextViewContactInformationPhoneValue = findViewById(R.id.textViewContactInformationPhoneValue);
        mTextViewContactInformationEmailValue = findViewById(R.id.textViewContactInformationEmailValue);
        mWebViewLimitsInformationAccessConstraintsValue = findViewById(R.id.webViewLimitsInformationAccessConstraintsValue);
        mTextViewLimitsInformationFeesValue = findViewById(R.id.textViewLimitsInformationFeesValue);
        mEditTextConnectionSettingsUrl = findViewById(R.id.editTextConnectionSettingsUrl);
        mEditTextConnectionSettingsUsername = findViewById(R.id.editTextConnectionSettingsUsername);
        mEditViewConnectionSettingsPassword = findViewById(R.id.editViewConnectionSettingsPassword);
        mButtonConnectionSettingsRedownload = findViewById(R.id.buttonConnectionSettingsRefresh);
        mButtonConnectionSettingsTest = findViewById(R.id.buttonConnectionSettingsTest);
        mButtonConnectionSettingsUse = findViewById(R.id.buttonConnectionSettingsUse);
        mTextViewImageFormatSettingsImageFormat = findViewById(R.id.textViewImageFormatSettingsImageFormat);
        mTextViewImageFormatSettingsImageSize = findViewById(R.id.textViewImageFormatSettingsImageSize);
        mCheckBoxImageFormatSettingsImageTransparent = findViewById(R.id.checkBoxImageFormatSettingsImageTransparent);
        mLinearLayoutLayersSettingsContainer = findViewById(R.id.linearLayoutLayersSettingsContainer);

        // Defaults to -1. The provider is looked up only for a non-negative id.
        int wmsProviderId = getIntent().getIntExtra(EXTRA_WMS_PROVIDER_ID, -1);
        if ( wmsProviderId > -1 )
            mWMSProvider = AppSettings.getInstance().getWMSProviderById(wmsProviderId);

        // Setup up action bar for the back navigation
        if ( getSupportActionBar() != null )
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs after all views are bound, because it writes to every one of them.
        showWMSProvider();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.wms_provider, menu);

        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Cancellation requests interruption of the running task. The tester re-checks isCancelled
        // before showing any dialog.
        if ( mWMSProviderLoaderTask != null )
            mWMSProviderLoaderTask.cancel(true);

        if ( mWMSSettingsTester != null )
            mWMSSettingsTester.cancel(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // The menu items call the same methods as the on-screen buttons.
        if ( itemId == R.id.menu_refresh_wms_information )
        {
            redownloadWMSInformation();
            return true;
        }
        else if ( itemId == R.id.menu_test_this_wms )
        {
            testWMS();
            return true;
        }
        else if ( itemId == R.id.menu_use_this_wms )
        {
            useWMS();
            return true;
        }
        else if ( itemId == android.R.id.home )
        {
            // Up goes to the manager screen, matching back, instead of the default parent
            // navigation.
            showWMSManagerActivity();
            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Generate layers string to this map
        if ( mWMSProvider != null )
        {
            // Rebuilds the layer string so the saved provider reflects the current checkbox state.
            mWMSProvider.generateLayersString();

            // If map is not correctly set and it is selected, reset it
            if ( ! mWMSProvider.isCorrectlySet() && AppSettings.getInstance().mWMSProviderId == mWMSProvider.mId )
            {
                // A provider that is selected but not correctly set is deselected, and the manager
                // screen and map are told to refresh.
                AppSettings.getInstance().mWMSProviderId = -1;

                AppState.getInstance().mWMSManagerActivity.mProviderChanged = true;
                AppState.getInstance().mMainActivity.mReloadWMSMap = true;
            }
        }

        // State and settings are saved on every pause, which also covers leaving through useWMS or
        // back.
        AppState.getInstance().saveState();
        AppSettings.getInstance().saveSettings(null);

        mIsApplicationInForeground = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The window mode is reapplied on every resume.
        Util.setWindowMode(this);

        mIsApplicationInForeground = true;
    }

    /**
     * Background test that fetches one tile through a tile provider built from mWMSProvider. It
     * shows a progress dialog while running and an OK or not-OK dialog at the end.
     */
    public class WMSSettingsTester extends AsyncTask<Void, String, Void>
    {
        /**
         * Created in onPreExecute. It stays null when the activity was already finishing at that
         * point.
         */
        private ProgressDialog mProgressDialog = null;

        /**
         * The constructor is private; testWMS creates each instance.
         */
        private WMSSettingsTester()
        {
        }

        private void cancelProgressDialog()
        {
            try
            {
                // Touching the dialog of a finishing or destroyed activity is skipped. Any
                // exception from the cancel is swallowed.
                if ( isCancelled() || WMSProviderActivity.this.isFinishing() || WMSProviderActivity.this.isDestroyed() )
                    return;

                if ( mProgressDialog != null && mProgressDialog.isShowing() )
                    mProgressDialog.cancel();
            }
            catch (Exception e)
            {
                // Do nothing
            }
        }

        @Override
        public Void doInBackground(Void... voids)
        {
            boolean testOk = false;
            try
            {
                // Requests tile x 4, y 4 at zoom 3. The test passes only for a non-null tile other
                // than NO_TILE with positive width and height. Any exception counts as a failure.
                Tile tile = WMSTileProviderFactory.createWMSTileProvider(mWMSProvider).getTile(4,4,3);
                if ( tile != null && tile != TileProvider.NO_TILE && tile.width > 0 && tile.height > 0 )
                    testOk = true;
            }
            catch (Exception e)
            {
                // Do nothing
            }

            // The result dialog is posted to the UI thread from doInBackground, not shown in
            // onPostExecute. The runnable repeats the cancelled and finishing checks.
            final boolean finalTestOk = testOk;
            WMSProviderActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if ( isCancelled() || WMSProviderActivity.this.isFinishing() || WMSProviderActivity.this.isDestroyed() )
                            return;

                        if ( finalTestOk )
                            Dialog.showOkDialog(WMSProviderActivity.this, String.format(getString(R.string.dialog_wms_test_ok), getString(R.string.app_name)));
                        else
                            Dialog.showOkDialog(WMSProviderActivity.this, String.format(getString(R.string.dialog_wms_test_not_ok), getString(R.string.app_name)));
                    }
                    catch (Exception e)
                    {
                        // Do nothing
                    }
                }
            });

            return null;
        }

        @Override
        public void onCancelled(Void result)
        {
            // Called on the UI thread after a cancellation instead of onPostExecute.
            cancelProgressDialog();
        }

        @Override
        public void onPostExecute(Void result)
        {
            cancelProgressDialog();
        }

        @Override
        public void onPreExecute()
        {
            // Runs on the UI thread before the background work. It shows an indeterminate, "please
            // wait" progress dialog unless the activity is already going away.
            if ( isCancelled() || WMSProviderActivity.this.isFinishing() || WMSProviderActivity.this.isDestroyed() )
                return;

            mProgressDialog = ProgressDialog.show(WMSProviderActivity.this, getString(R.string.dialog_please_wait), getString(R.string.dialog_testing), true);
        }
    }
}
