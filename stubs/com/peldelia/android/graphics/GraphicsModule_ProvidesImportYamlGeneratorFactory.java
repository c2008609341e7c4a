/*
 * Stand-in for com.peldelia.android.graphics.GraphicsModule_ProvidesImportYamlGeneratorFactory
 * (vector-map SDK, Dagger-generated).
 */
package com.peldelia.android.graphics;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

/**
 * A Dagger factory that gets the import-YAML generator from the module's provides method, throwing
 * on null.
 */
@DaggerGenerated
@QualifierMetadata
@ScopeMetadata("javax.inject.Singleton")
public final class GraphicsModule_ProvidesImportYamlGeneratorFactory implements Factory<ImportYamlGenerator> {
  private final GraphicsModule module;

  public GraphicsModule_ProvidesImportYamlGeneratorFactory(GraphicsModule module) {
    this.module = module;
  }

  @Override
  public ImportYamlGenerator get() {
    return providesImportYamlGenerator(module);
  }

  public static GraphicsModule_ProvidesImportYamlGeneratorFactory create(GraphicsModule module) {
    return new GraphicsModule_ProvidesImportYamlGeneratorFactory(module);
  }

  public static ImportYamlGenerator providesImportYamlGenerator(GraphicsModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.providesImportYamlGenerator());
  }
}
