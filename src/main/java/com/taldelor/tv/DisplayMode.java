/*
 * Holds the display-mode words and pure decision rules. normalize and orAuto map loose text to one
 * of three canonical spellings. The other methods take that canonical mode plus flags such as the
 * overlay permission, and return where a launch starts or whether to switch. The rules compare
 * with equals against the constants, so callers pass modes that are already normalized.
 */
package com.taldelor.tv;

/**
 * The display modes and the rules that choose between the in-app page and the overlay. "auto"
 * runs the overlay when it may and switches to it when the in-app picture fails, "overlay" always
 * wants the overlay, "inApp" keeps the page in the app. Free of Android, so the rules stand alone.
 */
final class DisplayMode {
    static final String AUTO = "auto";
    static final String OVERLAY = "overlay";
    static final String IN_APP = "inApp";

    /**
     * normalize returns the first case-insensitive match from this array.
     */
    private static final String[] MODES = {AUTO, OVERLAY, IN_APP};

    /**
     * Static rules only; no instances.
     */
    private DisplayMode() {
    }

    /** The mode in its own spelling; null for null, empty or unknown text. */
    static String normalize(String mode) {
        if (mode == null) return null;
        // Surrounding blanks are ignored, so " Overlay " becomes "overlay"; empty text matches
        // nothing and yields null.
        String trimmed = mode.trim();
        for (String known : MODES) {
            if (known.equalsIgnoreCase(trimmed)) return known;
        }
        return null;
    }

    /** The mode, or "auto" when none is known. */
    static String orAuto(String mode) {
        String known = normalize(mode);
        return known == null ? AUTO : known;
    }

    /** True when the requested mode is known and differs from the stored one. */
    static boolean isChange(String stored, String requested) {
        String known = normalize(requested);
        // A null or unknown request is never a change, so bad input leaves the stored mode as it
        // is; "AUTO" against a stored "auto" normalizes to "auto" and is not a change either.
        return known != null && !known.equals(stored);
    }

    /** What a launch does while the overlay runs. */
    enum Relaunch { FORWARD_TO_OVERLAY, STOP_OVERLAY }

    /** Params are meant for the page on screen; a plain launch asks for the app itself. */
    static Relaunch whileOverlay(String params) {
        return params == null || params.isEmpty() ? Relaunch.STOP_OVERLAY : Relaunch.FORWARD_TO_OVERLAY;
    }

    /** Where a launch starts. */
    enum Start { OVERLAY, IN_APP, IN_APP_NEEDS_PERMISSION, IN_APP_OVERLAY_FAILED }

    /**
     * @param overlayFailed the reason the overlay handed back, or null
     * @param leftOverlay this launch stopped a running overlay, so it stays in app
     */
    static Start atLaunch(String mode, boolean overlayAllowed, String overlayFailed,
                          boolean leftOverlay) {
        // The checks run in priority order: a failure report wins over everything, then a stopped
        // overlay or an in-app mode, then the permission. For example, mode "overlay" without
        // permission and with no failure falls through to IN_APP_NEEDS_PERMISSION.
        if (overlayFailed != null) return Start.IN_APP_OVERLAY_FAILED;
        if (leftOverlay || IN_APP.equals(mode)) return Start.IN_APP;
        if (overlayAllowed) return Start.OVERLAY;
        // Only a user who asked for the overlay is told about the permission; "auto" stays quiet.
        return OVERLAY.equals(mode) ? Start.IN_APP_NEEDS_PERMISSION : Start.IN_APP;
    }

    /** The app may switch to the overlay by itself. */
    static boolean mayAutoSwitch(String mode, boolean allowed) {
        return AUTO.equals(mode) && allowed;
    }

    /** The overlay could run, but the user keeps the page in the app. */
    static boolean keptInApp(String mode, boolean allowed) {
        return IN_APP.equals(mode) && allowed;
    }

    /** A page kept in app that keeps failing moves to the overlay, unless that broke before. */
    static boolean rescueToOverlay(String mode, boolean allowed, boolean broken) {
        // With the permission and mode "inApp", the rescue happens unless broken is set.
        return keptInApp(mode, allowed) && !broken;
    }

    /**
     * A plain relaunch switches to the overlay once the mode and the permission allow it (e.g.
     * the permission was granted after launch). The switch does not carry params, which is why a
     * relaunch with params stays in app.
     */
    static boolean switchOnNewIntent(String params, boolean leftOverlay, String mode,
                                     boolean allowed) {
        // params is dereferenced here, so callers pass "" and not null; mode "inApp" never
        // switches, even with the permission.
        return params.isEmpty() && !leftOverlay && allowed
                && (AUTO.equals(mode) || OVERLAY.equals(mode));
    }
}
