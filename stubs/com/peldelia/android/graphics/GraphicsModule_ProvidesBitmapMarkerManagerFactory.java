/*
 * Stand-in for com.peldelia.android.graphics.GraphicsModule_ProvidesBitmapMarkerManagerFactory
 * (vector-map SDK, Dagger-generated).
 */
package com.peldelia.android.graphics;

import com.peldelia.android.graphics.internal.StyleStringGenerator;
import com.peldelia.android.graphics.model.BitmapMarkerFactory;
import com.peldelia.android.graphics.model.BitmapMarkerManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

/**
 * A Dagger factory whose get fetches the marker factory and the style-string generator from their
 * providers. It then passes both to the module's provides method and throws if that method returns
 * null.
 */
@DaggerGenerated
@QualifierMetadata
@ScopeMetadata("javax.inject.Singleton")
public final class GraphicsModule_ProvidesBitmapMarkerManagerFactory implements Factory<BitmapMarkerManager> {
  private final GraphicsModule module;

  private final Provider<BitmapMarkerFactory> bitmapMarkerFactoryProvider;

  private final Provider<StyleStringGenerator> styleStringGeneratorProvider;

  public GraphicsModule_ProvidesBitmapMarkerManagerFactory(GraphicsModule module,
      Provider<BitmapMarkerFactory> bitmapMarkerFactoryProvider,
      Provider<StyleStringGenerator> styleStringGeneratorProvider) {
    this.module = module;
    this.bitmapMarkerFactoryProvider = bitmapMarkerFactoryProvider;
    this.styleStringGeneratorProvider = styleStringGeneratorProvider;
  }

  @Override
  public BitmapMarkerManager get() {
    return providesBitmapMarkerManager(module, bitmapMarkerFactoryProvider.get(), styleStringGeneratorProvider.get());
  }

  public static GraphicsModule_ProvidesBitmapMarkerManagerFactory create(GraphicsModule module,
      Provider<BitmapMarkerFactory> bitmapMarkerFactoryProvider,
      Provider<StyleStringGenerator> styleStringGeneratorProvider) {
    return new GraphicsModule_ProvidesBitmapMarkerManagerFactory(module, bitmapMarkerFactoryProvider, styleStringGeneratorProvider);
  }

  public static BitmapMarkerManager providesBitmapMarkerManager(GraphicsModule instance,
      BitmapMarkerFactory bitmapMarkerFactory, StyleStringGenerator styleStringGenerator) {
    return Preconditions.checkNotNullFromProvides(instance.providesBitmapMarkerManager(bitmapMarkerFactory, styleStringGenerator));
  }
}
