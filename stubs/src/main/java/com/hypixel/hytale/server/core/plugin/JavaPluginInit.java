// Stand-in of the Hytale server API (not the real server): what the host hands a plugin's constructor.
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

public final class JavaPluginInit {

    private final Path dataDirectory;

    /** The data directory is {@code <root>/mods/<Group>_<Name>}. */
    public JavaPluginInit(Path dataDirectory) {
        this.dataDirectory = dataDirectory;
    }

    public Path getDataDirectory() {
        return dataDirectory;
    }
}
