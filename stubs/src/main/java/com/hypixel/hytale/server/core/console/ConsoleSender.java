// Stand-in of the Hytale server API (not the real server): the server console as a command sender.
package com.hypixel.hytale.server.core.console;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;

/** Replies print as {@code [console] text}. */
public final class ConsoleSender implements CommandSender {

    public static final ConsoleSender INSTANCE = new ConsoleSender();

    private ConsoleSender() {
    }

    @Override
    public void sendMessage(Message message) {
        HytaleServer.get().getOutput().println("[console] " + message.getText());
    }
}
