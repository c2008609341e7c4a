/*
 * Stand-in for com.peldelia.android.search.PeldeliaSearch_MembersInjector (vector-map SDK,
 * Dagger-generated).
 */
package com.peldelia.android.search;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

/**
 * Fills a PeldeliaSearch's searchInitializer field, in injectMembers, with the value the provider
 * passed to create or the constructor returns.
 */
@DaggerGenerated
@QualifierMetadata
public final class PeldeliaSearch_MembersInjector implements MembersInjector<PeldeliaSearch> {
  private final Provider<SearchInitializer> searchInitializerProvider;

  public PeldeliaSearch_MembersInjector(Provider<SearchInitializer> searchInitializerProvider) {
    this.searchInitializerProvider = searchInitializerProvider;
  }

  public static MembersInjector<PeldeliaSearch> create(Provider<SearchInitializer> searchInitializerProvider) {
    return new PeldeliaSearch_MembersInjector(searchInitializerProvider);
  }

  @Override
  public void injectMembers(PeldeliaSearch instance) {
    injectSearchInitializer(instance, searchInitializerProvider.get());
  }

  @InjectedFieldSignature("com.peldelia.android.search.PeldeliaSearch.searchInitializer")
  public static void injectSearchInitializer(PeldeliaSearch instance, SearchInitializer searchInitializer) {
    instance.searchInitializer = searchInitializer;
  }
}
