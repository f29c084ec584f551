/*
 * Tracks the timeline of one tune in three fields. tuned restarts everything, trouble and pause
 * start and stop a clock, and videoAvailable ends the watch for that tune. Callers poll noPicture
 * and shouldSwitch with the current time; the switch span is shorter, so shouldSwitch can fire
 * before noPicture.
 */
package com.taldelor.tv;

/**
 * Watches a tune that brings no picture. Trouble (no video yet) starts a clock; a source that is
 * there while the TvView stays black for {@link #SWITCH_MS} is better shown by the overlay over
 * the TV's own input app, and nothing for {@link #NO_PICTURE_MS} asks the user.
 */
final class FallbackWatch {
    static final long NO_PICTURE_MS = 8_000;
    static final long SWITCH_MS = 5_000;
    /** A stop this soon after a tune means the TV's own input app came up because we tuned. */
    static final long TAKEN_OVER_MS = 10_000;

    private long tunedAt = -1;
    private boolean played;
    /** -1 while the trouble clock does not run. */
    private long troubleSince = -1;

    void tuned(long now) {
        tunedAt = now;
        played = false;
        troubleSince = -1;
    }

    void videoAvailable() {
        played = true;
        troubleSince = -1;
    }

    boolean played() {
        return played;
    }

    long tunedAt() {
        return tunedAt;
    }

    /** Starts the trouble clock unless a picture played or the clock already runs. */
    void trouble(long now) {
        // The earliest start is kept, so repeated trouble reports do not push the deadline back.
        if (!played && troubleSince < 0) troubleSince = now;
    }

    /** Stops the trouble clock; the next trouble starts it anew. */
    void pause() {
        troubleSince = -1;
    }

    boolean noPicture(long now) {
        return troubledFor(now, NO_PICTURE_MS);
    }

    /** Without a source the picker asks instead, since the overlay would show nothing either. */
    boolean shouldSwitch(long now, boolean hasSource, boolean allowed) {
        return allowed && hasSource && troubledFor(now, SWITCH_MS);
    }

    boolean takenOver(long now, boolean stopped, boolean leaving) {
        // A tunedAt of -1 means no tune yet, so a stop before any tune never counts. Example:
        // tuned at 1000 and stopped at 9000 while not leaving gives true, since 8000 <= 10000.
        return stopped && !leaving && tunedAt >= 0 && now - tunedAt <= TAKEN_OVER_MS;
    }

    private boolean troubledFor(long now, long span) {
        // Trouble that starts at 2000 reaches SWITCH_MS at 7000 and NO_PICTURE_MS at 10000, unless
        // a picture plays in between.
        return !played && troubleSince >= 0 && now - troubleSince >= span;
    }
}
