// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    /** Stand-in: the camera position, set by the host. */
    public Vec3 position = new Vec3(0, 0, 0);

    public Vec3 m_90583_() { return position; }
}
