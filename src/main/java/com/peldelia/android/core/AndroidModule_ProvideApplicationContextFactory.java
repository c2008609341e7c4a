/*
 * Supplies the application Context from an AndroidModule to Dagger, calling the module on every
 * get() with no caching of its own; any reuse of one Context comes from the component that wraps
 * this factory.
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
public final class AndroidModule_ProvideApplicationContextFactory
    implements Factory<Context> {
  private final AndroidModule module;

  public AndroidModule_ProvideApplicationContextFactory(AndroidModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return provideApplicationContext(module);
  }

  public static AndroidModule_ProvideApplicationContextFactory create(AndroidModule module) {
    return new AndroidModule_ProvideApplicationContextFactory(module);
  }

  public static Context provideApplicationContext(AndroidModule instance) {
    // A null from the module method raises NullPointerException here, so it never reaches an
    // injected field.
    return Preconditions.checkNotNullFromProvides(instance.provideApplicationContext());
  }
}
