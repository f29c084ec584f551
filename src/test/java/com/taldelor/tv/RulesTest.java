/*
 * Plain JUnit tests, without a Robolectric runner, of the decision classes the Android jobs
 * consult: DisplayMode, HdmiSession, FallbackWatch, PictureOutage, ScreenReclaim, PageRestarts,
 * AudioState and TvEvents. Time is passed in as explicit millisecond values, so each test steps
 * its own clock and checks just before and at each boundary. Objects are built fresh in each test.
 * TvEvents gets an in-memory Store, so its persisted queue can be inspected directly.
 */
package com.taldelor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioDeviceInfo;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** The rules the jobs rest on, free of Android. */
public class RulesTest {

    @Test
    public void displayModeIsNormalizedAndStoredOnlyOnChange() {
        // normalize trims and ignores case, and an unknown name or null gives null. orAuto turns
        // an empty string into "auto". isChange is false for the same mode in other case and for
        // an unknown new value, so neither would be stored.
        assertEquals("inApp", DisplayMode.normalize(" INAPP "));
        assertNull(DisplayMode.normalize("tv"));
        assertNull(DisplayMode.normalize(null));
        assertEquals("auto", DisplayMode.orAuto(""));
        assertFalse(DisplayMode.isChange("overlay", "Overlay"));
        assertFalse(DisplayMode.isChange("auto", "bogus"));
        assertTrue(DisplayMode.isChange("auto", "inApp"));
    }

    @Test
    public void launchStartsWhereModePermissionAndFailureSay() {
        // A failure reason ("window") with overlay mode and the permission gives in app marked
        // failed, and the broken flag gives plain in app. Without the permission, overlay mode
        // asks for it, while auto stays in app quietly.
        assertEquals(DisplayMode.Start.IN_APP_OVERLAY_FAILED,
                DisplayMode.atLaunch("overlay", true, "window", false));
        assertEquals(DisplayMode.Start.IN_APP, DisplayMode.atLaunch("overlay", true, null, true));
        assertEquals(DisplayMode.Start.IN_APP, DisplayMode.atLaunch("inApp", true, null, false));
        assertEquals(DisplayMode.Start.OVERLAY, DisplayMode.atLaunch("auto", true, null, false));
        assertEquals(DisplayMode.Start.IN_APP_NEEDS_PERMISSION,
                DisplayMode.atLaunch("overlay", false, null, false));
        assertEquals(DisplayMode.Start.IN_APP, DisplayMode.atLaunch("auto", false, null, false));
    }

    @Test
    public void switchesFollowModeAndPermission() {
        // Empty params while the overlay runs stop it, and any params are forwarded. Only auto may
        // switch on its own, and keptInApp needs the permission.
        assertEquals(DisplayMode.Relaunch.STOP_OVERLAY, DisplayMode.whileOverlay(""));
        assertEquals(DisplayMode.Relaunch.FORWARD_TO_OVERLAY, DisplayMode.whileOverlay("x"));
        assertTrue(DisplayMode.mayAutoSwitch("auto", true));
        assertFalse(DisplayMode.mayAutoSwitch("overlay", true));
        assertFalse(DisplayMode.keptInApp("inApp", false));
        // rescueToOverlay holds for inApp with the permission unless its third flag is set.
        assertTrue(DisplayMode.rescueToOverlay("inApp", true, false));
        assertFalse(DisplayMode.rescueToOverlay("inApp", true, true));
        // switchOnNewIntent holds only for empty params with the second flag false, in overlay
        // mode with the permission. Params, the flag, or auto or inApp mode each prevent it.
        assertTrue(DisplayMode.switchOnNewIntent("", false, "overlay", true));
        assertFalse(DisplayMode.switchOnNewIntent("x", false, "auto", true));
        assertFalse(DisplayMode.switchOnNewIntent("", true, "auto", true));
        assertFalse(DisplayMode.switchOnNewIntent("", false, "inApp", true));
    }

