// Stand-in of the Hytale server API (not the real server): the packet telling a client its view radius.
package com.hypixel.hytale.protocol.packets.setup;

public final class ViewRadius {

    private final int radiusBlocks;

    public ViewRadius(int radiusBlocks) {
        this.radiusBlocks = radiusBlocks;
    }

    @Override
    public String toString() {
        return "ViewRadius " + radiusBlocks;
    }
}
