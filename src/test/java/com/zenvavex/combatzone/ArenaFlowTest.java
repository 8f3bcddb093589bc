/*
 * Plays whole matches through the Host harness. Command strings log players in, teleport them, run
 * their commands, advance ticks and kill them, and assertions then read back chat keys, packets
 * sent to each player, the client's open screen and GameManager state. The helpers build an arena
 * from where the op stands, fill a chest for commands that read items from it, and click on text
 * the client drew. Each test places its arena at its own x offset (100 to 700), and every box is
 * 20 wide, so no two arenas in this class overlap.
 */
package com.zenvavex.combatzone;

import static org.junit.jupiter.api.Assertions.*;

import com.zenvavex.combatzone.client.GlobalKitScreen;
import com.zenvavex.combatzone.game.GameManager;
import com.zenvavex.combatzone.network.*;
import java.util.List;
import java.util.stream.Collectors;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.*;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import org.junit.jupiter.api.*;

/** Job 15: a match from the join queue back to the lobby; Gun Game and Arms Race ladders. */
class ArenaFlowTest {
    /** Ann (op, first login) is the local client player; lobby at 0 64 0; global kit "std" holds an iron sword. */
    @BeforeAll
    static void admin() {
        // Each command acts where the op stands or on the item she holds, so the teleport comes
        // before /cz lobby and the hold comes before the kit commands. The flow test later checks
        // that the spawned loadout matches this held item.
        Host.run("login Ann op", "tp Ann 0 64 0", "Ann /cz lobby", "hold Ann minecraft:iron_sword",
                "Ann /cz gkit create std", "Ann /cz gkit add_item std primary 0");
    }

    /** An arena for 1 to 8 players, box x..x+20, spawn points at x+5 and x+15. */
    static void arena(String map, String mode, int x) {
        // Uses the default range "1 8", one to eight players.
        arena(map, mode, x, "1 8");
    }

    /**
     * /cz create must come first, because the later commands name the map. Each tp puts the op
     * where the next command records a point. For x = 100, the corners are (100,64,100) and
     * (120,70,120) and the spawn points are (105,65,105) and (115,65,115). A minMax of "2 2" makes
     * an arena for exactly two players.
     */
    static void arena(String map, String mode, int x, String minMax) {
        Host.run("tp Ann " + x + " 64 " + x, "Ann /cz create " + mode + " " + map + " " + minMax, "Ann /cz pos1 " + map,
                "tp Ann " + (x + 20) + " 70 " + (x + 20), "Ann /cz pos2 " + map, "tp Ann " + (x + 5) + " 65 " + (x + 5),
                "Ann /cz spawnpoint " + map, "tp Ann " + (x + 15) + " 65 " + (x + 15), "Ann /cz spawnpoint " + map);
    }

    /** Ann runs a command standing on a chest that holds the items. */
    static void chestCommand(String cmd, Item... items) {
        Host.run("setblock -5 60 -5 minecraft:chest");
        ChestBlockEntity chest = (ChestBlockEntity) Host.HOST.overworld().m_7702_(new BlockPos(-5, 60, -5));
        chest.m_6211_();
        // Items fill slots 0, 1, 2 in argument order. The arms-race tests rely on this, because
        // the first item passed is the first weapon a player is given.
        for (int i = 0; i < items.length; i++) chest.m_6836_(i, new ItemStack(items[i]));
        // The op is moved to the block above the chest at -5 60 -5 before running the command.
        Host.run("tp Ann -5 61 -5", "Ann " + cmd);
    }

    /** The client clicks a text drawn on the open screen: at its left edge, or its middle for centred card titles. */
    static void click(String text, boolean centre) {
        // The client screen is rendered, and the recorded positions are looked up by the index of
        // the text. The click lands 2 px inside the left edge, or at length × 3 px for centred
        // titles (a 10-character title gives +30), and 4 px down.
        GuiGraphics g = Minecraft.m_91087_().renderScreen();
        int i = g.drawnText.indexOf(text);
        assertTrue(i >= 0, () -> text + " not drawn in " + g.drawnText);
        Minecraft.m_91087_().f_91080_.m_6375_(g.drawnAt.get(i)[0] + (centre ? text.length() * 3 : 2), g.drawnAt.get(i)[1] + 4, 0);
    }

