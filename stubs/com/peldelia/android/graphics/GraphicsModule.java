/*
 * Stand-in for com.peldelia.android.graphics.GraphicsModule (vector-map SDK): the Dagger module of
 * the map's parts.
 */
package com.peldelia.android.graphics;

import com.peldelia.android.graphics.internal.StyleStringGenerator;
import com.peldelia.android.graphics.model.BitmapMarkerFactory;
import com.peldelia.android.graphics.model.BitmapMarkerManager;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

/**
 * A Dagger module that gives one shared instance of each map part. The marker manager is built
 * from the marker factory and style-string generator that Dagger passes in.
 */
@Module
public class GraphicsModule
{
    public GraphicsModule()
    {
    }

    @Provides @Singleton
    public PersistDataManagers providesPersistDataManagers()
    {
        return new PersistDataManagers();
    }

    @Provides @Singleton
    SceneUpdateManager providesSceneUpdateManager()
    {
        return new SceneUpdateManager();
    }

    @Provides @Singleton
    public BitmapMarkerFactory providesBitmapMarkerFactory()
    {
        return new BitmapMarkerFactory();
    }

    @Provides @Singleton
    public StyleStringGenerator providesStyleStringGenerator()
    {
        return new StyleStringGenerator();
    }

    @Provides @Singleton
    public BitmapMarkerManager providesBitmapMarkerManager(BitmapMarkerFactory bitmapMarkerFactory,
                                                           StyleStringGenerator styleStringGenerator)
    {
        return new BitmapMarkerManager(bitmapMarkerFactory, styleStringGenerator);
    }

    @Provides @Singleton
    ImportYamlGenerator providesImportYamlGenerator()
    {
        return new ImportYamlGenerator();
    }
}
