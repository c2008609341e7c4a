/*
 * Implements CoreLibraryComponent. The builder requires a CoreAndroidModule and fills in a default
 * GraphicsModule. The component then wires each binding as a DoubleCheck-memoized provider, so
 * each provided object is created once per component, on first use. inject(MapView) builds a new
 * MapInitializer from those shared objects and sets it on the view, and inject(PeldeliaSearch)
 * sets the single SearchInitializer.
 */
package com.peldelia.android.core;

import android.content.Context;

import com.peldelia.android.graphics.GraphicsModule;
import com.peldelia.android.graphics.GraphicsModule_ProvidesBitmapMarkerFactoryFactory;
import com.peldelia.android.graphics.GraphicsModule_ProvidesBitmapMarkerManagerFactory;
import com.peldelia.android.graphics.GraphicsModule_ProvidesImportYamlGeneratorFactory;
import com.peldelia.android.graphics.GraphicsModule_ProvidesPersistDataManagersFactory;
import com.peldelia.android.graphics.GraphicsModule_ProvidesSceneUpdateManagerFactory;
import com.peldelia.android.graphics.GraphicsModule_ProvidesStyleStringGeneratorFactory;
import com.peldelia.android.graphics.MapInitializer;
import com.peldelia.android.graphics.MapInitializer_Factory;
import com.peldelia.android.graphics.MapView;
import com.peldelia.android.graphics.MapView_MembersInjector;
import com.peldelia.android.graphics.PersistDataManagers;
import com.peldelia.android.graphics.internal.StyleStringGenerator;
import com.peldelia.android.graphics.model.BitmapMarkerFactory;
import com.peldelia.android.graphics.model.BitmapMarkerManager;
import com.peldelia.android.search.PeldeliaSearch;
import com.peldelia.android.search.PeldeliaSearch_MembersInjector;
import com.peldelia.android.search.SearchInitializer;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

@DaggerGenerated
public final class DaggerCoreDependencyInjector_CoreLibraryComponent {
  private DaggerCoreDependencyInjector_CoreLibraryComponent() {}

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private CoreAndroidModule coreAndroidModule;

    private GraphicsModule graphicsModule;

    private Builder() {}

    public CoreDependencyInjector.CoreLibraryComponent build() {
      // Throws IllegalStateException if coreAndroidModule() was never called, since the Context it
      // wraps has no default.
      Preconditions.checkBuilderRequirement(coreAndroidModule, CoreAndroidModule.class);
      // GraphicsModule is built with no arguments, so an unset one is created here rather than
      // rejected.
      if (graphicsModule == null) {
        this.graphicsModule = new GraphicsModule();
      }
      return new CoreLibraryComponentImpl(coreAndroidModule, graphicsModule);
    }

    public Builder coreAndroidModule(CoreAndroidModule coreAndroidModule) {
      // An explicit null is rejected at once with NullPointerException, so build() only has to
      // check for a module that was never set.
      this.coreAndroidModule = Preconditions.checkNotNull(coreAndroidModule);
      return this;
    }

