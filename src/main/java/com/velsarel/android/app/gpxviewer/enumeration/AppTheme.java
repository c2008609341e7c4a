package com.velsarel.android.app.gpxviewer.enumeration;

/* Identifiers of application themes. */
public enum AppTheme
{
    /**
     * AppSettings.getThemeId maps a constant to the style resource of the current ThemeType.
     */
    APP_BASE
}
