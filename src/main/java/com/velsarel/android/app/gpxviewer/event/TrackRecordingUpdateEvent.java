/*
 * Declares empty update event classes whose type alone identifies the update, such as changed
 * notification settings or a switched map wrapper.
 */
package com.velsarel.android.app.gpxviewer.event;

/* Service events that are relevant to the UI. */
public class TrackRecordingUpdateEvent
{
    public static class RecordedTrack
    {
    }

    public static class NotificationUI
    {
    }

    public static class AppUI
    {
    }

    public static class NotificationSettingsChanged
    {
    }

    public static class VoiceNotificationSettingsChanged
    {
    }

    public static class AddSegmentWhenLostSignalSettingsChanged
    {
    }

    public static class MapWrapperWasSwitched
    {
    }
}
