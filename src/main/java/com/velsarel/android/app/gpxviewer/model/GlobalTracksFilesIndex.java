package com.velsarel.android.app.gpxviewer.model;

/**
 * Index of a track, route or waypoint among all tracks files: the index of its tracks file and its
 * index inside that file. toString and fromString turn it into text and back, for preferences,
 * intent extras and marker snippets; the text has no space, '|' or '#', which callers use as
 * delimiters around it.
 */
public class GlobalTracksFilesIndex
{
    private static final String SEPARATOR = ":";

    public int mTracksFileIndex;
    public int mElementIndex;

    public GlobalTracksFilesIndex(int tracksFileIndex, int elementIndex)
    {
        mTracksFileIndex = tracksFileIndex;
        mElementIndex = elementIndex;
    }

    /**
     * Parses text made by toString, for example "2:5".
     *
     * @param value is the text.
     * @return the index, or null for null or malformed text.
     */
    public static GlobalTracksFilesIndex fromString(String value)
    {
        if (value == null)
        {
            return null;
        }

        String[] parts = value.split(SEPARATOR);

        if (parts.length != 2)
        {
            return null;
        }

        try
        {
            return new GlobalTracksFilesIndex(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (!(obj instanceof GlobalTracksFilesIndex))
        {
            return false;
        }

        GlobalTracksFilesIndex other = (GlobalTracksFilesIndex) obj;

        return mTracksFileIndex == other.mTracksFileIndex && mElementIndex == other.mElementIndex;
    }

    @Override
    public int hashCode()
    {
        return 31 * mTracksFileIndex + mElementIndex;
    }

    @Override
    public String toString()
    {
        return mTracksFileIndex + SEPARATOR + mElementIndex;
    }
}
