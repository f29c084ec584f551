/*
 * Runs the TV page in a foreground service whose window sits over the TV's input app. start asks
 * the system to launch the service, onCreate posts the required notification and sets running, and
 * the first onStartCommand creates the TvPage and its window; later commands pass new params to
 * the existing page. The page calls back through TvPage.Host: showHdmi opens the passthrough input
 * underneath, while failures, an "inApp" mode and a lost page go through handBack, which opens
 * MainActivity and stops the service. onDestroy removes the window and frees the page.
 */
package com.taldelor.tv;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.media.tv.TvContract;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

/**
 * Shows the TV page as a system overlay window above the TV's own input app, which plays the
 * HDMI picture. Whatever the overlay cannot do goes back to {@link MainActivity}.
 */
public final class OverlayService extends Service implements TvPage.Host {

    /** True from onCreate to onDestroy, so a launch of the app can reach the overlay. */
    static volatile boolean running;

    /** The launch params; the same extra MainActivity reads. */
    private static final String EXTRA_PARAMS = "params";

    private static final String CHANNEL = "overlay";
    private static final int NOTIFICATION_ID = 1;

    /** Null until the first start command, and again once its window could not be added. */
    private TvPage page;

    /** Before API 23 the permission is granted at install. */
    static boolean canDrawOverlays(Context context) {
        // From API 23 the user must have granted the overlay permission; without it, start returns
        // false before any intent is sent.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /** Starts the overlay, or hands it new params when it runs; false when it can't start. */
    static boolean start(Context context, String params) {
        if (!canDrawOverlays(context)) {
            return false;
        }
        Intent intent = new Intent(context, OverlayService.class).putExtra(EXTRA_PARAMS, params);
        try {
            // From API 26 a background app may only start a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A service started this way must call startForeground, which onCreate does before
                // any command is handled.
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (RuntimeException e) {
            // For example, the system refuses a foreground service start.
            return false;
        }
        return true;
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, OverlayService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared again in onDestroy; other code checks this flag without holding a reference to
        // the service.
        running = true;
        // Exit on the notification goes through MainActivity, which stops the overlay.
        PendingIntent exit = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).putExtra(MainActivity.EXTRA_EXIT, true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // From API 26 a notification needs a channel, so the channel is created before the builder
        // that names it.
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    TvApiCompat.newChannel(CHANNEL, getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_LOW));
            builder = TvApiCompat.newBuilder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.overlay_running))
                .setOngoing(true)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        getString(R.string.overlay_exit), exit)
                .build();
        // From API 29 the type must match the one the manifest declares.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            TvApiCompat.startForeground(this, NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            // Before API 29 no foreground service type is passed.
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky, so the intent is never null: a killed overlay is not brought back.
        String params = intent.getStringExtra(EXTRA_PARAMS);
        // A second start while the page exists only relaunches it with the new params; no second
        // window is added.
        if (page != null) {
            page.relaunch(params);
            return START_NOT_STICKY;
        }
        // A missing params extra becomes empty text.
        page = new TvPage(this, this, params == null ? "" : params, true);
        // Full screen and focusable, so the page takes the remote's keys; translucent, so the
        // TV's input app shows wherever the page paints nothing. A service window is hardware
        // accelerated only on request, and the WebView's layer needs that.
        WindowManager.LayoutParams window = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, PixelFormat.TRANSLUCENT);
        // setPreferMinimalPostProcessing exists only from API 30, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Games on the HDMI input want the TV's low-latency mode.
            TvApiCompat.setPreferMinimalPostProcessing(window, true);
        }
        // If the window manager refuses the view, handBack runs first because it reads the page's
        // launch params. Only then is the page destroyed and cleared, so a later command builds a
        // fresh page.
        try {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(page.webView, window);
        } catch (RuntimeException e) {
            handBack("window not added: " + e.getClass().getSimpleName());
            page.destroy();
            page = null;
            return START_NOT_STICKY;
        }
        // The page loads only after its view is attached to the window.
        page.load();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        running = false;
        // page is null when the window could not be added, and then there is no view to remove.
        if (page != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(page.webView);
            page.destroy();
            page = null;
        }
        super.onDestroy();
    }

    /** Opens MainActivity with the page's params, and a reason when the overlay failed. */
    private void handBack(String failure) {
        // The params travel in the extra name MainActivity reads; failure is null for a plain hand
        // back such as a switch to "inApp".
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(MainActivity.EXTRA_FROM_OVERLAY, true)
                .putExtra(EXTRA_PARAMS, page.launchParams())
                .putExtra(MainActivity.EXTRA_OVERLAY_FAILED, failure));
        // Stopping leads to onDestroy, which removes the window and destroys the page.
        stopSelf();
    }

    /** The TV's own input app plays the port, below the overlay. */
    @Override
    public void showHdmi(int port) {
        String id = HdmiInputs.idForPort(this, port);
        if (id == null) {
            // An unknown port is reported to the page as "sourceError", and nothing is launched or
            // remembered.
            page.status("sourceError");
            return;
        }
        startActivity(new Intent(Intent.ACTION_VIEW, TvContract.buildChannelUriForPassthroughInput(id))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Remembering the id lets HdmiInputs.pick choose this port with the reason "remembered" on
        // a later launch without a tvId.
        HdmiInputs.remember(this, id);
    }

    /** The overlay has no picker; the TV's own remote picks the input. */
    @Override
    public void chooseInput() {
        Toast.makeText(this, R.string.overlay_started_manual_input, Toast.LENGTH_LONG).show();
    }

    @Override
    public void exit() {
        stopSelf();
    }

    @Override
    public void connectionChanged(boolean up) {
    }

    /** "inApp" hands the page back to the app; the other modes keep the overlay. */
    @Override
    public void displayModeChanged(String mode) {
        // "auto" and "overlay" leave the overlay running.
        if (DisplayMode.IN_APP.equals(mode)) {
            handBack(null);
        }
    }

    /** No restart here: the overlay is marked broken, so the app stops rescuing to it. */
    @Override
    public void pageGone(boolean crashed) {
        // The overlay is marked broken before the hand back, so the app already sees it as broken
        // once it opens.
        TvPage.markOverlayBroken(this);
        handBack(crashed ? "page crashed" : "page killed");
    }

    @Override
    public String diagnostics() {
        return "mode overlay";
    }
}
