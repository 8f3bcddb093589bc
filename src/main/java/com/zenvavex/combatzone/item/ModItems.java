/*
 * Registers the mod's items with a DeferredRegister under the combat_zone namespace, each built
 * with m_41487_(1). register must be called with an event bus so the deferred entries get added,
 * and the RegistryObject fields resolve only after that.
 */
package com.zenvavex.combatzone.item;

import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "combat_zone");

    public static final RegistryObject<Item> ADMIN_WIKI = ITEMS.register("admin_wiki", () -> new AdminWikiItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> PARTY_ITEM = ITEMS.register("party_item", () -> new PartyItem(new Item.Properties().m_41487_(1)));

    public static void register(IEventBus eventBus) {
        ITEMS.register(eventBus);
    }
}
