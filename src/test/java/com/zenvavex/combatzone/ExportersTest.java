/*
 * Round-trips the mod's export and import commands through the console host: arena packs (data
 * plus the blocks and chest contents inside the map box), global kits, and the Village Defense
 * shop and bosses. Each test builds data with commands or the admin editors, exports it to a file
 * under config/combat_zone, deletes or resets the data, and imports it back, checking the mod's
 * shared GameData and the world. The last test checks the replies for missing files, unknown or
 * unbounded maps, and a non-op caller.
 */
package com.zenvavex.combatzone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvavex.combatzone.game.GameData;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Job 8: arena packs, global kits, VD shop and VD bosses written to files and read back. */
class ExportersTest {
    /**
     * All exported files land in subfolders of this folder: packages, packages/auto_import, gkits,
     * shops and bosses.
     */
    static final Path DIR = Host.CONFIG.resolve("combat_zone");

    /**
     * Reads the mod's current data on each call, since the tests replace some of its collections
     * with new objects.
     */
    static GameData data() { return CombatZoneMod.data; }

    @Test
    void arenaPackExportListImportRestoresDataAndBlocks() {
        Host.run("login Pam op", "Pam /cz create tdm pk8 1 4", "tp Pam 500 64 500", "Pam /cz pos1 pk8",
                "tp Pam 502 65 502", "Pam /cz pos2 pk8", "setblock 501 64 501 minecraft:stone", "setblock 500 64 500 minecraft:chest");
        // The chest placed by the setblock line is filled directly, so the pack must also carry
        // block-entity contents, not only block states.
        ChestBlockEntity chest = (ChestBlockEntity) Host.HOST.overworld().m_7702_(new BlockPos(500, 64, 500));
        chest.m_6836_(4, GameData.nbtToStack("{id:\"minecraft:bow\",Count:1b}"));
        Host.run("Pam /cz exportpack pk8", "Pam /cz listpacks");
        List<String> msgs = Host.messages("Pam");
        // The 18 equals the block count of the 3 by 2 by 3 box between pos1 (500,64,500) and pos2
        // (502,65,502).
        assertTrue(msgs.contains("combat_zone.cmd.msg_12[18, 1]"), msgs::toString);
        assertTrue(msgs.contains("combat_zone.cmd.msg_26[pk8]"), msgs::toString);
        assertTrue(Files.exists(DIR.resolve("packages/pk8.czpack")));
        // the map goes away in data and world, then the pack brings both back
        Host.run("Pam /cz delete fullmap pk8", "setblock 501 64 501 minecraft:air", "setblock 500 64 500 minecraft:air");
        // Deleting the full map removes both the map entry and its pk8_TDM arena, so the import
        // below has to recreate both.
        assertFalse(data().maps.containsKey("pk8") || data().arenas.containsKey("pk8_TDM"));
        Host.run("Pam /cz importpack pk8");
        assertTrue(Host.messages("Pam").contains("combat_zone.cmd.msg_22[1]"));
        assertEquals(new BlockPos(500, 64, 500), data().maps.get("pk8").pos1);
        assertEquals("pk8", data().arenas.get("pk8_TDM").mapName);
        assertEquals("minecraft:stone", ForgeRegistries.BLOCKS.getKey(Host.HOST.overworld().m_8055_(new BlockPos(501, 64, 501)).m_60734_()).toString());
        ChestBlockEntity back = (ChestBlockEntity) Host.HOST.overworld().m_7702_(new BlockPos(500, 64, 500));
        // The bow put in slot 4 before export is back in slot 4 of the rebuilt chest.
        assertEquals("minecraft:bow", back.m_8020_(4).m_41720_().toString());
    }

