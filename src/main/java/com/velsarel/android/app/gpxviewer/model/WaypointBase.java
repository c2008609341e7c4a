/*
 * Adds the index of a track to Point, defaulting to -1. The index is written into the cache record
 * right after Point's fields, so subclasses read and write their own fields after it.
 */
package com.velsarel.android.app.gpxviewer.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class WaypointBase extends com.velsarel.android.app.gpxviewer.model.Point implements TracksFileElement {
	public int mTrackIdx = -1;
	
	public WaypointBase()
	{		
	}
	
	public WaypointBase(LatLng latLng, float elevation, long time) {
		super(latLng, elevation, time);
	}

	public int getTrackIdx() {
		return mTrackIdx;
	}

	@Override
	public void loadFromCache(DataInputStream in, int formatVersion)
			throws IOException {
		super.loadFromCache(in, formatVersion);
		// Must be read at the same position where saveToCache writes it.
		mTrackIdx = in.readInt();	
	}

	@Override
	public void saveToCache(DataOutputStream out) throws IOException {		
		super.saveToCache(out);
		out.writeInt(mTrackIdx);
	}

	public void setTrackIdx(int trackIdx) {
		this.mTrackIdx = trackIdx;
	}

}
