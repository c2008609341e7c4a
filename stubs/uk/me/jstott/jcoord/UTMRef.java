/*
 * Stand-in for uk.me.jstott.jcoord.UTMRef (jcoord 1.1 coordinate conversion). A WGS84 UTM grid
 * reference; the projection is done by proj4j (org.locationtech.proj4j).
 */
package uk.me.jstott.jcoord;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

public class UTMRef
{
    /**
     * Latitude bands of 8° from 80°S; X spans 72°N to 84°N.
     */
    static final String LAT_ZONES = "CDEFGHJKLMNPQRSTUVWX";

    private static final CRSFactory CRS_FACTORY = new CRSFactory();
    private static final CoordinateTransformFactory TRANSFORM_FACTORY = new CoordinateTransformFactory();
    private static final CoordinateReferenceSystem WGS84 =
            CRS_FACTORY.createFromParameters("WGS84", "+proj=longlat +datum=WGS84 +no_defs");

    private final int mLngZone;
    private final char mLatZone;
    private final double mEasting;
    private final double mNorthing;

    public UTMRef(int lngZone, char latZone, double easting, double northing)
    {
        if (lngZone < 1 || lngZone > 60 || LAT_ZONES.indexOf(latZone) < 0 ||
                easting < 0 || easting > 1000000 || northing < 0 || northing > 9999999)
            throw new IllegalArgumentException("Not defined on the UTM grid");

        mLngZone = lngZone;
        mLatZone = latZone;
        mEasting = easting;
        mNorthing = northing;
    }

    static UTMRef fromLatLng(double latitude, double longitude)
    {
        if (latitude < -80 || latitude > 84)
            throw new IllegalArgumentException("Not defined on the UTM grid");

        int lngZone = Math.min((int) Math.floor((longitude + 180) / 6) + 1, 60);

        // The grid's exceptions: south-west Norway and Svalbard
        if (latitude >= 56 && latitude < 64 && longitude >= 3 && longitude < 12)
            lngZone = 32;
        else if (latitude >= 72 && longitude >= 0 && longitude < 42)
            lngZone = longitude < 9 ? 31 : longitude < 21 ? 33 : longitude < 33 ? 35 : 37;

        char latZone = LAT_ZONES.charAt(Math.min((int) Math.floor((latitude + 80) / 8), LAT_ZONES.length() - 1));
        ProjCoordinate utm = project(lngZone, latZone, latitude, longitude);

        return new UTMRef(lngZone, latZone, utm.x, utm.y);
    }

    /**
     * Easting (x) and northing (y) of a point in the given zone; the southern bands use the
     * 10 000 km false northing.
     */
    static ProjCoordinate project(int lngZone, char latZone, double latitude, double longitude)
    {
        return TRANSFORM_FACTORY.createTransform(WGS84, utmCrs(lngZone, latZone))
                .transform(new ProjCoordinate(longitude, latitude), new ProjCoordinate());
    }

    private static CoordinateReferenceSystem utmCrs(int lngZone, char latZone)
    {
        return CRS_FACTORY.createFromParameters("UTM" + lngZone + latZone, "+proj=utm +zone=" + lngZone +
                (latZone < 'N' ? " +south" : "") + " +datum=WGS84 +units=m +no_defs");
    }

    public int getLngZone()
    {
        return mLngZone;
    }

    public char getLatZone()
    {
        return mLatZone;
    }

    public double getEasting()
    {
        return mEasting;
    }

    public double getNorthing()
    {
        return mNorthing;
    }

    public LatLng toLatLng()
    {
        ProjCoordinate lngLat = TRANSFORM_FACTORY.createTransform(utmCrs(mLngZone, mLatZone), WGS84)
                .transform(new ProjCoordinate(mEasting, mNorthing), new ProjCoordinate());

        return new LatLng(lngLat.y, lngLat.x);
    }
}
