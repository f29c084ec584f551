/*
 * Plays the Android system around the app: it routes starts and stops, runs the main looper,
 * advances the clock and prints pages, toasts, help panels and a status line for each command.
 */
package com.taldelor.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the app under Robolectric on a stand-in TV (HDMI 1 free, 2 "PlayStation 5", 3 a source
 * without a name) and plays the system's part: it carries out the starts and stops the app asks
 * for, runs time on the main looper, and prints what the user would see. stubs/run feeds it one
 * command a line; tests can drive it through {@link #launch} and {@link #command}.
 */
@RunWith(RobolectricTestRunner.class)
public final class Start {

    private final StringBuilder out = new StringBuilder();
    /** The last script and URL printed for each page's WebView. */
    private final Map<WebView, String> scripts = new HashMap<>();
    private final Map<WebView, String> urls = new HashMap<>();
    private int toasts;
    private int startId;

    private TvStandIn tv;
    /** The live MainActivity (null when none) and how far it came: 1 created, 2 started, 3 resumed. */
    private ActivityController<MainActivity> activity;
    private int stage;
    /** The running OverlayService, or null. */
    private ServiceController<OverlayService> overlay;

    /** Runs the session of stubs/run; JUnit prints nothing of its own. */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(Start.class, "session"));
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        System.out.print(launch(System.getProperty("start.params", "")));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if (!line.trim().isEmpty()) System.out.print(command(line));
        }
    }

    /** The TV as stubs/run sets it up, overlay permission off, then a launch with params. */
    String launch(String params) {
        // The overlay flag and TvEvents' instance live for the process; a test starts afresh.
        OverlayService.running = false;
        try {
            Field events = TvEvents.class.getDeclaredField("instance");
            events.setAccessible(true);
            events.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        tv = TvStandIn.install(3);
        tv.plug(2, "PlayStation 5");
        tv.plug(3, null);
        ShadowSettings.setCanDrawOverlays(false);
        return command("open " + params);
    }

    TvStandIn tv() {
        return tv;
    }

    /** The live MainActivity, or null. */
    MainActivity activity() {
        return activity == null ? null : activity.get();
    }

    /** Runs one command line and returns what it printed. */
    String command(String line) {
        out.setLength(0);
        out.append("> ").append(line.trim()).append('\n');
        String[] word = line.trim().split("\\s+", 3);
        String arg = word.length > 1 ? line.trim().split("\\s+", 2)[1] : "";
        try {
            switch (word[0]) {
                case "key": key(word[1]); break;
                case "page": page(word[1], word.length > 2 ? word[2] : null); break;
                case "plug": tv.plug(Integer.parseInt(word[1]), word.length > 2 ? word[2] : null); break;
                case "unplug": tv.unplug(Integer.parseInt(word[1])); break;
                case "home": if (stage == 3) activity.userLeaving(); background(); break;
                case "takeover": background(); break;
                case "open": open(arg); break;
                case "grant": ShadowSettings.setCanDrawOverlays(true); break;
                case "revoke": ShadowSettings.setCanDrawOverlays(false); break;
                case "crash": crash(); break;
                case "notification":
                    if (overlay == null) out.append("notification: no overlay\n");
                    else shadowOf(overlay.get()).getLastForegroundNotification().actions[0].actionIntent.send();
                    break;
                case "wait":
                    // Time moves in 100 ms steps with due tasks run between steps, so a task due
                    // inside a step runs at the step's end, not at its exact moment as on a
                    // device.
                    for (long ms = Math.round(Double.parseDouble(word[1]) * 1000); ms > 0; ms -= 100) {
                        settle();
                        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.min(ms, 100)));
                    }
                    break;
                default: out.append("unknown command\n");
            }
            settle();
        } catch (Exception e) {
            out.append("failed: ").append(e).append('\n');
        }
        report();
        return out.toString();
    }

    /** A launch as the launcher makes it. */
    private void open(String params) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(params.isEmpty() ? launch : launch.putExtra("params", params));
    }

    private static int keyCode(String name) {
        switch (name) {
            case "back": return KeyEvent.KEYCODE_BACK;
            case "red": return KeyEvent.KEYCODE_PROG_RED;
            case "green": return KeyEvent.KEYCODE_PROG_GREEN;
            case "blue": return KeyEvent.KEYCODE_PROG_BLUE;
            case "up": return KeyEvent.KEYCODE_DPAD_UP;
            case "down": return KeyEvent.KEYCODE_DPAD_DOWN;
            case "left": return KeyEvent.KEYCODE_DPAD_LEFT;
            case "right": return KeyEvent.KEYCODE_DPAD_RIGHT;
            case "enter": return KeyEvent.KEYCODE_DPAD_CENTER;
            default: return KeyEvent.KEYCODE_0 + Integer.parseInt(name);
        }
    }

    /** A remote key to the app in front; arrows nobody takes move the focus, as the view root does. */
    private void key(String name) {
        if (stage != 3) {
            // The overlay page takes keys in its own script, which does not run here.
            out.append("key: the app is not in front\n");
            return;
        }
        int code = keyCode(name);
        Activity a = activity.get();
        boolean taken = a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN
                ? View.FOCUS_DOWN : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        View focused = a.getWindow().getDecorView().findFocus();
        View next = taken || direction == 0 || focused == null ? null : focused.focusSearch(direction);
        if (next != null) next.requestFocus(direction);
    }

    /** The page in front: the app's while it is resumed, else the overlay's; null is said. */
    private TvPage front() {
        TvPage page = stage == 3 ? pageOf(activity.get()) : overlay == null ? null : pageOf(overlay.get());
        if (page == null) out.append("page: none in front\n");
        return page;
    }

    private static TvPage pageOf(Object host) {
        try {
            for (Field field : host.getClass().getDeclaredFields()) {
                if (field.getType() != TvPage.class) continue;
                field.setAccessible(true);
                return (TvPage) field.get(host);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    /** Calls AndroidTV.name(arg) as the page's script would and prints the answer. */
    private void page(String name, String arg) throws Exception {
        TvPage page = front();
        if (page == null) return;
        Object answer = bridge(page.webView, name, arg);
        if (answer != null) out.append("= ").append(answer).append('\n');
    }

    private static Object bridge(WebView view, String name, String arg) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface("AndroidTV");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(name)) continue;
            m.setAccessible(true);
            if (m.getParameterCount() == 0) return m.invoke(bridge);
            Class<?> type = m.getParameterTypes()[0];
            return m.invoke(bridge, type == int.class ? (Object) Integer.parseInt(arg)
                    : type == boolean.class ? (Object) Boolean.parseBoolean(arg) : arg);
        }
        throw new NoSuchMethodException("AndroidTV." + name);
    }

    /** The page's renderer is gone, as Chromium reports it. */
    private void crash() {
        TvPage page = front();
        if (page == null) return;
        WebView view = page.webView;
        // Always reports a crash with important priority. Android fills these in from the actual
        // renderer exit.
        shadowOf(view).getWebViewClient().onRenderProcessGone(view, new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return WebView.RENDERER_PRIORITY_IMPORTANT;
            }
        });
    }

    /** Another app comes in front of the activity. */
    private void background() {
        if (stage == 3) activity.pause();
        if (stage >= 2) activity.stop();
        stage = Math.min(stage, 1);
    }

    /**
     * Runs the main looper's due tasks one at a time, so each script a page is told gets seen (the
     * WebView shadow keeps only the last), and carries out what the app asked of the system.
     */
    private void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            observe();
            if (system()) continue;
            if (looper.isIdle()) return;
            looper.runOneTask();
        }
    }

    /** Carries out one start or stop the app asked for; false when none is pending. */
    private boolean system() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        if (activity != null && activity.get().isFinishing()) {
            background();
            activity.destroy();
            activity = null;
            stage = 0;
            return true;
        }
        // Any pending stopped-service intent stops the overlay, whichever service it names;
        // Android stops only the named service.
        boolean stop = app.getNextStoppedService() != null;
        if (overlay != null && (stop || shadowOf(overlay.get()).isStoppedBySelf())) {
            overlay.destroy();
            overlay = null;
            return true;
        }
        Intent service = app.getNextStartedService();
        if (service != null) {
            if (overlay == null) overlay = Robolectric.buildService(OverlayService.class, service).create();
            // onStartCommand is called directly with flags 0 and a rising start id.
            overlay.get().onStartCommand(service, 0, ++startId);
            return true;
        }
        Intent started = app.getNextStartedActivity();
        if (started == null) return false;
        // An intent without a component is only printed. Android would resolve it to an app and
        // start that app.
        if (started.getComponent() == null) {
            out.append("started ").append(started.getAction()).append(' ').append(started.getData()).append('\n');
        } else {
            startActivity(started);
        }
        return true;
    }

    /** singleTask: a live MainActivity gets the intent through onNewIntent, else a new one starts. */
    private void startActivity(Intent intent) {
        if (activity == null) {
            activity = Robolectric.buildActivity(MainActivity.class, intent).create();
            stage = 1;
            // One that finishes in onCreate goes straight to onDestroy (see system()).
            if (activity.get().isFinishing()) return;
            activity.start().postCreate(null).resume().visible();
        } else {
            if (stage == 3) activity.pause();
            activity.newIntent(intent);
            if (activity.get().isFinishing()) {
                stage = Math.min(stage, 2);
                return;
            }
            // restart() runs onRestart and onStart.
            if (stage == 1) activity.restart();
            activity.resume();
        }
        stage = 3;
    }

    /** Prints what the pages were told and the toasts since the last look. */
    private void observe() {
        look(stage == 0 ? null : pageOf(activity.get()), "page");
        look(overlay == null ? null : pageOf(overlay.get()), "overlay page");
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            out.append("toast: ").append(text(shown.get(toasts))).append('\n');
        }
    }

    private void look(TvPage page, String label) {
        if (page == null) return;
        WebView view = page.webView;
        String url = shadowOf(view).getLastLoadedUrl();
        if (url != null && urls.put(view, url) != url) {
            out.append(label).append(": load ").append(url).append(" (params ")
                    .append(page.launchParams()).append(")\n");
        }
        String script = shadowOf(view).getLastEvaluatedJavascript();
        // Compared by identity: each script is a new string, even when it says the same.
        if (script != null && scripts.put(view, script) != script) {
            out.append(label).append(": ").append(script).append('\n');
        }
    }

    private static String text(Toast toast) {
        try {
            Field text = ShadowToast.class.getDeclaredField("text");
            text.setAccessible(true);
            return (String) text.get(shadowOf(toast));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The help panel, the tuned input and which surface shows. */
    private void report() {
        if (stage == 3) panel(activity.get().getWindow().getDecorView());
        int port = tv.tunedPort();
        out.append("[").append(stage == 3 ? "in app" : overlay != null ? "overlay" : "none")
                .append(", tuned ").append(port == 0 ? "none" : "HDMI " + port).append("]\n");
    }

    /** The help panel is the shown LinearLayout that starts with a text; its buttons follow. */
    private void panel(View view) {
        if (!view.isShown() || !(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        View first = group.getChildAt(0);
        if (group instanceof LinearLayout && first instanceof TextView && !(first instanceof Button)) {
            out.append("help: ").append(((TextView) first).getText().toString().replace("\n", " / "));
            int mark = out.length();
            buttons(group);
            if (out.length() > mark) out.insert(mark, "\nbuttons:");
            out.append('\n');
            return;
        }
        for (int i = 0; i < group.getChildCount(); i++) panel(group.getChildAt(i));
    }

    /** The shown buttons, the focused one marked. */
    private void buttons(View view) {
        if (view instanceof Button && view.isShown()) {
            String label = ((Button) view).getText().toString();
            out.append(view.isFocused() ? " [*" + label + "*]" : " [" + label + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) buttons(((ViewGroup) view).getChildAt(i));
        }
    }
}
