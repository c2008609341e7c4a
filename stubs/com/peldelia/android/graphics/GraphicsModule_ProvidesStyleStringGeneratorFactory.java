/*
 * Stand-in for com.peldelia.android.graphics.GraphicsModule_ProvidesStyleStringGeneratorFactory
 * (vector-map SDK, Dagger-generated).
 */
package com.peldelia.android.graphics;

import com.peldelia.android.graphics.internal.StyleStringGenerator;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

/**
 * A Dagger factory that gets the style-string generator from the module's provides method and
 * throws if that method returns null.
 */
@DaggerGenerated
@QualifierMetadata
@ScopeMetadata("javax.inject.Singleton")
public final class GraphicsModule_ProvidesStyleStringGeneratorFactory implements Factory<StyleStringGenerator> {
  private final GraphicsModule module;

  public GraphicsModule_ProvidesStyleStringGeneratorFactory(GraphicsModule module) {
    this.module = module;
  }

  @Override
  public StyleStringGenerator get() {
    return providesStyleStringGenerator(module);
  }

  public static GraphicsModule_ProvidesStyleStringGeneratorFactory create(GraphicsModule module) {
    return new GraphicsModule_ProvidesStyleStringGeneratorFactory(module);
  }

  public static StyleStringGenerator providesStyleStringGenerator(GraphicsModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.providesStyleStringGenerator());
  }
}
