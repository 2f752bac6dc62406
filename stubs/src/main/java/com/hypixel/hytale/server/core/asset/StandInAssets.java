// Stand-in of the Hytale server API (not the real server): the asset list of the stand-in host.
package com.hypixel.hytale.server.core.asset;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * The assets the stand-in knows, read from {@code standin-assets.json}: item ids with their max
 * stack size, model names, NPC roles (each role uses the model of the same name) and fluid ids in
 * index order.
 */
public record StandInAssets(Map<String, Integer> items, List<String> models, List<String> npcRoles,
                            List<String> fluids) {

    private static final StandInAssets LIST = load();

    public static StandInAssets get() {
        return LIST;
    }

    private static StandInAssets load() {
        try (Reader in = new InputStreamReader(
                StandInAssets.class.getResourceAsStream("/standin-assets.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, StandInAssets.class);
        } catch (java.io.IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
