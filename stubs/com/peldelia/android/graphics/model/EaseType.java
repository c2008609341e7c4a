/*
 * Stand-in for com.peldelia.android.graphics.model.EaseType (vector-map SDK): the easing of camera
 * animations.
 */
package com.peldelia.android.graphics.model;

public enum EaseType
{
    LINEAR,
    CUBIC
}
