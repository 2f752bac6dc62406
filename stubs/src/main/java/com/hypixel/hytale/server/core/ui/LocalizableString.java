// Stand-in of the Hytale server API (not the real server): a literal (non-localized) UI label.
package com.hypixel.hytale.server.core.ui;

public record LocalizableString(String text) {

    public static LocalizableString fromString(String literal) {
        return new LocalizableString(literal);
    }

    @Override
    public String toString() {
        return text;
    }
}
