/*
 * Keeps the wanted input, whether a tune is held, and whether the app is in the foreground. want,
 * toForeground, toBackground and clear move between these states. The held flag lets toBackground
 * report a release only when something was tuned.
 */
package com.taldelor.tv;

/**
 * Which HDMI input the in-app TvView drives and whether a tune to it is held. A tune wanted while
 * in the background is only remembered; the next return to the foreground makes it.
 */
final class HdmiSession {
    private String input;
    private boolean held;
    /** False until the first {@link #toForeground}. */
    private boolean foreground;

    /** Remembers the input; true when it is to be tuned now. */
    boolean want(String id) {
        if (id == null) return false;
        input = id;
        // In the background the id is kept and held stays as it was; toForeground later returns
        // the id for tuning.
        if (!foreground) return false;
        held = true;
        return true;
    }

    String input() {
        return input;
    }

    boolean held() {
        return held;
    }

    /** Forgets the input; the foreground state stays, so a failed overlay start can tune again. */
    void clear() {
        input = null;
        held = false;
    }

    /** @return the input to tune again, or null */
    String toForeground() {
        foreground = true;
        return input;
    }

    /** @return true when a tune was held, so it is released exactly once */
    boolean toBackground() {
        foreground = false;
        boolean wasHeld = held;
        // Clearing held here makes a second toBackground return false.
        held = false;
        return wasHeld;
    }

    /** A retune is for the driven input only, and only in the foreground. */
    boolean canRetune(String id) {
        return foreground && id != null && id.equals(input);
    }
}
