package io.github.eldarex.twitchtale.shaded.socket.client;

/**
 * An interface to represent an emit acknowledgement.
 */
public interface Ack {
    /**
     * Called with the acknowledgement's arguments.
     *
     * @param args The acknowledgement's arguments.
     */
    void call(Object... args);
}
