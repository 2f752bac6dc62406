// Stand-in of the Hytale server API (not the real server): whether the player may dismiss a custom page.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomPageLifetime {
    CanDismiss,
    CantClose
}
