// Stand-in of the Hytale server API (not the real server): who runs a command (a player or the console).
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

public interface CommandSender {

    void sendMessage(Message message);
}
