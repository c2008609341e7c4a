package com.velsarel.android.app.gpxviewer.wrapper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.util.Util;

/**
 * Base class to simplify Android runtime permission managing.
 * @see RequestPermissionsWrapper
 */
public class RequestPermissionsWrapperBase {

    /**
     * Request codes that map permission results back to their listeners. They must stay distinct.
     */
    protected static final int REQUEST_PERMISSIONS_ACCESS_FINE_LOCATION = 1;
    protected static final int REQUEST_PERMISSIONS_ACCESS_BACKGROUND_LOCATION = 2;
    protected static final int REQUEST_PERMISSIONS_READ_WRITE_EXTERNAL_STORAGE = 3;
    protected static final int REQUEST_PERMISSIONS_POST_NOTIFICATIONS = 4;

    /**
     * Shows a preset for the location permission dialog and then requests the said permission.
     * @param activity The Activity used.
     * @param requestPermissionCallback After closing the message and clicking OK requests the location permission.
     */
    private void showLocationPermissionDialog(final Activity activity, final SimpleCallback requestPermissionCallback) {
        // Both sizes are divided by the text scale. For example 65 at scaledDensity 2.0 gives 32.
        float scaledDensity = Util.getDisplayMetrics(activity).scaledDensity;
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a root but not attached (two-argument inflate attaches to the root), so
        // the layout may end up both in the activity and in the dialog.
        View layout = inflater.inflate(R.layout.dialog_webview, (ViewGroup) activity.findViewById(R.id.relativeLayout));
        WebView webview = layout.findViewById(R.id.webView);
        webview.setBackgroundColor(AppSettings.getInstance().getColor(R.attr.default_dialog_background));
        webview.clearCache(true);
        webview.clearHistory();

        // The base URL lets the HTML refer to drawables by relative name. The string resource is a
        // format taking a colour, then two ints.
        webview.loadDataWithBaseURL("file:///android_res/drawable/", String.format(activity.getString(R.string.dialog_location_permission_info), Util.color2rgb(AppSettings.getInstance().getColor(R.attr.default_text_primary)), (int) (65f / scaledDensity), (int) (30f / scaledDensity)), "text/html", "utf-8", null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setView(layout);
        builder.setTitle(activity.getString(R.string.dialog_important_information));
        builder.setPositiveButton(activity.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int button) {
                requestPermissionCallback.call();
            }
        });
        builder.show();
    }

    /**
     * A framework function that handles the ACCESS_BACKGROUND_LOCATION permission for Android 10 and newer.
     * @param activity The Activity used.
     * @param onPermissionGranted Executed when the requested permission is granted.
     * @param onPermissionDenied Executed when the requested permission is denied.
     * @param onPermissionAlreadyGranted Executed when the permission is already granted.
     */
    public void requestAccessBackgroundLocationPermission(final Activity activity, final RequestPermissionsWrapper.OnPermissionListener onPermissionGranted, final RequestPermissionsWrapper.OnPermissionListener onPermissionDenied, final RequestPermissionsWrapper.OnPermissionListener onPermissionAlreadyGranted) {
        // Below API 29 nothing is called, not even the already-granted listener.
        if (Build.VERSION.SDK_INT >= 29 /* Build.VERSION_CODES.Q */) {
            if (!RequestPermissionsWrapper.checkPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                // The explanation dialog comes first; the system request runs only after the user
                // taps OK. The cast requires this object to be a RequestPermissionsWrapper.
                showLocationPermissionDialog(activity, new SimpleCallback() { @Override public void call() { ((RequestPermissionsWrapper) RequestPermissionsWrapperBase.this).requestPermissionsWrapper(activity, new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_PERMISSIONS_ACCESS_BACKGROUND_LOCATION, onPermissionGranted, onPermissionDenied); }});
            } else {
                if (onPermissionAlreadyGranted != null) {
                    onPermissionAlreadyGranted.onPermission();
                }
            }
        }
    }

    /**
     * A framework function to handle ACCESS_FINE_LOCATION permission.
     * @param activity The Activity used.
     * @param onPermissionGranted Executed when the requested permission is granted.
     * @param onPermissionDenied Executed when the requested permission is denied.
     * @param onPermissionAlreadyGranted Executed when the permission is already granted.
     */
    public void requestAccessLocationPermission(final Activity activity, final RequestPermissionsWrapper.OnPermissionListener onPermissionGranted, final RequestPermissionsWrapper.OnPermissionListener onPermissionDenied, final RequestPermissionsWrapper.OnPermissionListener onPermissionAlreadyGranted) {
        if (!RequestPermissionsWrapper.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            showLocationPermissionDialog(activity, new SimpleCallback() { @Override public void call() { ((RequestPermissionsWrapper) RequestPermissionsWrapperBase.this).requestPermissionsWrapper(activity, new String[] {Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_PERMISSIONS_ACCESS_FINE_LOCATION, onPermissionGranted, onPermissionDenied); }});
        } else {
            if (onPermissionAlreadyGranted != null) {
                onPermissionAlreadyGranted.onPermission();
            }
        }
    }

    /**
     * A framework function to handle POST_NOTIFICATIONS permission for Android 13 and newer.
     * @param activity The Activity used.
     * @param onPermissionGranted Executed when the requested permission is granted.
     * @param onPermissionDenied Executed when the requested permission is denied.
     * @param onPermissionAlreadyGranted Executed when the permission is already granted.
     */
    public void requestPostNotificationsPermission(final Activity activity, final RequestPermissionsWrapper.OnPermissionListener onPermissionGranted, final RequestPermissionsWrapper.OnPermissionListener onPermissionDenied, final RequestPermissionsWrapper.OnPermissionListener onPermissionAlreadyGranted) {
        // Below API 33 no listener is called. Unlike the location requests, no explanation dialog
        // is shown first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!RequestPermissionsWrapper.checkPermission(activity, Manifest.permission.POST_NOTIFICATIONS)) {
                ((RequestPermissionsWrapper) this).requestPermissionsWrapper(activity, new String[] {Manifest.permission.POST_NOTIFICATIONS }, REQUEST_PERMISSIONS_POST_NOTIFICATIONS, onPermissionGranted, onPermissionDenied);
            } else {
                if (onPermissionAlreadyGranted != null) {
                    onPermissionAlreadyGranted.onPermission();
                }
            }
        }
    }

}
