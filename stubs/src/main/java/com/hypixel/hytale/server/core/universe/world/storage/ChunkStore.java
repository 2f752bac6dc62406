// Stand-in of the Hytale server API (not the real server): the terrain of a world.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A flat world: block id 1 (solid) below {@link #SURFACE_Y}, air (0) from there up, no fluids,
 * except for blocks and fluids set with {@link #setBlock} and {@link #setFluid}. The whole world
 * is always in memory, so sections load at once.
 */
public class ChunkStore {

    /** The lowest air block: a player stands at y = 65 on the ground. */
    public static final int SURFACE_Y = 65;
    public static final int MIN_Y = 0;
    public static final int MAX_Y = 319;

    private record Pos(int x, int y, int z) {
    }

    private final Map<Pos, Integer> blocks = new ConcurrentHashMap<>();
    private final Map<Pos, Integer> fluids = new ConcurrentHashMap<>();

    /** Every world of the stand-in has the same flat terrain. */
    public ChunkStore(World world) {
    }

    public CompletableFuture<Void> getChunkSectionReferenceAsync(int chunkX, int sectionY, int chunkZ) {
        return CompletableFuture.completedFuture(null);
    }

    /** Stand-in: the block id at a position, 0 for air. */
    public int getBlock(int x, int y, int z) {
        return blocks.getOrDefault(new Pos(x, y, z), y < SURFACE_Y ? 1 : 0);
    }

    /** Stand-in: the fluid id (an index of {@code Fluid.getAssetMap()}) at a position, 0 for none. */
    public int getFluidId(int x, int y, int z) {
        return fluids.getOrDefault(new Pos(x, y, z), 0);
    }

    /** Stand-in for tests: sets a block id (0 = air). */
    public void setBlock(int x, int y, int z, int blockId) {
        blocks.put(new Pos(x, y, z), blockId);
    }

    /** Stand-in for tests: sets a fluid id (0 = none), e.g. {@code Fluid.getAssetMap().getIndexOrDefault("water", 0)}. */
    public void setFluid(int x, int y, int z, int fluidId) {
        fluids.put(new Pos(x, y, z), fluidId);
    }
}