    @Test
    void autoImportedPackUnderAnotherFileNameIsImportedOnce() throws Exception {
        Host.run("login Ivo op", "Ivo /cz create tdm ai8 1 4", "tp Ivo 600 64 600", "Ivo /cz pos1 ai8", "tp Ivo 602 65 602", "Ivo /cz pos2 ai8",
                "setblock 601 64 601 minecraft:stone", "Ivo /cz exportpack ai8", "Ivo /cz delete fullmap ai8", "setblock 601 64 601 minecraft:air");
        // Moving the pack into auto_import under another name checks that the import does not
        // depend on the file being named after the map.
        Files.move(DIR.resolve("packages/ai8.czpack"), DIR.resolve("packages/auto_import/renamed8.czpack"));
        BlockPos at = new BlockPos(601, 64, 601);
        // Posting ServerStartedEvent by hand runs whatever the mod does on server start, which
        // here includes scanning the auto_import folder.
        Runnable start = () -> net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.server.ServerStartedEvent(Host.HOST.server));
        start.run();
        assertTrue(data().maps.containsKey("ai8") && data().arenas.containsKey("ai8_TDM"));
        assertEquals("minecraft:stone", ForgeRegistries.BLOCKS.getKey(Host.HOST.overworld().m_8055_(at).m_60734_()).toString());
        // Clearing the block after the import makes a second import visible: it would put the
        // stone back.
        Host.run("setblock 601 64 601 minecraft:air"); // the arena is changed after the import
        start.run();
        // The block stays air after the second start, so the renamed pack was recorded as imported
        // and was not applied again.
        assertEquals("minecraft:air", ForgeRegistries.BLOCKS.getKey(Host.HOST.overworld().m_8055_(at).m_60734_()).toString(), "the next start skips the pack");
    }

    @Test
    void gkitExportExportOneAndImport() {
        Host.run("login Gus op", "Gus /cz gkit create alpha", "Gus /cz gkit create beta", "hold Gus minecraft:diamond_sword",
                "Gus /cz gkit add_item alpha primary 3", "Gus /cz gkit export", "Gus /cz gkit export_one alpha solo",
                "Gus /cz gkit delete alpha", "Gus /cz gkit delete beta");
        assertTrue(Files.exists(DIR.resolve("gkits/all_gkits.json")) && Files.exists(DIR.resolve("gkits/solo.json")));
        assertTrue(data().globalKits.isEmpty());
        Host.take("Gus");
        Host.run("Gus /cz gkit import solo");
        // The reply carries the number of kits imported (1) and the file name.
        assertEquals(List.of("combat_zone.cmd.msg_191[1, solo]"), Host.messages("Gus"));
        assertEquals(List.of("alpha"), List.copyOf(data().globalKits.keySet()));
        GameData.KitItem it = data().globalKits.get("alpha").categories.get("primary").items.get(0);
        // The saved item NBT is reduced to its item id by the helper in PoolsKitsTest.
        assertEquals("minecraft:diamond_sword", PoolsKitsTest.item(it.itemNbt));
        assertEquals(3, it.requiredKills);
        Host.run("Gus /cz gkit import all_gkits");
        // Importing the full file afterwards adds beta alongside alpha.
        assertTrue(data().globalKits.keySet().containsAll(List.of("alpha", "beta")));
    }

    @Test
    void vdShopAndBossesExportImport() {
        Host.run("login Val op");
        // The editors act as the local client player, so commands run under that name rather than
        // as Val.
        String me = Minecraft.m_91087_().f_91074_.m_36316_().getName(); // the client player (an op): the admin editors set shop and bosses
        // Index 1 is set before the bow is held, so the bow is in hotbar slot 1, which the first
        // mouse line (x 417 = 399 + 18) picks up.
        Host.player(me).m_150109_().f_35977_ = 1;
        Host.run("hold " + me + " minecraft:bow", "give " + me + " 0 minecraft:zombie_spawn_egg", me + " /cz admin");
        // The bow's NBT string is taken before the editor moves it, because shop entries and
        // prices are keyed by this string.
        String bow = GameData.stackToNbt(Host.player(me).m_21205_());
        ClientScreensTest.press("combat_zone.admin_menu.village_defense");
        ClientScreensTest.press("combat_zone.admin_menu.vd_shop_editor");
        // The second click at x 489 = 399 + 5 * 18 lands in shop slot 5, the key checked after
        // import.
        Host.run("mouse 417 358", "mouse 489 175", "type 1 40"); // the bow (hotbar slot 1) to shop slot 5, priced 40
        ClientScreensTest.press("combat_zone.admin_vd_shop.save");
        ClientScreensTest.press("combat_zone.admin_vd_shop.save_exit");
        Host.run(me + " /cz admin");
        ClientScreensTest.press("combat_zone.admin_menu.village_defense");
        ClientScreensTest.press("combat_zone.admin_menu.vd_boss_editor");
        Host.run("mouse 399 320", "mouse 399 191", "type 3 6", "type 4 Brute", "press 5", "press 1"); // the egg (hotbar 0) to boss slot 0: from wave 6, Brute; every 10 waves
        ClientScreensTest.press("combat_zone.admin_vd_boss.save_exit");
        Host.run(me + " /cz vdshop export shop8", me + " /cz vdboss export boss8");
        assertTrue(Files.exists(DIR.resolve("shops/shop8.json")) && Files.exists(DIR.resolve("bosses/boss8.json")));
        data().globalVDShop = new LinkedHashMap<>(); // cleared directly: no command clears them, and the editors remove by right-click, which the host lacks
        data().globalShopPrices.clear();
        data().globalVDBosses = new ArrayList<>();
        // Setting the interval to 15, away from the 10 chosen in the editor, shows that the boss
        // import restores the interval too.
        data().vdBossWaveInterval = 15;
        Host.take(me);
        Host.run(me + " /cz vdshop import shop8", me + " /cz vdboss import boss8", me + " /cz vdboss list");
        // Exactly one entry comes back, the bow in slot 5.
        assertEquals(Map.of(5, bow), data().globalVDShop);
        assertEquals(40, data().globalShopPrices.get(bow));
        assertEquals(1, data().globalVDBosses.size());
        assertEquals("Brute", data().globalVDBosses.get(0).customName);
        assertEquals(6, data().globalVDBosses.get(0).minWave);
        assertEquals(10, data().vdBossWaveInterval);
        assertEquals("minecraft:zombie", data().globalVDBosses.get(0).entityId);
        List<String> msgs = Host.messages(me);
        // msg_33 is the list command's reply, carrying the interval 10 that came back with the
        // boss import.
        assertEquals(List.of("combat_zone.cmd.msg_7[shop8]", "combat_zone.cmd.msg_31[boss8]", "combat_zone.cmd.msg_33[10]"), msgs.subList(0, 3));
    }

    @Test
    void refusesMissingFilesUnknownMapAndNonOps() {
        Host.run("login Rex op", "login Zed", "Rex /cz create dm nopos8 1 4");
        // The current objects are kept by reference, so the identity check below proves that no
        // failed import replaced them.
        Object shop = data().globalVDShop, bosses = data().globalVDBosses;
        // Clears earlier messages so that the reply indices below count from the first failing
        // command.
        Host.take("Rex");
        Host.run("Rex /cz vdshop import nofile", "Rex /cz vdboss import nofile", "Rex /cz gkit import nofile",
                "Rex /cz importpack nofile", "Rex /cz exportpack nomap", "Rex /cz exportpack nopos8");
        List<String> msgs = Host.messages("Rex");
        assertEquals(List.of("combat_zone.cmd.msg_8[nofile]", "combat_zone.cmd.msg_32[nofile]", "combat_zone.cmd.msg_192[nofile]"), msgs.subList(0, 3));
        // Each pack command sends one more message before its error, so the three pack errors sit
        // at indices 4, 6 and 8.
        assertTrue(msgs.get(4).startsWith("combat_zone.cmd.msg_23[Package file not found"), msgs::toString);
        assertTrue(msgs.get(6).startsWith("combat_zone.cmd.msg_13[Map or Arena 'nomap' does not exist"), msgs::toString);
        // nopos8 exists but never got pos1 or pos2, so export is refused for lack of a boundary.
        assertTrue(msgs.get(8).startsWith("combat_zone.cmd.msg_13[Map 'nopos8' has no valid boundary"), msgs::toString);
        assertTrue(shop == data().globalVDShop && bosses == data().globalVDBosses, "nothing applied");
        assertFalse(Files.exists(DIR.resolve("packages/nomap.czpack")) || Files.exists(DIR.resolve("packages/nopos8.czpack")));
        Host.run("Zed /cz vdboss export zed8", "Zed /cz listpacks");
        // To a non-op both commands are unknown, and no boss file is written.
        assertEquals(List.of("command.unknown.argument", "command.unknown.argument"), Host.messages("Zed"));
        assertFalse(Files.exists(DIR.resolve("bosses/zed8.json")));
    }
}
