/*
 * Collects hints about why the screen was lost. signal, videoSize and videoTracks record when the
 * input's picture changed, userKey records the last key, and onTakenAway weighs these at the
 * moment of a pause. Reclaims are limited by a sliding window of timestamps, and retake has its
 * own rate limit. tuned clears only the hints of one tune, so the reclaim count carries across
 * tunes.
 */
package com.taldelor.tv;

import java.util.ArrayDeque;

/**
 * Another app took the screen. When the input's signal changed just before (the TV's own input
 * app tends to come up on a signal change) and the user did not act, the app takes the screen
 * back, though not endlessly: after {@link #MAX_RECLAIMS} in {@link #WINDOW_MS} it gives up.
 */
final class ScreenReclaim {
    /** Signal changes this soon after a tune are the tune's own. */
    static final long SETTLE_MS = 3_000;
    /** A signal change at most this long before the pause caused it. */
    static final long CAUSE_MS = 3_000;
    /** A key at most this long before the pause means the user left on purpose. */
    static final long USER_MS = 2_000;
    static final int MAX_RECLAIMS = 3;
    static final long WINDOW_MS = 60_000;
    static final long RETAKE_EVERY_MS = 60_000;

    enum Action { NONE, RECLAIM, GIVE_UP }

    private long lastSignalAt = -1;
    private String lastSize;
    private String lastSignature;
    private long lastKeyAt = -1;
    private long lastRetakeAt = -1;
    private final ArrayDeque<Long> reclaims = new ArrayDeque<>();

    /** A new tune: forgets the last signal change, size and tracks; reclaims stay counted. */
    void tuned() {
        lastSignalAt = -1;
        lastSize = null;
        lastSignature = null;
    }

    void signal(long now, long tunedAt) {
        // Changes within SETTLE_MS of the tune are ignored: tuned at 0, a change at 2000 is
        // dropped and one at 3000 counts.
        if (now - tunedAt >= SETTLE_MS) lastSignalAt = now;
    }

    void videoSize(long now, long tunedAt, int width, int height) {
        String size = width + "x" + height;
        // The first size after a tune only sets the baseline; only a later, different size counts
        // as a signal change.
        if (lastSize != null && !lastSize.equals(size)) signal(now, tunedAt);
        lastSize = size;
    }

    void videoTracks(long now, long tunedAt, String signature) {
        if (lastSignature != null && !lastSignature.equals(signature)) signal(now, tunedAt);
        lastSignature = signature;
    }

    void userKey(long now) {
        lastKeyAt = now;
    }

    boolean userActedBefore(long pausedAt) {
        return lastKeyAt >= 0 && pausedAt - lastKeyAt <= USER_MS;
    }

    /** Decides on a stop that came without the user; a RECLAIM is counted. */
    Action onTakenAway(long pausedAt, boolean played) {
        // A reclaim needs all of these: a picture played, no key within USER_MS, and a signal
        // change at most CAUSE_MS before the pause. A signal at 10000 with a pause at 12500
        // qualifies; a pause at 13500 does not.
        if (!played || userActedBefore(pausedAt) || lastSignalAt < 0
                || pausedAt - lastSignalAt > CAUSE_MS) {
            return Action.NONE;
        }
        // Old reclaims leave the window first: with reclaims at 0, 20000 and 40000, a pause at
        // 60000 drops the first and reclaims again.
        while (!reclaims.isEmpty() && pausedAt - reclaims.peekFirst() >= WINDOW_MS) {
            reclaims.pollFirst();
        }
        // A GIVE_UP is not recorded, so later stops keep giving up until old reclaims age out of
        // the window.
        if (reclaims.size() >= MAX_RECLAIMS) return Action.GIVE_UP;
        reclaims.addLast(pausedAt);
        return Action.RECLAIM;
    }

    /** True, and recorded, at most once in {@link #RETAKE_EVERY_MS}. */
    boolean retake(long now) {
        if (lastRetakeAt >= 0 && now - lastRetakeAt < RETAKE_EVERY_MS) return false;
        lastRetakeAt = now;
        return true;
    }
}
