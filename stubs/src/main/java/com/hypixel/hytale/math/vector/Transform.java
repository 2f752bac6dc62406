// Stand-in of the Hytale server API (not the real server): a position and rotation snapshot.
package com.hypixel.hytale.math.vector;

import org.joml.Vector3d;

import java.util.Locale;

/** An immutable snapshot: the getters hand out copies. */
public final class Transform {

    private final Vector3d position;
    private final Rotation3f rotation;

    public Transform(Vector3d position, Rotation3f rotation) {
        this.position = new Vector3d(position);
        this.rotation = new Rotation3f(rotation);
    }

    public Vector3d getPosition() {
        return new Vector3d(position);
    }

    public Rotation3f getRotation() {
        return new Rotation3f(rotation);
    }

    /** The facing unit vector; yaw 0 and pitch 0 face +Z. */
    public Vector3d getDirection() {
        double cos = Math.cos(rotation.getPitch());
        return new Vector3d(-Math.sin(rotation.getYaw()) * cos, Math.sin(rotation.getPitch()), Math.cos(rotation.getYaw()) * cos);
    }

    /** Stand-in: a position as {@code (x, y, z)} for console lines. */
    public static String format(Vector3d v) {
        return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", v.x, v.y, v.z);
    }

    @Override
    public String toString() {
        return format(position) + " " + rotation;
    }
}
