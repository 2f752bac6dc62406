// Stand-in of the Hytale server API (not the real server): a resolved entity model.
package com.hypixel.hytale.server.core.asset.type.model.config;

/** A model built from a {@link ModelAsset} (the stand-in only makes unit-scale models). */
public final class Model {

    private final String assetId;

    private Model(String assetId) {
        this.assetId = assetId;
    }

    public static Model createUnitScaleModel(ModelAsset asset) {
        return new Model(asset.getId());
    }

    public String getAssetId() {
        return assetId;
    }

    @Override
    public String toString() {
        return assetId;
    }
}
