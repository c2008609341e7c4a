package com.velsarel.android.app.gpxviewer.model;

import com.velsarel.android.app.gpxviewer.enumeration.OfflineMapDataType;

/**
 * Holds the id, data type, SHA-256 text and size shared by offline map data entries, starting at
 * -1, UNKNOWN, empty and 0, and orders entries by the declaration order of their type.
 */
public abstract class OfflineMapDataBase implements Comparable<OfflineMapDataBase> {
    public int mId = -1;
    public OfflineMapDataType mType = OfflineMapDataType.UNKNOWN;
    public String mSha256 = "";
    public long mSize = 0;

    @Override
    public int compareTo(OfflineMapDataBase another) {
        return mType.compareTo(another.mType);
    }
}
