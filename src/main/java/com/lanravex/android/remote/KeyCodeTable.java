package com.lanravex.android.remote;

import java.util.HashMap;
import java.util.Map;

/**
 * The keys that the remote screen sends by X11 keysym, by that keysym.
 */
class KeyCodeTable {
    static final Map<Integer, LabeledEntry> keyMap = new HashMap<Integer, LabeledEntry>();

    static {
        add(new LabeledEntry("BackSpace", 0xff08));
        add(new LabeledEntry("Tab", 0xff09));
        add(new LabeledEntry("Return", 0xff0d));
    }

    private static void add(LabeledEntry entry) {
        keyMap.put(entry.keyValue, entry);
    }
}
