/*
 * Stand-in for com.peldelia.android.graphics.MapView (vector-map SDK, a renderer). A plain layout:
 * an inner layout, whose padding is the part of the map covered by other views, holding the plain
 * TangramMapView. It gets its MapInitializer through the SDK's Dagger component.
 */
package com.peldelia.android.graphics;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.peldelia.android.core.CoreDependencyInjector;

import java.util.Locale;

import javax.inject.Inject;

public class MapView extends RelativeLayout
{
    @Inject
    MapInitializer mapInitializer;

    private final RelativeLayout mInnerLayout;
    private final TangramMapView mTangramMapView;

    public MapView(Context context)
    {
        super(context);

        CoreDependencyInjector.createInstance(context.getApplicationContext());
        CoreDependencyInjector.getInstance().component().inject(this);

        mInnerLayout = new RelativeLayout(context);
        addView(mInnerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mTangramMapView = new TangramMapView(context);
        mInnerLayout.addView(mTangramMapView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public View getInnerLayout()
    {
        return mInnerLayout;
    }

    public TangramMapView getTangramMapView()
    {
        return mTangramMapView;
    }

    public void getMapAsync(Locale locale, OnMapReadyCallback callback)
    {
        mapInitializer.init(this, locale, callback);
    }
}
