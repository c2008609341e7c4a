/*
 * Stand-in for uk.me.jstott.jcoord.MGRSRef (jcoord 1.1 coordinate conversion). A WGS84 MGRS
 * reference: the UTM values come from proj4j (see UTMRef), and the 100 km square letters are
 * computed from them.
 */
package uk.me.jstott.jcoord;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MGRSRef
{
    /**
     * Column letters of the 100 km squares, by zone set (zone number modulo 3).
     */
    private static final String[] COLUMN_LETTERS = { "STUVWXYZ", "ABCDEFGH", "JKLMNPQR" };
    /**
     * Row letters of the 100 km squares; they repeat every 2000 km, shifted by 5 in even zones.
     */
    private static final String ROW_LETTERS = "ABCDEFGHJKLMNPQRSTUV";
    private static final Pattern MGRS_PATTERN = Pattern.compile("(\\d{1,2})([C-HJ-NP-X])([A-HJ-NP-Z])([A-HJ-NP-V])((?:\\d\\d){0,5})");

    private final int mLngZone;
    private final char mLatZone;
    private final char mColumn;
    private final char mRow;
    private final int mEasting;
    private final int mNorthing;

    MGRSRef(UTMRef utmRef)
    {
        mLngZone = utmRef.getLngZone();
        mLatZone = utmRef.getLatZone();

        int easting = (int) Math.floor(utmRef.getEasting());
        int northing = (int) Math.floor(utmRef.getNorthing());

        mColumn = COLUMN_LETTERS[mLngZone % 3].charAt(easting / 100000 - 1);
        mRow = ROW_LETTERS.charAt((northing / 100000 + rowOffset(mLngZone)) % 20);
        mEasting = easting % 100000;
        mNorthing = northing % 100000;
    }

    /**
     * Reads references such as "33UXP0123456789", in any precision from 100 km to 1 m; throws
     * IllegalArgumentException on anything else.
     */
    public MGRSRef(String ref)
    {
        Matcher matcher = MGRS_PATTERN.matcher(ref.replaceAll("\\s", "").toUpperCase(Locale.ROOT));

        if (!matcher.matches())
            throw new IllegalArgumentException("Invalid MGRS reference: " + ref);

        String digits = matcher.group(5);
        int precision = digits.length() / 2;
        int scale = (int) Math.pow(10, 5 - precision);

        mLngZone = Integer.parseInt(matcher.group(1));
        mLatZone = matcher.group(2).charAt(0);
        mColumn = matcher.group(3).charAt(0);
        mRow = matcher.group(4).charAt(0);
        mEasting = precision > 0 ? Integer.parseInt(digits.substring(0, precision)) * scale : 0;
        mNorthing = precision > 0 ? Integer.parseInt(digits.substring(precision)) * scale : 0;

        if (mLngZone < 1 || mLngZone > 60 || COLUMN_LETTERS[mLngZone % 3].indexOf(mColumn) < 0)
            throw new IllegalArgumentException("Invalid MGRS reference: " + ref);
    }

    private static int rowOffset(int lngZone)
    {
        return lngZone % 2 == 0 ? 5 : 0;
    }

    public LatLng toLatLng()
    {
        int easting = (COLUMN_LETTERS[mLngZone % 3].indexOf(mColumn) + 1) * 100000 + mEasting;
        int northing = ((ROW_LETTERS.indexOf(mRow) - rowOffset(mLngZone) + 20) % 20) * 100000 + mNorthing;

        // The row letters repeat every 2000 km; the latitude band tells which repeat is meant. The
        // band's lowest northing is at its southern edge, on the central meridian or 3° off it.
        double bandSouth = -80 + 8 * UTMRef.LAT_ZONES.indexOf(mLatZone);
        double centralMeridian = mLngZone * 6 - 183;
        double minNorthing = Math.min(UTMRef.project(mLngZone, mLatZone, bandSouth, centralMeridian).y,
                UTMRef.project(mLngZone, mLatZone, bandSouth, centralMeridian + 3).y);
        minNorthing = Math.floor(minNorthing / 100000) * 100000;

        while (northing < minNorthing)
            northing += 2000000;

        return new UTMRef(mLngZone, mLatZone, easting, northing).toLatLng();
    }

    @Override
    public String toString()
    {
        return String.format(Locale.ROOT, "%d%c%c%c%05d%05d", mLngZone, mLatZone, mColumn, mRow, mEasting, mNorthing);
    }
}
