/*
 * Gives Dagger the application Context held by a CoreAndroidModule, calling the module each time
 * get() runs. The static provideApplicationContext makes the same call for code that has a module
 * but no factory.
 */
package com.peldelia.android.core;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata("javax.inject.Singleton")
public final class CoreAndroidModule_ProvideApplicationContextFactory
    implements Factory<Context> {
  private final CoreAndroidModule module;

  public CoreAndroidModule_ProvideApplicationContextFactory(CoreAndroidModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return provideApplicationContext(module);
  }

  public static CoreAndroidModule_ProvideApplicationContextFactory create(CoreAndroidModule module) {
    return new CoreAndroidModule_ProvideApplicationContextFactory(module);
  }

  public static Context provideApplicationContext(CoreAndroidModule instance) {
    // A null returned by the module raises NullPointerException here.
    return Preconditions.checkNotNullFromProvides(instance.provideApplicationContext());
  }
}
