/*
 * Checks start-up: items, data and default voice files after loading, what a login sends and
 * gives, and auto-rejoin and pack import. Method order is set by @Order so the test that stops the
 * shared server runs last. Two tests launch a separate JVM running host.ConsoleHost on a game
 * directory, write commands to its stdin ending with quit, and read its merged output. One shows
 * that malformed data files are kept beside the originals. The other shows that data saved before
 * a stop is loaded on the next start.
 */
package com.zenvavex.combatzone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvavex.combatzone.game.GameManager;
import com.zenvavex.combatzone.item.ModItems;
import com.zenvavex.combatzone.network.RankSyncPacket;
import com.zenvavex.combatzone.network.SkinSyncPacket;
import com.zenvavex.combatzone.network.SyncDisabledKeybindsPacket;
import com.zenvavex.combatzone.network.VoiceSyncPacket;
import com.zenvavex.combatzone.game.AchievementManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 1 and 2: the mod loads (and loads again what it saved), and a login runs its whole handler. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {
    @Test
    void loadRegistersItemsDataAndDefaultVoiceFiles() {
        assertNotNull(CombatZoneMod.data);
        assertNotNull(ModItems.ADMIN_WIKI.get());
        assertTrue(Files.exists(Host.CONFIG.resolve("combat_zone/music")));
        assertTrue(Files.exists(Host.CONFIG.resolve("combat_zone/voices/Default/Yes.wav")),
                "default voice pack copied");
    }

    @Test
    void loginSyncsKeybindsAndGivesItems() throws Exception {
        Host.run("login Opal op", "login Pia");
        List<Object> got = Host.take("Pia");
        // Each of the four sync packets must reach Pia, and the message names the one that is
        // missing.
        for (Class<?> c : List.of(SkinSyncPacket.class, VoiceSyncPacket.class, RankSyncPacket.class, SyncDisabledKeybindsPacket.class))
            assertTrue(got.stream().anyMatch(c::isInstance), () -> c.getSimpleName() + " in " + got);
        // Only the op gets the admin wiki at login.
        assertTrue(Host.player("Opal").m_150109_().m_36063_(new net.minecraft.world.item.ItemStack(ModItems.ADMIN_WIKI.get())));
        assertFalse(Host.player("Pia").m_150109_().m_36063_(new net.minecraft.world.item.ItemStack(ModItems.ADMIN_WIKI.get())));

        String me = Minecraft.m_91087_().f_91074_.m_36316_().getName(); // the client player (an op) buys on the operator screen
        VoiceTest.newPack("Echo");
        // 600 coins fund buying the SWAT Officer skin and the Echo voice pack below.
        Host.run(me + " /cz coins set " + me + " 600", me + " /cz operator");
        Host.click("SWAT Officer");
        Host.click("operator.btn_buy");
        VoiceTest.buy(me, "Echo");
        java.util.UUID id = Host.player(me).m_20148_();
        // The re-login's output is then taken to check what is sent on login.
        Host.run("logout " + me, "login " + me + " op");
        List<Object> again = Host.take(me);
        // Several sync packets for the same UUID can arrive, so reduce((a, b) -> b) keeps the last
        // one, which must hold the owner's sets.
        Object skin = again.stream().filter(o -> o instanceof SkinSyncPacket s && s.uuid.equals(id)).reduce((a, b) -> b).orElseThrow();
        Object voice = again.stream().filter(o -> o instanceof VoiceSyncPacket v && v.uuid.equals(id)).reduce((a, b) -> b).orElseThrow();
        assertTrue(((SkinSyncPacket) skin).unlockedSkins.contains("swat") && ((VoiceSyncPacket) voice).unlocked.contains("Echo"), "the owner's sets come last");
    }

    @Test
    void loginRejoinsTheRunningMatchLeftByDisconnect() {
        // After 20 ticks of a started match, Sam disconnects and logs in again; one tick lets the
        // rejoin run.
        Host.run("login Rex op", "login Sam", "Rex /cz create dm rj 1 4", "Rex /cz join rj_DM", "Sam /cz join rj_DM", "Rex /cz start rj_DM", "tick 20",
                "logout Sam", "login Sam", "tick 1");
        assertEquals("rj_DM", GameManager.getPlayerArena(Host.player("Sam").m_20148_()));
        // Leaving by command before logout must stop the rejoin on the next login.
        Host.run("Sam /cz leave", "logout Sam", "login Sam", "tick 1");
        assertNull(GameManager.getPlayerArena(Host.player("Sam").m_20148_()), "a player who left is not pulled back");
    }

    @Test
    void serverStartAutoImportsAPackDroppedInAutoImport() throws Exception {
        // The pack is exported and then the map is deleted in full, so only the import can bring
        // it back.
        Host.run("login Una op", "Una /cz create tdm auto 1 4", "tp Una 0 64 0", "Una /cz pos1 auto", "tp Una 2 65 2", "Una /cz pos2 auto",
                "Una /cz exportpack auto", "Una /cz delete fullmap auto");
        java.nio.file.Path pack = Host.CONFIG.resolve("combat_zone/packages");
        // The pack is moved into the auto_import folder, which the start handler scans.
        Files.move(pack.resolve("auto.czpack"), pack.resolve("auto_import/auto.czpack"));
        assertFalse(CombatZoneMod.data.maps.containsKey("auto"));
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.server.ServerStartedEvent(Host.HOST.server));
        assertTrue(CombatZoneMod.data.maps.containsKey("auto") && CombatZoneMod.data.arenas.containsKey("auto_TDM"));
    }

    /** A start (a new JVM) on a game directory whose data files are malformed keeps what they held. */
    @Test
    void aStartOnMalformedDataFilesKeepsThem() throws Exception {
        Path dir = Host.CONFIG.resolveSibling("malformed-start"), config = dir.resolve("config");
        // A leftover folder from an earlier run is removed with its deepest paths first, because
        // reverse order puts children before their parents.
        if (Files.exists(dir)) try (var s = Files.walk(dir)) { s.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
        Files.createDirectories(config.resolve("combat_zone"));
        // Each file holds JSON cut off mid-object, so none of them parses.
        String maps = "{\"maps\": {broken", stats = "{\"playerStats\": {broken", voices = "{\"Default\": {\"name\": \"Mine\", broken";
        Files.writeString(config.resolve("combatzone_v2.json"), maps);
        Files.writeString(config.resolve("combatzone_stats.json"), stats);
        Files.writeString(config.resolve("combat_zone/voices.json"), voices);
        String skins = "{\"skins\": {broken";
        Files.writeString(config.resolve("combat_zone/operator_skins.json"), skins);
        Files.createDirectories(config.resolve("combat_zone/skins"));
        Files.writeString(config.resolve("combat_zone/skins/mine.png"), ""); // a skin the folder scan adds, which saves the skins file
        // Starts a child JVM with the test classpath and dir as its working directory, with stderr
        // merged into stdout.
        Process start = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                "host.ConsoleHost").directory(dir.toFile()).redirectErrorStream(true).start();
        // Closing stdin after quit ends the console's input.
        try (var in = start.getOutputStream()) {
            in.write("quit".getBytes());
        }
        // All output is read before waitFor so the child cannot stall on a full pipe.
        String out = new String(start.getInputStream().readAllBytes());
        start.waitFor();
        try (var s = Files.list(config)) {
            // The map file must be copied exactly once, to a name starting
            // combatzone_v2.json.broken-, with its bytes unchanged.
            List<Path> copies = s.filter(f -> f.getFileName().toString().startsWith("combatzone_v2.json.broken-")).toList();
            assertEquals(1, copies.size(), () -> "one copy of the map file in " + out);
            assertEquals(maps, Files.readString(copies.get(0)));
        }
        // The stats and skins files are kept under .corrupt names, while the voices file stays in
        // place unchanged.
        assertEquals(stats, Files.readString(config.resolve("combatzone_stats.json.corrupt")));
        assertEquals(voices, Files.readString(config.resolve("combat_zone/voices.json")), "the voices file is not rewritten");
        assertEquals(skins, Files.readString(config.resolve("combat_zone/operator_skins.json.corrupt")));
    }

    /** The server stops; a second start (a new JVM, as on a restart) on the same folder loads what the first one saved. */
    @Test
    @Order(Integer.MAX_VALUE) // stops the server: last
    void aSecondStartLoadsWhatTheFirstSaved() throws Exception {
        Host.run("login Ria op");
        String me = Minecraft.m_91087_().f_91074_.m_36316_().getName(); // the client player (an op)
        VoiceTest.newPack("Ghost");
        Host.run(me + " /cz coins set " + me + " 300");
        VoiceTest.buy(me, "Ghost");
        Host.run(me + " /cz create dm keep 1 4", me + " /cz join keep_DM", me + " /cz start keep_DM", "tick 20", me + " /cz stop keep_DM",
                me + " /cz skin setprice ghost 11");
        java.util.UUID id = Host.player(me).m_20148_();
        // XP and the unlocked count are captured before the stop so the restarted host's output
        // can be matched against them.
        int xp = CombatZoneMod.stats.playerStats.get(id.toString()).xp, unlocked = AchievementManager.getUnlockedAchievements(id).size();
        assertTrue(xp > 0 && unlocked > 0);
        // Stops the shared server, which is why this test is ordered last.
        Host.HOST.stop();

        Process second = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                "host.ConsoleHost").directory(Host.CONFIG.getParent().toFile()).redirectErrorStream(true).start(); // the same game directory
        try (var in = second.getOutputStream()) {
            // The commands are separated by newlines: log in, list maps and skins, open the
            // achievements screen and print it, then quit.
            in.write(String.join("\n", "login " + me + " op", me + " /cz list maps", me + " /cz skin list", "key key.combat_zone.achievements", "screen", "quit").getBytes());
        }
        String out = new String(second.getInputStream().readAllBytes());
        second.waitFor();
        // Each string must appear in the output: the saved arena, a rank sync with the same XP,
        // the same unlocked count, the skin price 11, and Ghost as the equipped voice.
        for (String want : List.of("keep_DM", "RankSyncPacket uuid=" + id + " xp=" + xp, "combat_zone.ui.achievements.count[" + unlocked + ", ",
                "combat_zone.cmd.msg_200[Ghost - Skull Mask, ghost, 11, default]", "equippedVoice=Ghost"))
            assertTrue(out.contains(want), () -> want + " not in " + out);
    }
}
