/*
 * Builds the audio part of a diagnostics line from plain values. text joins volume, mute, the
 * output and routed device lists and the track count, and names turns each list of device types
 * into one plus-joined string through name. Nothing is read from the system here, so the caller
 * supplies every value.
 */
package com.taldelor.tv;

import android.media.AudioDeviceInfo;

/** The audio part of the diagnostics line, from values the caller read off AudioManager. */
final class AudioState {

    private AudioState() {
    }

    /**
     * E.g. "audio 7/15 muted · out speaker+hdmi · to hdmi · tracks 2 selected". routed is null
     * below API 33, where the media route can't be asked; tracks is -1 until the tune's tracks
     * are known.
     */
    static String text(int volume, int maximum, boolean mute, int[] outputs, int[] routed,
                       int tracks, boolean selected) {
        // Optional parts drop out on their sentinels: with routed null and tracks -1, the result
        // is only "audio 7/15 · out speaker".
        return "audio " + volume + "/" + maximum + (mute ? " muted" : "")
                + " · out " + names(outputs)
                + (routed == null ? "" : " · to " + names(routed))
                + (tracks < 0 ? "" : " · tracks " + tracks + (selected ? " selected" : ""));
    }

    private static String names(int[] types) {
        StringBuilder text = new StringBuilder();
        for (int type : types) {
            // A separator goes before every name but the first; an empty array yields "", which
            // leaves " · out " with nothing after it.
            if (text.length() > 0) {
                text.append('+');
            }
            text.append(name(type));
        }
        return text.toString();
    }

    private static String name(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "speaker";
            case AudioDeviceInfo.TYPE_HDMI: return "hdmi";
            case AudioDeviceInfo.TYPE_HDMI_ARC: return "arc";
            case AudioDeviceInfo.TYPE_HDMI_EARC: return "earc";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: return "bluetooth";
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_HEADSET: return "usb";
            // Unlisted types show their raw number instead of failing.
            default: return "type " + type;
        }
    }
}
