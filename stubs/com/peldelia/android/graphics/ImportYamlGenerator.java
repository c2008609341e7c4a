/*
 * Stand-in for the vector-map SDK's ImportYamlGenerator (com.peldelia.android.graphics, not
 * public): writes the scene file that imports a map style. The stand-in renders no scene; it is
 * only provided through the SDK's Dagger component.
 */
package com.peldelia.android.graphics;

class ImportYamlGenerator
{
}