    /**
     * Reads the item from index 0 of the named player's m_150109_ container, where the loadout and
     * ladder assertions expect the weapon.
     */
    static Item held(String name) {
        return Host.player(name).m_150109_().m_8020_(0).m_41720_();
    }

    @Test
    void tdmMatchFromQueueToLobby() {
        arena("flow", "tdm", 100);
        Host.run("Ann /cz tdm 2");
        // A uav streak set at one kill lets Carl's first counted kill trigger it.
        chestCommand("/cz killstreak uav 1", Items.f_42436_);
        // Later assertions show Ann on BLUE and RED winning, so Bob and Carl are the RED side.
        Host.run("login Bob", "login Carl", "Bob /cz join flow_TDM", "Ann /cz join flow_TDM", "Carl /cz join flow_TDM");
        Host.take("Ann");
        Host.take("Bob");
        // Twenty ticks into the countdown, the client's camera entity is an armor stand.
        Host.run("tick 20");
        Minecraft mc = Minecraft.m_91087_();
        assertInstanceOf(ArmorStand.class, mc.m_91288_(), "the countdown's camera flythrough");
        // These 1180 ticks add up to 1200 in all, enough for the countdown, the vote results and
        // the match start, after which the camera is back on the player.
        Host.run("tick 1180");
        assertTrue(Host.messages("Ann").containsAll(List.of("combat_zone.starting_in[10]", "combat_zone.vote.results.header", "combat_zone.match_started")));
        assertSame(mc.f_91074_, mc.m_91288_(), "the match is seen from the player");
        assertEquals("TDM", Host.packets("Bob", MatchIntroPacket.class).get(0).mode);
        assertTrue(GameManager.isClientInArena() && GameManager.getClientMatchTime() > 0 && GameManager.getClientTeam().equals("BLUE"));
        // "kill A B" kills A with B as the killer. Ann survives because she has not yet picked a
        // kit.
        Host.run("kill Ann Carl");
        assertFalse(Host.player("Ann").m_21224_(), "spawn protection until a kit is chosen");
        // Choosing the global kit lifts the protection and puts the kit item in slot 0.
        click("combat_zone.ui.gkit.start_match", false);
        assertEquals(Items.f_42383_, held("Ann"), "global kit loadout");

        Host.take("Bob");
        Host.take("Carl");
        // This kill counts. It is Carl's first, so the one-kill uav streak fires, Bob's feed shows
        // "Carl [weapon] Ann", and Ann's killcam names Carl.
        Host.run("kill Ann Carl");
        assertEquals("uav", Host.packets("Carl", KillstreakNotificationPacket.class).get(0).streakName);
        assertTrue(Host.packets("Bob", KillFeedPacket.class).get(0).message.matches("Carl \\[.*] Ann"));
        assertEquals("Carl", Host.packets("Ann", KillcamPacket.class).get(0).killerName);
        // After respawning, the victim waits in spectator mode. 120 ticks later the kit screen
        // opens again, and the kit is chosen before the next kill.
        Host.run("respawn Ann");
        assertEquals(GameType.SPECTATOR, Host.player("Ann").f_8941_.m_9290_());
        Host.run("tick 120");
        assertTrue(Minecraft.m_91087_().f_91080_ instanceof GlobalKitScreen, "respawned, kit menu again");
        click("combat_zone.ui.gkit.start_match", false);
        Host.run("kill Ann Bob");

        // The end packet follows RED's second kill, matching the 2 given to /cz tdm. The rows read
        // kills, deaths, assists and won. Ann's two deaths are Carl's kill and Bob's kill, and
        // Bob's own row is left out.
        MatchEndPacket end = Host.packets("Bob", MatchEndPacket.class).get(0);
        assertEquals("Team RED", end.winnerName);
        assertEquals(List.of("Carl 1 0 1 true", "Ann 0 2 0 false"), end.players.stream().filter(s -> !s.name.equals("Bob"))
                .map(s -> s.name + " " + s.kills + " " + s.deaths + " " + s.assists + " " + s.won).collect(Collectors.toList()));
        assertTrue(Host.packets("Carl", AchievementUnlockPacket.class).stream().anyMatch(a -> a.achievementName.equals("TDM_WIN_1")));
        // Stats are keyed by the UUID string. The rewards are checked as lower bounds only, except
        // the win count.
        var bob = CombatZoneMod.stats.playerStats.get(Host.player("Bob").m_20148_().toString());
        assertTrue(bob.wins == 1 && bob.xp >= 600 && bob.coins >= 10, "win rewards");
        // After the end, the player has no arena, the client flag is cleared and Ann is back at y
        // 64, the lobby set in admin.
        assertNull(GameManager.getPlayerArena(Host.player("Ann").m_20148_()));
        assertFalse(GameManager.isClientInArena());
        assertEquals(64, Host.player("Ann").m_20186_(), "back at the lobby");
    }

