// Stand-in of the Hytale server API (not the real server): an asset map indexed in insertion order.
package com.hypixel.hytale.assetstore.map;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Assets by key; each key's index is its position in the map. */
public class IndexedLookupTableAssetMap<K, V> {

    private final Map<K, V> assets = new LinkedHashMap<>();
    private final List<K> keys = new ArrayList<>();

    /** Stand-in: adds an asset under the next index. */
    public void put(K key, V asset) {
        if (assets.put(key, asset) == null) keys.add(key);
    }

    /** The asset, or null when the key is unknown. */
    public V getAsset(K key) {
        return assets.get(key);
    }

    public int getIndexOrDefault(K key, int defaultIndex) {
        int index = keys.indexOf(key);
        return index < 0 ? defaultIndex : index;
    }
}
