/*
 * Keeps recent restart times in a queue and answers whether one more restart fits the sliding
 * window.
 */
package com.taldelor.tv;

import java.util.ArrayDeque;

/** Bounds page restarts after a lost renderer, so a page that keeps crashing is given up. */
final class PageRestarts {
    static final int MAX = 3;
    static final long WINDOW_MS = 60_000;

    private final ArrayDeque<Long> recent = new ArrayDeque<>();

    /** True, and recorded, while fewer than {@link #MAX} restarts fell in the last {@link #WINDOW_MS}. */
    boolean allow(long now) {
        while (!recent.isEmpty() && now - recent.peekFirst() >= WINDOW_MS) recent.pollFirst();
        // Example: restarts at 0, 10000 and 20000 fill the window, so a fourth at 30000 is
        // refused, while one at 60000 drops the first and is allowed.
        if (recent.size() >= MAX) return false;
        recent.addLast(now);
        return true;
    }
}
