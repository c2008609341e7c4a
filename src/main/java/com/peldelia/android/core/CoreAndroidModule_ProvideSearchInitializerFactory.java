/*
 * Produces a SearchInitializer by taking a Context from contextProvider and passing it to the
 * module's provideSearchInitializer. In the core component that provider is the memoized
 * application-context provider, so every initializer made through it sees the same Context.
 */
package com.peldelia.android.core;

import android.content.Context;

import com.peldelia.android.search.SearchInitializer;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata("javax.inject.Singleton")
public final class CoreAndroidModule_ProvideSearchInitializerFactory
    implements Factory<SearchInitializer> {
  private final CoreAndroidModule module;

  /**
   * Resolved lazily in get(), so creating the factory does not yet require a Context.
   */
  private final Provider<Context> contextProvider;

  public CoreAndroidModule_ProvideSearchInitializerFactory(
      CoreAndroidModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public SearchInitializer get() {
    return provideSearchInitializer(module, contextProvider.get());
  }

  public static CoreAndroidModule_ProvideSearchInitializerFactory create(
      CoreAndroidModule module, Provider<Context> contextProvider) {
    return new CoreAndroidModule_ProvideSearchInitializerFactory(module, contextProvider);
  }

  public static SearchInitializer provideSearchInitializer(
      CoreAndroidModule instance, Context context) {
    // A null initializer from the module is rejected here with NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.provideSearchInitializer(context));
  }
}
