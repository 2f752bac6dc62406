// Stand-in of the Hytale server API (not the real server): built-in page ids; None closes the custom page.
package com.hypixel.hytale.protocol.packets.interface_;

public enum Page {
    None
}
