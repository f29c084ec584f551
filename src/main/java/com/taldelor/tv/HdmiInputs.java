/*
 * Reads the TV input list from TvInputManager and turns it into numbered port choices. ports keeps
 * the HDMI inputs that have no parent, choices attaches the label of a CEC child and a connected
 * flag, and pick, consolePort and describe build on those choices. The remembered input lives in
 * TvPage's preferences, so remember, forget and lastInput share state across launches. Each public
 * method asks the system again and caches nothing, so port numbers follow the TV's current list
 * order.
 */
package com.taldelor.tv;

import android.content.Context;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The TV's HDMI inputs through the public TvInputManager API. Port n is the n-th HDMI input
 * without a parent in the TV's order; an input whose parent is a port is the HDMI-CEC device on it.
 */
final class HdmiInputs {

    /** The last input that played, in TvPage's preferences beside their other keys. */
    private static final String KEY_LAST_INPUT = "lastInput";

    private HdmiInputs() {
    }

    /** One port as the picker and the page see it. */
    static final class Choice {
        final int port;
        final String id;
        /** Name of the CEC device on the port, or null. */
        final String device;
        final boolean connected;

        Choice(int port, String id, String device, boolean connected) {
            this.port = port;
            this.id = id;
            this.device = device;
            this.connected = connected;
        }
    }

    /** The port to show and why it was picked; port 0 when none. */
    static final class Pick {
        final int port;
        /** Null when the page's own port was taken. */
        final String reason;

        Pick(int port, String reason) {
            this.port = port;
            this.reason = reason;
        }
    }

    private static TvInputManager manager(Context context) {
        return (TvInputManager) context.getSystemService(Context.TV_INPUT_SERVICE);
    }

    private static List<TvInputInfo> all(TvInputManager manager) {
        // A missing TV input service gives an empty list, so every caller sees no ports and
        // nothing fails.
        return manager == null ? Collections.<TvInputInfo>emptyList() : manager.getTvInputList();
    }

    /** The HDMI ports; empty without a TV input service. */
    static List<TvInputInfo> list(Context context) {
        return ports(all(manager(context)));
    }

    private static List<TvInputInfo> ports(List<TvInputInfo> all) {
        List<TvInputInfo> ports = new ArrayList<>();
        for (TvInputInfo info : all) {
            // Children of a port are left out here; choices uses them only to name the device on a
            // port.
            if (info.getType() == TvInputInfo.TYPE_HDMI && info.getParentId() == null) {
                ports.add(info);
            }
        }
        return ports;
    }

    static List<Choice> choices(Context context) {
        TvInputManager manager = manager(context);
        List<TvInputInfo> all = all(manager);
        List<Choice> choices = new ArrayList<>();
        // This loop runs only when ports exist, which needs a non-null manager, so getInputState
        // below is never called on null.
        for (TvInputInfo port : ports(all)) {
            String device = null;
            for (TvInputInfo child : all) {
                // When several inputs share one parent, the loop keeps the label of the last one.
                if (port.getId().equals(child.getParentId())) {
                    device = child.loadLabel(context).toString();
                }
            }
            // A CEC device proves a source even when the port's own state says otherwise.
            boolean connected = device != null
                    || manager.getInputState(port.getId()) == TvInputManager.INPUT_STATE_CONNECTED;
            // Port numbers are 1-based and follow the order that ports returned, so the third HDMI
            // port is port 3; idForPort relies on the same order.
            choices.add(new Choice(choices.size() + 1, port.getId(), device, connected));
        }
        return choices;
    }

    static String idForPort(Context context, int port) {
        List<TvInputInfo> ports = list(context);
        // Out-of-range ports, including 0 and negatives, give null; port 2 maps to index 1.
        return port >= 1 && port <= ports.size() ? ports.get(port - 1).getId() : null;
    }

    /** True when the port of the input id has a source connected. */
    static boolean hasSource(Context context, String id) {
        Choice choice = find(choices(context), id);
        // An unknown or null id finds no choice, so it counts as no source.
        return choice != null && choice.connected;
    }

    private static Choice find(List<Choice> choices, String id) {
        for (Choice choice : choices) {
            // id may be null, as lastInput returns when nothing is remembered; equals then never
            // matches.
            if (choice.id.equals(id)) {
                return choice;
            }
        }
        return null;
    }

    /** Keeps the input that last played, so the next launch can pick it again. */
    static void remember(Context context, String id) {
        if (id != null) {
            // A null id is ignored, so the previously remembered input stays.
            TvPage.prefs(context).edit().putString(KEY_LAST_INPUT, id).apply();
        }
    }

    static void forget(Context context) {
        TvPage.prefs(context).edit().remove(KEY_LAST_INPUT).apply();
    }

    private static String lastInput(Context context) {
        return TvPage.prefs(context).getString(KEY_LAST_INPUT, null);
    }

    /** CEC names of game consoles, which are what this app is usually started for. */
    static boolean looksLikeConsole(String device) {
        if (device == null) {
            return false;
        }
        String name = device.toLowerCase(Locale.ROOT);
        // Matching uses lowercased substrings in the root locale, so "PlayStation 5" and "XBOX"
        // both match.
        return name.contains("playstation") || name.contains("xbox") || name.contains("nintendo")
                || name.contains("console");
    }

    /** The remembered input's port while it is listed, else a console's port, else 0. */
    static int consolePort(Context context) {
        List<Choice> choices = choices(context);
        Choice last = find(choices, lastInput(context));
        // A remembered input that is no longer listed is skipped, and a console is looked for
        // next.
        if (last != null) {
            return last.port;
        }
        Choice console = console(choices);
        return console == null ? 0 : console.port;
    }

    private static Choice console(List<Choice> choices) {
        for (Choice choice : choices) {
            if (looksLikeConsole(choice.device)) {
                return choice;
            }
        }
        return null;
    }

    /** The port to show for the page's tvId (0: none asked). */
    static Pick pick(Context context, int tvId) {
        List<Choice> choices = choices(context);
        // A tvId inside the list wins outright with a null reason; a tvId past the end falls
        // through to the other rules.
        if (tvId >= 1 && tvId <= choices.size()) {
            return new Pick(tvId, null);
        }
        Choice last = find(choices, lastInput(context));
        if (last != null) {
            return new Pick(last.port, "remembered");
        }
        Choice console = console(choices);
        if (console != null) {
            return new Pick(console.port, "console");
        }
        Choice connected = null;
        int count = 0;
        for (Choice choice : choices) {
            if (choice.connected) {
                connected = choice;
                count++;
            }
        }
        // A port is picked here only when exactly one is connected; two or more connected ports
        // are ambiguous. For example, ports 1 and 3 connected, with no console and nothing
        // remembered, yields port 0 with "not found".
        if (count == 1) {
            return new Pick(connected.port, "connected");
        }
        // "no inputs" tells an empty port list apart from ports where none could be chosen.
        return new Pick(0, choices.isEmpty() ? "no inputs" : "not found");
    }

    /** For diagnostics, e.g. "1, 2 PlayStation 5 (last), 3 connected"; "" without ports. */
    static String describe(Context context) {
        String last = lastInput(context);
        StringBuilder text = new StringBuilder();
        for (Choice choice : choices(context)) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(choice.port);
            if (choice.device != null) {
                // A device name already implies a source, so "connected" is written only for a
                // connected port with no name.
                text.append(' ').append(choice.device);
            } else if (choice.connected) {
                text.append(" connected");
            }
            if (choice.id.equals(last)) {
                text.append(" (last)");
            }
        }
        return text.toString();
    }
}
