// Stand-in of the Hytale server API (not the real server): reads blocks and fluids of loaded sections.
package com.hypixel.hytale.server.core.universe.world.accessor;

import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public class SectionReader {

    private final ChunkStore chunkStore;

    public SectionReader(ChunkStore chunkStore) {
        this.chunkStore = chunkStore;
    }

    public boolean canHoldY(int blockY) {
        return blockY >= ChunkStore.MIN_Y && blockY <= ChunkStore.MAX_Y;
    }

    /** The stand-in keeps every section in memory. */
    public boolean hasStorageInMemory(int x, int y, int z) {
        return canHoldY(y);
    }

    public int getBlock(int x, int y, int z) {
        return chunkStore.getBlock(x, y, z);
    }

    public int getFluidId(int x, int y, int z) {
        return chunkStore.getFluidId(x, y, z);
    }
}
