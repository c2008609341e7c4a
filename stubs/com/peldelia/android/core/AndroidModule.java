/*
 * Stand-in for com.peldelia.android.core.AndroidModule (vector-map SDK): the Dagger module of the
 * application context, its resources and the router initializer.
 */
package com.peldelia.android.core;

import android.content.Context;
import android.content.res.Resources;

import com.peldelia.android.routing.RouterInitializer;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

@Module
public class AndroidModule
{
    private final Context mContext;

    public AndroidModule(Context context)
    {
        mContext = context;
    }

    @Provides @Singleton
    public Context provideApplicationContext()
    {
        return mContext;
    }

    @Provides @Singleton
    public Resources provideResources()
    {
        return mContext.getResources();
    }

    @Provides @Singleton
    public RouterInitializer provideRouterInitializer(Context context)
    {
        return new RouterInitializer();
    }
}
