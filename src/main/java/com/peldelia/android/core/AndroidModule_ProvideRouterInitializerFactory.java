/*
 * Builds a RouterInitializer from an AndroidModule and a Context taken from another provider. On
 * each get() the context is fetched from contextProvider, and the module is then asked for an
 * initializer. Whether callers share one initializer depends on the component wrapping this
 * factory, not on the factory.
 */
package com.peldelia.android.core;

import android.content.Context;

import com.peldelia.android.routing.RouterInitializer;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata("javax.inject.Singleton")
public final class AndroidModule_ProvideRouterInitializerFactory
    implements Factory<RouterInitializer> {
  private final AndroidModule module;

  /**
   * Held as a Provider so the Context is resolved only when get() runs, not when the graph is
   * wired.
   */
  private final Provider<Context> contextProvider;

  public AndroidModule_ProvideRouterInitializerFactory(
      AndroidModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public RouterInitializer get() {
    return provideRouterInitializer(module, contextProvider.get());
  }

  public static AndroidModule_ProvideRouterInitializerFactory create(
      AndroidModule module, Provider<Context> contextProvider) {
    return new AndroidModule_ProvideRouterInitializerFactory(module, contextProvider);
  }

  public static RouterInitializer provideRouterInitializer(AndroidModule instance, Context context) {
    // The module's result is null-checked, so a null initializer fails here with
    // NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.provideRouterInitializer(context));
  }
}
