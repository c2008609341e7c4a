package com.velsarel.android.app.gpxviewer.enumeration;

/* Identifiers of toolbar action button states. */
public enum ToolbarActionButtonStatus
{
    /**
     * AVAILABLE can be used, ENABLED is switched on and UNAVAILABLE cannot be used now.
     */
    ACTION_AVAILABLE,
    ACTION_ENABLED,
    ACTION_UNAVAILABLE
}
