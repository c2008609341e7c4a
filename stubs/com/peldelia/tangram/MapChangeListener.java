/*
 * Stand-in for com.peldelia.tangram.MapChangeListener (Tangram map renderer of the vector-map SDK):
 * told when the camera changes.
 */
package com.peldelia.tangram;

public interface MapChangeListener
{
    void onViewComplete();

    void onRegionWillChange(boolean animated);

    void onRegionIsChanging();

    void onRegionDidChange(boolean animated);
}
