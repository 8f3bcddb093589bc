/*
 * Exercises the op-only arena commands against scripted players. It covers start and stop with the
 * packets players get, the free-for-all winner, the dummy and debug replies, cleartags, and reload
 * picking up an edited config file. A final test checks that a non-op changes nothing and that
 * unknown arenas get a reply only from debug pool. The tagged helper scans every overworld entity,
 * so it also finds entities left by earlier tests that carry the same tag.
 */
package com.zenvavex.combatzone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvavex.combatzone.game.GameManager;
import com.zenvavex.combatzone.network.MatchEndPacket;
import com.zenvavex.combatzone.network.MatchIntroPacket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.StreamSupport;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

/** Job 6: match control and debug commands (op), and reload seen by join. */
class MatchControlTest {
    private static List<Entity> tagged(String tag) {
        // Streams the overworld's entity iterable and keeps the entities whose tag set contains
        // the given tag.
        return StreamSupport.stream(Host.HOST.overworld().m_8583_().spliterator(), false).filter(e -> e.m_19880_().contains(tag)).toList();
    }

    @Test
    void startAndStopMatch() {
        // The 1 and 4 bounds let Ann alone be enough for the start. Twenty ticks pass before her
        // queued output is taken.
        Host.run("login Op1 op", "login Ann", "Op1 /combatzone create tdm ms 1 4", "Ann /combatzone join ms_TDM",
                "Op1 /combatzone start ms_TDM", "tick 20");
        List<Object> got = Host.take("Ann");
        assertTrue(got.stream().anyMatch(o -> o instanceof MatchIntroPacket p && p.arenaName.equals("ms_TDM")), got::toString);
        assertTrue(got.stream().anyMatch(o -> o instanceof Component c && c.getString().equals("combat_zone.match_started")));
        Host.run("Op1 /combatzone stop ms_TDM");
        List<MatchEndPacket> end = Host.packets("Ann", MatchEndPacket.class);
        assertEquals(1, end.size());
        assertEquals("ms_TDM", end.get(0).arenaName);
        assertNull(GameManager.getPlayerArena(Host.player("Ann").m_20148_()));
    }

    @Test
    void freeForAllWinnerIsNotAPlayerWhoseNameItContains() {
        // Al is a prefix of Alice, so a winner found by name containment would also flag Al. With
        // the gungame setting at 1, Alice's single kill of Al is expected to end the match, and
        // the player list must mark only Alice and put her first.
        Host.run("login Op5 op", "login Al", "login Alice", "Op5 /combatzone create gungame ffa 1 4", "Op5 /combatzone gungame 1",
                "Al /combatzone join ffa_GUNGAME", "Alice /combatzone join ffa_GUNGAME", "Op5 /combatzone start ffa_GUNGAME", "tick 20", "kill Al Alice");
        MatchEndPacket end = Host.packets("Al", MatchEndPacket.class).get(0);
        assertEquals("Alice", end.winnerName);
        assertEquals(List.of("Alice true", "Al false"), end.players.stream().map(s -> s.name + " " + s.won).toList());
    }

