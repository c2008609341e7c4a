/*
 * Stand-in for com.peldelia.android.core.CommonModule (vector-map SDK): the Dagger module of what
 * the SDK's parts share. The routing component needs nothing from it.
 */
package com.peldelia.android.core;

import dagger.Module;

@Module
public class CommonModule
{
}
