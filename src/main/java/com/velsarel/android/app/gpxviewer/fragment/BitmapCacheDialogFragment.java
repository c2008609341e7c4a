/*
 * Serves as a base for dialog fragments that keep an in-memory LRU bitmap cache measured in
 * kilobytes, and holds argument keys and icon source codes for its subclasses.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.graphics.Bitmap;

import androidx.collection.LruCache;
import androidx.fragment.app.DialogFragment;

public class BitmapCacheDialogFragment extends DialogFragment
{
    public static final String ARG_WAYPOINT_INDEX = "ARG_WAYPOINT_INDEX";
    public static final String ARG_WAYPOINT_SET_ICON_OR_SYMBOL_ICON = "ARG_WAYPOINT_SET_ICON_OR_SYMBOL_ICON";
    public static final String ARG_WAYPOINT_SYMBOL_NAME = "ARG_WAYPOINT_SYMBOL_NAME";
    public static final String ARG_START_END_ICON_NAME = "ARG_START_END_ICON_NAME";

    public static final int CHOOSE_ICON_FROM_FILESYSTEM = 0;
    public static final int CHOOSE_ICON_FROM_LIBRARY_MARKER = 1;
    public static final int CHOOSE_ICON_FROM_LINKED_IMAGES = 2;

    protected LruCache<String, Bitmap> mBitmapCache;

    public BitmapCacheDialogFragment()
    {
        // Cache size in KB: an eighth of the available heap.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // For example, a 256 MB heap gives 262144 KB, so the cache holds up to 32768 KB.
        final int cacheSize = maxMemory / 8;

        mBitmapCache = new LruCache<String,Bitmap>(cacheSize)
        {
            @Override
            public int sizeOf(String key, Bitmap bitmap)
            {
                // Measured in kilobytes to match the cache size; integer division makes a bitmap
                // under 1 KB count as zero.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    public void addBitmapToBitmapCache(String key, Bitmap bitmap)
    {
        // The first bitmap stored for a key is kept and later ones are ignored.
        if (getBitmapFromBitmapCache(key) == null)
            mBitmapCache.put(key, bitmap);
    }

    public Bitmap getBitmapFromBitmapCache(String key)
    {
        return mBitmapCache.get(key);
    }

    public boolean isDialog()
    {
        // Checks whether the fragment's tag contains "DIALOG", and returns false when there is no
        // tag.
        return getTag() != null && getTag().contains("DIALOG");
    }
}
