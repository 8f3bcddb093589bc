/*
 * Drives the coin, skin and reset commands and the operator skin screen through the Host harness.
 * Loc is the op and the local client, and Sam is a plain player. Each test runs commands or
 * clicks, then checks the server's stats map, the SkinManager client caches, the packets queued
 * for players and the JSON files written under Host.CONFIG. The stats helper reads the live stats
 * entry, png drops a blank image into the skins folder for a reload to find, and assertSavedCoins
 * polls the saved stats file across server ticks. Host.take and Host.messages are called before a
 * step to clear earlier output, so the later check sees only that step's output.
 */
package com.zenvavex.combatzone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvavex.combatzone.game.SkinManager;
import com.zenvavex.combatzone.game.StatsData;
import com.zenvavex.combatzone.network.CoinsSyncPacket;
import com.zenvavex.combatzone.network.SkinSyncPacket;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 12 (stats, skins, coins commands) and 23 (operator screen: buy, equip, admin actions). */
class StatsSkinsCoinsTest {
    /**
     * Folder for the skin images; operator_skins.json is read from the path beside it.
     */
    static final Path SKINS = Host.CONFIG.resolve("combat_zone/skins");

    @BeforeAll
    static void local() {
        Host.run("login Loc op", "login Sam"); // Loc: the local client player
    }

    static StatsData.PlayerStats stats(String name) {
        // Looks up the live stats entry keyed by the string form of the player's m_20148_ value.
        return CombatZoneMod.stats.playerStats.get(Host.player(name).m_20148_().toString());
    }

    static void png(String name) throws Exception {
        // A transparent 64x64 PNG is enough for a reload to register a skin whose id and display
        // name come from the file name.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", SKINS.resolve(name).toFile());
    }

    /** The player's coins in the stats file, once the delayed save has written them on a server tick. */
    static void assertSavedCoins(String name, int coins) throws Exception {
        Path file = Host.CONFIG.resolve("combatzone_stats.json");
        // -1 stands for not found, so a missing file, section or entry keeps the loop going.
        int saved = -1;
        // Up to 30 reads, each followed by a 100 ms sleep and one server tick, about 3 s in all;
        // the loop ends early once the file shows the expected coins.
        for (int i = 0; i < 30 && saved != coins; i++, Thread.sleep(100), Host.run("tick")) {
            // The file may not exist before the first save, hence the existence check.
            JsonObject all = Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject("playerStats") : null;
            JsonObject p = all == null ? null : all.getAsJsonObject(Host.player(name).m_20148_().toString());
            saved = p == null ? -1 : p.get("coins").getAsInt();
        }
        assertEquals(coins, saved, "saved to the stats file");
    }

    @Test
    void coinSkinAndResetCommands() throws Exception {
        // Clears Sam's queued packets so the count below covers only these two commands.
        Host.take("Sam");
        Thread.sleep(1100); // no earlier stats save is still pending: what the file shows, the command saved
        Host.run("Loc /cz coins set Sam 100");
        assertSavedCoins("Sam", 100);
        Host.run("Loc /cz coins give Sam 600");
        // The 100 set plus the 600 given makes 700 in memory, with no wait for a save.
        assertEquals(700, stats("Sam").coins);
        // One coin sync per command: one for the set and one for the give.
        assertEquals(2, Host.packets("Sam", CoinsSyncPacket.class).size());

        // The skin is added at price 50 with the slim model, then repriced to 70, which the list
        // shows.
        Host.run("Loc /cz skin add neon \"Neon Ops\" 50 slim", "Loc /cz skin setprice neon 70");
        Host.take("Loc");
        Host.run("Loc /cz skin list"); // msg_200: name, id, price, model
        assertTrue(Host.messages("Loc").contains("combat_zone.cmd.msg_200[Neon Ops, neon, 70, slim]"));
        png("Desert_Storm.png");
        Host.run("Loc /cz skin reload");
        // The file name Desert_Storm.png becomes the id desert_storm and the display name "Desert
        // Storm".
        assertEquals("Desert Storm", SkinManager.getSkin("desert_storm").getDisplayName());
        assertEquals(List.of("combat_zone.cmd.msg_196[1]"), Host.messages("Loc"), "one new skin");
        Host.run("Loc /cz skin delete neon");
        assertNull(SkinManager.getSkin("neon"));
        // The delete writes the removed id under deletedSkins, and skins found by the reload sit
        // under skins, in operator_skins.json beside the skins folder.
        JsonObject json = JsonParser.parseString(Files.readString(SKINS.resolveSibling("operator_skins.json"))).getAsJsonObject();
        assertTrue(json.get("deletedSkins").toString().contains("\"neon\""));
        assertTrue(json.getAsJsonObject("skins").has("desert_storm"));

        stats("Sam").kills = 3;
        stats("Sam").wins = 2;
        // Each reset kind touches only its own field: kills goes to 0 while wins stays 2, and only
        // reset all clears wins.
        Host.run("Loc /cz reset kills");
        assertEquals(0, stats("Sam").kills);
        assertEquals(2, stats("Sam").wins);
        Host.run("Loc /cz reset coins");
        assertEquals(0, stats("Sam").coins);
        Host.run("Loc /cz reset all");
        assertEquals(0, stats("Sam").wins);
    }

