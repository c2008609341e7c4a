/*
 * Supplies Resources from an AndroidModule on every get(); the static provideResources makes the
 * same null-checked call for code that holds a module but no factory.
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
public final class AndroidModule_ProvideResourcesFactory implements Factory<Resources> {
  private final AndroidModule module;

  public AndroidModule_ProvideResourcesFactory(AndroidModule module) {
    this.module = module;
  }

  @Override
  public Resources get() {
    return provideResources(module);
  }

  public static AndroidModule_ProvideResourcesFactory create(AndroidModule module) {
    return new AndroidModule_ProvideResourcesFactory(module);
  }

  public static Resources provideResources(AndroidModule instance) {
    // A null from the module method fails here with NullPointerException instead of being passed
    // on.
    return Preconditions.checkNotNullFromProvides(instance.provideResources());
  }
}
