// Stand-in for the Forge host API (not the real class): only the members the mod uses.
package net.minecraftforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.event.entity.EntityEvent;

public class ItemEvent extends EntityEvent {
    public ItemEvent(ItemEntity item) { super(item); }

    @Override
    public ItemEntity getEntity() { return (ItemEntity) super.getEntity(); }
}
