/*
 * Checks two world-display commands through the console host: /cz ps4 create|remove, which spawns
 * and deletes a pair of entities at the player's position, and /cz leaderboard, which spawns a
 * text entity listing players ranked by a stat. Each test runs commands as op Uma and non-op Vic.
 * It then reads the mod's shared data (ps4Displays, leaderboards) for the stored UUIDs, resolves
 * those to entities in the overworld, and inspects their saved NBT.
 */
package com.zenvavex.combatzone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvavex.combatzone.game.GameData;
import com.zenvavex.combatzone.game.StatsData;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 11: PS4 displays (/cz ps4 create|remove) and leaderboard holograms (/cz leaderboard). */
class DisplaysTest {
    @BeforeAll
    static void login() {
        // Vic is not op, so his create and leaderboard commands serve as the refused cases.
        Host.run("login Uma op", "login Vic");
    }

    private static CompoundTag nbt(Entity e) {
        // Saves the entity into a fresh tag so that fields such as block_state, width and text can
        // be read from its NBT.
        return e.m_20240_(new CompoundTag());
    }

    @Test
    void ps4CreateAndRemove() {
        Host.run("tp Uma 40 64 40", "Uma /cz ps4 create");
        // Before the block is registered, create only replies with mod_missing and stores nothing.
        assertEquals(List.of("combat_zone.ps4.mod_missing"), Host.messages("Uma"), "without the yuushya mod");
        assertTrue(CombatZoneMod.data.ps4Displays.isEmpty());

        ForgeRegistries.BLOCKS.register("yuushya:ps4", new Block()); // the block of the yuushya mod, when installed
        // Of these three creates, only one display ends up stored. Its interaction width of 2
        // comes from the first line's argument.
        Host.run("Uma /cz ps4 create 2", "Vic /cz ps4 create", "Uma /cz ps4 create 20");
        assertEquals(1, CombatZoneMod.data.ps4Displays.size());
        GameData.Ps4DisplayData d = CombatZoneMod.data.ps4Displays.get(0);
        assertEquals(new BlockPos(40, 64, 40), d.pos);
        // The stored record keeps only UUIDs, so both entities are looked up in the overworld to
        // inspect them.
        Entity display = Host.HOST.overworld().m_8791_(d.blockDisplayUuid);
        Entity click = Host.HOST.overworld().m_8791_(d.interactionUuid);
        assertEquals("yuushya:ps4", nbt(display).m_128469_("block_state").m_128461_("Name"));
        assertEquals(2f, nbt(click).m_128457_("width"));
        assertTrue(click.m_19880_().contains("cz_ps4"));

        // Clears the creation messages so that the next list holds only the three remove replies.
        Host.take("Uma");
        // From 80,64,80 no display is near enough; from 41,64,40 one is, and removing it leaves
        // none for the last remove, giving three different replies.
        Host.run("tp Uma 80 64 80", "Uma /cz ps4 remove", "tp Uma 41 64 40", "Uma /cz ps4 remove", "Uma /cz ps4 remove");
        assertEquals(List.of("combat_zone.ps4.none_nearby", "combat_zone.ps4.removed", "combat_zone.ps4.none_found"), Host.messages("Uma"));
        assertTrue(display.m_213877_() && click.m_213877_());
    }

    @Test
    void leaderboardShowsRankedStats() {
        // Plays a short Gun Game match so that Uma gets one kill in the stats before the
        // leaderboard is built.
        Host.run("Uma /cz create gungame lb 1 4", "Uma /cz join lb_GUNGAME", "Vic /cz join lb_GUNGAME", "Uma /cz start lb_GUNGAME", "tick 20",
                "kill Vic Uma", "Uma /cz stop lb_GUNGAME"); // Uma's kill in a match
        // Vic's non-op command adds nothing, so only Uma's board is stored; its type "Kills" is
        // saved lower-cased.
        Host.run("tp Uma 0 64 0", "Uma /cz leaderboard Kills", "Vic /cz leaderboard wins");
        assertEquals(1, CombatZoneMod.stats.leaderboards.size());
        StatsData.LeaderboardInfo info = CombatZoneMod.stats.leaderboards.get(0);
        assertEquals("kills", info.type);
        Entity board = Host.HOST.overworld().m_8791_(info.entityUuid);
        assertEquals(66.0, board.m_20186_(), "two blocks above the player");
        String text = Component.Serializer.m_130701_(nbt(board).m_128461_("text")).getString();
        // Rows are numbered by rank and ordered by the stat descending, so Uma with 1 kill comes
        // before Vic with 0.
        assertTrue(text.startsWith("combat_zone.leaderboard.hologram.kills\n§a1. §bUma: §f1\n§a2. §bVic: §f0\n"), text);
        assertTrue(Host.messages("Uma").contains("combat_zone.leaderboard.created[Kills]"));
    }
}
