/*
 * Defines the marker operations that every map back end implements. It also adds one shared rule,
 * canShowInfoWindow, which is built only on the abstract title and snippet getters.
 */
package com.velsarel.android.app.gpxviewer.wrapper;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.util.Text;

public abstract class MarkerWrapper
{
    /**
     * Returns true when the title, after Text.removeBeginningNumberFromTitle, is non-null and
     * non-empty, or when the snippet is. Example: a null title with a non-empty snippet gives
     * true; null or empty values for both give false.
     */
    public boolean canShowInfoWindow()
    {
        String title = Text.removeBeginningNumberFromTitle(getTitle());

        return (title != null && !title.equals("")) || (getSnippet() != null && !getSnippet().equals(""));
    }

    public abstract float getAlpha();

    public abstract LatLng getPosition();

    public abstract String getTitle();

    public abstract String getSnippet();

    public abstract float getZIndex();

    public abstract boolean getVisibility();

    public abstract float getAnchorU();

    public abstract float getAnchorV();

    public abstract float getRotation();

    public abstract boolean getFlat();

    public abstract boolean getInfoWindowShown();


    public abstract void showInfoWindow();

    public abstract void hideInfoWindow();


    public abstract void setAlpha(float alpha);

    public abstract void setPosition(LatLng latLng);

    public abstract void setTitle(String title);

    public abstract void setSnippet(String snippet);

    public abstract void setZIndex(float zIndex);

    public abstract void setVisibility(boolean visibility);

    public abstract void setAnchor(float anchorU, float anchorV);

    public abstract void setRotation(float rotation);

    public abstract void setFlat(boolean flat);

    public abstract void setIcon(Bitmap bitmap);
}
