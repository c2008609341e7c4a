/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps SDK): the image of a
 * marker.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor
{
    final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap)
    {
        mBitmap = bitmap;
    }
}
