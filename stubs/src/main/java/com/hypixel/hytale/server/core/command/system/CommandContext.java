// Stand-in of the Hytale server API (not the real server): one command invocation.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

public final class CommandContext {

    private final CommandSender sender;

    public CommandContext(CommandSender sender) {
        this.sender = sender;
    }

    public boolean isPlayer() {
        return sender instanceof PlayerRef;
    }

    public <T> T senderAs(Class<T> type) {
        return type.cast(sender);
    }

    public void sendMessage(Message message) {
        sender.sendMessage(message);
    }
}