    @Test
    public void sessionTunesInForegroundOnlyAndReleasesOnce() {
        HdmiSession session = new HdmiSession();
        // A want in the background is not tuned but is remembered: coming to the foreground
        // returns "hdmi2" to tune.
        assertFalse(session.want("hdmi2"));
        assertEquals("hdmi2", session.toForeground());
        assertTrue(session.want("hdmi2"));
        // canRetune only holds for the input in use while in the foreground.
        assertTrue(session.canRetune("hdmi2"));
        assertFalse(session.canRetune("hdmi3"));
        // toBackground reports true only for the first call, so the input is released once.
        assertTrue(session.toBackground());
        assertFalse(session.toBackground());
        assertFalse(session.canRetune("hdmi2"));
        session.toForeground();
        // clear drops the input but keeps the foreground state, so the next want is tuned at once.
        session.clear();
        assertNull(session.input());
        assertTrue(session.want("hdmi1"));
    }

    @Test
    public void fallbackWatchSwitchesAsksAndSeesTakeovers() {
        FallbackWatch watch = new FallbackWatch();
        // Tuned at 1000 with trouble at 1000 and 3000. The switch first holds at 6000 and needs
        // both flags true.
        watch.tuned(1_000);
        watch.trouble(1_000);
        watch.trouble(3_000);
        assertFalse(watch.shouldSwitch(5_999, true, true));
        assertTrue(watch.shouldSwitch(6_000, true, true));
        assertFalse(watch.shouldSwitch(6_000, false, true));
        assertFalse(watch.shouldSwitch(6_000, true, false));
        // noPicture holds 8000 ms after trouble began, both here from 1000 and after the pause
        // from 20000. pause clears it, and videoAvailable ends it.
        assertTrue(watch.noPicture(9_000));
        watch.pause();
        assertFalse(watch.noPicture(20_000));
        watch.trouble(20_000);
        assertTrue(watch.noPicture(28_000));
        watch.videoAvailable();
        assertFalse(watch.noPicture(40_000));
        // A takeover counts only up to 11000 here, 10000 ms after the tune at 1000, and not with
        // the third flag set.
        assertTrue(watch.takenOver(11_000, true, false));
        assertFalse(watch.takenOver(11_000, true, true));
        assertFalse(watch.takenOver(11_001, true, false));
    }

    @Test
    public void outageRetunesThenTellsOnce() {
        PictureOutage outage = new PictureOutage();
        // Lost at 0 with the flag true: retunes are due every 3000 ms, at 3000, 6000 and 9000, and
        // there are no more after three.
        outage.lost(0);
        assertFalse(outage.shouldRetune(2_999, true));
        for (long at = 3_000; at <= 9_000; at += 3_000) assertTrue(outage.shouldRetune(at, true));
        assertFalse(outage.shouldRetune(12_000, true));
        // Once the retunes are spent, a new loss is told at once and only once, and nothing stays
        // pending.
        outage.lost(12_000);
        assertTrue(outage.shouldTell(12_000, true));
        assertFalse(outage.shouldTell(13_000, true));
        assertFalse(outage.pending());
        outage.available();
        // available keeps the retune count of 3.
        assertEquals(3, outage.retunes());

        outage.reset();
        outage.lost(0);
        // After reset with the flag false there are no retunes, and the tell waits until 10000.
        assertFalse(outage.shouldRetune(5_000, false));
        assertFalse(outage.shouldTell(9_999, false));
        assertTrue(outage.shouldTell(10_000, false));
    }

    @Test
    public void reclaimNeedsAPictureASignalAndNoUser() {
        ScreenReclaim reclaim = new ScreenReclaim();
        // A signal alone is not enough, nor is the first video size: a takeover counts only after
        // a size change.
        reclaim.signal(2_000, 0);
        assertEquals(ScreenReclaim.Action.NONE, reclaim.onTakenAway(2_500, true));
        reclaim.videoSize(4_000, 0, 1920, 1080);
        assertEquals(ScreenReclaim.Action.NONE, reclaim.onTakenAway(4_500, true));
        reclaim.videoSize(5_000, 0, 1280, 720);
        // With the second argument false nothing is reclaimed. At 8001, 3001 ms after the size
        // change at 5000, it is too late.
        assertEquals(ScreenReclaim.Action.NONE, reclaim.onTakenAway(5_500, false));
        assertEquals(ScreenReclaim.Action.NONE, reclaim.onTakenAway(8_001, true));
        // A key at 4000 marks the takeover as the user's. Moving the key to -10000 clears that,
        // and three reclaims are followed by GIVE_UP.
        reclaim.userKey(4_000);
        assertEquals(ScreenReclaim.Action.NONE, reclaim.onTakenAway(5_500, true));
        reclaim.userKey(-10_000);
        for (int i = 0; i < 3; i++) {
            assertEquals(ScreenReclaim.Action.RECLAIM, reclaim.onTakenAway(5_500 + i, true));
        }
        assertEquals(ScreenReclaim.Action.GIVE_UP, reclaim.onTakenAway(5_600, true));
        // After tuned(), differing track sizes also count as a change, and the count of reclaims
        // starts over.
        reclaim.tuned();
        reclaim.videoTracks(70_000, 60_000, "v:1920x1080");
        reclaim.videoTracks(70_000, 60_000, "v:1280x720");
        assertEquals(ScreenReclaim.Action.RECLAIM, reclaim.onTakenAway(70_000, true));
        // retake holds once per 60000 ms: true at 1000, false at 60999, true at 61000.
        assertTrue(reclaim.retake(1_000));
        assertFalse(reclaim.retake(60_999));
        assertTrue(reclaim.retake(61_000));
    }

