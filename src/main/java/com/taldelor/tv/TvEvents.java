package com.taldelor.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TV-local notifications: a small, durable queue of short human lines that
 * the page drains through the bridge and shows to the user.
 *
 * The lines are kept in shared preferences until the WebView drains them,
 * so nothing is lost while the page is not running.
 *
 * Two flood guards so a buggy loop can never fill the list:
 *  - COOLDOWN: add() against a per-kind quiet period of {@link #GAP_MS};
 *    suppressed events are counted and merged into the next delivered one
 *    ("… +3").
 *  - BUDGET: at most {@link #WINDOW_MAX} events in any {@link #WINDOW_MS}
 *    window, checked after the cooldown.
 * {@link #PENDING_MAX} bounds the durable queue itself.
 *
 * Everything except {@link #of} goes through {@link Store}, so the logic does
 * not depend on Android.
 */
final class TvEvents {
    static final long GAP_MS = 15_000L;
    /** At most this many events per {@link #WINDOW_MS} — see BUDGET above. */
    static final int WINDOW_MAX = 20;
    static final long WINDOW_MS = 600_000L;
    static final int PENDING_MAX = 20;
    static final int TEXT_MAX = 160;
    /**
     * An entry that has waited in the queue at least this long gets
     * " (<n>s ago)" appended when it is taken, so it is not read as live.
     */
    static final long AGE_NOTE_MS = 5_000L;
    private static final String KEY = "tvEvents";

    private static TvEvents instance;

    private final Store store;
    private final Map<String, long[]> lastByKind = new HashMap<>(); // kind -> {lastDeliveredMs, suppressed}
    private final List<Long> windowStamps = new ArrayList<>();     // all kinds — the budget

    TvEvents(Store store) {
        this.store = store;
    }

    synchronized static TvEvents of(Context context) {
        if (instance == null) {
            SharedPreferences sp = context.getApplicationContext().getSharedPreferences("taldelor", Context.MODE_PRIVATE);
            instance = new TvEvents(new Store() {
                @Override public String read() { return sp.getString(KEY, ""); }
                @Override public void write(String value) { sp.edit().putString(KEY, value).commit(); }
            });
        }
        return instance;
    }

    interface Store {
        String read();
        void write(String value);
    }

    /** @return true when the event was queued, false when it was empty or dropped by a cooldown or the budget. */
    synchronized boolean add(String text, long nowMs) {
        String clean = clean(text);
        if (clean.isEmpty()) return false;
        int paren = clean.indexOf(" (");
        String kind = paren > 0 ? clean.substring(0, paren) : clean;
        long[] last = lastByKind.get(kind);
        if (last == null) {
            last = new long[] { Long.MIN_VALUE, 0L };
            lastByKind.put(kind, last);
        }
        if (last[0] != Long.MIN_VALUE && nowMs - last[0] < GAP_MS) {
            last[1]++;
            return false;
        }
        while (!windowStamps.isEmpty() && nowMs - windowStamps.get(0) >= WINDOW_MS) {
            windowStamps.remove(0);
        }
        if (windowStamps.size() >= WINDOW_MAX) {
            last[1]++;
            return false;
        }
        windowStamps.add(nowMs);
        if (last[1] > 0) clean += " +" + last[1];
        last[0] = nowMs;
        last[1] = 0L;
        List<String> pending = read();
        pending.add(nowMs + "\t" + clean);
        while (pending.size() > PENDING_MAX) pending.remove(0);
        store.write(join(pending));
        return true;
    }

    /**
     * Drain whatever has accumulated, clearing the durable queue when
     * anything was taken. Entries carry their queue-time as
     * {@code <ms>\t<text>}; text older than {@link #AGE_NOTE_MS} gets a
     * " (<n>s ago)" suffix. Entries without a valid stamp are skipped.
     */
    synchronized List<String> take(long nowMs) {
        List<String> out = new ArrayList<>();
        for (String entry : read()) {
            int tab = entry.indexOf('\t');
            if (tab <= 0) continue;
            long ts;
            try { ts = Long.parseLong(entry.substring(0, tab)); } catch (NumberFormatException e) { continue; }
            String text = entry.substring(tab + 1);
            long age = nowMs - ts;
            if (age >= AGE_NOTE_MS) text += " (" + (age / 1000L) + "s ago)";
            out.add(text);
        }
        if (!out.isEmpty()) store.write("");
        return out;
    }

    private List<String> read() {
        List<String> list = new ArrayList<>();
        String raw = store.read();
        if (raw == null || raw.isEmpty()) return list;
        for (String line : raw.split("\n")) {
            if (!line.isEmpty()) list.add(line);
        }
        return list;
    }

    private static String join(List<String> lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(out.length() == 0 ? "" : "\n").append(line);
        return out.toString();
    }

    static String clean(String text) {
        if (text == null) return "";
        String out = text.replaceAll("[\\u0000-\\u001f\\u007f]+", " ").trim();
        if (out.length() > TEXT_MAX) out = out.substring(0, TEXT_MAX);
        return out;
    }
}
