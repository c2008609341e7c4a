/*
 * Stand-in for com.peldelia.android.graphics.MapFragment (vector-map SDK, a renderer): an androidx
 * Fragment showing a stand-in MapView.
 */
package com.peldelia.android.graphics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapFragment extends Fragment
{
    private final List<Runnable> mPendingRequests = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return new MapView(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        for (Runnable request : mPendingRequests)
            request.run();
        mPendingRequests.clear();
    }

    @Override
    public MapView getView()
    {
        return (MapView) super.getView();
    }

    /**
     * The callback runs on the main thread once the fragment's view and its map exist.
     */
    public void getMapAsync(Locale locale, OnMapReadyCallback callback)
    {
        if (getView() != null)
            getView().getMapAsync(locale, callback);
        else
            mPendingRequests.add(() -> getView().getMapAsync(locale, callback));
    }
}
