package com.taldelor.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Hosts the TV page in a WebView and exposes the "AndroidTV" JavaScript
 * bridge to it. The page runs either full-screen or as an overlay
 * (see {@link Bridge#isOverlay}).
 */
final class TvPage {

    /**
     * Log tag for the renderer-loss warning.
     */
    private static final String TAG = "TaldeLorPage";

    /** The callbacks TvPage needs from whatever surface shows the page. */
    interface Host {
        /** The page's renderer process is gone; the page will not come back. */
        void pageGone(boolean crashed);
        void showHdmi(int portId);
        void chooseInput();
        void exit();
        void connectionChanged(boolean up);
        void displayModeChanged(String mode);
        String diagnostics();
    }

    private final Context context;
    private final Host host;
    private final boolean overlay;
    private final Handler ui = new Handler(Looper.getMainLooper());

    private String launchParams;

    final WebView webView;

    TvPage(Context context, Host host, String launchParams, boolean overlay) {
        // Defaults to a hardware layer.
        this(context, host, launchParams, overlay, false);
    }

    /**
     * @param softwareLayer true renders the WebView in a software layer,
     * false in a hardware layer.
     */
    TvPage(Context context, Host host, String launchParams, boolean overlay, boolean softwareLayer) {
        this.context = context;
        this.host = host;
        this.launchParams = launchParams;
        this.overlay = overlay;

        webView = new WebView(context);
        // Transparent, so only what the page paints is shown.
        webView.setBackgroundColor(0x00000000);
        webView.setLayerType(softwareLayer ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_HARDWARE, null);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // localStorage for the page
        settings.setDomStorageEnabled(true);
        // The page is loaded from file:///android_asset
        settings.setAllowFileAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // The UI is sized in CSS pixels; keep text and layout at the page's
        // own size.
        settings.setSupportZoom(false);
        settings.setTextZoom(100);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setMinimumFontSize(1);
        settings.setMinimumLogicalFontSize(1);
        // Scale the page to the display relative to a 1920 px wide layout.
        webView.setInitialScale(fitScalePercent());
        webView.addJavascriptInterface(new Bridge(), "AndroidTV");
        webView.setWebViewClient(new PageClient());
        // Renderer priority policy exists from API 26 on. Passing false keeps the important
        // priority even while the view is not visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Keep the renderer at important priority.
            webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }
    }

    void load() {
        webView.loadUrl("file:///android_asset/tv/index.html");
    }

    /** Hands the page new launch params; null or empty ones are ignored. */
    void relaunch(String freshLaunchParams) {
        // The stored params and what the page was told stay as they were.
        if (freshLaunchParams == null || freshLaunchParams.isEmpty()) return;
        launchParams = freshLaunchParams;
        // The params go in as one JavaScript string literal, so quotes or line breaks in them
        // cannot end the call early.
        evaluate("window.__onRelaunch(" + quoted(freshLaunchParams) + ")");
    }

    /** The launch params the page currently runs with, including a relaunch. */
    String launchParams() {
        return launchParams;
    }

    void status(String text) {
        evaluate("window.__onHdmiStatus(" + quoted(text) + ")");
    }

    /** Tells the page whether it went to (or came back from) the background. */
    void background(boolean backgrounded) {
        // Guarded, so a page that never defines __onBackground gets no script error. The other
        // calls assume their handler exists.
        evaluate("window.__onBackground && window.__onBackground(" + backgrounded + ")");
    }

    /** Hands a key code to the page. */
    void key(int keyCode) {
        evaluate("window.__onKey(" + keyCode + ")");
    }

    void destroy() {
        // Must run before destroy(), so no posted evaluate() reaches a destroyed WebView.
        ui.removeCallbacksAndMessages(null);
        webView.destroy();
    }

    /** Runs script in the page, posted to the UI thread. */
    private void evaluate(String js) {
        // WebView calls belong on the main thread. Posting also keeps scripts in call order.
        ui.post(() -> webView.evaluateJavascript(js, null));
    }

    private static String quoted(String text) {
        // Backslashes are doubled first; otherwise the backslash added before each quote would be
        // doubled too. For example, a"b becomes "a\"b".
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }

    /** The display's longer side as a percentage of 1920 px, or 0 if unknown. */
    private int fitScalePercent() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealMetrics(metrics);
        // The longer side makes the result independent of orientation. For example, 3840 gives 200
        // and 1280 gives 67 (66.67 rounded). Max(1, …) keeps a tiny display from yielding 0, and 0
        // leaves the WebView's default initial scale.
        int longer = Math.max(metrics.widthPixels, metrics.heightPixels);
        return longer > 0 ? Math.max(1, Math.round(longer * 100f / 1920f)) : 0;
    }

    private static final String PREFS = "taldelor";
    private static final String KEY_DISPLAY_MODE = "displayMode";
    private static final String KEY_AUTO_OVERLAY_TOLD = "autoOverlayTold";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static String storedDisplayMode(Context context) {
        return DisplayMode.orAuto(prefs(context).getString(KEY_DISPLAY_MODE, null));
    }

    /**
     * Persist a real change only; returns false when the requested mode
     * equals the stored one.
     */
    static boolean storeDisplayMode(Context context, String requested) {
        // The normalized form is stored, so later comparisons see the same spelling the host was
        // told.
        if (!DisplayMode.isChange(storedDisplayMode(context), requested)) return false;
        prefs(context).edit().putString(KEY_DISPLAY_MODE, DisplayMode.normalize(requested)).apply();
        return true;
    }

    /** True only the first time it is called; the flag is persisted. */
    static boolean firstAutoOverlay(Context context) {
        SharedPreferences prefs = prefs(context);
        // apply() writes asynchronously but updates the in-memory value at once, so a second call
        // in this process already returns false.
        if (prefs.getBoolean(KEY_AUTO_OVERLAY_TOLD, false)) return false;
        prefs.edit().putBoolean(KEY_AUTO_OVERLAY_TOLD, true).apply();
        return true;
    }

    /** Persistent flag that the overlay is marked as broken. */
    private static final String KEY_OVERLAY_BROKEN = "overlayBroken";

    static boolean overlayBroken(Context context) {
        return prefs(context).getBoolean(KEY_OVERLAY_BROKEN, false);
    }

    static void markOverlayBroken(Context context) {
        prefs(context).edit().putBoolean(KEY_OVERLAY_BROKEN, true).apply();
    }

    /** Reports a lost renderer process to the host once and always consumes it. */
    private final class PageClient extends WebViewClient {
        /**
         * Set once and never cleared, so a second report of the same loss does not reach the host
         * again.
         */
        private boolean gone;

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            boolean crashed = detail.didCrash();
            Log.w(TAG, "WebView renderer gone: crashed=" + crashed
                    + " priorityAtExit=" + detail.rendererPriorityAtExit() + " overlay=" + overlay);
            if (!gone) {
                gone = true;
                // Drop pending callbacks into the dead page.
                ui.removeCallbacksAndMessages(null);
                host.pageGone(crashed);
            }
            // Returning true marks the loss as handled, so the app process is not killed along
            // with the renderer.
            return true;
        }
    }

    private class Bridge {
        @JavascriptInterface
        public String launchParams() {
            // Bridge methods run on a WebView background thread, not the main thread. That is why
            // the host calls below are posted to ui.
            return launchParams;
        }

        @JavascriptInterface
        public void showHdmi(int port) {
            ui.post(() -> host.showHdmi(port));
        }

        @JavascriptInterface
        public int consolePort() {
            return HdmiInputs.consolePort(context);
        }

        /** Returns the picked port as {@code port:reason}. */
        @JavascriptInterface
        public String pickPort(int tvId) {
            HdmiInputs.Pick pick = HdmiInputs.pick(context, tvId);
            // A null reason leaves nothing after the colon, e.g. "2:".
            return pick.port + ":" + (pick.reason == null ? "" : pick.reason);
        }

        @JavascriptInterface
        public void chooseInput() {
            ui.post(host::chooseInput);
        }

        @JavascriptInterface
        public void forgetInput() {
            HdmiInputs.forget(context);
        }

        @JavascriptInterface
        public String localAddress() {
            // The box's first site-local IPv4 address, or "" if none.
            try {
                for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (!nif.isUp() || nif.isLoopback()) continue;
                    for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                        // Only the first up, non-loopback, site-local IPv4 address counts. IPv6
                        // and public addresses are skipped. Collections.list(null) would throw, so
                        // no interfaces also ends in "".
                        if (address instanceof Inet4Address && address.isSiteLocalAddress())
                            return address.getHostAddress();
                    }
                }
            } catch (Exception ignored) {
                // fall through to ""
            }
            return "";
        }

        @JavascriptInterface
        public int localPrefix() {
            // The network prefix length of the first site-local IPv4 address,
            // or 0 if none.
            try {
                for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (!nif.isUp() || nif.isLoopback()) continue;
                    for (InterfaceAddress ia : nif.getInterfaceAddresses()) {
                        InetAddress a = ia.getAddress();
                        // Same filter as localAddress(). For a /24 network this returns 24.
                        if (a instanceof Inet4Address && a.isSiteLocalAddress())
                            return ia.getNetworkPrefixLength();
                    }
                }
            } catch (Exception ignored) {
                // fall through to 0
            }
            return 0;
        }

        @JavascriptInterface
        public void exit() {
            ui.post(host::exit);
        }

        @JavascriptInterface
        public void connection(boolean up) {
            ui.post(() -> host.connectionChanged(up));
        }

        /** Drains the queued TV events, one per line. */
        @JavascriptInterface
        public String takeEvents() {
            StringBuilder out = new StringBuilder();
            // take() empties the durable queue, so each event is handed over once. TvEvents.clean
            // turns control characters into spaces, so every line here is exactly one event.
            for (String line : TvEvents.of(context).take(System.currentTimeMillis())) {
                out.append(out.length() == 0 ? "" : "\n").append(line);
            }
            return out.toString();
        }

        /** Whether this page runs as the overlay. */
        @JavascriptInterface
        public boolean isOverlay() {
            return overlay;
        }

        /** Stores the display mode and tells the host only when it changed. */
        @JavascriptInterface
        public void setDisplayMode(String mode) {
            ui.post(() -> {
                if (storeDisplayMode(context, mode)) {
                    host.displayModeChanged(DisplayMode.normalize(mode));
                }
            });
        }

        /** Host facts, then device facts and the known inputs. */
        @JavascriptInterface
        public String diagnostics() {
            String hostFacts;
            try {
                // A failing host only drops its own facts; the device facts are still returned.
                hostFacts = host.diagnostics();
            } catch (RuntimeException e) {
                hostFacts = "";
            }
            String inputs = HdmiInputs.describe(context);
            // Parts are joined with " · ". Empty host facts or empty inputs leave their part and
            // separator out.
            return (hostFacts == null || hostFacts.isEmpty() ? "" : hostFacts + " · ")
                    + Build.MANUFACTURER + " " + Build.MODEL
                    + " · Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")"
                    + (inputs.isEmpty() ? "" : " · inputs " + inputs);
        }

        @JavascriptInterface
        public String appVersion() {
            try {
                return context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                return "";
            }
        }
    }
}