    @Test
    void dummyDebugAndClearTags() {
        Host.run("login Op2 op", "Op2 /combatzone create dm dbg 2 4", "tp Op2 5 64 5", "Op2 /combatzone dummy dbg_DM");
        // The dummy carries cod_dummy and the arena_<id> tag, which is the pattern the refusal
        // test searches for.
        List<Entity> dummies = tagged("cod_dummy");
        assertEquals(1, dummies.size());
        assertTrue(dummies.get(0).m_19880_().contains("arena_dbg_DM"));
        PoolsKitsTest.standOnChest("Op2", 80, 80, "minecraft:iron_sword");
        // a Kill Confirmed kill of the client player (its kit picked, so unprotected) leaves a dog tag
        String me = Minecraft.m_91087_().f_91074_.m_36316_().getName();
        Host.run("Op2 /combatzone guns dbg_DM", "hold Op2 minecraft:iron_sword", "Op2 /combatzone gkit create std", "Op2 /combatzone gkit add_item std primary 0",
                "login Kid", "Op2 /combatzone create kc tag 1 4", me + " /combatzone join tag_KC", "Kid /combatzone join tag_KC", "Op2 /combatzone start tag_KC", "tick 200");
        ArenaFlowTest.click("combat_zone.ui.gkit.start_match", false);
        Host.run("kill " + me + " Kid");
        // Draining Op2's earlier output makes the message indices below start at the debug
        // commands.
        Host.take("Op2");
        Host.run("Op2 /combatzone debug entities", "Op2 /combatzone debug pool dbg_DM", "hold Op2 minecraft:air", "Op2 /combatzone debug nbt",
                "hold Op2 minecraft:iron_sword", "Op2 /combatzone debug nbt", "Op2 /combatzone cleartags", "Op2 /combatzone cleartags 10", "Op2 /combatzone stop tag_KC");
        // Replies come in command order. First are the entities report, the pool reply naming
        // dbg_DM and its iron_sword entry at index 0, and the empty-hand nbt reply. Then come the
        // sword's nbt line and one reply per cleartags call, the second echoing its range of 10.
        List<String> msgs = Host.messages("Op2");
        assertEquals("combat_zone.cmd.msg_148[1]", msgs.get(0));
        assertEquals("combat_zone.cmd.msg_151[dbg_DM]", msgs.get(1));
        assertTrue(msgs.get(2).startsWith("combat_zone.cmd.msg_154[0, minecraft:iron_sword, "), msgs::toString);
        assertEquals("combat_zone.cmd.msg_155", msgs.get(3));
        assertTrue(msgs.get(4).startsWith("combat_zone.cmd.msg_156["), msgs::toString);
        assertEquals(List.of("combat_zone.cmd.msg_2[1]", "combat_zone.cmd.msg_1[0, 10]"), msgs.subList(5, 7));
    }

    @Test
    void reloadIsSeenByJoin() throws Exception {
        // Saves the config text with rl in it, deletes the arena, then writes the saved text back.
        // The file now holds rl_TDM while the running server does not, so the first join must fail
        // and only the join after reload may succeed.
        Path file = Host.CONFIG.resolve("combatzone_v2.json");
        Host.run("login Op3 op", "login Ben", "Op3 /combatzone create tdm rl 2 4");
        String withArena = Files.readString(file);
        Host.run("Op3 /combatzone delete map rl tdm");
        Files.writeString(file, withArena);
        Host.take("Ben");
        Host.run("Ben /combatzone join rl_TDM");
        assertTrue(Host.messages("Ben").contains("combat_zone.arena_not_found[rl_TDM]"));
        Host.run("Op3 /combatzone reload", "Ben /combatzone join rl_TDM");
        assertTrue(Host.messages("Op3").contains("combat_zone.cmd.msg_44"));
        assertTrue(Host.messages("Ben").contains("combat_zone.joined[Ben, 1, 4]"));
        assertEquals("rl_TDM", GameManager.getPlayerArena(Host.player("Ben").m_20148_()));
    }

    @Test
    void refusedWithoutPermissionOrForUnknownArena() {
        // Cal joins np_TDM. Dee, who is not op, then tries start, dummy and reload, and none of
        // them may take effect or send Dee a mod message.
        Host.run("login Op4 op", "login Cal", "login Dee", "Op4 /combatzone create tdm np 1 4", "Cal /combatzone join np_TDM",
                "Dee /combatzone start np_TDM", "Dee /combatzone dummy np_TDM", "Dee /combatzone reload", "tick 20");
        assertTrue(Host.packets("Cal", MatchIntroPacket.class).isEmpty());
        assertTrue(tagged("arena_np_TDM").isEmpty());
        assertFalse(Host.messages("Dee").stream().anyMatch(m -> m.startsWith("combat_zone.")));
        Host.take("Op4");
        // Of the four commands on an unknown arena, only debug pool answers, so exactly one
        // message is expected.
        Host.run("Op4 /combatzone start nosuch", "Op4 /combatzone stop nosuch", "tick 20", "Op4 /combatzone debug pool nosuch");
        assertEquals(List.of("combat_zone.cmd.msg_150[nosuch]"), Host.messages("Op4"), "start and stop of an unknown arena answer nothing");
        assertFalse(CombatZoneMod.data.arenas.containsKey("nosuch"));
    }
}
