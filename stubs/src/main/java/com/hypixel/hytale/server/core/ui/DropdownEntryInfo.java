// Stand-in of the Hytale server API (not the real server): one dropdown entry, shown as "Label=value".
package com.hypixel.hytale.server.core.ui;

public record DropdownEntryInfo(LocalizableString label, String value) {

    @Override
    public String toString() {
        return label + "=" + value;
    }
}
