/*
 * Stand-in for com.peldelia.android.routing.PeldeliaRouter (vector-map SDK): the client of its
 * routing server. The app asks for no routes, so this holds only what the SDK's Dagger component
 * gives it.
 */
package com.peldelia.android.routing;

import android.content.Context;

import com.peldelia.android.core.DependencyInjector;

import javax.inject.Inject;

public class PeldeliaRouter
{
    @Inject
    RouterInitializer routerInitializer;

    public PeldeliaRouter(Context context)
    {
        DependencyInjector.createInstance(context.getApplicationContext());
        DependencyInjector.getInstance().component().inject(this);
    }
}