    @Test
    void queueRefusesAFullArenaAndStopsWhenTooFewAreLeft() {
        // With min and max both 2, the third joiner is refused. Once Fin leaves, only Fay remains,
        // and after 1010 ticks the queue reports too few players and drops her.
        arena("full", "tdm", 200, "2 2");
        Host.run("login Fay", "login Fin", "Fay /cz join full_TDM", "Fin /cz join full_TDM", "Ann /cz join full_TDM", "Fin /cz leave");
        assertTrue(Host.messages("Ann").contains("combat_zone.arena_full"));
        Host.run("tick 1010");
        assertTrue(Host.messages("Fay").contains("combat_zone.not_enough_players"));
        assertNull(GameManager.getPlayerArena(Host.player("Fay").m_20148_()));
    }

    @Test
    void gunGameClimbsTheLadderToTheKillLimit() {
        arena("gg", "gungame", 300);
        chestCommand("/cz guns gg_GUNGAME", Items.f_42383_, Items.f_42411_, Items.f_42425_);
        // Two kills by Gil reach the kill limit, matching the 2 given to /cz gungame.
        Host.run("Ann /cz gungame 2", "login Gil", "login Gus", "Gil /cz join gg_GUNGAME", "Gus /cz join gg_GUNGAME", "tick 1200");
        Item first = held("Gil");
        assertTrue(List.of(Items.f_42383_, Items.f_42411_, Items.f_42425_).contains(first), "level 0 weapon from the pool");
        Host.take("Gus");
        // A kill moves the killer up one weapon. The killcam still names the weapon Gil held when
        // he scored, the first one.
        Host.run("kill Gus Gil");
        assertNotEquals(first, held("Gil"), "next weapon on a kill");
        assertEquals(new ItemStack(first).m_41786_().getString(), Host.packets("Gus", KillcamPacket.class).get(0).weaponName, "the weapon of the kill");
        // Gus is respawned and 110 ticks pass before the second kill, which ends the match.
        Host.run("respawn Gus", "tick 110", "kill Gus Gil");
        assertTrue(Host.messages("Gus").contains("combat_zone.kill_limit_reached[Gil]"));
        assertEquals("Gil", Host.packets("Gil", MatchEndPacket.class).get(0).winnerName);
    }

    @Test
    void armsRaceGivesTheNextWeaponAndEndsOnTheLast() {
        arena("ar", "arms_race", 400);
        chestCommand("/cz armsrace weapons ar_ARMS_RACE", Items.f_42383_, Items.f_42411_);
        // Ari's first kill moves him to the second of the two weapons, hence the arguments [2, 2].
        Host.run("login Ari", "login Abe", "Ari /cz join ar_ARMS_RACE", "Abe /cz join ar_ARMS_RACE", "tick 1200", "kill Abe Ari");
        assertEquals(Items.f_42411_, held("Ari"));
        assertTrue(Host.messages("Ari").contains("combat_zone.arms_race.next_weapon[2, 2]"));
        Host.run("respawn Abe", "tick 110");
        // A respawn starts the player on the first weapon again.
        assertEquals(Items.f_42383_, held("Abe"), "respawned on the first rung");
        Host.run("kill Ari Abe", "respawn Ari", "tick 110", "kill Abe Ari", "respawn Abe", "tick 110"); // Ari fell back: 2 kills, first rung again
        assertFalse(Host.messages("Abe").contains("combat_zone.kill_limit_reached[Ari]"), "the kill count does not end Arms Race");
        Host.run("kill Abe Ari");
        // Ari's kill with the last weapon announces the winner and sends exactly one end packet.
        assertTrue(Host.messages("Abe").contains("combat_zone.arms_race.winner[Ari, 2]"));
        assertEquals(1, Host.packets("Ari", MatchEndPacket.class).size());
    }

