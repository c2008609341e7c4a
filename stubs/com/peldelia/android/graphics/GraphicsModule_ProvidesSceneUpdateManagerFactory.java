/*
 * Stand-in for com.peldelia.android.graphics.GraphicsModule_ProvidesSceneUpdateManagerFactory
 * (vector-map SDK, Dagger-generated).
 */
package com.peldelia.android.graphics;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

/**
 * A Dagger factory that gets the scene-update manager from the module's provides method, throwing
 * on null.
 */
@DaggerGenerated
@QualifierMetadata
@ScopeMetadata("javax.inject.Singleton")
public final class GraphicsModule_ProvidesSceneUpdateManagerFactory implements Factory<SceneUpdateManager> {
  private final GraphicsModule module;

  public GraphicsModule_ProvidesSceneUpdateManagerFactory(GraphicsModule module) {
    this.module = module;
  }

  @Override
  public SceneUpdateManager get() {
    return providesSceneUpdateManager(module);
  }

  public static GraphicsModule_ProvidesSceneUpdateManagerFactory create(GraphicsModule module) {
    return new GraphicsModule_ProvidesSceneUpdateManagerFactory(module);
  }

  public static SceneUpdateManager providesSceneUpdateManager(GraphicsModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.providesSceneUpdateManager());
  }
}
