// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** Slots of items (a chest, a player's inventory); the host fills them. */
public interface Container {
    int m_6643_();
    ItemStack m_8020_(int slot);
    void m_6836_(int slot, ItemStack s);
}
