package com.velsarel.android.app.gpxviewer.wrapper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.HashMap;

/**
 * A class to simplify Android runtime permission managing.
 */
public class RequestPermissionsWrapper extends RequestPermissionsWrapperBase {

    public interface OnPermissionListener
    {
        void onPermission();
    }

    /**
     * Listeners keyed by request code. A new request with the same code replaces the earlier
     * listener.
     */
    protected HashMap<Integer, OnPermissionListener> mOnPermissionGrantedListeners = new HashMap<Integer, OnPermissionListener>();
    protected HashMap<Integer, OnPermissionListener> mOnPermissionDeniedListeners = new HashMap<Integer, OnPermissionListener>();

    /**
     * Checks if the permission is already granted.
     * @param context The Context used.
     * @param permission The required Android permission e.g. Manifest.permission.ACCESS_FINE_LOCATION.
     * @return True if granted.
     */
    public static boolean checkPermission(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Checks if the permission is already granted.
     * @param fragment The Fragment used.
     * @param permission The required Android permission e.g. Manifest.permission.ACCESS_FINE_LOCATION.
     * @return True if granted.
     */
    public static boolean checkPermission(Fragment fragment, String permission) {
        if (ContextCompat.checkSelfPermission(fragment.getActivity(), permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Must be forwarded from the host's own result callback. An empty grantResults (request
     * cancelled) counts as denied.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean allPermissionsGranted = grantResults.length > 0;

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = false;

                break;
            }
        }

        if (allPermissionsGranted) {
            if (mOnPermissionGrantedListeners.containsKey(requestCode)) {
                mOnPermissionGrantedListeners.get(requestCode).onPermission();
            }
        } else {
            if (mOnPermissionDeniedListeners.containsKey(requestCode)) {
                mOnPermissionDeniedListeners.get(requestCode).onPermission();
            }
        }

        // Listeners are one-shot. Both are removed whatever the outcome, so a later result with
        // the same code finds none.
        mOnPermissionGrantedListeners.remove(requestCode);
        mOnPermissionDeniedListeners.remove(requestCode);
    }

    /**
     * An intermediate function to properly assign the listeners to their permissions
     * @param requestCode The code of the request, determined from the request* functions
     * @param onPermissionGranted Executed when the requested permission is granted
     * @param onPermissionDenied Executed when the requested permission is denied
     */
    public void requestPermissionsWrapper(int requestCode, final OnPermissionListener onPermissionGranted, final OnPermissionListener onPermissionDenied) {
        // A null listener is skipped, so any listener left from an earlier request with this code
        // stays in place.
        if (onPermissionGranted != null) {
            mOnPermissionGrantedListeners.put(requestCode, onPermissionGranted);
        }

        if (onPermissionDenied != null) {
            mOnPermissionDeniedListeners.put(requestCode, onPermissionDenied);
        }
    }

    public void requestPermissionsWrapper(Activity activity, String[] permissions, int requestCode, final OnPermissionListener onPermissionGranted, final OnPermissionListener onPermissionDenied) {
        // Listeners are stored before the request is sent, so they are ready when the result comes
        // back.
        requestPermissionsWrapper(requestCode, onPermissionGranted, onPermissionDenied);

        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public void requestPermissionsWrapper(Fragment fragment, String[] permissions, int requestCode, final OnPermissionListener onPermissionGranted, final OnPermissionListener onPermissionDenied) {
        requestPermissionsWrapper(requestCode, onPermissionGranted, onPermissionDenied);

        fragment.requestPermissions(permissions, requestCode);
    }

    /**
     * A framework function to handle READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE permissions.
     * @param activity The Activity used.
     * @param onPermissionGranted Executed when the requested permission is granted
     * @param onPermissionDenied Executed when the requested permission is denied
     * @param onPermissionAlreadyGranted Executed when the permission is already granted
     */
    public void requestReadWriteStoragePermission(Activity activity, final OnPermissionListener onPermissionGranted, final OnPermissionListener onPermissionDenied, final OnPermissionListener onPermissionAlreadyGranted) {
        // Both storage permissions are needed. If either one is missing, both are requested again
        // together.
        if (checkPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) && checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (onPermissionAlreadyGranted != null) {
                onPermissionAlreadyGranted.onPermission();
            }
        } else {
            requestPermissionsWrapper(activity, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS_READ_WRITE_EXTERNAL_STORAGE, onPermissionGranted, onPermissionDenied);
        }
    }

    public void requestReadWriteStoragePermission(Fragment fragment, final OnPermissionListener onPermissionGranted, final OnPermissionListener onPermissionDenied, final OnPermissionListener onPermissionAlreadyGranted) {
        if (checkPermission(fragment, Manifest.permission.READ_EXTERNAL_STORAGE) && checkPermission(fragment, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (onPermissionAlreadyGranted != null) {
                onPermissionAlreadyGranted.onPermission();
            }
        } else {
            requestPermissionsWrapper(fragment, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS_READ_WRITE_EXTERNAL_STORAGE, onPermissionGranted, onPermissionDenied);
        }
    }

}
