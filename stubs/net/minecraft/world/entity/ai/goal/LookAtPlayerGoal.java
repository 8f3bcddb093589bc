// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.LivingEntity;

public class LookAtPlayerGoal extends Goal {
    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAt, float dist) {}
    public boolean m_8036_() { return false; }
}
