// Stand-in of the Hytale server API (not the real server): pitch, yaw and roll in radians.
package com.hypixel.hytale.math.vector;

import java.util.Locale;

public final class Rotation3f {

    private float pitch;
    private float yaw;
    private float roll;

    public Rotation3f(float pitch, float yaw, float roll) {
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;
    }

    public Rotation3f(Rotation3f other) {
        this(other.pitch, other.yaw, other.roll);
    }

    public float getPitch() {
        return pitch;
    }

    public float getYaw() {
        return yaw;
    }

    public float getRoll() {
        return roll;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "(pitch %.2f, yaw %.2f, roll %.2f)", pitch, yaw, roll);
    }
}
