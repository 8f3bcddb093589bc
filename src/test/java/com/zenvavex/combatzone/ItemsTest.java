/*
 * Checks that using the held admin wiki and party items makes the server send the matching packet
 * and leaves the matching screen open on the client. The wiki needs content to list first, so the
 * test sets up a TDM map with a registered skeleton wave and a gun pool read from a chest. A
 * non-op using the same item gets only a refusal. Ada, logged in as op before all tests, is the
 * local client player, so her packets decide the current screen.
 */
package com.zenvavex.combatzone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvavex.combatzone.client.AdminWikiScreen;
import com.zenvavex.combatzone.client.PartyScreen;
import com.zenvavex.combatzone.item.ModItems;
import com.zenvavex.combatzone.network.OpenAdminWikiPacket;
import com.zenvavex.combatzone.network.OpenPartyMenuPacket;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 26: the admin wiki item (op) and the party item, right-clicked. */
class ItemsTest {
    @BeforeAll
    static void client() {
        Host.run("login Ada op"); // the local client player
    }

    @Test
    void adminWikiOpensTheWikiOfMobsAndGuns() {
        Inventory inv = Host.player("Ada").m_150109_();
        // Moving to index 2 before the hold keeps the spawn egg off slots 0 and 1, where login put
        // the party item and the wiki.
        inv.f_35977_ = 2;
        // The chest placed under the origin is filled on the next line, and the guns command then
        // reads it into the arena's gun list.
        Host.run("Ada /cz create TDM quay 1 4", "hold Ada minecraft:skeleton_spawn_egg", "Ada /cz vd register quay 3", "setblock 0 -1 0 minecraft:chest");
        ((ChestBlockEntity) Host.HOST.overworld().m_7702_(new BlockPos(0, -1, 0))).m_6836_(0, new ItemStack(Items.f_42383_));
        Host.run("Ada /cz guns quay_TDM");
        inv.f_35977_ = 1; // the wiki handed at login (the party item took slot 0)
        assertEquals(ModItems.ADMIN_WIKI.get(), inv.m_8020_(1).m_41720_());
        Host.run("use Ada");
        OpenAdminWikiPacket wiki = Host.packets("Ada", OpenAdminWikiPacket.class).get(0);
        // Collectors.toMap throws on a repeated key, so each mob id must appear once in the
        // packet. Each value maps a map name to its wave.
        Map<String, Map<String, Integer>> mobs = wiki.getMobs().stream().collect(Collectors.toMap(m -> m.id, m -> m.mapWaves));
        assertEquals(Map.of("quay", 3), mobs.get("minecraft:skeleton"));
        assertEquals(Map.of("quay", 1), mobs.get("minecraft:zombie"), "a new map's default enemies");
        assertEquals(List.of("quay_TDM"), wiki.getGuns().get(0).arenas);
        assertTrue(wiki.getGuns().get(0).nbt.contains("iron_sword"));
        assertInstanceOf(AdminWikiScreen.class, Minecraft.m_91087_().f_91080_);

        // Bea is not op. Holding and using the same wiki must bring no wiki packet, only the
        // operators-only message.
        Host.run("login Bea", "hold Bea combat_zone:admin_wiki", "use Bea");
        List<Object> got = Host.take("Bea");
        assertTrue(got.stream().noneMatch(o -> o instanceof OpenAdminWikiPacket));
        assertTrue(got.stream().anyMatch(o -> o instanceof Component c && c.getString().equals("combat_zone.admin_wiki_item.operators_only")));
    }

    @Test
    void partyItemFromLoginOpensThePartyScreen() {
        // With no screen set at the start, the PartyScreen check below can only pass because of
        // this use.
        Minecraft.m_91087_().m_91152_(null);
        assertEquals(ModItems.PARTY_ITEM.get(), Host.player("Ada").m_150109_().m_8020_(0).m_41720_());
        Host.player("Ada").m_150109_().f_35977_ = 0;
        // Taking Ada's queued output first makes get(0) below the packet this use sends.
        Host.take("Ada");
        Host.run("use Ada");
        OpenPartyMenuPacket menu = Host.packets("Ada", OpenPartyMenuPacket.class).get(0);
        assertTrue(menu.forceOpen);
        assertInstanceOf(PartyScreen.class, Minecraft.m_91087_().f_91080_);
    }
}