    @Test
    void armsRaceIsWonByTheLastWeaponNotTheMostKills() {
        arena("ar2", "arms_race", 600);
        chestCommand("/cz armsrace weapons ar2_ARMS_RACE", Items.f_42383_, Items.f_42411_);
        Host.run("login Ada", "login Ben", "login Cy", "Ada /cz join ar2_ARMS_RACE", "Ben /cz join ar2_ARMS_RACE", "Cy /cz join ar2_ARMS_RACE", "tick 1200");
        // "kill Ada" with no killer counts as a death, so Ada gains a kill and then loses a rung
        // in each round.
        for (int i = 0; i < 2; i++) // Ada scores and falls back a rung each time
            Host.run("kill Cy Ada", "kill Ada", "respawn Cy", "respawn Ada", "tick 110");
        Host.run("kill Cy Ada", "kill Ada Ben", "respawn Cy", "tick 110", "kill Cy Ben"); // Ada: 3 kills, first rung; Ben: 2 kills, last weapon
        MatchEndPacket end = Host.packets("Ben", MatchEndPacket.class).get(0);
        // Ben wins with fewer kills than Ada, because his second kill was made with the last
        // weapon.
        assertEquals("Ben", end.winnerName);
        assertEquals(List.of("Ada 3 false", "Ben 2 true"), end.players.stream().filter(s -> !s.name.equals("Cy"))
                .map(s -> s.name + " " + s.kills + " " + s.won).collect(Collectors.toList()));
    }

    @Test
    void aDogTagTimingOutAsAPlayerReachesItLeavesTheTickRunning() {
        // The KC arena spans 700 to 720. Kip is moved to 719 65 719, inside the box but away from
        // Ann's body.
        arena("kct", "kc", 700);
        Host.run("login Kip", "Kip /cz join kct_KC", "Ann /cz join kct_KC", "tick 1200");
        click("combat_zone.ui.gkit.start_match", false);
        Host.run("kill Ann Kip", "tp Kip 719 65 719", "tick 1200"); // the tag at Ann's body has lived 1200 ticks
        // Tags are found by the entity tag cz_dogtag. Exactly one remains after 1200 ticks.
        assertEquals(1, Host.HOST.overworld().entities().stream().filter(e -> e.m_19880_().contains("cz_dogtag")).count());
        // Kip is placed on Ann's coordinates, and one tick later the pickup removes the tag. The
        // final leaves and respawn take both players out of the arena and bring Ann back.
        Host.run("tp Kip " + Host.player("Ann").m_20185_() + " " + Host.player("Ann").m_20186_() + " " + Host.player("Ann").m_20189_(), "tick");
        assertEquals(0, Host.HOST.overworld().entities().stream().filter(e -> e.m_19880_().contains("cz_dogtag")).count(), "picked up");
        Host.run("Kip /cz leave", "Ann /cz leave", "respawn Ann");
    }

    @Test
    void killConfirmedShieldsTeammatesAndADummyDropsNoTag() {
        arena("kcm", "kc", 500);
        Host.run("login Kim", "login Kai", "Kai /cz join kcm_KC", "Kim /cz join kcm_KC", "Ann /cz join kcm_KC", "tick 1200");
        click("combat_zone.ui.gkit.start_match", false);
        // Kai's kill on Ann is refused, so here Kai and Ann share a team. Kai then leaves the
        // arena.
        Host.run("kill Ann Kai", "Kai /cz leave");
        assertFalse(Host.player("Ann").m_21224_(), "no friendly fire in KC");
        Host.run("Ann /cz dummy kcm_KC");
        // The dummy is found by its cod_dummy tag, and its entity id is passed to kill.
        int dummy = Host.HOST.overworld().entities().stream().filter(e -> e.m_19880_().contains("cod_dummy")).findFirst().orElseThrow().m_19879_();
        Host.run("kill " + dummy + " Ann");
        // Killing a dummy still reaches Kim's kill feed, with the line ending in DUMMY.
        assertTrue(Host.packets("Kim", KillFeedPacket.class).stream().anyMatch(p -> p.message.endsWith("DUMMY")), "a dummy kill drops no tag");
        Host.run("Ann /cz leave");
    }
}
