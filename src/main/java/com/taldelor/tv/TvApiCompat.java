package com.taldelor.tv;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

/**
 * Calls to APIs newer than the app's minimum SDK. Callers check the SDK
 * level themselves.
 */
public final class TvApiCompat {
    /**
     * Static helpers only; no instances.
     */
    private TvApiCompat() {
    }

    /** A notification builder bound to the given channel. */
    @TargetApi(Build.VERSION_CODES.O)
    public static Notification.Builder newBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel newChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    @TargetApi(Build.VERSION_CODES.R)
    public static void setPreferMinimalPostProcessing(WindowManager.LayoutParams params,
                                                      boolean minimal) {
        // A field added in API 30.
        params.preferMinimalPostProcessing = minimal;
    }

    /** startForeground with an explicit foreground-service type. */
    @TargetApi(Build.VERSION_CODES.Q)
    public static void startForeground(OverlayService service, int notificationId,
                                       Notification notification, int types) {
        // The three-argument startForeground exists from API 29.
        service.startForeground(notificationId, notification, types);
    }
}
