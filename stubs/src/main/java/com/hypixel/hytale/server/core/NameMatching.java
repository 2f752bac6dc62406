// Stand-in of the Hytale server API (not the real server): how a player name is matched.
package com.hypixel.hytale.server.core;

public enum NameMatching {
    EXACT_IGNORE_CASE
}
