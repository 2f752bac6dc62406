// Stand-in of the Hytale server API (not the real server): the base class of a plugin.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.event.EventRegistry;

import java.nio.file.Path;

import javax.annotation.Nonnull;

public abstract class JavaPlugin {

    private final Path dataDirectory;
    private final EventRegistry eventRegistry = new EventRegistry();
    private final CommandRegistry commandRegistry = new CommandRegistry();

    protected JavaPlugin(@Nonnull JavaPluginInit init) {
        this.dataDirectory = init.getDataDirectory();
    }

    protected void setup() {
    }

    protected void shutdown() {
    }

    /** Stand-in: the host's call of {@link #setup()}. */
    public final void runSetup() {
        setup();
    }

    /** Stand-in: the host's call of {@link #shutdown()}. */
    public final void runShutdown() {
        shutdown();
    }

    public Path getDataDirectory() {
        return dataDirectory;
    }

    public EventRegistry getEventRegistry() {
        return eventRegistry;
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }
}
