// Stand-in of the Hytale server API (not the real server): why an entity leaves its store.
package com.hypixel.hytale.component;

public enum RemoveReason {
    REMOVE
}
