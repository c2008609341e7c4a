/*
 * Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Maps SDK, a renderer that
 * needs the Google Play services app). An androidx Fragment that shows a plain view and hands the
 * stand-in GoogleMap of that view to getMapAsync.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment
{
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();
    private GoogleMap mMap;

    /**
     * The map keeps its markers, polylines and camera when the view is made anew.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = new View(inflater.getContext());

        if (mMap == null)
            mMap = new GoogleMap(view);
        else
            mMap.setView(view);

        for (OnMapReadyCallback callback : mPendingCallbacks)
            getMapAsync(callback);
        mPendingCallbacks.clear();

        return view;
    }

    /**
     * The callback runs on the main thread once the fragment's view exists.
     */
    public void getMapAsync(OnMapReadyCallback callback)
    {
        if (mMap == null)
            mPendingCallbacks.add(callback);
        else
            mHandler.post(() -> callback.onMapReady(mMap));
    }
}
