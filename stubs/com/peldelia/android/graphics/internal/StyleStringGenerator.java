/*
 * Stand-in for com.peldelia.android.graphics.internal.StyleStringGenerator (vector-map SDK): writes
 * the styling of the SDK's own bitmap markers. The app styles its markers itself, so the stand-in
 * writes nothing; it is only provided through the SDK's Dagger component.
 */
package com.peldelia.android.graphics.internal;

public class StyleStringGenerator
{
    public StyleStringGenerator()
    {
    }
}
