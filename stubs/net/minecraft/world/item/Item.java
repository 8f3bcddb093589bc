// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class Item implements ItemLike {
    private final int maxStackSize, maxDamage;

    public Item(Properties p) { maxStackSize = p.maxStackSize; maxDamage = p.maxDamage; }

    public Item m_5456_() { return this; }
    /**
     * The use method here only hands back the held stack, while the host's Item.use starts eating
     * when the item is edible.
     */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) { return InteractionResultHolder.m_19098_(player.m_21120_(hand)); }
    /** "item.namespace.path" from the item's registry id. */
    public String m_5524_() { return "item." + String.valueOf(ForgeRegistries.ITEMS.getKey(this)).replace(':', '.'); }
    public int m_41459_() { return maxStackSize; }
    public int m_41462_() { return maxDamage; }
    public String toString() { return String.valueOf(ForgeRegistries.ITEMS.getKey(this)); }

    public static class Properties {
        int maxStackSize = 64, maxDamage;

        public Properties m_41487_(int max) { maxStackSize = max; return this; }
        public Properties m_41503_(int durability) { maxDamage = durability; maxStackSize = 1; return this; }
    }
}
