package com.taldelor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The in-app picture jobs: retunes, the no-picture fallback, outages, reclaims and page restarts. */
@RunWith(RobolectricTestRunner.class)
public class PictureTest {

    /**
     * Exact script fragments the page receives for a playing input and a failed one. They are
     * counted as literal text.
     */
    private static final String PLAYING = "__onHdmiStatus(\"playing\")";
    private static final String ERROR = "__onHdmiStatus(\"inputError\")";
    private final Start start = new Start();

    @Before
    public void launch() {
        start.launch("ws://tv.test:8080");
    }

    private String run(String line) {
        return start.command(line);
    }

    /**
     * Converts milliseconds into the seconds argument of "wait"; for example, 5500 gives "wait
     * 5.5".
     */
    private static String waitMs(long ms) {
        return "wait " + ms / 1000.0;
    }

    private static String text(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    private static int count(String text, String part) {
        // Pattern.quote makes the quotes and parentheses in the script literal. The -1 limit keeps
        // trailing empty pieces, so a text ending in the part still counts: "aXa" split on "a"
        // gives three pieces, which is two occurrences.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** A lost connection is tuned again after 1.5 s, then later, five times at most; a picture starts anew. */
    @Test
    public void lostConnectionRetunesFiveTimesAtMost() throws Exception {
        run("page showHdmi 2");
        // Going down and up again at once: the retune is due 1.5 s later, so nothing plays at 1.4
        // s and the port plays by 1.6 s.
        start.tv().down(true);
        start.tv().down(false);
        assertFalse(run("wait 1.4").contains(PLAYING));
        assertTrue(run("wait 0.2").contains(PLAYING));
        // Kept down this time, so every retune fails and sends inputError.
        start.tv().down(true);
        // The drop, five retunes and the outage's own retunes each fail.
        assertEquals(1 + 5 + PictureOutage.MAX_RETUNES, count(run("wait 40"), ERROR));
        start.tv().down(false);
        // Even with the input back, nothing is tuned: the retunes are used up and no further
        // attempt comes within 40 s.
        assertTrue(run("wait 40").contains("tuned none]"));
    }

    /** A tune without picture: no source -> the picker; a silent source -> the overlay (auto, permission). */
    @Test
    public void noPictureAsksOrSwitchesToOverlay() {
        // Auto mode with the permission, the case where mayAutoSwitch allows a switch.
        run("grant");
        run("page showHdmi 1");
        // Port 1 has nothing plugged: no help before NO_PICTURE_MS, then the picker text naming
        // port 1 as empty.
        assertFalse(run(waitMs(FallbackWatch.NO_PICTURE_MS - 500)).contains("help:"));
        assertTrue(run("wait 1").contains(text(R.string.no_picture_empty, 1)));
        // Port 2 has a source that sends no picture. Instead of asking, the app switches to the
        // overlay once SWITCH_MS passes.
        start.tv().standby(2);
        run("page showHdmi 2");
        assertTrue(run(waitMs(FallbackWatch.SWITCH_MS - 500)).contains("[in app"));
        String out = run("wait 1");
        assertTrue(out.contains("toast: " + text(R.string.overlay_fallback)) && out.contains("[overlay"));
        assertNull(start.activity());
    }

    /** Kept in app (inApp, permission): one retune for a missing picture, then the picker. */
    @Test
    public void noPictureKeptInAppRetunesOnceThenAsks() {
        run("grant");
        // Kept in app: with inApp and the permission, no switch happens.
        run("page setDisplayMode inApp");
        start.tv().standby(2);
        run("page showHdmi 2");
        // After the first NO_PICTURE_MS the one retune shows as an inputError script, and the
        // picker is not shown yet.
        String out = run(waitMs(FallbackWatch.NO_PICTURE_MS + 500));
        assertTrue(out.contains(ERROR) && !out.contains("help:"));
        // After the second period the no_picture picker for port 2 appears, and no further inError
        // script is sent, so there was only one retune.
        out = run(waitMs(FallbackWatch.NO_PICTURE_MS));
        assertTrue(out.contains(text(R.string.no_picture, 2)) && out.contains("[in app"));
        assertFalse(out.contains(ERROR));
    }

    /** A picture that played is lost: unplugged -> the picker; source still there -> spaced retunes, then the picker. */
    @Test
    public void lostPictureRetunesThenAsks() {
        run("page showHdmi 2");
        // Unplugged after a tune: no retunes, and the empty-port picker after TELL_AFTER_MS.
        run("unplug 2");
        assertFalse(run(waitMs(PictureOutage.TELL_AFTER_MS - 500)).contains("help:"));
        assertTrue(run("wait 1").contains(text(R.string.no_picture_empty, 2)));
        // Plugging the source back in does not raise the help panel.
        assertFalse(run("plug 2 PlayStation 5").contains("help:"));
        start.tv().standby(2);
        run(waitMs(PictureOutage.RETUNE_EVERY_MS + 500));
        // The trailing space in "retune 1 " keeps this from matching a counter such as 10.
        assertTrue(run("page diagnostics").contains("retune 1 "));
        // With the source present but silent, retunes come every RETUNE_EVERY_MS until the help
        // shows, and by then the counter has reached MAX_RETUNES.
        assertTrue(run(waitMs(PictureOutage.TELL_AFTER_MS)).contains(text(R.string.no_picture, 2)));
        assertTrue(run("page diagnostics").contains("retune " + PictureOutage.MAX_RETUNES + " "));
    }

    /** A signal change, then the screen is taken: the app comes back three times a minute, then gives up. */
    @Test
    public void screenTakenAfterSignalChangeIsReclaimedThenGivenUp() {
        run("page showHdmi 2");
        // Each round needs a fresh signal change before the takeover. The app then comes back in
        // front with HDMI 2 tuned within a second.
        for (int i = 0; i < 3; i++) {
            signalChange();
            assertTrue(run("takeover").contains("[none"));
            assertTrue(run("wait 1").contains("[in app, tuned HDMI 2]"));
        }
        signalChange();
        // The fourth takeover within the minute is given up: nothing in front and nothing tuned.
        run("takeover");
        assertTrue(run("wait 1").contains("[none, tuned none]"));
        run("open");
        signalChange();
        // After reopening, a takeover with the permission granted goes to the overlay with the
        // fallback toast instead of a reclaim.
        run("grant");
        String out = run("takeover");
        assertTrue(out.contains("toast: " + text(R.string.overlay_fallback)) && out.contains("[overlay"));
    }

    private void signalChange() {
        // Waits past SETTLE_MS, then unplugs and replugs port 2, so the next takeover follows a
        // signal change and a new picture.
        run(waitMs(ScreenReclaim.SETTLE_MS + 500));
        run("unplug 2");
        run("plug 2 PlayStation 5");
    }

    /** inApp with permission: taken right after a tune -> retaken once with a notice, then the overlay. */
    @Test
    public void takenRightAfterTuneIsRetakenThenRescued() {
        run("grant");
        run("page setDisplayMode inApp");
        // A sleeping device: a picture would hide the notice at once.
        start.tv().standby(2);
        run("page showHdmi 2");
        // A takeover right after the tune is retaken once, with the in_app_kept_reclaimed notice.
        run("takeover");
        assertTrue(run("wait 1").contains("help: " + text(R.string.in_app_kept_reclaimed)));
        // A second takeover rescues to the overlay, as rescueToOverlay("inApp", true, false)
        // allows.
        String out = run("takeover");
        assertTrue(out.contains("toast: " + text(R.string.in_app_rescued_overlay)) && out.contains("[overlay"));
    }

    /** The user leaving (home) right after a tune is neither retaken nor rescued. */
    @Test
    public void userLeavingStaysInBackground() {
        run("grant");
        run("page setDisplayMode inApp");
        run("page showHdmi 2");
        // Unlike "takeover", "home" calls userLeaving on the resumed activity before
        // backgrounding, and that is what keeps the app from coming back.
        run("home");
        assertTrue(run("wait 1").contains("[none, tuned none]"));
    }

    /** The page's renderer is gone: a new page 1.5 s later with the same params, three times a minute. */
    @Test
    public void pageRestartsThenGivesUp() {
        // The reloaded page must carry the original launch params.
        String load = "page: load file:///android_asset/tv/index.html (params ws://tv.test:8080)";
        for (int i = 0; i < 3; i++) {
            // Each crash brings a new page after 1.5 s: none at 1.4 s, loaded by 1.6 s.
            run("crash");
            assertFalse(run("wait 1.4").contains(load));
            assertTrue(run("wait 0.2").contains(load));
        }
        // The fourth crash within the minute shows page_renderer_failed at once, and no reload
        // follows, matching PageRestarts.
        assertTrue(run("crash").contains("help: " + text(R.string.page_renderer_failed)));
        assertFalse(run("wait 2").contains(load));
    }
}
