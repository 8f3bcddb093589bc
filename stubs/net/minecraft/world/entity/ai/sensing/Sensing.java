// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;

public class Sensing {
    private final Mob mob;

    public Sensing(Mob mob) { this.mob = mob; }
    /** True when no block lies between the two entities' eyes (a real block ray cast in the level). */
    public boolean m_148306_(Entity e) {
        return e.m_9236_() == mob.m_9236_() && mob.m_9236_().m_45547_(new ClipContext(mob.m_146892_(), e.m_146892_(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob)).m_6662_() == HitResult.Type.MISS;
    }
}
