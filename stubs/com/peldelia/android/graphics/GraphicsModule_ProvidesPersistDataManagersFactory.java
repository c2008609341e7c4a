/*
 * Stand-in for com.peldelia.android.graphics.GraphicsModule_ProvidesPersistDataManagersFactory
 * (vector-map SDK, Dagger-generated).
 */
package com.peldelia.android.graphics;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

/**
 * A Dagger factory that gets the persisted-data managers from the module's provides method,
 * throwing on null.
 */
@DaggerGenerated
@QualifierMetadata
@ScopeMetadata("javax.inject.Singleton")
public final class GraphicsModule_ProvidesPersistDataManagersFactory implements Factory<PersistDataManagers> {
  private final GraphicsModule module;

  public GraphicsModule_ProvidesPersistDataManagersFactory(GraphicsModule module) {
    this.module = module;
  }

  @Override
  public PersistDataManagers get() {
    return providesPersistDataManagers(module);
  }

  public static GraphicsModule_ProvidesPersistDataManagersFactory create(GraphicsModule module) {
    return new GraphicsModule_ProvidesPersistDataManagersFactory(module);
  }

  public static PersistDataManagers providesPersistDataManagers(GraphicsModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.providesPersistDataManagers());
  }
}
