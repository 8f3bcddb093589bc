// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Every non-air block stops the ray, whatever the Block mode; fluids are not kept. */
public class ClipContext {
    public final Vec3 from, to;

    public ClipContext(Vec3 from, Vec3 to, ClipContext.Block block, ClipContext.Fluid fluid, Entity entity) { this.from = from; this.to = to; }

    public enum Block { COLLIDER, OUTLINE, VISUAL }

    public enum Fluid { NONE }
}
