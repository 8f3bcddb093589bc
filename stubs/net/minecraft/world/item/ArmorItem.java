// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

/** Stand-in: an armor piece worn in one slot (the host's constructor takes the slot directly). */
public class ArmorItem extends Item {
    private final EquipmentSlot slot;

    public ArmorItem(EquipmentSlot slot, Item.Properties p) { super(p); this.slot = slot; }
    public EquipmentSlot m_40402_() { return slot; }
}
