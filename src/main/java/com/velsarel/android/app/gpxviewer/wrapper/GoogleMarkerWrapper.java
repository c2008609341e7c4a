/*
 * Adapts a Google Maps Marker to MarkerWrapper, forwarding nearly every getter and setter straight
 * to the wrapped marker. The anchor is the exception: it is kept in two fields as well as applied
 * to the marker, and getAnchorU/getAnchorV answer from those fields, so they only reflect anchors
 * set through this wrapper.
 */
package com.velsarel.android.app.gpxviewer.wrapper;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Google Maps API implementation for wrapping MarkerOptionsWrapper and Marker classes, please check corresponding API reference
 * for descriptions of the methods.
 */
public class GoogleMarkerWrapper extends MarkerWrapper {
    private Marker mMarker;
    /**
     * The defaults put the icon's bottom centre (half the width across, the full height down) on
     * the marker position.
     */
    private float mAnchorU = 0.5f, mAnchorV = 1.0f;

    /**
     * Here the cached anchor keeps its 0.5/1.0 defaults and the marker is not touched, so
     * getAnchorU/getAnchorV match the marker only if it was created with that anchor.
     */
    public GoogleMarkerWrapper(Marker marker) {
        mMarker = marker;
    }

    public GoogleMarkerWrapper(Marker marker, MarkerOptionsWrapper markerOptionsWrapper) {
        mMarker = marker;

        // Going through setAnchor both caches the options' anchor and applies it, keeping the
        // cache and the marker in step.
        setAnchor(markerOptionsWrapper.getAnchorU(), markerOptionsWrapper.getAnchorV());
    }

    @Override
    public float getAlpha() {
        return mMarker.getAlpha();
    }

    @Override
    public float getAnchorU() {
        return mAnchorU;
    }

    @Override
    public float getAnchorV() {
        return mAnchorV;
    }

    @Override
    public boolean getFlat() {
        return mMarker.isFlat();
    }

    @Override
    public boolean getInfoWindowShown() {
        return mMarker.isInfoWindowShown();
    }

    /**
     * Exposes the underlying Google marker for code that needs the library type rather than the
     * wrapper.
     */
    public Marker getMarker() {
        return mMarker;
    }

    @Override
    public LatLng getPosition() {
        return mMarker.getPosition();
    }

    @Override
    public float getRotation() {
        return mMarker.getRotation();
    }

    @Override
    public String getSnippet() {
        return mMarker.getSnippet();
    }

    @Override
    public String getTitle() {
        return mMarker.getTitle();
    }

    @Override
    public boolean getVisibility() {
        return mMarker.isVisible();
    }

    @Override
    public float getZIndex() {
        return mMarker.getZIndex();
    }

    @Override
    public void hideInfoWindow() {
        mMarker.hideInfoWindow();
    }

    @Override
    public void setAlpha(float alpha) {
        mMarker.setAlpha(alpha);
    }

    @Override
    public void setAnchor(float anchorU, float anchorV) {
        mAnchorU = anchorU;
        mAnchorV = anchorV;

        mMarker.setAnchor(anchorU, anchorV);
    }

    @Override
    public void setFlat(boolean flat) {
        mMarker.setFlat(flat);
    }

    @Override
    public void setIcon(Bitmap icon) {
        // A null icon leaves the current icon unchanged.
        if (icon != null) {
            // If the conversion or setIcon throws, the marker keeps its previous icon and the
            // caller is not told.
            try {
                mMarker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
            } catch (Exception ex) {
                // failures while setting the icon are ignored
            }
        }
    }

    @Override
    public void setPosition(LatLng latLng) {
        mMarker.setPosition(latLng);
    }

    @Override
    public void setRotation(float rotation) {
        mMarker.setRotation(rotation);
    }

    @Override
    public void setSnippet(String snippet) {
        mMarker.setSnippet(snippet);
    }

    @Override
    public void setTitle(String title) {
        mMarker.setTitle(title);
    }

    @Override
    public void setVisibility(boolean visibility) {
        mMarker.setVisible(visibility);
    }

    @Override
    public void setZIndex(float zIndex) {
        mMarker.setZIndex(zIndex);
    }

    @Override
    public void showInfoWindow() {
        mMarker.showInfoWindow();
    }
}
