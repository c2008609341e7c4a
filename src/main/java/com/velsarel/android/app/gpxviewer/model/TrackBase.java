package com.velsarel.android.app.gpxviewer.model;

import com.velsarel.android.app.gpxviewer.enumeration.TrackColorType;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

/**
 * A base class holding settings of a track displayed in a view.
 */

public abstract class TrackBase implements TracksFileElement
{
  /**
   * Returns either the custom color of the used track recording profile or the recorded track color
   * for the element index.
   *
   * @param gti global tracks files index to get the color index from
   *
   * @return a color
   */
  public int getColor(GlobalTracksFilesIndex gti)
  {
    // A recording profile with a custom color overrides the per-index color for every track.
    if (AppSettings.getInstance().getUsedTrackRecordingProfile().mCustomColor)
    {
      return AppSettings.getInstance().getUsedTrackRecordingProfile().mColor;
    }

    // Without a custom color, the color is chosen by the element index, so different tracks get
    // different recorded-track colors.
    return AppSettings.getInstance().getTrackColor(TrackColorType.RECORDED_TRACK, gti.mElementIndex);
  }

  /**
   * Checks whether a super color should be used, which is the case for a recorded tracks file.
   *
   * @return true if super color should be used, false otherwise
   */
  public boolean shouldUseSuperColor(TracksFile tf)
  {
    // A null tracks file never uses the super color.
    return ((tf != null) && (tf.isRecordedTracksFile()));
  }
}
