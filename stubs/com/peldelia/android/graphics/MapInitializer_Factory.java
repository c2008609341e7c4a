/*
 * Stand-in for com.peldelia.android.graphics.MapInitializer_Factory (vector-map SDK,
 * Dagger-generated). The scene-update manager and import-YAML generator are not public, so
 * newInstance takes them as Object, as Dagger writes it.
 */
package com.peldelia.android.graphics;

import android.content.Context;

import com.peldelia.android.graphics.model.BitmapMarkerManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

/**
 * A Dagger factory with no scope, so each get makes a new MapInitializer from the five values its
 * providers return at that moment. newInstance casts its two Object arguments back, so a value of
 * the wrong type fails there with a ClassCastException.
 */
@DaggerGenerated
@QualifierMetadata
@ScopeMetadata
public final class MapInitializer_Factory implements Factory<MapInitializer> {
  private final Provider<Context> contextProvider;

  private final Provider<PersistDataManagers> persistDataManagersProvider;

  private final Provider<SceneUpdateManager> sceneUpdateManagerProvider;

  private final Provider<BitmapMarkerManager> bitmapMarkerManagerProvider;

  private final Provider<ImportYamlGenerator> importYamlGeneratorProvider;

  public MapInitializer_Factory(Provider<Context> contextProvider,
      Provider<PersistDataManagers> persistDataManagersProvider,
      Provider<SceneUpdateManager> sceneUpdateManagerProvider,
      Provider<BitmapMarkerManager> bitmapMarkerManagerProvider,
      Provider<ImportYamlGenerator> importYamlGeneratorProvider) {
    this.contextProvider = contextProvider;
    this.persistDataManagersProvider = persistDataManagersProvider;
    this.sceneUpdateManagerProvider = sceneUpdateManagerProvider;
    this.bitmapMarkerManagerProvider = bitmapMarkerManagerProvider;
    this.importYamlGeneratorProvider = importYamlGeneratorProvider;
  }

  @Override
  public MapInitializer get() {
    return newInstance(contextProvider.get(), persistDataManagersProvider.get(), sceneUpdateManagerProvider.get(),
        bitmapMarkerManagerProvider.get(), importYamlGeneratorProvider.get());
  }

  public static MapInitializer_Factory create(Provider<Context> contextProvider,
      Provider<PersistDataManagers> persistDataManagersProvider,
      Provider<SceneUpdateManager> sceneUpdateManagerProvider,
      Provider<BitmapMarkerManager> bitmapMarkerManagerProvider,
      Provider<ImportYamlGenerator> importYamlGeneratorProvider) {
    return new MapInitializer_Factory(contextProvider, persistDataManagersProvider, sceneUpdateManagerProvider,
        bitmapMarkerManagerProvider, importYamlGeneratorProvider);
  }

  public static MapInitializer newInstance(Context context, PersistDataManagers persistDataManagers,
      Object sceneUpdateManager, BitmapMarkerManager bitmapMarkerManager, Object importYamlGenerator) {
    return new MapInitializer(context, persistDataManagers, (SceneUpdateManager) sceneUpdateManager,
        bitmapMarkerManager, (ImportYamlGenerator) importYamlGenerator);
  }
}
