// Stand-in of the Hytale server API (not the real server): a named logger printing to the host's output.
package com.hypixel.hytale.logger;

import com.hypixel.hytale.server.core.HytaleServer;

import java.io.PrintStream;

/** Prints {@code [LEVEL] [Name] message}, then the cause's stack trace if one was attached. */
public final class HytaleLogger {

    private final String name;

    private HytaleLogger(String name) {
        this.name = name;
    }

    /** A logger named after the calling class. */
    public static HytaleLogger forEnclosingClass() {
        return new HytaleLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .getCallerClass().getSimpleName());
    }

    public Api atInfo() {
        return new Api("INFO");
    }

    public Api atWarning() {
        return new Api("WARNING");
    }

    public Api atSevere() {
        return new Api("SEVERE");
    }

    /** One log statement. */
    public final class Api {

        private final String level;
        private Throwable cause;

        private Api(String level) {
            this.level = level;
        }

        public Api withCause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        public void log(String message) {
            PrintStream out = HytaleServer.get().getOutput();
            synchronized (out) {
                out.println("[" + level + "] [" + name + "] " + message);
                if (cause != null) cause.printStackTrace(out);
            }
        }
    }
}
