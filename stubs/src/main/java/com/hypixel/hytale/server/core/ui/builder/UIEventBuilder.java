// Stand-in of the Hytale server API (not the real server): collects a page's event bindings.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;

import java.util.ArrayList;
import java.util.List;

public class UIEventBuilder {

    public record Binding(CustomUIEventBindingType type, String selector, EventData data) {}

    private final List<Binding> bindings = new ArrayList<>();

    public void addEventBinding(CustomUIEventBindingType type, String selector, EventData data, boolean locksInterface) {
        bindings.add(new Binding(type, selector, data));
    }

    /** Stand-in accessor. */
    public List<Binding> getBindings() {
        return bindings;
    }
}
