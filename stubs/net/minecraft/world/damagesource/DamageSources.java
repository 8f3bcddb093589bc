// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.player.Player;

/** Makes the damage sources the host deals (Entity.m_269291_()). */
public class DamageSources {
    public DamageSource m_269075_(Player player) { return new DamageSource(DamageTypes.key("player"), player, player); }
    public DamageSource m_269264_() { return new DamageSource(DamageTypes.key("generic"), null, null); }
}
