package com.velsarel.android.app.gpxviewer;

// Automatically generated file. DO NOT MODIFY
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final long BUILD_TIME = 1716302219529L;
  public static final String APPLICATION_ID = "com.velsarel.android.app.gpxviewer.pro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 382;
  public static final String VERSION_NAME = "1.49.1";
  public static final boolean IS_PRO = true;
}
