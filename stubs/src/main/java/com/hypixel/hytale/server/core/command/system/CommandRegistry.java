// Stand-in of the Hytale server API (not the real server): a plugin's command registrations.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;

public final class CommandRegistry {

    public void registerCommand(AbstractAsyncCommand command) {
        HytaleServer.get().getCommandManager().register(command);
    }
}
