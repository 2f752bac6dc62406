// Stand-in of the Hytale server API (not the real server): model assets from the stand-in asset list.
package com.hypixel.hytale.server.core.asset.type.model.config;

import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.server.core.asset.StandInAssets;

/** A model asset, known by name. */
public final class ModelAsset {

    private static final IndexedLookupTableAssetMap<String, ModelAsset> MAP = new IndexedLookupTableAssetMap<>();

    static {
        for (String id : StandInAssets.get().models()) MAP.put(id, new ModelAsset(id));
    }

    private final String id;

    private ModelAsset(String id) {
        this.id = id;
    }

    /** {@code getAsset(name)} is null for an unknown model. */
    public static IndexedLookupTableAssetMap<String, ModelAsset> getAssetMap() {
        return MAP;
    }

    public String getId() {
        return id;
    }
}