    @Test
    void adminCommandsNeedOpAndValidArguments() {
        Host.run("Loc /cz coins set Sam 7");
        Host.take("Sam");
        // Sam is not op, so all three admin commands fail to parse and change nothing.
        Host.run("Sam /cz coins give Sam 500", "Sam /cz skin delete mara", "Sam /cz reset coins");
        assertEquals(Collections.nCopies(3, "command.unknown.argument"), Host.messages("Sam"));
        assertNotNull(SkinManager.getSkin("mara"));
        Host.take("Loc");
        // The give amount has a minimum of 1, so the argument parser rejects 0, and an unknown
        // name finds no player.
        Host.run("Loc /cz coins give Sam 0", "Loc /cz coins give Nobody 5");
        assertEquals(List.of("argument.integer.low[1, 0]", "argument.entity.notfound.player"), Host.messages("Loc"));
        // Neither failed give changed the 7 coins set at the start.
        assertEquals(7, stats("Sam").coins);
    }

    /** The operator screen (`/cz operator`): a skin's row, then its action button (buy and equip, or equip). */
    @Test
    void operatorScreenBuyEquipAndAdminActions() throws Exception {
        // Creative mode plus op level is what shows the admin tools used further down, and the 600
        // coins cover the 250 purchase.
        Host.run("Loc /cz coins set Loc 600", "gamemode Loc creative", "Loc /cz operator");
        UUID loc = Host.player("Loc").m_20148_();
        Host.take("Sam");
        Host.click("SWAT Officer");
        Host.click("operator.btn_buy"); // 250, equipped with it
        // 600 minus the 250 price.
        assertEquals(350, stats("Loc").coins);
        assertEquals(350, SkinManager.getClientCoins(), "synced to the client");
        assertTrue(SkinManager.isClientSkinUnlocked("swat"));
        assertEquals("swat", stats("Loc").equippedSkin);
        assertEquals("swat", SkinManager.getClientEquippedSkin(loc));
        assertEquals(SkinManager.getSkin("swat").getTextureLocation(), SkinManager.getClientSkin(loc), "the skin the mixins draw");
        assertEquals("default", SkinManager.getClientModel(loc));
        // Sam equipped nothing, so no client skin is stored for him.
        assertNull(SkinManager.getClientSkin(Host.player("Sam").m_20148_()), "no skin: the vanilla one stays");
        // The equip also goes to other players, here Sam, as a SkinSyncPacket carrying Loc's id
        // and the skin id.
        assertTrue(Host.packets("Sam", SkinSyncPacket.class).stream().anyMatch(p -> p.uuid.equals(loc) && p.skinId.equals("swat")));

        Host.click("Spetsnaz Operator"); // admin tools (op in creative): price box, set
        // Types 10 into text box 0, the price box, before the set button applies it.
        Host.run("type 0 10");
        Host.click("operator.btn_set");
        assertEquals(10, SkinManager.getSkin("spetsnaz").getPrice());
        png("Night_Owl.png");
        Host.run("mouse 569 158"); // reload: its hit area sits left of the untranslated coin text "🪙 350 COINS"
        // A skin found by reload with no price set gets 400.
        assertEquals(400, SkinManager.getSkin("night_owl").getPrice());
        Host.click("Spetsnaz Operator");
        // 350 minus 10 leaves Loc 340 coins.
        Host.click("operator.btn_buy"); // 10, equipped with it
        Host.click("SWAT Officer");
        Host.click("operator.btn_equip");
        Host.click("operator.btn_delete_skin");
        assertTrue(SkinManager.isClientSkinUnlocked("spetsnaz"), "the owner's client still lists what it owns");
        assertNull(SkinManager.getSkin("swat"));
        // Deleting the equipped swat skin resets the server-side equip to the empty string and
        // drops swat from the unlocked list.
        assertEquals("", stats("Loc").equippedSkin);
        assertFalse(stats("Loc").unlockedSkins.contains("swat"));
        assertEquals("", SkinManager.getClientEquippedSkin(loc));
    }

    @Test
    void shopRefusesTooFewCoinsAndNonOpsGetNoAdminTools() {
        Host.run("Loc /cz coins set Loc 320", "gamemode Loc creative", "Loc /cz operator");
        Host.click("Yegor Mercenary");
        // 320 minus 300 leaves 20, fewer than the next skin's 350.
        Host.click("operator.btn_buy"); // 300
        Host.click("Azur Arms Dealer");
        Host.click("operator.btn_buy"); // 350: too few coins, and the equip after it refused
        assertEquals(20, stats("Loc").coins);
        assertEquals("yegor", stats("Loc").equippedSkin);

        // At permission level 0 the screen no longer draws the delete button, and a click on its
        // old spot leaves azur in place.
        Host.player("Loc").setPermissionLevel(0);
        assertFalse(Minecraft.m_91087_().renderScreen().drawnText.contains("combat_zone.ui.operator.btn_delete_skin"));
        Host.run("mouse 640 320"); // where the delete button was
        // Restores the op level and survival mode that Loc, shared with the other tests, had
        // before.
        Host.player("Loc").setPermissionLevel(2);
        assertNotNull(SkinManager.getSkin("azur"));
        Host.run("gamemode Loc survival");
    }
}
