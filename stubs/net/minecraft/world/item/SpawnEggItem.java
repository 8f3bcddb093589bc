// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

public class SpawnEggItem extends Item {
    private static final Map<EntityType<?>, SpawnEggItem> BY_ID = new HashMap<>();
    private final EntityType<?> defaultType;

    public SpawnEggItem(EntityType<?> type, Item.Properties p) { super(p); defaultType = type; BY_ID.put(type, this); }

    public static SpawnEggItem m_43213_(EntityType<?> type) { return BY_ID.get(type); }
    /** The type named by the tag's EntityTag.id if it is a known one, else the egg's own. */
    public EntityType<?> m_43228_(CompoundTag tag) {
        if (tag != null && tag.m_128425_("EntityTag", 10)) {
            CompoundTag et = tag.m_128469_("EntityTag");
            if (et.m_128425_("id", 8)) {
                EntityType<?> t = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(et.m_128461_("id")));
                if (t != null) return t;
            }
        }
        return defaultType;
    }
}
