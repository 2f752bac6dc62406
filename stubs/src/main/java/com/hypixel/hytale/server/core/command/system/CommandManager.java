// Stand-in of the Hytale server API (not the real server): dispatches command lines.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs registered commands by their first word (case-insensitive) and the host's own
 * {@code say <text>}, which sends the text to every player. An unknown command fails the future.
 */
public final class CommandManager {

    private final Map<String, AbstractAsyncCommand> commands = new ConcurrentHashMap<>();

    public void register(AbstractAsyncCommand command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
    }

    /** The line comes without a leading slash. */
    public CompletableFuture<Void> handleCommand(CommandSender sender, String commandLine) {
        String line = commandLine.strip();
        int space = line.indexOf(' ');
        String name = (space < 0 ? line : line.substring(0, space)).toLowerCase(Locale.ROOT);
        if (name.equals("say")) {
            Message message = Message.raw(space < 0 ? "" : line.substring(space + 1).strip());
            for (PlayerRef player : Universe.get().getPlayers()) player.sendMessage(message);
            return CompletableFuture.completedFuture(null);
        }
        AbstractAsyncCommand command = commands.get(name);
        if (command == null) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Unknown command: " + name));
        }
        try {
            return command.execute(new CommandContext(sender));
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }
}
