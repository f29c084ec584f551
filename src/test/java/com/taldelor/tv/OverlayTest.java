/*
 * Robolectric tests that drive the app through Start's text commands and check the printed output
 * for the overlay path: launches with and without the draw-over-apps permission, the page's
 * setDisplayMode bridge call, relaunches while the overlay runs, and failures of its page or
 * window. setUp's launch leaves an in-app page in front with the permission off. Tests then close
 * it ("page exit"), grant the permission or store a mode before opening again. Assertions read the
 * status line Start appends ("[in app", "[overlay", "[none") and the "toast:" and "help:" lines,
 * whose wording is fetched from the app's string resources at run time. OverlayService.running is
 * a process-wide flag, read directly to confirm that the service has stopped.
 */
package com.taldelor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerImpl;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The display modes and the overlay, driven through Start on the stand-in TV. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    /**
     * Application context for string resources, for TvPage's stored display mode and for looking
     * up the window manager whose shadow holds the overlay's views.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance per test, so each test gets its own harness, with an empty
     * output buffer and no activity or service.
     */
    private final Start start = new Start();

    /** The system refuses overlay windows, as it does when the permission is gone. */
    @Implements(value = WindowManagerImpl.class, isInAndroidSdk = false)
    public static class RefusingWindowManager extends ShadowWindowManagerImpl {
        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            // Expects the params that WindowManager.addView receives to be
            // WindowManager.LayoutParams.
            int type = ((WindowManager.LayoutParams) params).type;
            if (type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                throw new WindowManager.BadTokenException("permission denied for window type");
            }
            super.addView(view, params);
        }
    }

    @Before
    public void setUp() {
        // Params "p" make this a launch with params, so the app starts in app and the permission
        // is still off here.
        start.launch("p");
    }

    private String text(int res) {
        return app.getString(res);
    }

    /** Grants the permission; a plain launch then switches the app to the overlay. */
    private String toOverlay() {
        // The permission comes first, because the mode chosen at launch depends on it. RulesTest
        // has atLaunch("auto", true, null, false) give OVERLAY, while auto without the permission
        // stays in app.
        start.command("grant");
        return start.command("open");
    }

    /** A launch with the permission starts the overlay in auto mode, telling it the first time only. */
    @Test
    public void launchWithPermissionStartsOverlay() {
        // Closes the page so that the next open builds a new MainActivity instead of reaching the
        // live one through onNewIntent.
        start.command("page exit");
        start.command("grant");
        String first = start.command("open");
        // The first switch both tells the overlay_auto notice and leaves the overlay showing.
        assertTrue(first, first.contains(text(R.string.overlay_auto)) && first.contains("[overlay"));
        // No activity stays behind once the overlay has taken over.
        assertNull(start.activity());
        start.command("page exit");
        // A second plain launch under the same conditions goes to the overlay again without the
        // notice.
        String second = start.command("open");
        assertFalse(second, second.contains(text(R.string.overlay_auto)));
        assertTrue(second, second.contains("[overlay"));
    }

    /** Mode "overlay" without the permission starts in app with the permission help. */
    @Test
    public void overlayModeWithoutPermissionExplains() {
        start.command("page exit");
        // Stores the mode directly, not through the bridge, so no permission check runs when it is
        // stored. The permission is still off from setUp.
        TvPage.storeDisplayMode(app, "overlay");
        String out = start.command("open");
        // Matches DisplayMode.atLaunch("overlay", false, null, false) giving
        // IN_APP_NEEDS_PERMISSION: both help texts appear and the page opens in app.
        assertTrue(out, out.contains(text(R.string.overlay_permission_needed))
                && out.contains(text(R.string.overlay_permission_how)) && out.contains("[in app"));
    }

    /** A launch with params goes to the running overlay; a plain one stops it. */
    @Test
    public void launchWhileOverlayForwardsOrStops() {
        toOverlay();
        // Params go to the running overlay page as window.__onRelaunch with the params quoted, and
        // no activity is created (whileOverlay("x") gives FORWARD_TO_OVERLAY).
        String forwarded = start.command("open x=1");
        assertTrue(forwarded, forwarded.contains("overlay page: window.__onRelaunch(\"x=1\")"));
        assertNull(start.activity());
        // Empty params give STOP_OVERLAY: the service stops with a toast and the app comes back in
        // front.
        String plain = start.command("open");
        assertTrue(plain, plain.contains("toast: " + text(R.string.overlay_stopped))
                && plain.contains("[in app"));
        assertFalse(OverlayService.running);
    }

    /** The page's display mode: help without the permission, overlay with it, back in app. */
    @Test
    public void pageSetsDisplayMode() {
        // Without the permission the request only shows the permission help.
        String denied = start.command("page setDisplayMode overlay");
        assertTrue(denied, denied.contains(text(R.string.overlay_permission_needed)));
        start.command("grant");
        // Stored already: the same mode again changes nothing.
        assertTrue(start.command("page setDisplayMode overlay").contains("[in app"));
        // Going through inApp first makes the next "overlay" a change under isChange, so it
        // switches and toasts overlay_selected.
        start.command("page setDisplayMode inApp");
        String chosen = start.command("page setDisplayMode overlay");
        assertTrue(chosen, chosen.contains("toast: " + text(R.string.overlay_selected))
                && chosen.contains("[overlay"));
        // Setting inApp from the overlay page brings MainActivity back, and the intent marks that
        // it came from the overlay.
        assertTrue(start.command("page setDisplayMode inApp").contains("[in app"));
        assertTrue(start.activity().getIntent().getBooleanExtra(MainActivity.EXTRA_FROM_OVERLAY, false));
    }

    /** The overlay's window and bridge: HDMI through the TV's app, no picker, exit. */
    @Test
    public void overlayShowsPageOverTvApp() {
        toOverlay();
        // The overlay's WebView is the WebView among the views held by the shadow window manager;
        // if there are several, the last one wins.
        WebView view = null;
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View v : windows.getViews()) {
            if (v instanceof WebView) view = (WebView) v;
        }
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) view.getLayoutParams()).type);
        // The bridge answers isOverlay with true only in the overlay's page.
        assertTrue(start.command("page isOverlay").contains("= true"));
        // In the overlay, HDMI goes out as a VIEW intent on the TV passthrough URI. Start prints
        // it because the intent names no component.
        assertTrue(start.command("page showHdmi 2").contains(
                "started android.intent.action.VIEW content://android.media.tv/passthrough/hdmi%2FHW2"));
        // The TV is set up with three ports, so port 7 is answered with sourceError to the overlay
        // page.
        assertTrue(start.command("page showHdmi 7")
                .contains("overlay page: window.__onHdmiStatus(\"sourceError\")"));
        // chooseInput in the overlay shows a toast about manual input, not the in-app picker.
        assertTrue(start.command("page chooseInput")
                .contains("toast: " + text(R.string.overlay_started_manual_input)));
        assertTrue(start.command("page diagnostics").contains("= mode overlay"));
        // exit from the overlay page stops the service and leaves nothing in front.
        assertTrue(start.command("page exit").contains("[none"));
        assertFalse(OverlayService.running);
        // The permission is still granted, so this plain open brings the overlay back. The
        // notification's first action then closes everything.
        start.command("open");
        String exit = start.command("notification");
        assertTrue(exit, exit.contains("[none") && start.activity() == null);
        assertFalse(OverlayService.running);
    }

    /** A crashed overlay page hands back to the app as failed and marks the overlay broken. */
    @Test
    public void crashedOverlayHandsBack() {
        toOverlay();
        // Start reports the renderer as crashed to the overlay page's WebViewClient.
        String out = start.command("crash");
        assertTrue(out, out.contains("help: " + text(R.string.overlay_failed)) && out.contains("[in app"));
        // The broken mark persists. RulesTest has atLaunch("overlay", true, null, true) give plain
        // IN_APP.
        assertTrue(TvPage.overlayBroken(app));
    }

    /** A window the system refuses hands back to the app as failed. */
    @Test
    @Config(shadows = RefusingWindowManager.class)
    public void refusedWindowHandsBack() {
        // The refusal happens inside toOverlay's open, so that open's own output already shows the
        // failure help and the in-app page.
        String out = toOverlay();
        assertTrue(out, out.contains("help: " + text(R.string.overlay_failed)) && out.contains("[in app"));
        assertFalse(OverlayService.running);
    }
}
