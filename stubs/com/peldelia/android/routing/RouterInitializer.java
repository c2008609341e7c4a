/*
 * Stand-in for com.peldelia.android.routing.RouterInitializer (vector-map SDK): sets up the router
 * for the SDK's routing server. There is no server to set up for; it is only provided through the
 * SDK's Dagger component.
 */
package com.peldelia.android.routing;

public class RouterInitializer
{
    public RouterInitializer()
    {
    }
}