    public Builder graphicsModule(GraphicsModule graphicsModule) {
      this.graphicsModule = Preconditions.checkNotNull(graphicsModule);
      return this;
    }
  }

  public static final class CoreLibraryComponentImpl
      implements CoreDependencyInjector.CoreLibraryComponent {
    /**
     * Filled only by initialize(). Each field wraps a factory in DoubleCheck, so the first get()
     * calls the module and every later get() returns that same object.
     */
    private Provider<Context> provideApplicationContextProvider;

    private Provider<PersistDataManagers> providesPersistDataManagersProvider;

    private Provider providesSceneUpdateManagerProvider;

    private Provider<BitmapMarkerFactory> providesBitmapMarkerFactoryProvider;

    private Provider<StyleStringGenerator> providesStyleStringGeneratorProvider;

    private Provider<BitmapMarkerManager> providesBitmapMarkerManagerProvider;

    private Provider providesImportYamlGeneratorProvider;

    private Provider<SearchInitializer> provideSearchInitializerProvider;

    private CoreLibraryComponentImpl(CoreAndroidModule coreAndroidModule,
        GraphicsModule graphicsModule) {
      initialize(coreAndroidModule, graphicsModule);
    }

    /**
     * Order matters: a factory that depends on other bindings receives the current values of their
     * provider fields, so those fields must be assigned first. For example, the
     * BitmapMarkerManager factory takes the BitmapMarkerFactory and StyleStringGenerator
     * providers, and the SearchInitializer factory takes the application-context provider; all of
     * these are set above them.
     */
    @SuppressWarnings("unchecked")
    private void initialize(CoreAndroidModule coreAndroidModule, GraphicsModule graphicsModule) {

      this.provideApplicationContextProvider =
          DoubleCheck.provider(
              CoreAndroidModule_ProvideApplicationContextFactory.create(coreAndroidModule));

      this.providesPersistDataManagersProvider =
          DoubleCheck.provider(
              GraphicsModule_ProvidesPersistDataManagersFactory.create(graphicsModule));

      this.providesSceneUpdateManagerProvider =
          DoubleCheck.provider(
              GraphicsModule_ProvidesSceneUpdateManagerFactory.create(graphicsModule));

      this.providesBitmapMarkerFactoryProvider =
          DoubleCheck.provider(
              GraphicsModule_ProvidesBitmapMarkerFactoryFactory.create(graphicsModule));

      this.providesStyleStringGeneratorProvider =
          DoubleCheck.provider(
              GraphicsModule_ProvidesStyleStringGeneratorFactory.create(graphicsModule));

      // Both arguments are memoized providers, so the manager is built with the same marker
      // factory and style generator that any other caller gets.
      this.providesBitmapMarkerManagerProvider =
          DoubleCheck.provider(
              GraphicsModule_ProvidesBitmapMarkerManagerFactory.create(
                  graphicsModule, providesBitmapMarkerFactoryProvider,
                  providesStyleStringGeneratorProvider));

      this.providesImportYamlGeneratorProvider =
          DoubleCheck.provider(
              GraphicsModule_ProvidesImportYamlGeneratorFactory.create(graphicsModule));

      this.provideSearchInitializerProvider =
          DoubleCheck.provider(
              CoreAndroidModule_ProvideSearchInitializerFactory.create(
                  coreAndroidModule, provideApplicationContextProvider));
    }

    /**
     * Returns the same instance it received, after setting its MapInitializer.
     */
    private MapView injectMapView(MapView mapView) {
      MapView_MembersInjector.injectMapInitializer(mapView, mapInitializer());
      return mapView;
    }

    private PeldeliaSearch injectPeldeliaSearch(PeldeliaSearch peldeliaSearch) {
      // provideSearchInitializerProvider is memoized, so every PeldeliaSearch injected by this
      // component shares one SearchInitializer.
      PeldeliaSearch_MembersInjector.injectSearchInitializer(
          peldeliaSearch, provideSearchInitializerProvider.get());
      return peldeliaSearch;
    }

    // A fresh, unscoped initializer for every injected map view
    private MapInitializer mapInitializer() {
      // Only the initializer itself is new, because its five arguments come from memoized
      // providers. Two map views therefore get different MapInitializer objects that share the
      // same context, persistence managers, scene update manager, marker manager and YAML
      // generator.
      return MapInitializer_Factory.newInstance(
          provideApplicationContextProvider.get(),
          providesPersistDataManagersProvider.get(),
          providesSceneUpdateManagerProvider.get(),
          providesBitmapMarkerManagerProvider.get(),
          providesImportYamlGeneratorProvider.get());
    }

    @Override
    public void inject(MapView mapView) {
      injectMapView(mapView);
    }

    @Override
    public void inject(PeldeliaSearch peldeliaSearch) {
      injectPeldeliaSearch(peldeliaSearch);
    }

    @Override
    public void inject(MapInitializer mapInitializer) {}
  }
}
