// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 f_82445_;

    protected HitResult(Vec3 location) { f_82445_ = location; }
    public abstract Type m_6662_();
    public Vec3 m_82450_() { return f_82445_; }

    public enum Type { MISS, BLOCK }
}
