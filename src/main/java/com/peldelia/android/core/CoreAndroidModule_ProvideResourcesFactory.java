/*
 * Supplies Resources from a CoreAndroidModule by calling it on every get(). The factory keeps no
 * state beyond the module, so it performs one module call per get().
 */
package com.peldelia.android.core;

import android.content.res.Resources;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata("javax.inject.Singleton")
public final class CoreAndroidModule_ProvideResourcesFactory implements Factory<Resources> {
  private final CoreAndroidModule module;

  public CoreAndroidModule_ProvideResourcesFactory(CoreAndroidModule module) {
    this.module = module;
  }

  @Override
  public Resources get() {
    return provideResources(module);
  }

  public static CoreAndroidModule_ProvideResourcesFactory create(CoreAndroidModule module) {
    return new CoreAndroidModule_ProvideResourcesFactory(module);
  }

  public static Resources provideResources(CoreAndroidModule instance) {
    // A null from the module fails here with NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.provideResources());
  }
}
