// Stand-in of the Hytale server API (not the real server): the client events a UI binding reacts to.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomUIEventBindingType {
    Activating,
    ValueChanged,
    FocusGained
}
