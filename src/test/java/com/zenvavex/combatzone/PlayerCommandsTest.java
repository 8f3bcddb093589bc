/*
 * Runs the player-facing /cz commands as scripted players and checks the packets, chat keys and
 * client screens they produce. It covers the join GUI, joining and leaving, the arms race weapon
 * pool, random quick-join, the help pages with their op limits, and three commands that open the
 * operator screen. Cara, logged in as op before all tests, is the local client player, so only her
 * packets change what the client shows.
 */
package com.zenvavex.combatzone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvavex.combatzone.client.JoinGuiScreen;
import com.zenvavex.combatzone.client.OperatorScreen;
import com.zenvavex.combatzone.game.GameManager;
import com.zenvavex.combatzone.network.ArenaListPacket;
import com.zenvavex.combatzone.network.ArmsRacePoolPacket;
import com.zenvavex.combatzone.network.OpenOperatorScreenPacket;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 3 and 14: gui, join, leave, random, pool, the help pages, and the operator screen. */
class PlayerCommandsTest {
    @BeforeAll
    static void client() {
        Host.run("login Cara op"); // the local client player
    }

    private static String arena(String name) {
        // Null when the player is in no arena.
        return GameManager.getPlayerArena(Host.player(name).m_20148_());
    }

    @Test
    void guiJoinPoolLeaveRandom() {
        // dune_TDM and ridge_ARMS_RACE both allow 1 to 4 players. The chest under the origin is
        // filled next, and armsrace weapons add reads it into ridge's pool.
        Host.run("login Dex", "Cara /cz create TDM dune 1 4", "Cara /cz create ARMS_RACE ridge 1 4", "setblock 0 -1 0 minecraft:chest");
        ((ChestBlockEntity) Host.HOST.overworld().m_7702_(new BlockPos(0, -1, 0))).m_6836_(0, new ItemStack(Items.f_42383_));
        Host.run("Cara /cz armsrace weapons add ridge_ARMS_RACE");
        // Taking Cara's queued output makes get(0) below the list this gui call sent.
        Host.take("Cara");
        Host.run("Cara /cz gui");
        List<ArenaListPacket> lists = Host.packets("Cara", ArenaListPacket.class);
        assertTrue(lists.get(0).openGui);
        assertTrue(lists.get(0).arenas.stream().anyMatch(a -> a.id.equals("dune_TDM") && a.maxPlayers == 4));
        assertInstanceOf(JoinGuiScreen.class, Minecraft.m_91087_().f_91080_);

        Host.run("Dex /cz join ridge_ARMS_RACE", "Dex /cz pool");
        assertEquals("ridge_ARMS_RACE", arena("Dex"));
        List<ArmsRacePoolPacket> pool = Host.packets("Dex", ArmsRacePoolPacket.class);
        assertTrue(pool.get(0).weaponNbts.get(0).contains("iron_sword"), () -> pool.get(0).weaponNbts.toString());
        // While Dex is in an arena, the gui command is refused with one message and nothing else.
        Host.run("Dex /cz gui");
        assertEquals(List.of("combat_zone.gui_blocked"), Host.messages("Dex"));

        Host.run("Dex /cz leave");
        assertNull(arena("Dex"));
        assertTrue(Host.messages("Dex").contains("combat_zone.left_arena"));
        Host.run("Dex /cs random TDM");
        assertEquals("dune_TDM", arena("Dex"));
    }

    @Test
    void playerCommandErrors() {
        // Eli holds bread so that a refused join can be shown to keep the inventory. The unknown
        // join, pool outside an arena and random for a mode with no free arena are refused in that
        // order.
        Host.run("login Eli", "login Fin", "Cara /cz create DM solo 1 1", "hold Eli minecraft:bread", "Eli /cz join nosuch", "Eli /cz pool", "Eli /cz random KC");
        assertEquals(List.of("combat_zone.arena_not_found[nosuch]", "combat_zone.cmd.msg_55", "combat_zone.quickjoin.no_free_arena[KC]"),
                Host.messages("Eli"));
        assertTrue(Host.player("Eli").m_150109_().m_36063_(new ItemStack(Items.f_42406_)), "a refused join keeps the inventory");
        // solo_DM takes a single player, so Eli's random join fills it. Fin's random with
        // lowercase dm and Fin's direct join then both find it full.
        Host.run("Eli /cz random DM", "Fin /cz random dm", "hold Fin minecraft:bread", "Fin /cz join solo_DM");
        assertEquals("solo_DM", arena("Eli"));
        assertNull(arena("Fin"), "a full arena is skipped");
        assertTrue(Host.player("Fin").m_150109_().m_36063_(new ItemStack(Items.f_42406_)), "refused as full, the inventory is kept");
        assertTrue(Host.messages("Fin").contains("combat_zone.quickjoin.no_free_arena[DM]"));
    }

