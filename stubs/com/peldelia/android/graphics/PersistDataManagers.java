/*
 * Stand-in for com.peldelia.android.graphics.PersistDataManagers (vector-map SDK): keeps map state
 * and data between runs when the map is asked to. The app asks for none, so the stand-in keeps
 * nothing; it is only provided through the SDK's Dagger component.
 */
package com.peldelia.android.graphics;

public class PersistDataManagers
{
    public PersistDataManagers()
    {
    }
}
