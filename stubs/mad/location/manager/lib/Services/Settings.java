/*
 * Stand-in for mad.location.manager.lib.Services.Settings (Mad Location Manager). Only the simple
 * filters are kept: minimum time and distance of the GPS updates, minimum time between passed-on
 * locations and dropping mock locations. The Kalman and geohash parameters are taken and not used.
 */
package mad.location.manager.lib.Services;

import mad.location.manager.lib.Interfaces.ILogger;

public class Settings
{
    public enum LocationProvider
    {
        GPS,
        FUSED
    }

    final int gpsMinDistance;
    final int gpsMinTime;
    final int positionMinTime;
    final boolean filterMockGpsCoordinates;

    public Settings(double accelerationDeviation, int gpsMinDistance, int gpsMinTime, int positionMinTime,
                    int geoHashPrecision, int geoHashMinPointCount, double sensorFrequencyHz, ILogger logger,
                    boolean filterMockGpsCoordinates, boolean onlyGpsSensor, boolean useGpsSpeed,
                    double velFactor, double posFactor, LocationProvider provider)
    {
        this.gpsMinDistance = gpsMinDistance;
        this.gpsMinTime = gpsMinTime;
        this.positionMinTime = positionMinTime;
        this.filterMockGpsCoordinates = filterMockGpsCoordinates;
    }
}
