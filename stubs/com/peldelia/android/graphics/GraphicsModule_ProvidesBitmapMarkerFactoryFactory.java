/*
 * Stand-in for com.peldelia.android.graphics.GraphicsModule_ProvidesBitmapMarkerFactoryFactory
 * (vector-map SDK, Dagger-generated).
 */
package com.peldelia.android.graphics;

import com.peldelia.android.graphics.model.BitmapMarkerFactory;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

/**
 * A Dagger factory that gets the marker factory from the module's provides method and throws if
 * that method returns null.
 */
@DaggerGenerated
@QualifierMetadata
@ScopeMetadata("javax.inject.Singleton")
public final class GraphicsModule_ProvidesBitmapMarkerFactoryFactory implements Factory<BitmapMarkerFactory> {
  private final GraphicsModule module;

  public GraphicsModule_ProvidesBitmapMarkerFactoryFactory(GraphicsModule module) {
    this.module = module;
  }

  @Override
  public BitmapMarkerFactory get() {
    return providesBitmapMarkerFactory(module);
  }

  public static GraphicsModule_ProvidesBitmapMarkerFactoryFactory create(GraphicsModule module) {
    return new GraphicsModule_ProvidesBitmapMarkerFactoryFactory(module);
  }

  public static BitmapMarkerFactory providesBitmapMarkerFactory(GraphicsModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.providesBitmapMarkerFactory());
  }
}