    @Test
    void helpPages() {
        Host.run("login Gus", "Gus /cz help", "Gus /cz help player");
        List<String> m = Host.messages("Gus");
        assertEquals(List.of("combat_zone.cmd.msg_56", "combat_zone.cmd.msg_57", "combat_zone.cmd.msg_58", "combat_zone.cmd.msg_59",
                "combat_zone.cmd.msg_60", "combat_zone.cmd.msg_246[PLAYER COMMANDS, 1, 1]", "combat_zone.help.player_commands.gui"), m.subList(0, 7));
        assertTrue(m.contains("combat_zone.help.player_commands.party_disband"));

        // Gus is not op. Help operator opens with the skins page header, help admin is refused and
        // help setup_map prints none of its pages. Together with help_skins that makes two skins
        // pages, 20 entries in all.
        Host.run("Gus /cz help operator", "Gus /cz help admin", "Gus /cz help setup_map", "Gus /cz help_skins");
        m = Host.messages("Gus");
        assertEquals("combat_zone.cmd.msg_246[SKINS, 1, 1]", m.get(0));
        assertTrue(m.contains("combat_zone.help.skins.skinshop"));
        assertTrue(m.contains("combat_zone.cmd.msg_61"), "help admin is refused below op");
        assertTrue(m.stream().noneMatch(s -> s.startsWith("combat_zone.help.setup_map")), "help setup_map needs op");
        assertEquals(20, m.stream().filter(s -> s.startsWith("combat_zone.help.skins.")).count(), "two skins pages");

        Host.take("Cara");
        // The indices follow the output order. Eleven admin lines (msg_62 to msg_72) fill 0 to 10,
        // the first setup_map header is at 11 and its entries run 12 to 22. At 23 comes the page-2
        // header from help_setup_map 9, since pages above 2 clamp to 2, and the gamerules line
        // with its five values is at 33.
        Host.run("Cara /cz help admin", "Cara /cz help setup_map", "Cara /cz help_setup_map 9", "Cara /cz help gamerules");
        m = Host.messages("Cara");
        assertEquals("combat_zone.cmd.msg_62", m.get(0));
        assertEquals("combat_zone.cmd.msg_72", m.get(10));
        assertEquals("combat_zone.cmd.msg_246[SETUP MAP, 1, 2]", m.get(11));
        assertEquals(List.of("combat_zone.help.setup_map.create", "combat_zone.help.setup_map.delete_map"), m.subList(12, 14));
        assertEquals("combat_zone.cmd.msg_246[SETUP MAP, 2, 2]", m.get(23), "page 9 is clamped to the last");
        assertEquals("combat_zone.help.setup_map.lobbyzone", m.get(31));
        assertEquals("combat_zone.help.gamerules[§aTRUE, §aTRUE, §aTRUE, §aTRUE, §aTRUE]", m.get(33));
    }

    @Test
    void operatorSkinsAndSkinshopOpenTheOperatorScreen() {
        // Each round clears the client screen and drains Cara's output first. Exactly one
        // OpenOperatorScreenPacket and the OperatorScreen must then come from that command alone.
        for (String cmd : List.of("operator", "skins", "skinshop")) {
            Minecraft.m_91087_().m_91152_(null);
            Host.take("Cara");
            Host.run("Cara /cz " + cmd);
            assertEquals(1, Host.packets("Cara", OpenOperatorScreenPacket.class).size(), cmd);
            assertInstanceOf(OperatorScreen.class, Minecraft.m_91087_().f_91080_, cmd);
        }
    }
}
