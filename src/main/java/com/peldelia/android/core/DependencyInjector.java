/*
 * Keeps one process-wide routing component, built on the first createInstance from an
 * AndroidModule around the given Context. Later createInstance calls leave it unchanged, and
 * getInstance returns null until the first call runs.
 */
package com.peldelia.android.core;

import android.content.Context;

import com.peldelia.android.routing.PeldeliaRouter;

import dagger.Component;

import javax.inject.Singleton;

public class DependencyInjector {
  private LibraryComponent component;
  private static DependencyInjector instance;

  private DependencyInjector(Context context) {
    this.component = DaggerDependencyInjector_LibraryComponent.builder()
        .androidModule(new AndroidModule(context))
        .build();
  }

  public static void createInstance(Context context) {
    if (instance == null) {
      instance = new DependencyInjector(context);
    }
  }

  public static DependencyInjector getInstance() {
    return instance;
  }

  public LibraryComponent component() {
    return component;
  }

  @Singleton @Component(modules = { AndroidModule.class, CommonModule.class })
  public interface LibraryComponent {
    void inject(PeldeliaRouter router);
  }
}
