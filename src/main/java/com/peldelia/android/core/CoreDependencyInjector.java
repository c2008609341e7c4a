/*
 * Holds one process-wide Dagger component for the core library, built from a CoreAndroidModule
 * around the given Context. getInstance returns null until createInstance has run. Only the first
 * createInstance builds the component, and later calls keep it and ignore their context.
 */
package com.peldelia.android.core;

import android.content.Context;

import com.peldelia.android.graphics.GraphicsModule;
import com.peldelia.android.graphics.MapInitializer;
import com.peldelia.android.graphics.MapView;
import com.peldelia.android.search.PeldeliaSearch;

import dagger.Component;

import javax.inject.Singleton;

public class CoreDependencyInjector {
  private CoreLibraryComponent component;
  private static CoreDependencyInjector instance;

  private CoreDependencyInjector(Context context) {
    this.component = DaggerCoreDependencyInjector_CoreLibraryComponent.builder()
        .coreAndroidModule(new CoreAndroidModule(context))
        .build();
  }

  public static void createInstance(Context context) {
    if (instance == null) {
      instance = new CoreDependencyInjector(context);
    }
  }

  public static CoreDependencyInjector getInstance() {
    return instance;
  }

  public CoreLibraryComponent component() {
    return component;
  }

  /**
   * GraphicsModule needs no builder call, because the generated builder creates a default one when
   * it is not set.
   */
  @Singleton @Component(modules = { CoreAndroidModule.class, GraphicsModule.class })
  public interface CoreLibraryComponent {
    void inject(MapView mapView);

    void inject(PeldeliaSearch peldeliaSearch);

    void inject(MapInitializer mapInitializer);
  }
}
