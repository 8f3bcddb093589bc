// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface DamageTypes {
    ResourceKey<DamageType> f_268671_ = key("fall");
    ResourceKey<DamageType> f_268724_ = key("out_of_world");

    /** Stand-in helper: the key of a minecraft damage type id. */
    static ResourceKey<DamageType> key(String id) {
        return ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("damage_type")), new ResourceLocation(id));
    }
}
