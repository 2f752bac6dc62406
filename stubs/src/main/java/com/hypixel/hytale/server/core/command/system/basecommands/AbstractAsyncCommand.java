// Stand-in of the Hytale server API (not the real server): the base of commands that complete a future.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/** The stand-in has no permission system, so every sender may run every command. */
public abstract class AbstractAsyncCommand {

    private final String name;

    protected AbstractAsyncCommand(String name, String description) {
        this.name = name;
    }

    /** Lets any sender run the command (all commands may be run in the stand-in). */
    protected void requireNoPermission() {
    }

    @Nonnull
    protected abstract CompletableFuture<Void> executeAsync(CommandContext ctx);

    /** Stand-in: how the command manager runs the command. */
    public final CompletableFuture<Void> execute(CommandContext ctx) {
        return executeAsync(ctx);
    }

    public String getName() {
        return name;
    }
}
