/*
 * Stand-in for com.peldelia.android.core.CoreAndroidModule (vector-map SDK): the Dagger module of
 * the application context, its resources and the search initializer.
 */
package com.peldelia.android.core;

import android.content.Context;
import android.content.res.Resources;

import com.peldelia.android.search.SearchInitializer;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

@Module
public class CoreAndroidModule
{
    private final Context mContext;

    public CoreAndroidModule(Context context)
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
    public SearchInitializer provideSearchInitializer(Context context)
    {
        return new SearchInitializer();
    }
}
