/*
 * Stand-in for com.peldelia.android.graphics.MapView_MembersInjector (vector-map SDK,
 * Dagger-generated).
 */
package com.peldelia.android.graphics;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

/**
 * A Dagger injector that sets MapView's mapInitializer field to a value fetched from the provider
 * on each injection.
 */
@DaggerGenerated
@QualifierMetadata
public final class MapView_MembersInjector implements MembersInjector<MapView> {
  private final Provider<MapInitializer> mapInitializerProvider;

  public MapView_MembersInjector(Provider<MapInitializer> mapInitializerProvider) {
    this.mapInitializerProvider = mapInitializerProvider;
  }

  public static MembersInjector<MapView> create(Provider<MapInitializer> mapInitializerProvider) {
    return new MapView_MembersInjector(mapInitializerProvider);
  }

  @Override
  public void injectMembers(MapView instance) {
    injectMapInitializer(instance, mapInitializerProvider.get());
  }

  @InjectedFieldSignature("com.peldelia.android.graphics.MapView.mapInitializer")
  public static void injectMapInitializer(MapView instance, MapInitializer mapInitializer) {
    instance.mapInitializer = mapInitializer;
  }
}
