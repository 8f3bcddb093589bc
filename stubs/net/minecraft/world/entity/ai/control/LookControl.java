// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.phys.Vec3;

public class LookControl {
    private Vec3 wanted;

    public void m_24946_(double x, double y, double z) { wanted = new Vec3(x, y, z); }
    /** Where the mob was last told to look (null if never). */
    public Vec3 getWanted() { return wanted; }
}
