/*
 * Shows a web page on top of a TvView that plays an HDMI passthrough input, and turns picture
 * problems into retunes, an input picker or a handover to the overlay service. TvView callbacks
 * feed timestamps into FallbackWatch, PictureOutage and ScreenReclaim. Two one-second handler
 * loops, checkFallback and checkOutage, read those objects and decide whether to switch, retune or
 * ask the user. Every tune passes through tune(), which HdmiSession can refuse, and every release
 * passes through releaseHdmi, so releaseGeneration can order the two. The lifecycle methods stop
 * the loops on pause, choose between reclaiming the screen, switching to the overlay or releasing
 * in onStop, and tune the input again in onResume. A static reference to the live instance lets
 * deliver() hand later launches to it on the UI thread.
 */
package com.taldelor.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.tv.TvContract;
import android.media.tv.TvInputManager;
import android.media.tv.TvTrackInfo;
import android.media.tv.TvView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * Entry Activity. Hosts the web UI and, when the device has a TV input service, the HDMI
 * picture in a {@link TvView} behind it. All tuning goes through {@link #tune} and all
 * releasing through {@link #releaseHdmi}. Depending on the stored display mode and the
 * observed behaviour of the picture, it can hand over to the overlay service instead.
 */
public class MainActivity extends Activity implements TvPage.Host {

    /** Intent extra asking the running instance to stop the overlay and exit. */
    static final String EXTRA_EXIT = "exit";

    /**
     * Intent extra holding a display mode. onCreate and onNewIntent store it through
     * TvPage.storeDisplayMode before any decision reads the stored mode back.
     */
    private static final String EXTRA_DISPLAY_MODE = "displayMode";

    /** Set on our own relaunch after the screen was taken away. */
    private static final String EXTRA_RECLAIM = "reclaim";

    /** Reason the overlay service could not start, passed back to the in-app mode. */
    static final String EXTRA_OVERLAY_FAILED = "overlayFailed";

    /**
     * Bundle key under which leftOverlay is saved in onSaveInstanceState and restored in onCreate,
     * so a recreated instance still passes it to DisplayMode.
     */
    private static final String STATE_LEFT_OVERLAY = "leftOverlay";

    /**
     * Intent extra marking a launch made by the overlay. Such a launch skips the branch in
     * onCreate that forwards to a running overlay or stops it.
     */
    static final String EXTRA_FROM_OVERLAY = "fromOverlay";

    /** How long a help message stays before it hides itself. */
    private static final long HELP_VISIBLE_MS = 25_000;

    /** Delay before the second reset of a released TvView. */
    private static final long SECOND_RELEASE_MS = 400;

    /** Scale of a focused choice button. */
    private static final float FOCUS_SCALE = 1.05f;

    /**
     * Opaque ARGB palette for the choice buttons. SURFACE2 and BORDER form the unfocused fill and
     * outline, and TEXT_PRIMARY is the unfocused text colour.
     */
    private static final int SURFACE = 0xFF1C1E23;
    private static final int SURFACE2 = 0xFF25282F;
    private static final int BORDER = 0xFF30333A;
    private static final int TEXT_PRIMARY = 0xFFF3EEE4;
    /**
     * ACCENT fills a focused button and ACCENT_HI a pressed one. Both carry ON_ACCENT text and a
     * white outline.
     */
    private static final int ACCENT = 0xFFF5B83D;
    private static final int ACCENT_HI = 0xFFFFCF6B;
    private static final int ON_ACCENT = 0xFF17181B;

    /** More choices than this are stacked vertically. */
    private static final int CHOICES_IN_ROW = 3;

    /**
     * Runs the help timeout, both watch loops, retunes, page restarts and the screen reclaim. exit
     * and onDestroy clear it completely with removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView help;
    /** The panel the help text and choices are drawn on. */
    private LinearLayout helpBox;
    /** One button per offered input plus the actions; empty while the picker is hidden. */
    private LinearLayout choices;
    /**
     * Null when onCreate returned before showInApp, and between pageGone and the delayed
     * recreation, so every use checks it first.
     */
    private TvPage page;
    /**
     * Null when the device has no TV input service or after a detaching release. Every tuning path
     * returns early in that case.
     */
    private TvView tvView;
    /** Launch parameters passed to the page. */
    private String launchParams = "";

    /** Which input we drive and whether a tune to it is held. */
    private final HdmiSession session = new HdmiSession();
    /**
     * True from onResume to onPause. Callbacks that arrive while it is false leave the watches and
     * the reclaim tracker untouched.
     */
    private boolean resumed;
    /**
     * True while the choice buttons are on screen. It sends keys to pickerKey and turns messages
     * into toasts so they do not overwrite the choices.
     */
    private boolean pickerShown;
    /** The user closed the picker, so automatic checks must not open it again. */
    private boolean pickerClosed;
    /** Persists across recreation: this launch stopped a running overlay. */
    private boolean leftOverlay;
    /** The picture was lost while paused, so the next resume tunes again. */
    private boolean lostWhilePaused;
    /** Set by onUserLeaveHint, cleared on resume and stop. */
    private boolean userLeaving;
    /**
     * Limits how often pageGone may rebuild the page. Once it refuses, only an error message is
     * shown.
     */
    private final PageRestarts pageRestarts = new PageRestarts();
    /**
     * Collects signal, size, track and key times and, in onStop, decides whether to bring the task
     * back to the front.
     */
    private final ScreenReclaim reclaim = new ScreenReclaim();
    /** When we were last paused. */
    private long pausedAt = -1;
    /**
     * Kept as one instance so removeCallbacks can cancel the pending hide before a new one is
     * posted.
     */
    private final Runnable hideHelpTask = this::hideHelp;

    /**
     * Records tune, trouble and first-picture times. checkFallback asks it whether to switch,
     * retune or show the picker.
     */
    private final FallbackWatch watch = new FallbackWatch();
    private final Runnable watchTick = this::checkFallback;
    /**
     * Guards against posting watchTick twice. checkFallback clears it on entry and sets it again
     * only when it reposts.
     */
    private boolean watching;
    /** Only one retune for a missing picture while kept in app. */
    private boolean inAppRetuned;

    /** Interval of the fallback and outage checks. */
    private static final long WATCH_EVERY_MS = 1_000;

    /** Tracks a picture that was playing and then got lost. */
    private final PictureOutage outage = new PictureOutage();

    /**
     * Same single-post guard as watching, but for outageTick.
     */
    private boolean outageWatching;

    private final Runnable outageTick = this::checkOutage;

    /** Last known state of the TV input, for diagnostics. */
    private volatile String tvState = "idle";
    /** Main-thread handler for the deferred second release. */
    private static final Handler RELEASE = new Handler(Looper.getMainLooper());
    /** Bumped by every tune and release; a deferred release acts only if nothing came after. */
    private int releaseGeneration;
    /** Whether the input reports a selected audio track. */
    private volatile boolean audioSelected;
    /** Live instance, so a new launch can reach a surface that is already on screen. */
    private static volatile MainActivity current;

    /** Deliver a new launch to the already-running instance, if there is one. */
    static void deliver(String params) {
        // Reads the volatile field once, so the check and the posted lambda both use the same
        // instance even if the field changes meanwhile.
        MainActivity active = current;
        if (active == null) {
            return;
        }
        // The caller may be on another thread. The page and finishing checks run inside the post
        // because the Activity can change before it executes.
        active.runOnUiThread(() -> {
            if (active.page == null || active.isFinishing()) {
                return;
            }
            // Stored so that a later startOverlay passes the newest parameters to the service.
            active.launchParams = params;
            active.page.relaunch(params);
        });
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Set first, so deliver() can reach this instance even when it finishes straight away
        // below.
        current = this;

        Intent launch = getIntent();
        // An exit request builds no UI. It stops the overlay if one is running and removes the
        // whole task.
        if (launch != null && launch.getBooleanExtra(EXTRA_EXIT, false)) {
            event("exit intent (keeper, " + (OverlayService.running ? "overlay running" : "not running") + ")");
            if (OverlayService.running) {
                OverlayService.stop(this);
            }
            finishAndRemoveTask();
            return;
        }

        launchParams = paramsOf(launch);
        // Used only for the event log. A saved state wins over the extras, so a recreated instance
        // launched with the reclaim extra is logged as "recreated".
        String reason = saved != null ? "recreated"
                : launch.getBooleanExtra(EXTRA_RECLAIM, false) ? "reclaim"
                : launch.getBooleanExtra(EXTRA_FROM_OVERLAY, false) ? "from overlay"
                : launchParams.isEmpty() ? "launch" : "launch with address";
        event("activity start (" + reason + ")");
        // Stores the mode from the extra before storedDisplayMode is read further down, so the
        // mode in this intent governs this launch.
        TvPage.storeDisplayMode(this, launch.getStringExtra(EXTRA_DISPLAY_MODE));
        if (saved != null) {
            // Restored so that DisplayMode.atLaunch and switchOnNewIntent see that this task
            // already stopped an overlay.
            leftOverlay = saved.getBoolean(STATE_LEFT_OVERLAY, false);
        }

        // A launch that did not come from the overlay either goes to it or replaces it.
        if (OverlayService.running && !launch.getBooleanExtra(EXTRA_FROM_OVERLAY, false)) {
            // DisplayMode decides from the parameters alone. FORWARD_TO_OVERLAY hands them to the
            // running service and finishes without any UI.
            DisplayMode.Relaunch onRelaunch = DisplayMode.whileOverlay(launchParams);
            if (onRelaunch == DisplayMode.Relaunch.FORWARD_TO_OVERLAY) {
                OverlayService.start(this, launchParams);
                finish();
                return;
            }
            // Any other answer replaces the overlay with this Activity and records that in
            // leftOverlay for later decisions.
            OverlayService.stop(this);
            Toast.makeText(this, R.string.overlay_stopped, Toast.LENGTH_LONG).show();
            leftOverlay = true;
        }

        String mode = TvPage.storedDisplayMode(this);
        // Combines the stored mode, the overlay permission, any failure reason passed back by the
        // service and leftOverlay into one start choice.
        DisplayMode.Start startup = DisplayMode.atLaunch(mode, overlayAllowed(),
                launch.getStringExtra(EXTRA_OVERLAY_FAILED), leftOverlay);
        if (startup == DisplayMode.Start.OVERLAY) {
            // startOverlay finishes this Activity only when the service started. Otherwise the
            // launch falls through as IN_APP_OVERLAY_FAILED, so the user sees the failure message.
            if (startOverlay()) {
                if ("auto".equals(mode)) {
                    tellAutoOverlay();
                }
                return;
            }
            startup = DisplayMode.Start.IN_APP_OVERLAY_FAILED;
        }
        // The UI must exist first, because showPermissionHelp and showOverlayFailed return early
        // while help is still null.
        showInApp();
        if (startup == DisplayMode.Start.IN_APP_NEEDS_PERMISSION) {
            showPermissionHelp(R.string.overlay_permission_needed);
        } else if (startup == DisplayMode.Start.IN_APP_OVERLAY_FAILED) {
            showOverlayFailed();
        }
    }

    private void tellAutoOverlay() {
        // Without any HDMI input the overlay has nothing to show behind it; say so.
        if (HdmiInputs.list(this).isEmpty()) {
            Toast.makeText(this, R.string.overlay_started_manual_input, Toast.LENGTH_LONG).show();
        } else if (TvPage.firstAutoOverlay(this)) {
            Toast.makeText(this, R.string.overlay_auto, Toast.LENGTH_LONG).show();
        }
    }

    private boolean overlayAllowed() {
        return OverlayService.canDrawOverlays(this);
    }

    private boolean autoOverlayAllowed() {
        // Used by checkFallback and onStop to decide whether a failing picture may move to the
        // overlay without asking.
        return DisplayMode.mayAutoSwitch(TvPage.storedDisplayMode(this), overlayAllowed());
    }

    /** Switches to the overlay when the mode allows a rescue; true when this Activity is finishing. */
    private boolean rescueToOverlay() {
        String mode = TvPage.storedDisplayMode(this);
        // DisplayMode decides from the mode, the permission and whether the overlay was marked
        // broken. Returning isFinishing lets callers tell a failed switch, which stays in app,
        // from a real handover.
        if (!DisplayMode.rescueToOverlay(mode, overlayAllowed(), TvPage.overlayBroken(this))) {
            return false;
        }
        switchToOverlay(R.string.in_app_rescued_overlay);
        return isFinishing();
    }

    private boolean keptInApp() {
        return DisplayMode.keptInApp(TvPage.storedDisplayMode(this), overlayAllowed());
    }

    private void showInApp() {
        FrameLayout root = new FrameLayout(this);
        // Black background, so the area stays black while no picture plays and the page leaves it
        // uncovered.
        root.setBackgroundColor(0xFF000000);

        // Devices without a TV input service get the page alone.
        if (getSystemService(Context.TV_INPUT_SERVICE) != null) {
            // Only created when the service exists; otherwise tvView stays null and only the page
            // is shown.
            tvView = new TvView(this);
            tvView.setCallback(new TvView.TvInputCallback() {
                @Override
                public void onVideoAvailable(String inputId) {
                    // A picture arrived: the fallback and outage trackers learn it and the retune
                    // counter restarts. The input is remembered and the screen kept on.
                    signalChanged();
                    tvState = "available";
                    watch.videoAvailable();
                    outage.available();
                    retuneAttempts = 0;
                    HdmiInputs.remember(MainActivity.this, inputId);
                    hideHelp();
                    keepScreenOn(true);
                    status("playing");
                }

                @Override public void onVideoUnavailable(String inputId, int reason) {
                    signalChanged();
                    tvState = "unavailable: " + reasonName(reason);
                    lostPicture();
                    // Tuning and buffering count as passing trouble and only feed the fallback
                    // watch. Any other reason also switches the screen-on flag off and reports
                    // inputError to the page.
                    if (reason == TvInputManager.VIDEO_UNAVAILABLE_REASON_TUNING
                            || reason == TvInputManager.VIDEO_UNAVAILABLE_REASON_BUFFERING) {
                        trouble();
                    } else {
                        noVideo();
                    }
                }

                @Override public void onConnectionFailed(String inputId) {
                    // A failed or lost connection also schedules a delayed retune through
                    // retuneLater, up to its attempt limit.
                    signalChanged();
                    tvState = "connection failed";
                    noVideo();
                    lostPicture();
                    retuneLater();
                }

                @Override public void onDisconnected(String inputId) {
                    signalChanged();
                    tvState = "disconnected";
                    noVideo();
                    lostPicture();
                    retuneLater();
                }

                @Override public void onVideoSizeChanged(String inputId, int width, int height) {
                    // Size changes are timed against the last tune, so ScreenReclaim can judge how
                    // long after tuning they came. They are ignored while paused.
                    if (resumed) reclaim.videoSize(
                            SystemClock.elapsedRealtime(), watch.tunedAt(), width, height);
                }

                @Override public void onTracksChanged(String inputId, List<TvTrackInfo> tracks) {
                    // The track count is updated even while paused because diagnostics read it at
                    // any time. The video signature goes to ScreenReclaim only while resumed.
                    audioTracks = audioTrackCount(tracks);
                    if (resumed) reclaim.videoTracks(
                            SystemClock.elapsedRealtime(), watch.tunedAt(), videoSignature(tracks));
                }

                @Override public void onTrackSelected(String inputId, int type, String trackId) {
                    if (type == TvTrackInfo.TYPE_AUDIO) {
                        // A null track id means the audio track was deselected, so the flag drops
                        // back to false.
                        audioSelected = trackId != null;
                    }
                }
            });
            tvView.setStreamVolume(1f);
            root.addView(tvView);
        }

        // Added after the TvView so the web page draws on top of the picture. The help panel is
        // added last and lies above both.
        page = new TvPage(this, this, launchParams, false);
        root.addView(page.webView);

        helpBox = new LinearLayout(this);
        helpBox.setOrientation(LinearLayout.VERTICAL);
        helpBox.setVisibility(View.GONE);
        // Alpha 0xE6 leaves the panel about 90 percent opaque, with corners of 16 scaled by
        // fitScale.
        helpBox.setBackground(rounded(0xE61C1E23, 16));
        // Let the scaled focus of a button paint over the panel edge.
        helpBox.setClipChildren(false);
        helpBox.setClipToPadding(false);
        // Scaled with the screen: 28 px on a 1920 px edge, 56 px on 3840, 19 px on 1280 after
        // rounding.
        int pad = Math.round(28 * fitScale());
        helpBox.setPadding(pad, pad, pad, pad);

        help = new TextView(this);
        help.setTextColor(TEXT_PRIMARY);
        // Set in pixels because fitScale already adapts it to the screen; 30 px at 1920 becomes 20
        // px at 1280.
        help.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * fitScale());
        helpBox.addView(help);

        choices = new LinearLayout(this);
        choices.setOrientation(LinearLayout.HORIZONTAL);
        choices.setVisibility(View.GONE);
        choices.setClipChildren(false);
        choices.setClipToPadding(false);
        LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        row.topMargin = pad;
        helpBox.addView(choices, row);

        // A panel 1400 px wide at 1920 scale, centred horizontally and 60 scaled pixels below the
        // top edge.
        FrameLayout.LayoutParams pane = new FrameLayout.LayoutParams(
                Math.round(1400 * fitScale()), ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        pane.topMargin = Math.round(60 * fitScale());
        root.addView(helpBox, pane);

        setContentView(root);
        preferLowLatency();

        // The page loads only after the content view is set. It then takes focus so D-pad keys
        // reach it.
        page.load();
        page.webView.requestFocus();
    }

    private static String reasonName(int reason) {
        // Readable names for tvState diagnostics. Codes not listed appear as their number, for
        // example "reason 7".
        switch (reason) {
            case TvInputManager.VIDEO_UNAVAILABLE_REASON_AUDIO_ONLY: return "audio only";
            case TvInputManager.VIDEO_UNAVAILABLE_REASON_BUFFERING: return "buffering";
            case TvInputManager.VIDEO_UNAVAILABLE_REASON_WEAK_SIGNAL: return "weak signal";
            case TvInputManager.VIDEO_UNAVAILABLE_REASON_TUNING: return "tuning";
            case TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN: return "unknown";
            default: return "reason " + reason;
        }
    }

    private void signalChanged() {
        // Every callback that changes the picture state reports its time to ScreenReclaim, but
        // only while resumed.
        if (!resumed) {
            return;
        }
        reclaim.signal(SystemClock.elapsedRealtime(), watch.tunedAt());
    }

    private static String videoSignature(List<TvTrackInfo> tracks) {
        StringBuilder out = new StringBuilder();
        if (tracks == null) {
            return "";
        }
        for (TvTrackInfo track : tracks) {
            if (track == null || track.getType() != TvTrackInfo.TYPE_VIDEO) {
                continue;
            }
            out.append(track.getId()).append(':')
                    .append(track.getVideoWidth()).append('x')
                    .append(track.getVideoHeight()).append('@')
                    .append(track.getVideoFrameRate()).append(';');
        }
        return out.toString();
    }

    /** Records a lost picture; only a picture that had played starts the outage watch. */
    private void lostPicture() {
        // While paused it only marks the loss, so the next onResume tunes again even though the
        // session is still held.
        if (!resumed) {
            lostWhilePaused = true;
        }
        if (!resumed || !watch.played()) {
            return;
        }
        outage.lost(SystemClock.elapsedRealtime());
        // Starts one outage tick at most; later losses only update the tracker.
        if (!outageWatching) {
            outageWatching = true;
            handler.postDelayed(outageTick, WATCH_EVERY_MS);
        }
    }

    private void stopOutageWatch() {
        outageWatching = false;
        handler.removeCallbacks(outageTick);
        // Also resets the tracker, so a new outage starts counting from zero.
        outage.reset();
    }

    private void checkOutage() {
        // Cleared first, so the repost at the end can set it again without leaving a duplicate
        // tick.
        outageWatching = false;
        if (isFinishing() || tvView == null || !resumed || !outage.active()) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        String source = session.input();
        boolean hasSource = HdmiInputs.hasSource(this, source);
        // PictureOutage decides from the elapsed time and whether the port still has a source. A
        // retune wins over showing the picker, and a picker the user closed is not reopened.
        if (source != null && outage.shouldRetune(now, hasSource)) {
            resetQuietly(tvView);
            tune(source, "outage");
        } else if (outage.shouldTell(now, hasSource) && !pickerShown && !pickerClosed) {
            showPicker(hasSource);
        }
        // Keeps ticking while the tracker still has a step pending, and stops otherwise.
        if (outage.pending()) {
            outageWatching = true;
            handler.postDelayed(outageTick, WATCH_EVERY_MS);
        }
    }

    /** Retunes scheduled after a lost connection; reset by a picture or a manual choice. */
    private int retuneAttempts;

    private static void resetQuietly(TvView view) {
        try {
            // A failing reset is swallowed, so the tune or release that follows still runs.
            view.reset();
        } catch (RuntimeException ignored) {
            // nothing to do when the view cannot be reset
        }
    }

    /**
     * Resets the TvView now and once more {@link #SECOND_RELEASE_MS} later, unless a tune or
     * another release came in between.
     *
     * @param detach also remove the view from its parent and forget it
     */
    private void releaseHdmi(boolean detach, String why) {
        // Kept in a local, so the deferred reset acts on this same view even after detaching sets
        // tvView to null.
        TvView view = tvView;
        if (view == null) {
            return;
        }
        tvState = "released (" + why + ")";
        event("hdmi release (" + why + ")");
        keepScreenOn(false);
        resetQuietly(view);
        if (detach) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
            tvView = null;
        }
        // For example, a release raises the counter to 5 and a tune 200 ms later raises it to 6.
        // When the deferred reset then runs, 5 no longer matches 6, so the new tune is not cut
        // off.
        int generation = ++releaseGeneration;
        RELEASE.postDelayed(() -> {
            if (generation == releaseGeneration) {
                resetQuietly(view);
            }
        }, SECOND_RELEASE_MS);
    }

    private void noVideo() {
        // Lets the screen sleep again and counts the loss as trouble before telling the page there
        // is an input error.
        keepScreenOn(false);
        trouble();
        status("inputError");
    }

    private void keepScreenOn(boolean on) {
        if (on) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void preferLowLatency() {
        // setPreferMinimalPostProcessing exists only from API 30 (R). It is a hint to the display,
        // and a refusal is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        try {
            getWindow().setPreferMinimalPostProcessing(true);
        } catch (RuntimeException ignored) {
            // advisory
        }
    }

    /** Scale relative to a 1920 px long screen edge. */
    private float fitScale() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Uses the longer edge so that orientation does not matter. 3840x2160 gives 2.0, 1280x720
        // gives 0.667 and 1920x1080 gives 1.0.
        int longer = Math.max(metrics.widthPixels, metrics.heightPixels);
        return longer / 1920f;
    }

    private boolean startOverlay() {
        // Finishes only after the service reports a start. On false this Activity stays as it is.
        if (!OverlayService.start(this, launchParams)) {
            return false;
        }
        finish();
        return true;
    }

    private void switchToOverlay(int reason) {
        // Both loops stop first so no tick retunes while the switch runs. The input is saved
        // before session.clear wipes it.
        stopWatching();
        stopOutageWatch();
        String resumeSource = session.input();

        // Releases without detaching, so the TvView stays in place for the retune below if the
        // overlay fails to start.
        releaseHdmi(false, "overlay");
        session.clear();
        // Logs the string resource name of the reason rather than its text.
        event("overlay switch (" + getResources().getResourceEntryName(reason) + ")");

        if (!startOverlay()) {
            // Go back to the input we had before the switch.
            if (resumeSource != null && tvView != null) {
                tune(resumeSource, "overlay failed");
            }
            showOverlayFailed();
            return;
        }

        // With no HDMI input listed, the manual-input message replaces the reason message.
        Toast.makeText(this, HdmiInputs.list(this).isEmpty()
                ? R.string.overlay_started_manual_input : reason, Toast.LENGTH_LONG).show();
    }

    /** Message shown again on the next resume; 0 for none. */
    private int keptInAppNotice;

    private void keepInAppNotice(int messageRes) {
        keptInAppNotice = messageRes;
        Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
    }

    private void showOverlayFailed() {
        showMessage(R.string.overlay_failed);
    }

    /** Shows the message in the help panel, or as a toast while the picker is up. */
    private void showMessage(int messageRes) {
        // Does nothing before showInApp has built the panel.
        if (help == null) {
            return;
        }
        if (pickerShown) {
            Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
            return;
        }
        help.setText(messageRes);
        choices.setVisibility(View.GONE);
        helpBox.setVisibility(View.VISIBLE);
        // Cancels any earlier timeout, so the new message stays for the full 25 seconds.
        handler.removeCallbacks(hideHelpTask);
        handler.postDelayed(hideHelpTask, HELP_VISIBLE_MS);
    }

    /** Notes trouble with the picture and starts the fallback watch until something played. */
    private void trouble() {
        // Ignored while paused. The loop starts only when no tick is pending and nothing has
        // played since the last tune.
        if (!resumed) {
            return;
        }
        watch.trouble(SystemClock.elapsedRealtime());
        if (!watching && !watch.played()) {
            watching = true;
            handler.postDelayed(watchTick, WATCH_EVERY_MS);
        }
    }

    private void stopWatching() {
        watching = false;
        handler.removeCallbacks(watchTick);
    }

    private void checkFallback() {
        // The checks run in order: first a switch to the overlay, then one fresh tune, then the
        // picker. Every branch that does not return posts the next tick.
        watching = false;
        if (isFinishing() || tvView == null || watch.played()) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        boolean hasSource = HdmiInputs.hasSource(this, session.input());
        boolean allowed = autoOverlayAllowed();

        if (watch.shouldSwitch(now, hasSource, allowed)) {
            switchToOverlay(R.string.overlay_fallback);
            return;
        }
        // Kept in app: try one fresh tune before asking the user.
        String source = session.input();
        // inAppRetuned is never cleared, so this extra tune happens at most once per instance. No
        // repost is needed because tune() calls trouble(), which restarts the loop.
        if (watch.noPicture(now) && keptInApp() && !inAppRetuned && source != null
                && !pickerShown && !pickerClosed) {
            inAppRetuned = true;
            watch.pause();
            resetQuietly(tvView);
            tune(source, "no picture");
            return;
        }
        if (watch.noPicture(now) && !pickerShown && !pickerClosed) {
            showPicker(hasSource);
        }

        watching = true;
        handler.postDelayed(watchTick, WATCH_EVERY_MS);
    }

    /** Message plus how to grant the overlay permission. */
    private void showPermissionHelp(int problemMessage) {
        // Skipped while the picker is up, so its buttons are not hidden under a plain message.
        if (help == null || pickerShown) {
            return;
        }
        help.setText(getString(problemMessage) + "\n\n" + getString(R.string.overlay_permission_how));
        choices.setVisibility(View.GONE);
        helpBox.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideHelpTask);
        handler.postDelayed(hideHelpTask, HELP_VISIBLE_MS);
    }

    private void showPicker(boolean hasSource) {
        if (helpBox == null) {
            return;
        }
        // The help timeout is cancelled, so the picker stays until the user chooses, closes it or
        // an action hides it.
        pickerShown = true;
        handler.removeCallbacks(hideHelpTask);

        List<HdmiInputs.Choice> devices = HdmiInputs.choices(this);
        choices.removeAllViews();
        StringBuilder message = new StringBuilder();

        Button focus = null;

        if (devices.isEmpty()) {
            message.append(getString(R.string.hdmi_not_offered));
        } else {
            // A known tuned port puts its number into the message. With no session input at all, a
            // not-found text is shown instead.
            int tuned = tunedPort(devices);
            if (tuned > 0) {
                message.append(getString(hasSource ? R.string.no_picture
                                : R.string.no_picture_empty, tuned)).append(' ');
            } else if (session.input() == null) {
                message.append(getString(R.string.console_not_found)).append(' ');
            }
            message.append(getString(R.string.no_picture_choose));

            message.append("\n\n").append(getString(R.string.no_picture_still_black));
            for (HdmiInputs.Choice device : devices) {
                Button input = choiceButton(choiceLabel(device));
                input.setOnClickListener(view -> choose(device.port));
                choices.addView(input);
                // Focus goes to a console, else to the first connected input other than the tuned one.
                if (HdmiInputs.looksLikeConsole(device.device)
                        || (focus == null && device.connected && device.port != tuned)) {
                    focus = input;
                }
            }
        }

        // The overlay button is offered only with the overlay permission. Without it, the message
        // explains how to grant the permission.
        if (overlayAllowed()) {
            if (keptInApp()) {
                message.append("\n\n").append(getString(R.string.in_app_kept_no_picture));
            }
            message.append("\n\n").append(getString(R.string.overlay_offer));
            Button overlay = choiceButton(getString(R.string.overlay_switch));
            overlay.setOnClickListener(view -> switchToOverlay(R.string.overlay_selected));
            choices.addView(overlay);
        } else {
            message.append("\n\n").append(getString(R.string.overlay_permission_how));
        }
        Button close = choiceButton(getString(R.string.picker_close));
        close.setOnClickListener(view -> closePicker());
        choices.addView(close);
        // Called after all buttons are added, because the layout depends on their final count.
        arrangeChoices();

        help.setText(message);
        choices.setVisibility(View.VISIBLE);
        helpBox.setVisibility(View.VISIBLE);

        (focus == null ? choices.getChildAt(0) : focus).requestFocus();
    }

    /** Port of the input currently driven, or 0. */
    private int tunedPort(List<HdmiInputs.Choice> devices) {
        // Returns 0 when the session has no input or its input is not in the list, since
        // equals(null) is false. Callers treat 0 as nothing tuned.
        for (HdmiInputs.Choice device : devices) {
            if (device.id.equals(session.input())) {
                return device.port;
            }
        }
        return 0;
    }

    private String choiceLabel(HdmiInputs.Choice device) {
        // Gives labels such as "HDMI 2 · <device name>". When no device name is known, a connected
        // input gets the connected text instead.
        String label = "HDMI " + device.port;
        if (device.device != null) {
            label += " · " + device.device;
        } else if (device.connected) {
            label += " · " + getString(R.string.picker_connected);
        }
        return label;
    }

    private Button choiceButton(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // The focused and pressed states come first because ColorStateList and StateListDrawable
        // use the first matching state. The empty state is the default.
        int[][] textStates = {{android.R.attr.state_focused}, {android.R.attr.state_pressed}, {}};
        button.setTextColor(new ColorStateList(textStates,
                new int[]{ON_ACCENT, ON_ACCENT, TEXT_PRIMARY}));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28 * fitScale());

        StateListDrawable background = new StateListDrawable();
        // At least 1 px, so the outline never disappears on small screens; 3 at 1920 scale, 2 at
        // 1280.
        int borderWidth = Math.max(1, Math.round(3 * fitScale()));
        background.addState(new int[]{android.R.attr.state_pressed},
                outlined(rounded(ACCENT_HI, 12), borderWidth, 0xFFFFFFFF));
        background.addState(new int[]{android.R.attr.state_focused},
                outlined(rounded(ACCENT, 12), borderWidth, 0xFFFFFFFF));
        background.addState(new int[]{}, outlined(rounded(SURFACE2, 12), borderWidth, BORDER));
        button.setBackground(background);
        // The default press animation is removed. Focus feedback is the 120 ms scale to
        // FOCUS_SCALE set below.
        button.setStateListAnimator(null);
        int side = Math.round(16 * fitScale());
        button.setPadding(side * 2, side, side * 2, side);
        button.setFocusable(true);
        button.setOnFocusChangeListener((target, focused) -> target.animate()
                .scaleX(focused ? FOCUS_SCALE : 1f).scaleY(focused ? FOCUS_SCALE : 1f)
                .setDuration(120).start());
        return button;
    }

    private void arrangeChoices() {
        int count = choices.getChildCount();
        // For example, two inputs plus the overlay and close buttons make 4 buttons, which are
        // stacked. One input plus close makes 2, which stay in a row.
        boolean vertical = count > CHOICES_IN_ROW;
        choices.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        int spacing = Math.round(16 * fitScale());
        for (int index = 0; index < count; index++) {
            LinearLayout.LayoutParams button = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            boolean last = index == count - 1;
            if (vertical) {
                // Spacing goes after every button except the last, so the row or column ends flush
                // with the panel padding.
                button.bottomMargin = last ? 0 : spacing;
            } else {
                button.rightMargin = last ? 0 : spacing;
            }
            choices.getChildAt(index).setLayoutParams(button);
        }
    }

    private GradientDrawable rounded(int color, float radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        // The radius is scaled by fitScale like every other size here.
        shape.setCornerRadius(radiusDp * fitScale());
        return shape;
    }

    private static GradientDrawable outlined(GradientDrawable shape, int width, int color) {
        shape.setStroke(width, color);
        return shape;
    }

    private void choose(int port) {
        hidePicker();
        // Choosing an input lifts the closed state, so automatic checks may show the picker again
        // if this input also fails.
        pickerClosed = false;
        watch.pause();
        stopOutageWatch();
        HdmiInputs.remember(this, HdmiInputs.idForPort(this, port));
        // Ports 1 to 4 go to the page as the web key code of the digit.
        if (port >= 1 && port <= 4 && page != null) {
            page.key('0' + port);
            return;
        }
        showHdmi(port);
    }

    private void closePicker() {
        // Marks the picker as dismissed by the user, so checkFallback, checkOutage, showHdmi and
        // chooseInput stop reopening it.
        pickerClosed = true;
        hidePicker();
    }

    private void hidePicker() {
        pickerShown = false;
        hideHelp();
    }

    private void hideHelp() {
        // Also used by the timed hide. Clearing the choices resets pickerShown and gives focus
        // back to the page, but only when a picker was actually open.
        if (helpBox != null) {
            helpBox.setVisibility(View.GONE);
        }
        if (choices != null && choices.getVisibility() == View.VISIBLE) {
            choices.setVisibility(View.GONE);
            choices.removeAllViews();
            pickerShown = false;
            if (page != null) {
                page.webView.requestFocus();
            }
        }
    }

    @Override
    public void showHdmi(int port) {
        // With no TvView or no input for the port, the page gets sourceError. The picker appears
        // only when nothing can be tuned at all, and not after the user closed it.
        String inputId = HdmiInputs.idForPort(this, port);
        if (tvView == null || inputId == null) {
            status("sourceError");
            if ((tvView == null || HdmiInputs.list(this).isEmpty()) && !pickerShown && !pickerClosed) {
                showPicker(false);
            }
            return;
        }
        // A manual choice restarts the retune counter before tuning.
        retuneAttempts = 0;
        tune(inputId, "port " + port);
    }

    @Override
    public void chooseInput() {
        // Shows the picker for the page unless it is already up or the user closed it.
        if (pickerShown || pickerClosed) {
            return;
        }
        showPicker(true);
    }

    @Override
    public void exit() {
        exit("exit");
    }

    private void exit(String reason) {
        // The loops and all handler work stop before the session is cleared and the view is
        // released and detached, so no pending tick can tune after the exit.
        event("exit (" + reason + ")");
        stopWatching();
        stopOutageWatch();
        handler.removeCallbacksAndMessages(null);
        session.clear();
        releaseHdmi(true, reason);
        finishAndRemoveTask();
    }

    @Override
    public String diagnostics() {
        // Produces a line such as "mode inApp · tv tuning · retune 2 · <audio text>". The retune
        // and audio parts are left out when they are empty.
        int retunes = outage.retunes();
        String audio = audioDiagnostics();
        return "mode inApp"
                + " · tv " + tvState
                + (retunes > 0 ? " · retune " + retunes : "")
                + (audio.isEmpty() ? "" : " · " + audio);
    }

    private String audioDiagnostics() {
        try {
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audio == null) {
                return "";
            }
            int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maximum = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Mute is read only from API 23 (M). Routed devices are queried only from API 33
            // (TIRAMISU), and stay null otherwise or when the query throws.
            boolean mute = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && audio.isStreamMute(AudioManager.STREAM_MUSIC);
            int[] outputs = types(audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS));
            int[] routed = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                try {
                    routed = types(audio.getAudioDevicesForAttributes(
                            new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA).build())
                            .toArray(new AudioDeviceInfo[0]));
                } catch (RuntimeException ignored) {
                    // answer simply absent
                }
            }
            return AudioState.text(volume, maximum, mute, outputs, routed,
                    audioTracks, audioSelected);
        } catch (RuntimeException ignored) {
            // A diagnostic line must not fail its caller.
            return "";
        }
    }

    private static int[] types(AudioDeviceInfo[] devices) {
        // A null array becomes an empty one, so AudioState.text always receives an array for
        // outputs.
        if (devices == null) {
            return new int[0];
        }
        int[] values = new int[devices.length];
        for (int i = 0; i < devices.length; i++) {
            values[i] = devices[i].getType();
        }
        return values;
    }

    /** -1 until the tracks of the current tune are known. */
    private volatile int audioTracks = -1;

    private static int audioTrackCount(List<TvTrackInfo> tracks) {
        // A null list counts as zero tracks, which differs from the -1 shown before any tracks
        // were reported.
        if (tracks == null) {
            return 0;
        }
        int audio = 0;
        for (TvTrackInfo track : tracks) {
            if (track != null && track.getType() == TvTrackInfo.TYPE_AUDIO) {
                audio++;
            }
        }
        return audio;
    }

    @Override
    public void displayModeChanged(String mode) {
        // "auto" switches only when overlays are allowed and otherwise changes nothing. "overlay"
        // without permission explains how to grant it, as a toast while the picker is up. Other
        // modes do nothing here.
        if ("auto".equals(mode)) {
            if (overlayAllowed()) {
                switchToOverlay(R.string.overlay_selected);
            }
        } else if ("overlay".equals(mode)) {
            if (overlayAllowed()) {
                switchToOverlay(R.string.overlay_selected);
            } else if (pickerShown) {
                Toast.makeText(this, R.string.overlay_permission_needed, Toast.LENGTH_LONG).show();
            } else {
                showPermissionHelp(R.string.overlay_permission_needed);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An exit request that reaches a running instance stops the overlay and then runs the full
        // exit.
        if (intent.getBooleanExtra(EXTRA_EXIT, false)) {
            event("exit intent (keeper, running)");
            if (OverlayService.running) {
                OverlayService.stop(this);
            }
            exit("exit (keeper)");
            return;
        }
        TvPage.storeDisplayMode(this, intent.getStringExtra(EXTRA_DISPLAY_MODE));
        // A reclaim relaunch only brings the task to the front, so it does not relaunch the page
        // or touch the overlay.
        if (page == null || intent.getBooleanExtra(EXTRA_RECLAIM, false)) {
            return;
        }
        String newParams = paramsOf(intent);
        // DisplayMode may send the new parameters to the overlay. Otherwise non-empty parameters
        // relaunch the page and empty ones leave it as it is.
        if (DisplayMode.switchOnNewIntent(newParams, leftOverlay,
                TvPage.storedDisplayMode(this), overlayAllowed())) {
            switchToOverlay(R.string.overlay_selected);
            return;
        }
        if (!newParams.isEmpty()) {
            launchParams = newParams;
            page.relaunch(newParams);
        }
    }

    private static String paramsOf(Intent intent) {
        String params = intent == null ? null : intent.getStringExtra("params");
        return params == null ? "" : params;
    }

    /** Keys passed on to the page: Back as is, the colour keys as their web key codes. */
    private static int pageKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: return 4;
            case KeyEvent.KEYCODE_PROG_BLUE: return 406;
            case KeyEvent.KEYCODE_PROG_RED: return 403;
            case KeyEvent.KEYCODE_PROG_GREEN: return 404;
            default: return 0;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Every key press is timed, so ScreenReclaim can later tell whether the user acted
            // before a pause.
            reclaim.userKey(SystemClock.elapsedRealtime());
        }
        // The picker sees keys before the page, so its digits and Back are not also sent to the
        // page.
        if (pickerShown && pickerKey(event)) {
            return true;
        }
        int forward = pageKey(event.getKeyCode());
        // Forwarded keys are consumed on both down and up but sent only on down, so the page gets
        // each press once.
        if (forward != 0 && page != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                page.key(forward);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** Digits 1 to 4 choose a port and Back closes while the picker is up. */
    private boolean pickerKey(KeyEvent event) {
        int code = event.getKeyCode();
        // Only Back and the digits 1 to 4 are handled; everything else passes on.
        boolean choice = code >= KeyEvent.KEYCODE_1 && code <= KeyEvent.KEYCODE_4;
        if (code != KeyEvent.KEYCODE_BACK && !choice) {
            return false;
        }
        // The release of a handled key is consumed too, so it does not reach the page.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        if (choice) {
            // KEYCODE_1 to KEYCODE_4 directly follow KEYCODE_0, so the difference gives ports 1 to
            // 4.
            choose(code - KeyEvent.KEYCODE_0);
        } else {
            closePicker();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        userLeaving = false;

        // A session still held needs no new tune, unless the picture was lost while paused.
        boolean stillTuned = session.held() && !lostWhilePaused;
        lostWhilePaused = false;
        // HdmiSession supplies the input to tune on return, or null when there is none.
        String toForeground = session.toForeground();
        if (tvView != null && toForeground != null && !stillTuned) {
            tune(toForeground, "resume");
        }
        if (keptInAppNotice != 0) {
            // The notice set in onStop is shown now that the panel is visible, and then cleared.
            showMessage(keptInAppNotice);
            keptInAppNotice = 0;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean(STATE_LEFT_OVERLAY, leftOverlay);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Read and cleared, so a leave hint never carries over into the next stop.
        boolean leaving = userLeaving;
        userLeaving = false;

        // A finishing Activity or one without a TvView makes no reclaim decision.
        ScreenReclaim.Action outcome = isFinishing() || tvView == null ? ScreenReclaim.Action.NONE
                : reclaim.onTakenAway(pausedAt, watch.played());

        if (outcome == ScreenReclaim.Action.RECLAIM) {
            // Releases, tells the page it is in the background, and brings the task back after 800
            // ms unless it has resumed by then.
            releaseForBackground("taken over");
            if (page != null) {
                page.background(true);
            }
            handler.postDelayed(this::reclaimScreen, 800);
            return;
        }

        boolean overlayFirst = autoOverlayAllowed();
        boolean keptInApp = keptInApp();
        if (outcome == ScreenReclaim.Action.GIVE_UP) {
            // When giving up, the overlay comes first if auto switching is allowed. Otherwise an
            // in-app mode may still rescue to the overlay or leave a notice for the return.
            if (overlayFirst) {
                switchToOverlay(R.string.overlay_fallback);
                if (isFinishing()) {
                    return;
                }
            } else {
                if (keptInApp && rescueToOverlay()) {
                    return;
                }
                if (keptInApp) {
                    keepInAppNotice(R.string.in_app_kept_taken);
                }
            }
        }

        // Taken over without the user having acted: overlay, one reclaim, or a rescue.
        boolean activeUse = reclaim.userActedBefore(pausedAt);
        long now = SystemClock.elapsedRealtime();
        boolean takenOver = !activeUse && !isFinishing() && tvView != null
                && watch.takenOver(now, true, leaving);
        if (takenOver && overlayFirst) {
            switchToOverlay(R.string.overlay_fallback);
            if (isFinishing()) {
                return;
            }
        } else if (takenOver && keptInApp && outcome != ScreenReclaim.Action.GIVE_UP) {
            if (reclaim.retake(now)) {
                keptInAppNotice = R.string.in_app_kept_reclaimed;
                releaseForBackground("taken over");
                if (page != null) {
                    page.background(true);
                }
                handler.postDelayed(this::reclaimScreen, 800);
                return;
            }
            if (rescueToOverlay()) {
                return;
            }
            keepInAppNotice(R.string.in_app_kept_taken);
        }

        // Every path that did not return ends here: the page goes to the background and the
        // session may release the input.
        if (page != null) {
            page.background(true);
        }
        releaseForBackground("background");
        // An extra reset for a view that is not playing in the foreground.
        if (tvView != null && !resumed) {
            resetQuietly(tvView);
        }
    }

    /** Brings this task back to the front after the screen was taken away. */
    private void reclaimScreen() {
        // Skips the relaunch if the user already came back or the Activity is closing.
        if (resumed || isFinishing() || isDestroyed()) {
            return;
        }
        event("activity reclaim (taken over)");
        try {
            // REORDER_TO_FRONT brings the existing instance forward. The reclaim extra makes its
            // onNewIntent return early.
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    .putExtra(EXTRA_RECLAIM, true));
        } catch (RuntimeException ignored) {
            // nothing to do when the relaunch is refused
        }
    }

    private void releaseForBackground(String why) {
        // The session decides through toBackground whether a release is due. The view is never
        // detached here, so onResume can tune it again.
        if (tvView != null && session.toBackground()) {
            releaseHdmi(false, why);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Set by the platform before a user-started leave, and read by onPause and onStop.
        userLeaving = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (page != null) {
            // Tells the page it is visible again, undoing the background(true) calls from onStop
            // and pageGone.
            page.background(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // onStop compares this time with the user's last key and with the reclaim tracker.
        pausedAt = SystemClock.elapsedRealtime();
        stopWatching();
        watch.pause();
        stopOutageWatch();

        // Release right away only when the user is leaving, we are finishing, or the user acted.
        if (userLeaving || isFinishing() || reclaim.userActedBefore(pausedAt)) {
            releaseForBackground("background");
        }
    }

    /** Up to five retunes, each waiting 1.5 s longer than the one before. */
    private void retuneLater() {
        // Captured once, so each delayed attempt retunes the input that failed, provided the
        // session still allows it.
        String input = session.input();
        if (tvView == null || !resumed || !session.canRetune(input)) {
            return;
        }
        if (retuneAttempts >= 5) {
            return;
        }
        retuneAttempts++;
        int attempt = retuneAttempts;
        handler.postDelayed(() -> {
            if (resumed && session.canRetune(input)) {
                tune(input, "retry " + attempt + ", " + tvState);
            }
        }, 1500L * retuneAttempts);
    }

    /** The only place that tunes the HDMI input. */
    private void tune(String inputId, String why) {
        if (isFinishing() || tvView == null) {
            return;
        }
        // When HdmiSession.want refuses, nothing is logged, reset or started.
        if (!session.want(inputId)) {
            return;
        }
        event("hdmi tune (" + why + ")");
        // Cancels the second half of a pending release.
        releaseGeneration++;
        tvState = "tuning";
        // Audio diagnostics start over for the new tune until the input reports its tracks.
        audioTracks = -1;
        audioSelected = false;
        // The trackers learn the tune time, so their timeouts count from this tune.
        watch.tuned(SystemClock.elapsedRealtime());
        reclaim.tuned();
        keepScreenOn(true);
        tvView.setStreamVolume(1f);
        tvView.tune(inputId, TvContract.buildChannelUriForPassthroughInput(inputId));
        // Starts the fallback loop after every tune, so a picture that never arrives is checked
        // again each second.
        trouble();
    }

    /** The page's renderer is gone: drop the page and, if allowed, create it again after a delay. */
    @Override
    public void pageGone(boolean crashed) {
        if (page == null) {
            return;
        }
        // The position and the launch parameters are saved before the page is destroyed, so a new
        // page can take its place with the same state.
        ViewGroup parent = (ViewGroup) page.webView.getParent();
        int index = parent == null ? -1 : parent.indexOfChild(page.webView);
        String carried = page.launchParams();
        if (parent != null) {
            parent.removeView(page.webView);
        }
        page.destroy();
        page = null;
        event("page restart (renderer " + (crashed ? "crashed" : "killed") + ")");

        // No rebuild when the view had no parent, the Activity is closing or pageRestarts refuses.
        // A message is shown instead.
        if (parent == null || isFinishing() || !pageRestarts.allow(SystemClock.elapsedRealtime())) {
            showMessage(R.string.page_renderer_failed);
            return;
        }
        handler.postDelayed(() -> {
            // Skipped if a page already exists again or the Activity is gone by the time the delay
            // ends.
            if (page != null || isFinishing() || isDestroyed()) {
                return;
            }
            page = new TvPage(this, this, carried, false);
            // The index is clamped to the current child count because the layout may have changed
            // during the delay.
            parent.addView(page.webView, Math.min(index, parent.getChildCount()));
            page.load();
            if (!pickerShown) {
                page.webView.requestFocus();
            }
            // A page rebuilt while paused starts in the background, as onStop would have set it.
            if (!resumed) {
                page.background(true);
            }
        }, 1500L);
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it still points here, because a newer instance may already have replaced
        // it.
        if (current == this) {
            current = null;
        }
        handler.removeCallbacksAndMessages(null);
        // Releases and detaches the view. The second reset still runs later because it is posted
        // on the static RELEASE handler.
        releaseHdmi(true, "closed");
        if (page != null) {
            page.destroy();
        }
        super.onDestroy();
    }

    private void status(String value) {
        // Does nothing while no page exists.
        if (page != null) {
            page.status(value);
        }
    }

    private void event(String name) {
        // Logs the event with wall-clock time, unlike the elapsed-realtime values used by the
        // trackers.
        TvEvents.of(this).add(name, System.currentTimeMillis());
    }

    /**
     * Has an empty body, so connection changes reported by the page have no effect here.
     */
    @Override
    public void connectionChanged(boolean connected) {
    }
}
