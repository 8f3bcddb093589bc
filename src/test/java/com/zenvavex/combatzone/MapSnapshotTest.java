/*
 * Builds a small map box for each test, breaks three of its blocks and checks whether they come
 * back. They should return after a played match once savemap has written a snapshot, and on
 * joining a Village Defense arena. They should not return at all when no snapshot exists. Each
 * test uses its own x offset (100, 200, 300), so the boxes never overlap. playMatch waits for
 * MapResetManager to release the arena's lock before any block is checked.
 */
package com.zenvavex.combatzone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvavex.combatzone.game.MapResetManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Job 7: savemap writes the map's blocks; the reset after a match and a Village Defense join put them back. */
class MapSnapshotTest {
    /**
     * Returns the registry path of the block at the position, without its namespace, such as
     * "stone" for minecraft:stone.
     */
    private static String block(int x, int y, int z) {
        return ForgeRegistries.BLOCKS.getKey(Host.HOST.overworld().m_8055_(new BlockPos(x, y, z)).m_60734_()).m_135815_();
    }

    private static Path file(String map) { return Path.of("config/combat_zone_maps", map + ".dat"); }

    /** Creates the arena and its map box (x0..x0+3, y 64..66, z 0..3) with stone and glass inside. */
    private static void setUpMap(String op, String mode, String map, int x0) throws Exception {
        // Removing any snapshot left by an earlier run makes the file checks depend on this run
        // only.
        Files.deleteIfExists(file(map));
        Host.run(op + " /combatzone create " + mode + " " + map + " 1 4", "tp " + op + " " + x0 + " 64 0",
                op + " /combatzone pos1 " + map, "tp " + op + " " + (x0 + 3) + " 66 3", op + " /combatzone pos2 " + map,
                "setblock " + (x0 + 1) + " 65 1 minecraft:stone", "setblock " + (x0 + 2) + " 65 2 minecraft:glass");
    }

    /**
     * Undoes each of the three blocks assertIntact expects: the stone becomes air, the glass
     * becomes bedrock and the air corner becomes glass.
     */
    private static void breakMap(int x0) {
        Host.run("setblock " + (x0 + 1) + " 65 1 minecraft:air", "setblock " + (x0 + 2) + " 65 2 minecraft:bedrock",
                "setblock " + x0 + " 64 0 minecraft:glass");
    }

    private static void assertIntact(int x0) {
        assertEquals(List.of("stone", "glass", "air"), List.of(block(x0 + 1, 65, 1), block(x0 + 2, 65, 2), block(x0, 64, 0)));
    }

    private static void playMatch(String op, String player, String arena) throws Exception {
        Host.run(player + " /combatzone join " + arena, op + " /combatzone start " + arena, "tick 20", op + " /combatzone stop " + arena);
        // Ticks at least twice, then keeps ticking while the arena is locked. It gives up after
        // 300 rounds, about 3 seconds of sleeps, and the assertion after the loop fails if the
        // reset never ended.
        for (int i = 0; i < 300 && (i < 2 || MapResetManager.isLocked(arena)); i++) {
            Host.run("tick");
            Thread.sleep(10);
        }
        assertFalse(MapResetManager.isLocked(arena));
    }

    @Test
    void savedBlocksComeBackAfterMatch() throws Exception {
        Host.run("login Sam op", "login Pat");
        setUpMap("Sam", "tdm", "snap", 100);
        Host.take("Sam");
        Host.run("Sam /combatzone savemap snap");
        assertEquals(List.of("combat_zone.cmd.msg_145[snap]"), Host.messages("Sam"));
        assertTrue(Files.size(file("snap")) > 0);
        breakMap(100);
        playMatch("Sam", "Pat", "snap_TDM");
        assertIntact(100);
    }

    @Test
    void villageDefenseJoinRestoresMap() throws Exception {
        Host.run("login Vic op", "login Val");
        setUpMap("Vic", "village_defense", "vdsnap", 200);
        Host.run("Vic /combatzone savemap vdsnap_VILLAGE_DEFENSE");
        breakMap(200);
        // No match is played here: the join alone must restore the box.
        Host.run("Val /combatzone join vdsnap_VILLAGE_DEFENSE");
        assertIntact(200);
    }

    @Test
    void refusedOrNothingToRestore() throws Exception {
        Host.run("login Ola op", "login Rex");
        setUpMap("Ola", "dm", "bare", 300);
        // Each savemap here must be refused. Rex lacks op for bare, nosuch names no arena, and
        // nopos was created without pos1 or pos2.
        Host.run("Ola /combatzone create dm nopos 1 4", "Rex /combatzone savemap bare", "Ola /combatzone savemap nosuch",
                "Ola /combatzone savemap nopos");
        assertFalse(Files.exists(file("bare")));
        assertTrue(Host.messages("Ola").containsAll(List.of("combat_zone.cmd.msg_143[nosuch]", "combat_zone.cmd.msg_146[nopos]")));
        Host.run("setblock 301 65 1 minecraft:bedrock");
        playMatch("Ola", "Rex", "bare_DM");
        assertEquals("bedrock", block(301, 65, 1), "no snapshot: blocks stay as they are");
        Host.take("Rex");
        // Joining after the match also shows that the arena was not left locked when there was
        // nothing to restore.
        Host.run("Rex /combatzone join bare_DM");
        assertTrue(Host.messages("Rex").contains("combat_zone.joined[Rex, 1, 4]"));
    }
}
