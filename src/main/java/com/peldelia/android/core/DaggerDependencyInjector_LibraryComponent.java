/*
 * Implements LibraryComponent for routing. The builder insists on an AndroidModule, and the
 * component then holds a memoized application-context provider and a memoized RouterInitializer
 * provider built on top of it. Each inject(PeldeliaRouter) sets that one RouterInitializer, so
 * every router injected through the same component shares it.
 */
package com.peldelia.android.core;

import android.content.Context;

import com.peldelia.android.routing.PeldeliaRouter;
import com.peldelia.android.routing.PeldeliaRouter_MembersInjector;
import com.peldelia.android.routing.RouterInitializer;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

@DaggerGenerated
public final class DaggerDependencyInjector_LibraryComponent {
  private DaggerDependencyInjector_LibraryComponent() {}

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private AndroidModule androidModule;

    private Builder() {}

    public Builder androidModule(AndroidModule androidModule) {
      // An explicit null fails immediately with NullPointerException, while build() separately
      // catches a module that was never set.
      this.androidModule = Preconditions.checkNotNull(androidModule);
      return this;
    }

    public DependencyInjector.LibraryComponent build() {
      Preconditions.checkBuilderRequirement(androidModule, AndroidModule.class);
      return new LibraryComponentImpl(androidModule);
    }
  }

  public static final class LibraryComponentImpl implements DependencyInjector.LibraryComponent {
    private Provider<Context> provideApplicationContextProvider;

    private Provider<RouterInitializer> provideRouterInitializerProvider;

    private LibraryComponentImpl(AndroidModule androidModule) {
      initialize(androidModule);
    }

    @SuppressWarnings("unchecked")
    private void initialize(AndroidModule androidModule) {

      // Assigned before the router-initializer provider, because that factory receives this
      // field's value when it is created.
      this.provideApplicationContextProvider =
          DoubleCheck.provider(
              AndroidModule_ProvideApplicationContextFactory.create(androidModule));

      this.provideRouterInitializerProvider =
          DoubleCheck.provider(
              AndroidModule_ProvideRouterInitializerFactory.create(
                  androidModule, provideApplicationContextProvider));
    }

    @Override
    public void inject(PeldeliaRouter peldeliaRouter) {
      // The first call creates the initializer with the single Context, and later calls return the
      // cached one.
      PeldeliaRouter_MembersInjector.injectRouterInitializer(
          peldeliaRouter, provideRouterInitializerProvider.get());
    }
  }
}
