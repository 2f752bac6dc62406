// Stand-in of the Hytale server API (not the real server): the data a UI event binding sends. A key
// starting with "@" names an element property ("#SocketInput.Value") whose current value is sent.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventData {

    private final Map<String, String> entries = new LinkedHashMap<>();

    public static EventData of(String key, String value) {
        return new EventData().append(key, value);
    }

    public EventData append(String key, String value) {
        entries.put(key, value);
        return this;
    }

    /** Stand-in accessor: the keys and values as written. */
    public Map<String, String> entries() {
        return entries;
    }
}
