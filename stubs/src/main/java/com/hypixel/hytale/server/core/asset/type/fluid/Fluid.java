// Stand-in of the Hytale server API (not the real server): fluid assets from the stand-in asset list.
package com.hypixel.hytale.server.core.asset.type.fluid;

import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.server.core.asset.StandInAssets;

/** A fluid asset; its index in {@link #getAssetMap()} is the fluid id stored in the terrain. */
public final class Fluid {

    private static final IndexedLookupTableAssetMap<String, Fluid> MAP = new IndexedLookupTableAssetMap<>();

    static {
        for (String id : StandInAssets.get().fluids()) MAP.put(id, new Fluid(id));
    }

    private final String id;

    private Fluid(String id) {
        this.id = id;
    }

    public static IndexedLookupTableAssetMap<String, Fluid> getAssetMap() {
        return MAP;
    }

    @Override
    public String toString() {
        return id;
    }
}
