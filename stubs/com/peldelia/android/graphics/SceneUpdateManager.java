/*
 * Stand-in for the vector-map SDK's SceneUpdateManager (com.peldelia.android.graphics, not public):
 * turns map settings into updates of the renderer's scene. The stand-in renders no scene; it is
 * only provided through the SDK's Dagger component.
 */
package com.peldelia.android.graphics;

class SceneUpdateManager
{
}
