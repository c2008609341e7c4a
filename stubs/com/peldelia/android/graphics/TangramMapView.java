/*
 * Stand-in for com.peldelia.android.graphics.TangramMapView (vector-map SDK): the view the map is
 * rendered in. Here a plain view, as the stand-in renders nothing.
 */
package com.peldelia.android.graphics;

import android.content.Context;
import android.widget.FrameLayout;

public class TangramMapView extends FrameLayout
{
    public TangramMapView(Context context)
    {
        super(context);
    }

    /**
     * It holds no tiles or textures to free.
     */
    public void onLowMemory()
    {
    }
}
