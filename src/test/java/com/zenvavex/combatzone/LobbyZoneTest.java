/*
 * Checks the lobby zone an op marks with two corners. Inside it, players take no damage, blocks
 * can't be broken, and a tick hands the party item and refills health. Outside the zone, or after
 * clear, none of this applies. Mo, who is not op, also tries to set a corner, and the stored
 * corners must stay as Lia set them.
 */
package com.zenvavex.combatzone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvavex.combatzone.item.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Job 20: the lobby zone set by /cz lobbyzone protects players and blocks inside it and hands the party item. */
class LobbyZoneTest {
    /**
     * True when the block at the position is anything other than Blocks.f_50016_. It shows whether
     * a break went through.
     */
    private static boolean stone(int x, int y, int z) {
        return Host.HOST.overworld().m_8055_(new BlockPos(x, y, z)).m_60734_() != Blocks.f_50016_;
    }

    @Test
    void zoneProtectsPlayersAndBlocksAndHandsPartyItem() {
        Host.run("login Lia op", "login Mo", "tp Lia 500 60 500", "Lia /cz lobbyzone pos1", "tp Lia 520 80 520", "Lia /cz lobbyzone pos2",
                "Mo /cz lobbyzone pos1");
        assertEquals(new BlockPos(500, 60, 500), CombatZoneMod.data.lobbyZonePos1);
        assertEquals(new BlockPos(520, 80, 520), CombatZoneMod.data.lobbyZonePos2);

        Host.run("tp Mo 510 64 510", "kill Mo", "kill Mo Lia");
        assertEquals(Host.player("Mo").m_21233_(), Host.player("Mo").m_21223_(), "no damage in the zone");

        // 505 lies inside the 500..520 box and 530 lies outside it, so only the second break may
        // succeed.
        Host.run("setblock 505 64 505 stone", "setblock 530 64 530 stone", "break Mo 505 64 505", "break Mo 530 64 530");
        assertTrue(stone(505, 64, 505));
        assertFalse(stone(530, 64, 530), "outside the zone blocks break");
        assertTrue(Host.messages("Mo").contains("combat_zone.lobby.cannot_break"));

        Host.player("Mo").m_150109_().m_6211_();
        // Emptying the inventory and lowering health to 4 gives the next tick something to
        // restore.
        Host.player("Mo").m_21153_(4);
        Host.run("tick");
        assertEquals(ModItems.PARTY_ITEM.get(), Host.player("Mo").m_150109_().m_8020_(0).m_41720_(), "party item on entering");
        assertEquals(Host.player("Mo").m_21233_(), Host.player("Mo").m_21223_(), "health refilled in the zone");

        Host.player("Mo").m_150109_().m_6211_();
        Host.run("tp Mo 540 64 540", "tick");
        assertTrue(Host.player("Mo").m_150109_().m_8020_(0).m_41619_(), "no party item outside");

        // After clear, the same spot that protected Mo earlier must let the kill land, which is
        // why Mo needs a respawn at the end.
        Host.run("Lia /cz lobbyzone clear", "tp Mo 510 64 510", "kill Mo");
        assertEquals(BlockPos.f_121853_, CombatZoneMod.data.lobbyZonePos1);
        assertNotEquals(Host.player("Mo").m_21233_(), Host.player("Mo").m_21223_(), "cleared zone protects nothing");
        Host.run("respawn Mo");
    }
}
