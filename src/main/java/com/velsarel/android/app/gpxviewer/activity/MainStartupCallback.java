/*
 * First step of the startup chain: it positions the views, then updates the map type with
 * MainStartupMapTypeCallback as the continuation, which reaches the saved state and the previous
 * version code through this object's fields.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.os.Bundle;

import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;

class MainStartupCallback implements SimpleCallback {
    final MainActivity activity;
    final int previousAppVersionCode;
    final Bundle savedInstanceState;

    public MainStartupCallback(MainActivity activity, Bundle savedInstanceState, int previousAppVersionCode) {
        this.activity = activity;
        this.savedInstanceState = savedInstanceState;
        this.previousAppVersionCode = previousAppVersionCode;
    }

    @Override
    public void call() {
        activity.setViewsPositions();

        SimpleCallback onUpdateMapTypeCallback = new MainStartupMapTypeCallback(this);

        // Startup goes on only when updateMapType invokes the given callback.
        activity.updateMapType(true, true, true, onUpdateMapTypeCallback);
    }
}
