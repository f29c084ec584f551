/*
 * Tracks one loss of a picture that had played. lost opens the outage, shouldRetune and shouldTell
 * are polled with the time and whether a source exists, and available or reset end it. Retunes are
 * spaced and capped. The single message to the user comes when there is no source, or once the
 * retune cap is used up.
 */
package com.taldelor.tv;

/**
 * A picture that played and then got lost: a few spaced retunes while the source is there, then
 * the user is told once.
 */
final class PictureOutage {
    static final long RETUNE_EVERY_MS = 3_000;
    static final int MAX_RETUNES = 3;
    static final long TELL_AFTER_MS = 10_000;

    /** -1 while no outage is active. */
    private long lostAt = -1;
    private long lastRetuneAt;
    private int retunes;
    private boolean told;

    /** Starts an outage unless one is active already. */
    void lost(long now) {
        // A repeated loss report keeps the original start time and retune count.
        if (active()) return;
        lostAt = now;
        lastRetuneAt = now;
        retunes = 0;
        told = false;
    }

    /** The picture is back. The retune count stays for diagnostics. */
    void available() {
        lostAt = -1;
    }

    boolean active() {
        return lostAt >= 0;
    }

    void reset() {
        lostAt = -1;
        lastRetuneAt = 0;
        retunes = 0;
        told = false;
    }

    int retunes() {
        return retunes;
    }

    /** True, and counted, when the next retune is due. */
    boolean shouldRetune(long now, boolean hasSource) {
        // Example: lost at 0 with a source present gives retunes at 3000, 6000 and 9000, then
        // none.
        if (!active() || !hasSource || retunes >= MAX_RETUNES
                || now - lastRetuneAt < RETUNE_EVERY_MS) {
            return false;
        }
        retunes++;
        lastRetuneAt = now;
        return true;
    }

    /** True once, when the outage lasted and retunes can't help: no source, or all used. */
    boolean shouldTell(long now, boolean hasSource) {
        // With a source and all three retunes used, the tell comes at 10000; without a source it
        // comes at 10000 whatever the retune count.
        if (!active() || told || now - lostAt < TELL_AFTER_MS
                || (hasSource && retunes < MAX_RETUNES)) {
            return false;
        }
        told = true;
        return true;
    }

    boolean pending() {
        return active() && !told;
    }
}
