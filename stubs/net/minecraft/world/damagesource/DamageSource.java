// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final ResourceKey<DamageType> type;
    private final Entity direct, causing;

    public DamageSource(ResourceKey<DamageType> type, Entity direct, Entity causing) { this.type = type; this.direct = direct; this.causing = causing; }
    public Entity m_7639_() { return causing; }
    public Entity m_7640_() { return direct; }
    public boolean m_276093_(ResourceKey<DamageType> key) { return type.equals(key); }
    public String toString() { return "DamageSource(" + type.m_135782_() + ")"; }
}
