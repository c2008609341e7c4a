/*
 * Stand-in for com.peldelia.android.search.PeldeliaSearch (vector-map SDK): the client of its search
 * server. The app searches through Pelias, so this holds only what the SDK's Dagger component gives
 * it.
 */
package com.peldelia.android.search;

import android.content.Context;

import com.peldelia.android.core.CoreDependencyInjector;

import javax.inject.Inject;

public class PeldeliaSearch
{
    @Inject
    SearchInitializer searchInitializer;

    public PeldeliaSearch(Context context)
    {
        CoreDependencyInjector.createInstance(context.getApplicationContext());
        CoreDependencyInjector.getInstance().component().inject(this);
    }
}
