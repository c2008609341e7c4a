/*
 * Stand-in for com.google.android.gms.location.LocationRequest (fused location of the Google Play
 * services app). The stand-in client uses the minimum update interval and distance; priority,
 * waiting for accuracy and batching have no counterpart on the GPS provider.
 */
package com.google.android.gms.location;

public final class LocationRequest
{
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public static final class Builder
    {
        private long mMinUpdateIntervalMillis;
        private float mMinUpdateDistanceMeters = 0;

        public Builder(int priority, long intervalMillis)
        {
            mMinUpdateIntervalMillis = intervalMillis;
        }

        public Builder setWaitForAccurateLocation(boolean waitForAccurateLocation)
        {
            return this;
        }

        public Builder setMinUpdateIntervalMillis(long minUpdateIntervalMillis)
        {
            mMinUpdateIntervalMillis = minUpdateIntervalMillis;
            return this;
        }

        public Builder setMaxUpdateDelayMillis(long maxUpdateDelayMillis)
        {
            return this;
        }

        public Builder setMinUpdateDistanceMeters(float minUpdateDistanceMeters)
        {
            mMinUpdateDistanceMeters = minUpdateDistanceMeters;
            return this;
        }

        public LocationRequest build()
        {
            return new LocationRequest(mMinUpdateIntervalMillis, mMinUpdateDistanceMeters);
        }
    }

    final long mMinUpdateIntervalMillis;
    final float mMinUpdateDistanceMeters;

    private LocationRequest(long minUpdateIntervalMillis, float minUpdateDistanceMeters)
    {
        mMinUpdateIntervalMillis = minUpdateIntervalMillis;
        mMinUpdateDistanceMeters = minUpdateDistanceMeters;
    }
}
