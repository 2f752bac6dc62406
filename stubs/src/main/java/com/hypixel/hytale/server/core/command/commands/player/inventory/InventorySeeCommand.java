// Stand-in of the Hytale server API (not the real server): only the message constant the plugin uses.
package com.hypixel.hytale.server.core.command.commands.player.inventory;

import com.hypixel.hytale.server.core.Message;

public final class InventorySeeCommand {

    public static final Message MESSAGE_COMMANDS_ERRORS_PLAYER_NOT_IN_WORLD = Message.raw("You are not in a world.");

    private InventorySeeCommand() {
    }
}
