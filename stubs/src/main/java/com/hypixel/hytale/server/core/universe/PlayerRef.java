// Stand-in of the Hytale server API (not the real server): an online player's handle.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

import java.util.UUID;

/**
 * Kept by the Universe, a component of the player's entity and a command sender. Everything sent
 * to the player is printed as one line {@code [<username>] <text>}; chat messages print their text.
 */
public final class PlayerRef implements CommandSender {

    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>();

    private final UUID uuid;
    private final String username;
    private final PacketHandler packetHandler = new PacketHandler(this);
    private volatile UUID worldUuid;
    private volatile Ref<EntityStore> reference;
    private volatile Transform transform = new Transform(new Vector3d(), new Rotation3f(0f, 0f, 0f));

    public PlayerRef(UUID uuid, String username) {
        this.uuid = uuid;
        this.username = username;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return TYPE;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    /** Null when the player is not in a world. */
    public UUID getWorldUuid() {
        return worldUuid;
    }

    /** The player's entity; null when not in a world. */
    public Ref<EntityStore> getReference() {
        return reference;
    }

    /** A snapshot, safe to read off the world thread. */
    public Transform getTransform() {
        return transform;
    }

    public PacketHandler getPacketHandler() {
        return packetHandler;
    }

    @Override
    public void sendMessage(Message msg) {
        print(msg.getText());
    }

    /** Stand-in: puts the player into a world with its entity, or out of it (nulls). */
    public void setWorld(UUID worldUuid, Ref<EntityStore> reference) {
        this.worldUuid = worldUuid;
        this.reference = reference;
    }

    /** Stand-in: the host updates the snapshot when the entity moves. */
    public void setTransform(Vector3d position, Rotation3f rotation) {
        this.transform = new Transform(position, rotation);
    }

    /** Stand-in: prints one line of what this player's client receives. */
    public void print(String text) {
        HytaleServer.get().getOutput().println("[" + username + "] " + text);
    }

    @Override
    public String toString() {
        return "PlayerRef " + username + " " + uuid;
    }
}
