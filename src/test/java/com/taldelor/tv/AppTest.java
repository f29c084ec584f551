/*
 * Drives the app through Start, whose launch and command calls return text describing what
 * happened: JavaScript sent to the page, picker buttons, and bracketed state such as "[in app,
 * tuned HDMI 2]". Each test begins with a launch carrying an address, then issues page calls, keys
 * and lifecycle commands, and checks substrings of the output. The inputs named in the class
 * comment fix the expected picks and labels: port 2 holds the console and port 3 is connected
 * without a name.
 */
package com.taldelor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The in-app jobs, run through Start on the stand-in TV (HDMI 1 free, 2 "PlayStation 5", 3 nameless). */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Start start = new Start();
    private String launched;

    @Before
    public void launch() {
        // Every test starts from this launch, so the page already holds these params.
        launched = start.launch("ws://tv.test:8080");
    }

    /** The answer the page gets from AndroidTV.call: the line after "= ". */
    private String ask(String call) {
        String out = start.command("page " + call);
        // The answer is taken from just after the first "\n= " up to the end of that line, so the
        // output is expected to contain that marker followed by a newline.
        int at = out.indexOf("\n= ") + 3;
        return out.substring(at, out.indexOf('\n', at));
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** An intent with EXTRA_EXIT, as the overlay's notification sends it. */
    private String exitIntent() {
        Application app = RuntimeEnvironment.getApplication();
        app.startActivity(new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(MainActivity.EXTRA_EXIT, true));
        return start.command("wait 0");
    }

    /** A launch with params loads the page with them; its start event is taken once. */
    @Test
    public void launchLoadsPageWithParams() {
        assertTrue(launched, launched.contains(
                "page: load file:///android_asset/tv/index.html (params ws://tv.test:8080)"));
        assertEquals("ws://tv.test:8080", ask("launchParams"));
        // The launch event can be taken only once, so the second takeEvents returns empty text.
        assertTrue(start.command("page takeEvents").contains("= activity start (launch with address)"));
        assertEquals("", ask("takeEvents"));
    }

    /** showHdmi tunes: a port with a source plays, a free one fails, a missing one has no source. */
    @Test
    public void showHdmiTellsHowTheTuneWent() {
        String out = start.command("page showHdmi 2");
        // Port 2 has the console and plays, port 1 has no source and fails at the input, and port
        // 9 is beyond the list, so it has no input id.
        assertTrue(out, out.contains("__onHdmiStatus(\"playing\")") && out.contains("tuned HDMI 2]"));
        assertTrue(start.command("page showHdmi 1").contains("__onHdmiStatus(\"inputError\")"));
        assertTrue(start.command("page showHdmi 9").contains("__onHdmiStatus(\"sourceError\")"));
    }

    /** The picker labels the inputs, focuses the console, hands a digit to the page; Back closes it. */
    @Test
    public void pickerOffersInputsAndHandsDigitToPage() {
        String close = "[" + text(R.string.picker_close) + "]";
        String out = start.command("page chooseInput");
        // Asterisks mark the focused button, which is the console on port 2; port 3 shows the
        // connected label because it has a source but no device name.
        assertTrue(out, out.contains("buttons: [HDMI 1] [*HDMI 2 · PlayStation 5*] [HDMI 3 · "
                + text(R.string.picker_connected) + "] " + close + "\n"));
        out = start.command("key 3");
        // Digit 3 reaches the page as 51, its character code, and the picker closes once it hands
        // the key on.
        assertTrue(out, out.contains("window.__onKey(51)") && !out.contains("buttons:"));
        // After "grant", the picker also lists the overlay switch before Close.
        start.command("grant");
        out = start.command("page chooseInput");
        assertTrue(out, out.contains("[" + text(R.string.overlay_switch) + "] " + close));
        out = start.command("key back");
        assertFalse(out, out.contains("buttons:") || out.contains("__onKey"));
    }

    /** Close hides the picker, and the missing picture's later check does not reopen it. */
    @Test
    public void closedPickerStaysClosed() {
        start.command("page showHdmi 1");
        start.command("page chooseInput");
        start.command("key down");
        // Two downs from the focused console button on port 2 move past port 3 to Close.
        assertTrue(start.command("key down").contains("[*" + text(R.string.picker_close) + "*]"));
        assertFalse(start.command("key enter").contains("buttons:"));
        // The wait lets the missing-picture check run, and the closed picker must not come back.
        assertFalse(start.command("wait 9").contains("buttons:"));
    }

    /** The remote's Back and colour keys go to the page as web key codes. */
    @Test
    public void remoteKeysReachThePage() {
        assertTrue(start.command("key back").contains("window.__onKey(4)"));
        String red = start.command("key red");
        // Colour keys go to the page and do not open the picker.
        assertTrue(red, red.contains("window.__onKey(403)") && !red.contains("buttons:"));
        assertTrue(start.command("key green").contains("window.__onKey(404)"));
        assertTrue(start.command("key blue").contains("window.__onKey(406)"));
    }

    /** Home releases the tune and tells the page; a plain relaunch tunes the same input again. */
    @Test
    public void homeReleasesAndRelaunchResumes() {
        start.command("page showHdmi 2");
        String out = start.command("home");
        // Going home tells the page it is in the background and drops the tune.
        assertTrue(out, out.contains("__onBackground(true)") && out.contains("tuned none]"));
        out = start.command("open");
        // A plain open brings the page back to the foreground and tunes HDMI 2 again.
        assertTrue(out, out.contains("__onBackground(false)") && out.contains("[in app, tuned HDMI 2]"));
    }

    /** Exit from the page, by the exit intent to the running activity, and by one at launch. */
    @Test
    public void exitFinishesTheActivity() {
        start.command("page showHdmi 2");
        // Exiting from the page leaves no activity and no tune.
        assertTrue(start.command("page exit").contains("[none, tuned none]"));
        assertNull(start.activity());
        start.command("open");
        exitIntent();
        assertNull(start.activity());
        // With no activity running, the exit intent still starts nothing: no page load appears.
        assertFalse(exitIntent().contains("page: load"));
        assertNull(start.activity());
    }

    /** New params by a launch or by deliver reach the running page. */
    @Test
    public void relaunchHandsNewParamsToThePage() {
        assertTrue(start.command("open NEWPARAMS").contains("window.__onRelaunch(\"NEWPARAMS\")"));
        MainActivity.deliver("x");
        // deliver passes new params to the running page; wait 0 lets that pending work run.
        assertTrue(start.command("wait 0").contains("window.__onRelaunch(\"x\")"));
    }

    /** Diagnostics name the mode and TV state, hold the audio part and end with the inputs. */
    @Test
    public void diagnosticsNameModeAudioAndInputs() {
        String facts = ask("diagnostics");
        // With no overlay running the mode is inApp, and the inputs list follows the format of
        // HdmiInputs.describe.
        assertTrue(facts, facts.startsWith("mode inApp · tv idle") && facts.contains(" · audio ")
                && facts.endsWith(" · inputs 1, 2 PlayStation 5, 3 connected"));
    }

    /** The bridge's facts: console and picked ports, the remembered input, overlay, version, address. */
    @Test
    public void bridgeAnswersFacts() {
        assertEquals("2", ask("consolePort"));
        // pickPort answers the port and reason joined by a colon; with nothing remembered, the
        // console on port 2 is picked.
        assertEquals("2:console", ask("pickPort 0"));
        start.command("page showHdmi 3");
        // Showing port 3 remembers it, and a remembered input beats the console.
        assertEquals("3:remembered", ask("pickPort 0"));
        // An asked port inside the list has an empty reason.
        assertEquals("1:", ask("pickPort 1"));
        start.command("page forgetInput");
        // forgetInput drops the remembered input, so the console wins again.
        assertEquals("2:console", ask("pickPort 0"));
        assertEquals("false", ask("isOverlay"));
        assertEquals("1.0", ask("appVersion"));
        String address = ask("localAddress");
        int prefix = Integer.parseInt(ask("localPrefix"));
        // The address is either empty with prefix 0, or a dotted four-part address with a prefix
        // from 1 to 32.
        assertTrue(address + "/" + prefix, address.isEmpty() ? prefix == 0
                : address.matches("\\d+(\\.\\d+){3}") && prefix >= 1 && prefix <= 32);
    }
}