    @Test
    public void pageRestartsAtMostThreeAMinute() {
        PageRestarts restarts = new PageRestarts();
        // Three restarts at 0, 1 and 2, then none until 60000, 60 s after the first.
        assertTrue(restarts.allow(0) && restarts.allow(1) && restarts.allow(2));
        assertFalse(restarts.allow(59_999));
        assertTrue(restarts.allow(60_000));
    }

    @Test
    public void audioTextNamesDevicesAndLeavesOutUnknowns() {
        // Level/max, then "muted" only when set, output devices joined by "+", the second list
        // after "to", and the track count with "selected" when the last flag is true.
        assertEquals("audio 7/15 muted · out speaker+hdmi · to earc · tracks 2 selected",
                AudioState.text(7, 15, true, new int[] {AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
                        AudioDeviceInfo.TYPE_HDMI}, new int[] {AudioDeviceInfo.TYPE_HDMI_EARC},
                        2, true));
        // An unknown device type appears as "type 99". A null second list and -1 tracks leave
        // their parts out.
        assertEquals("audio 0/15 · out type 99", AudioState.text(0, 15, false, new int[] {99},
                null, -1, false));
    }

    /** TvEvents on an in-memory store. */
    private static TvEvents events(String[] store) {
        // The one-element array lets the anonymous Store write back through an effectively final
        // reference. store[0] is the whole persisted text.
        return new TvEvents(new TvEvents.Store() {
            @Override public String read() { return store[0]; }
            @Override public void write(String value) { store[0] = value; }
        });
    }

    @Test
    public void eventsCoolDownMergeAndNoteTheirAge() {
        TvEvents events = events(new String[] {""});
        // A second "hdmi tune" within the gap is refused and merged, blank text is refused, and a
        // different kind is taken.
        assertTrue(events.add("hdmi tune (port 2)", 0));
        assertFalse(events.add("hdmi tune (port 3)", 1_000));
        assertFalse(events.add(" \n ", 1_000));
        assertTrue(events.add("exit (exit)", 1_000));
        assertTrue(events.add("hdmi tune (port 1)", TvEvents.GAP_MS));
        // At GAP_MS the event from 0 reads "15s ago" and the one from 1000 reads "14s ago". The
        // newest one, added at that instant, carries "+1" for the refused add of its kind.
        assertEquals(Arrays.asList("hdmi tune (port 2) (15s ago)", "exit (exit) (14s ago)",
                "hdmi tune (port 1) +1"), events.take(TvEvents.GAP_MS));
        // take empties the queue.
        assertEquals(Collections.emptyList(), events.take(TvEvents.GAP_MS));
    }

    @Test
    public void eventsKeepToBudgetAndQueueBound() {
        String[] store = {""};
        TvEvents events = events(store);
        // WINDOW_MAX adds fit in the window, and one more is refused. The store keeps only
        // PENDING_MAX lines.
        for (int i = 0; i < TvEvents.WINDOW_MAX; i++) assertTrue(events.add("kind" + i, i));
        assertFalse(events.add("one more", 100));
        assertEquals(TvEvents.PENDING_MAX, store[0].split("\n").length);
        // At WINDOW_MS the budget renews, and take gives back PENDING_MAX events.
        assertTrue(events.add("one more", TvEvents.WINDOW_MS));
        assertEquals(TvEvents.PENDING_MAX, events.take(TvEvents.WINDOW_MS).size());
    }
}
