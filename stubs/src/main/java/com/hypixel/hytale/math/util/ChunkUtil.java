// Stand-in of the Hytale server API (not the real server): block to chunk coordinates.
package com.hypixel.hytale.math.util;

public final class ChunkUtil {

    /** Blocks per chunk side and per chunk section height. */
    private static final int SIZE = 32;

    private ChunkUtil() {
    }

    /** The chunk (X/Z) or section (Y) index holding a block coordinate. */
    public static int chunkCoordinate(double blockCoord) {
        return Math.floorDiv((int) Math.floor(blockCoord), SIZE);
    }
}
