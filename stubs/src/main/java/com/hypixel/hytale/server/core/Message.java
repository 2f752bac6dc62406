// Stand-in of the Hytale server API (not the real server): chat and UI text.
package com.hypixel.hytale.server.core;

public final class Message {

    private final String text;
    private final String color;

    private Message(String text, String color) {
        this.text = text;
        this.color = color;
    }

    public static Message raw(String text) {
        return new Message(text, null);
    }

    /** A copy in the given {@code #RRGGBB} color. */
    public Message color(String hexColor) {
        return new Message(text, hexColor);
    }

    public String getText() {
        return text;
    }

    public String getColor() {
        return color;
    }

    @Override
    public String toString() {
        return text;
    }
}
