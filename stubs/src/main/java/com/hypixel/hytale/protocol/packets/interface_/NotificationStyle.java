// Stand-in of the Hytale server API (not the real server): the look of a toast notification.
package com.hypixel.hytale.protocol.packets.interface_;

public enum NotificationStyle {
    Default,
    Success,
    Warning,
    Danger
}
