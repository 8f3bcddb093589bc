// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraftforge.registries.ForgeRegistries;

/** Each constant is registered under its vanilla id; the mod-named modded items are registered as plain items. */
public class Items {
    public static final Item f_41852_ = reg("air", new Item(p()));
    /**
     * Block items are plain Item instances in this stub, while the game makes them BlockItem or a
     * subclass of it, which can place the block.
     */
    public static final Item f_41913_ = reg("iron_block", new Item(p()));
    public static final Item f_41996_ = reg("tnt", new Item(p()));
    public static final Item f_42007_ = reg("spawner", new Item(p()));
    public static final Item f_42009_ = reg("chest", new Item(p()));
    public static final Item f_42025_ = reg("iron_bars", new Item(p()));
    public static final Item f_42049_ = reg("honey_block", new Item(p()));
    public static final Item f_42054_ = reg("glowstone", new Item(p()));
    public static final Item f_42127_ = reg("barrier", new Item(p()));
    public static final Item f_42383_ = reg("iron_sword", new SwordItem(p().m_41503_(250)));
    public static final Item f_42388_ = reg("diamond_sword", new SwordItem(p().m_41503_(1561)));
    /**
     * Bread and the golden apple carry no food properties here, so they are not edible, unlike in
     * the game.
     */
    public static final Item f_42406_ = reg("bread", new Item(p()));
    public static final Item f_42407_ = reg("leather_helmet", new ArmorItem(EquipmentSlot.HEAD, p().m_41503_(55)));
    public static final Item f_42411_ = reg("bow", new BowItem(p().m_41503_(384)));
    public static final Item f_42412_ = reg("arrow", new Item(p()));
    public static final Item f_42416_ = reg("iron_ingot", new Item(p()));
    public static final Item f_42417_ = reg("gold_ingot", new Item(p()));
    public static final Item f_42425_ = reg("stone_sword", new SwordItem(p().m_41503_(131)));
    public static final Item f_42436_ = reg("golden_apple", new Item(p()));
    public static final Item f_42468_ = reg("iron_helmet", new ArmorItem(EquipmentSlot.HEAD, p().m_41503_(165)));
    public static final Item f_42469_ = reg("iron_chestplate", new ArmorItem(EquipmentSlot.CHEST, p().m_41503_(240)));
    public static final Item f_42500_ = reg("bone", new Item(p()));
    public static final Item f_42501_ = reg("sugar", new Item(p()));
    public static final Item f_42532_ = reg("ink_sac", new Item(p()));
    /**
     * Ender pearl, name tag and shield are plain Item instances here, while the game gives each
     * its own subclass with its own use behavior.
     */
    public static final Item f_42584_ = reg("ender_pearl", new Item(p().m_41487_(16)));
    public static final Item f_42591_ = reg("spider_eye", new Item(p()));
    public static final Item f_42593_ = reg("blaze_powder", new Item(p()));
    public static final Item f_42616_ = reg("emerald", new Item(p()));
    public static final Item f_42656_ = reg("name_tag", new Item(p()));
    public static final Item f_42678_ = reg("skeleton_skull", new Item(p()));
    public static final Item f_42683_ = reg("dragon_head", new Item(p()));
    public static final Item f_42686_ = reg("nether_star", new Item(p()));
    public static final Item f_42740_ = reg("shield", new Item(p().m_41503_(336)));
    public static final Item f_151052_ = reg("copper_ingot", new Item(p()));
    public static final Item f_220219_ = reg("goat_horn", new Item(p().m_41487_(1)));

    static {
        reg("zombie_spawn_egg", new SpawnEggItem(EntityType.f_20501_, p()));
        reg("skeleton_spawn_egg", new SpawnEggItem(EntityType.f_20524_, p()));
        ForgeRegistries.ITEMS.register("tacz:modern_kinetic_gun", new Item(p().m_41487_(1)));
        for (String id : new String[] {"tacz:ammo", "tacz:ammo_box", "superbwarfare:c4_bomb", "superbwarfare:medkit", "superbwarfare:med_kit", "superbwarfare:drone"}) {
            ForgeRegistries.ITEMS.register(id, new Item(p()));
        }
    }

    private static Item.Properties p() { return new Item.Properties(); }
    private static Item reg(String id, Item item) { ForgeRegistries.ITEMS.register("minecraft:" + id, item); return item; }
}
