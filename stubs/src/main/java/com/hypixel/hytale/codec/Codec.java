// Stand-in of the Hytale server API (not the real server): a value codec for one event-data string.
package com.hypixel.hytale.codec;

public interface Codec<T> {

    Codec<String> STRING = raw -> raw;
    Codec<Boolean> BOOLEAN = Boolean::parseBoolean;

    T decode(String raw);
}
