// Stand-in for the Forge host API (not the real class): only the members the mod uses.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

/**
 * Lets listeners rewrite the camera yaw and pitch, or the field of view, before the game uses
 * them.
 */
public abstract class ViewportEvent extends Event {
    public static class ComputeCameraAngles extends ViewportEvent {
        private float yaw, pitch;
        public ComputeCameraAngles(float yaw, float pitch) { this.yaw = yaw; this.pitch = pitch; }
        public float getYaw() { return yaw; }
        public float getPitch() { return pitch; }
        public void setYaw(float yaw) { this.yaw = yaw; }
        public void setPitch(float pitch) { this.pitch = pitch; }
    }

    public static class ComputeFov extends ViewportEvent {
        private double fov;
        public ComputeFov(double fov) { this.fov = fov; }
        public double getFOV() { return fov; }
        public void setFOV(double fov) { this.fov = fov; }
    }
}
