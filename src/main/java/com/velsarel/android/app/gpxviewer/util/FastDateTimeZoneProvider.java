package com.velsarel.android.app.gpxviewer.util;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.tz.Provider;

/**
 *
 * A DateTimeZone provider which provides time zones directly from JDK using java.util.TimeZone.
 *
 */
public class FastDateTimeZoneProvider implements Provider
{
    /**
     * Filled once from the JDK's zone IDs when the class loads; the set is shared and mutable.
     */
    public static final Set<String> AVAILABLE_IDS = new HashSet<>();

    static
    {
        AVAILABLE_IDS.addAll(Arrays.asList(TimeZone.getAvailableIDs()));
    }

    /**
     * Get a set of the time zone IDs supported by this provider.
     *
     * @return a Set of String IDs
     */
    @Override
    public Set<String> getAvailableIDs()
    {
        return AVAILABLE_IDS;
    }

    /**
     * Gets a named date and time zone as a fixed offset valid at the current time.
     *
     * @param id  the ID of the datetime zone to get, null means UTC
     * @return the DateTimeZone, UTC if not found
     */
    @Override
    public DateTimeZone getZone(String id)
    {
        if (id == null)
        {
            return DateTimeZone.UTC;
        }

        TimeZone tz =  TimeZone.getTimeZone(id);

        // On a lookup miss, a zone may come back for GMT rather than null, in which case the
        // result is UTC via the offset of 0.
        if (tz == null)
        {
            return DateTimeZone.UTC;
        }

        int offset = tz.getRawOffset();

        if (tz.inDaylightTime(new Date()))
        {
            offset += tz.getDSTSavings();
        }

        return DateTimeZone.forOffsetMillis(offset);
    }
}
