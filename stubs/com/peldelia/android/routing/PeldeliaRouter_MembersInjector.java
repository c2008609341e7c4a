/*
 * Stand-in for com.peldelia.android.routing.PeldeliaRouter_MembersInjector (vector-map SDK,
 * Dagger-generated).
 */
package com.peldelia.android.routing;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

/**
 * Fills a PeldeliaRouter's routerInitializer field, in injectMembers, with the value the provider
 * passed to create or the constructor returns.
 */
@DaggerGenerated
@QualifierMetadata
public final class PeldeliaRouter_MembersInjector implements MembersInjector<PeldeliaRouter> {
  private final Provider<RouterInitializer> routerInitializerProvider;

  public PeldeliaRouter_MembersInjector(Provider<RouterInitializer> routerInitializerProvider) {
    this.routerInitializerProvider = routerInitializerProvider;
  }

  public static MembersInjector<PeldeliaRouter> create(Provider<RouterInitializer> routerInitializerProvider) {
    return new PeldeliaRouter_MembersInjector(routerInitializerProvider);
  }

  @Override
  public void injectMembers(PeldeliaRouter instance) {
    injectRouterInitializer(instance, routerInitializerProvider.get());
  }

  @InjectedFieldSignature("com.peldelia.android.routing.PeldeliaRouter.routerInitializer")
  public static void injectRouterInitializer(PeldeliaRouter instance, RouterInitializer routerInitializer) {
    instance.routerInitializer = routerInitializer;
  }
}
