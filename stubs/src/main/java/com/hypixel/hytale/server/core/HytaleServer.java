// Stand-in of the Hytale server API (not the real server): the server singleton.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.server.core.command.system.CommandManager;

import java.io.PrintStream;

/** Holds the command manager and the one output stream all host lines go to. */
public final class HytaleServer {

    private static final HytaleServer INSTANCE = new HytaleServer();

    private volatile CommandManager commandManager = new CommandManager();
    private volatile PrintStream output = System.out;

    public static HytaleServer get() {
        return INSTANCE;
    }

    /** Stand-in: forgets every registered command (the console's start calls this); the output stays. */
    public static void reset() {
        INSTANCE.commandManager = new CommandManager();
    }

    public CommandManager getCommandManager() {
        return commandManager;
    }

    /** Stand-in: where player lines, log lines and console replies are printed. */
    public PrintStream getOutput() {
        return output;
    }

    public void setOutput(PrintStream output) {
        this.output = output;
    }
}
