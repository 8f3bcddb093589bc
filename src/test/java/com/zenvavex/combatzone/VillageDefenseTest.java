/*
 * Plays Village Defense rounds end to end on the Host harness, with Vic as the op and client
 * player and Wes as his team mate. arena builds and configures a map at a chosen x offset so each
 * test gets its own area, 100 blocks apart. start then joins both players, votes one wave and
 * ticks until wave 1 attacks. Tests kill tagged enemies, drive the category, shop, upgrade and ATM
 * screens by mouse positions worked out from drawn text or panel layout, or send packets straight
 * to the server, then check points, messages, packets and inventory. The Weapons category made
 * once in players is shared by all tests.
 */
package com.zenvavex.combatzone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvavex.combatzone.client.ShopScreen;
import com.zenvavex.combatzone.client.UpgradeShopScreen;
import com.zenvavex.combatzone.client.VDCategoryScreen;
import com.zenvavex.combatzone.game.Achievement;
import com.zenvavex.combatzone.game.AchievementManager;
import com.zenvavex.combatzone.game.GameManager;
import com.zenvavex.combatzone.game.VillageDefenseManager;
import com.zenvavex.combatzone.network.*;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 18: Village Defense play (Vic is the op and the client player, Wes his team mate). */
class VillageDefenseTest {
    /**
     * Runs once for the class: the sword is priced 40 while held, Weapons takes it as its icon,
     * and the chest under Vic is filled before shop Weapons reads it.
     */
    @BeforeAll
    static void players() {
        // a "Weapons" shop category holding a diamond sword priced 40, from a chest under Vic's feet
        Host.run("login Vic op", "login Wes", "setblock 0 63 -50 minecraft:chest", "tp Vic 0 64 -50",
                "hold Vic minecraft:diamond_sword", "Vic /cz vd setprice 40", "Vic /cz vd categorie Weapons",
                "fill 0 63 -50 3 minecraft:diamond_sword", "Vic /cz vd shop Weapons");
    }

    /** A VD arena at x0 (box x0..x0+30, villager at x0+5, enemies at x0+20), joined by Vic and Wes, voted to 1 wave, started until wave 1 attacks. */
    private static String start(String map, int x0, String... setup) {
        String arena = arena(map, x0, setup);
        Host.run("Vic /cz join " + arena, "Wes /cz join " + arena);
        // The vote is sent from the client as a packet; MAX_WAVES 1 means killing wave 1 ends the
        // game.
        PacketHandler.INSTANCE.sendToServer(new SubmitVotePacket("MAX_WAVES", 1));
        // 340 ticks carry the intro through to wave 1 attacking.
        Host.run("Vic /cz start " + arena, "tick 340");
        return arena;
    }

    /** The VD arena at x0, set up. */
    private static String arena(String map, int x0, String... setup) {
        // pos1 and pos2 span x0..x0+30, y 64..80, z 0..30; the spawnpoint and villager sit at
        // x0+5, z 5, and the zombie spawn at x0+20, z 20.
        Host.run("tp Vic " + x0 + " 64 0", "Vic /cz create village_defense " + map + " 1 4", "Vic /cz pos1 " + map,
                "tp Vic " + (x0 + 30) + " 80 30", "Vic /cz pos2 " + map, "tp Vic " + (x0 + 5) + " 64 5",
                "Vic /cz spawnpoint " + map, "Vic /cz vd villager " + map, "tp Vic " + (x0 + 20) + " 64 20", "Vic /cz vd zombie " + map);
        // Extra commands run after the base setup and before anyone joins.
        Host.run(setup);
        // Join, start and stop take the arena name, which is the map name plus this mode suffix.
        return map + "_VILLAGE_DEFENSE";
    }

    private static List<Mob> enemies(String tag) {
        // Living mobs whose persistent data passes m_128471_ for tag; wave enemies use VD_Enemy
        // and bosses VD_Boss.
        return Host.HOST.overworld().entities().stream().filter(e -> e instanceof Mob m && m.m_6084_() && e.getPersistentData().m_128471_(tag))
                .map(e -> (Mob) e).toList();
    }

    /** A living wave enemy, ticking on (a minute at most) till the next wave brings one. */
    private static Mob nextEnemy() {
        // At most 60 rounds of 20 ticks; if no enemy comes, get(0) fails the test.
        for (int t = 0; enemies("VD_Enemy").isEmpty() && t < 60; t++) Host.run("tick 20");
        return enemies("VD_Enemy").get(0);
    }

    private static void kill(LivingEntity e, ServerPlayer killer) {
        // Appends the killer's name when one is given, so points and kill counts go to that
        // player; with null no player gets the kill.
        Host.run("kill " + e.m_19879_() + (killer == null ? "" : " " + killer.m_6302_()));
    }

    private static Villager villager() {
        return (Villager) Host.HOST.overworld().entities().stream().filter(e -> e instanceof Villager v && v.m_6084_()).findFirst().orElseThrow();
    }

    private static Screen screen() {
        return Minecraft.m_91087_().f_91080_;
    }

    /** Vic right-clicks the villager and clicks the category's icon (drawn above its name) on the category screen. */
    private static OpenShopPacket openShop(String category) {
        Host.run("interact Vic " + villager().m_19879_());
        assertInstanceOf(VDCategoryScreen.class, screen());
        GuiGraphics g = Minecraft.m_91087_().renderScreen();
        int i = g.drawnText.lastIndexOf(category); // the name, not a tooltip drawn for the mouse over it
        // For "Weapons", 7 letters, the click lands 21 px right of where the name starts and 15 px
        // above it.
        Host.run("mouse " + (g.drawnAt.get(i)[0] + category.length() * 3) + " " + (g.drawnAt.get(i)[1] - 15));
        // The server replies to the category pick with OpenShopPacket, whose points and entries
        // the callers check.
        OpenShopPacket p = Host.packets("Vic", OpenShopPacket.class).get(0);
        assertInstanceOf(ShopScreen.class, screen());
        return p;
    }

    @Test
    void waveKillsPayPointsForShopUpgradeAndAtmThenVillageIsDefended() {
        // Each of the three zombie kinds pays 30 points, and the ATM is registered on the stone
        // placed at 10 65 12, which the later click hits.
        String arena = start("vdwin", 0, "Vic /cz setmobpoints vdwin \"minecraft:zombie\" 30", "Vic /cz setmobpoints vdwin \"minecraft:husk\" 30",
                "Vic /cz setmobpoints vdwin \"minecraft:drowned\" 30", "setblock 10 65 12 minecraft:stone", "tp Vic 10 64 10", "Vic /cz vd atm vdwin");
        assertTrue(Host.messages("Wes").containsAll(List.of("combat_zone.vd.wave.starting[1]", "combat_zone.vd.wave.enemies_attacking")));
        assertEquals(List.of("Warrior", "Archer"), Host.packets("Vic", OpenKitMenuPacket.class).get(0).kits, "default kits after the intro");
        List<Mob> wave = enemies("VD_Enemy");
        assertEquals(5, wave.size(), "wave 1 has 5 enemies");
        ServerPlayer vic = Host.player("Vic"), wes = Host.player("Wes");
        int progress = AchievementManager.getProgress(vic.m_20148_(), Achievement.VD_KILLS_25);
        // Kills four of the five, so the wave stays open for the shop and ATM steps.
        for (Mob m : wave.subList(0, 4)) kill(m, vic);
        assertEquals(progress + 4, AchievementManager.getProgress(vic.m_20148_(), Achievement.VD_KILLS_25), "each kill counted once");
        // 4 kills at 30 points each give 120.
        assertEquals(120, VillageDefenseManager.getPoints(vic.m_20148_()));
        assertEquals(4, VillageDefenseManager.getZombieKills(arena, vic.m_20148_()));

        // the villager opens the category menu; Weapons opens its shop; its upgrades button opens the upgrade shop
        OpenShopPacket shop = openShop("Weapons");
        assertEquals(120, shop.playerPoints);
        assertEquals(40, shop.entries.get(0).price);
        ClientScreensTest.press("combat_zone.ui.shop.upgrades_btn");
        assertInstanceOf(UpgradeShopScreen.class, screen());
        // The HEALTH button lies 30 left of and 20 above the screen centre; max health goes from
        // 20 to 22.
        Host.run("mouse " + (screen().f_96543_ / 2 - 30) + " " + (screen().f_96544_ / 2 - 20)); // HEALTH: +2 max health for 5 points
        assertEquals(22f, vic.m_21233_());
        Host.run("mouse 390 250"); // the reopened upgrade screen (75 points): DAMAGE costs 150, so nothing is sent
        assertFalse(Host.messages("Vic").contains("combat_zone.vd.upgrade.failed"));
        openShop("Weapons");
        // With slot 3, for example, the click lands 16 + 3 * 18 = 70 px right of and 38 px below
        // the panel corner, which is 8 px inside the cell.
        int slot = shop.entries.get(0).slotIndex; // a 9-wide grid of 18 px cells from (8, 30) of the 176x166 panel
        Host.run("mouse " + ((screen().f_96543_ - 176) / 2 + 16 + slot % 9 * 18) + " " + ((screen().f_96544_ - 166) / 2 + 38 + slot / 9 * 18));
        // The sword costs 40 of Vic's points.
        assertTrue(vic.m_150109_().m_36063_(new ItemStack(Items.f_42388_)));
        // ATM: Wes stands by it and receives 50
        Host.run("tp Wes 10 64 12", "click Vic 10 65 12");
        // 120 less 5 for health and 40 for the sword leaves 75.
        OpenAtmPacket atm = Host.packets("Vic", OpenAtmPacket.class).get(0);
        assertEquals(List.of("Wes"), atm.receivers);
        assertEquals(75, atm.playerPoints);
        // Sending 50 of the 75 leaves Vic 25.
        Host.run("type 1 50", "press 2"); // amount, transfer (to the first receiver)
        assertEquals(25, VillageDefenseManager.getPoints(vic.m_20148_()));
        assertEquals(50, VillageDefenseManager.getPoints(wes.m_20148_()));
        assertTrue(Host.messages("Wes").contains("combat_zone.vd.atm.received[50, Vic]"));
        // upgrade screen at 25 points: DISCOUNT shows and costs 20, as the server charges
        PacketHandler.INSTANCE.sendToServer(new RequestUpgradeShopPacket(arena));
        Minecraft.m_91087_().f_91067_.xpos = 1080;
        Minecraft.m_91087_().f_91067_.ypos = 620;
        assertTrue(Minecraft.m_91087_().renderScreen().drawnText.contains("combat_zone.ui.upgrade.cost_ok[20]"));
        Host.run("mouse 540 310");
        // 25 less the discount's 20 leaves 5.
        assertEquals(5, VillageDefenseManager.getPoints(vic.m_20148_()));

        // The fifth kill ends the only wave, and 120 ticks let the win be announced.
        kill(wave.get(4), vic);
        Host.run("tick 120");
        assertTrue(Host.messages("Vic").contains("combat_zone.vd.game_over.win_prefix[combat_zone.vd.game_over.village_defended[1]]"));
        MatchEndPacket end = Host.packets("Wes", MatchEndPacket.class).get(0);
        assertEquals("WON", end.winnerName);
        // The 4 earlier kills plus this one.
        assertEquals(5, end.players.stream().filter(p -> p.name.equals("Vic")).findFirst().orElseThrow().kills);
        assertTrue(!VillageDefenseManager.isActiveGame(arena));
    }

    @Test
    void bossWaveBringsBossWithIntroAndGameIsLostWithVillagers() {
        PacketHandler.INSTANCE.sendToServer(new SaveVDBossesPacket(List.of(), 1)); // every wave a boss wave, bosses of the map
        // The finally block sends 15 back even when an assertion fails.
        try {
            String arena = start("vdboss", 100, "Vic /cz vd boss spawnpoint vdboss", "hold Vic minecraft:skeleton_spawn_egg", "Vic /cz vd boss register vdboss");
            List<String> msgs = Host.messages("Wes");
            assertTrue(msgs.contains("combat_zone.vd.wave.boss_incoming[1]"), msgs::toString);
            Mob boss = enemies("VD_Boss").get(0);
            assertEquals(30f, boss.m_21233_(), "skeleton health x1.5 on wave 1");
            assertTrue(msgs.contains("combat_zone.vd.boss.arrived[combat_zone.vd.boss.name[entity.minecraft.skeleton, 1]]"), msgs::toString);
            ArenaFlowTest.click("Warrior", true); // the kit screen after the intro
            assertTrue(Host.messages("Vic").contains("combat_zone.vd.kit_selected[Warrior]"));
            List<String> card = Host.HOST.hud();
            // The boss's 30 health shows as 15 hearts on the intro card.
            assertTrue(card.contains("combat_zone.hud.new_enemy") && card.contains("combat_zone.hud.enemy_hearts[15]"), "boss intro card " + card);

            ServerPlayer vic = Host.player("Vic");
            kill(boss, vic);
            // With no mob points set for this map, the boss kill pays 1 point.
            assertEquals(1, VillageDefenseManager.getPoints(vic.m_20148_()));

            // Killing the villager with no killer loses the game for the team.
            kill(villager(), null);
            assertTrue(Host.messages("Vic").contains("combat_zone.vd.game_over.lose_prefix[combat_zone.vd.game_over.villagers_dead]"));
            assertEquals("LOST", Host.packets("Wes", MatchEndPacket.class).get(0).winnerName);
        } finally {
            PacketHandler.INSTANCE.sendToServer(new SaveVDBossesPacket(List.of(), 15));
        }
    }

    @Test
    void shopUpgradeAtmAndFriendlyFireRefusedWithoutPointsTargetOrEnemy() {
        // No setup commands: Vic starts with 0 points and the map has no ATM.
        String arena = start("vdpoor", 200);
        ServerPlayer vic = Host.player("Vic");
        PacketHandler.INSTANCE.sendToServer(new SelectKitPacket("Archer"));
        assertTrue(vic.m_150109_().m_36063_(new ItemStack(Items.f_42411_)), "the Archer pick gives the bow");
        Villager villager = villager();
        // The harness reports the hurt as cancelled when Vic is the source.
        assertTrue(Host.out("hurt " + villager.m_19879_() + " 5 Vic").contains("cancelled"), "villagers are safe from players");
        // Right-clicking an enemy and clicking the villager spawn block at 205 64 5 open no menu.
        Host.run("interact Vic " + enemies("VD_Enemy").get(0).m_19879_(), "click Vic 205 64 5");
        assertTrue(Host.take("Vic").stream().noneMatch(o -> o instanceof OpenShopPacket || o instanceof OpenVDCategoryMenuPacket || o instanceof OpenAtmPacket),
                "only villagers and ATMs open menus");
        // Sent straight to the server with 0 points, so the buy of the 40-point sword, the DAMAGE
        // upgrade and the 10-point transfer are all refused.
        PacketHandler.INSTANCE.sendToServer(new SelectVDCategoryPacket(arena, "Weapons"));
        PacketHandler.INSTANCE.sendToServer(new BuyItemPacket(arena, 3));
        PacketHandler.INSTANCE.sendToServer(new BuyUpgradePacket(arena, "DAMAGE"));
        PacketHandler.INSTANCE.sendToServer(new TransferPointsPacket(arena, "Wes", 10));
        assertTrue(Host.messages("Vic").containsAll(List.of("combat_zone.vd.shop.not_enough_points[40]", "combat_zone.vd.upgrade.failed",
                "combat_zone.vd.not_enough_points")));
        assertTrue(!vic.m_150109_().m_36063_(new ItemStack(Items.f_42388_)));
        // A kill with no mob points set gives 1 point, which the transfer to an unknown name
        // leaves in place.
        kill(enemies("VD_Enemy").get(0), vic);
        PacketHandler.INSTANCE.sendToServer(new TransferPointsPacket(arena, "Nobody", 1));
        assertTrue(Host.messages("Vic").contains("combat_zone.vd.player_not_found"));
        assertEquals(1, VillageDefenseManager.getPoints(vic.m_20148_()));
        // Stops the game so the arena does not keep running.
        Host.run("Vic /cz stop " + arena);
    }

    /** Vic alone, power-ups voted on (the good ones): about one kill in 12 drops one of a random type, which applies when picked up. */
    @Test
    void killsDropPowerUpsThatApplyWhenPickedUp() {
        String arena = arena("vdpow", 300);
        // Vic joins alone, and MAX_WAVES 20 keeps the game going through many waves while the
        // kills look for a drop.
        Host.run("Vic /cz join " + arena);
        for (String vote : List.of("VD_POWERUPS", "MAX_WAVES 20", "VD_BAD_POWERUPS 0", "DIFFICULTY 4"))
            PacketHandler.INSTANCE.sendToServer(new SubmitVotePacket(vote.split(" ")[0], vote.contains(" ") ? Integer.parseInt(vote.split(" ")[1]) : 1));
        Host.run("Vic /cz start " + arena, "tick 340");
        ServerPlayer vic = Host.player("Vic");
        ItemEntity drop = null;
        for (int kills = 0; drop == null && kills < 300; kills++) { // P(no drop in 300) = 0.92^300, about 1e-11
            kill(nextEnemy(), vic);
            drop = (ItemEntity) Host.HOST.overworld().entities().stream()
                    .filter(e -> e instanceof ItemEntity i && i.m_32055_().m_41782_() && i.m_32055_().m_41783_().m_128441_("VD_PowerUp")).findFirst().orElse(null);
        }
        // The power-up type is a string in the dropped stack's tag under VD_PowerUp.
        String type = drop.m_32055_().m_41783_().m_128461_("VD_PowerUp");
        // Clears Vic's output so the messages checked below come from the pickup.
        Host.take("Vic");
        Host.run("pickup Vic " + drop.m_19879_());
        // The picked-up item entity is removed from the world.
        assertTrue(drop.m_213877_());
        // The lower-case type completes the chat text key.
        assertTrue(Host.messages("Vic").contains("combat_zone.vd.powerup.collected_chat[Vic, combat_zone.vd.powerup." + type.toLowerCase() + "]"));
        switch (type) {
            case "SPEED" -> assertTrue(vic.m_21023_(MobEffects.f_19596_));
            case "ONE_HIT", "BERSERKER" -> assertTrue(vic.m_21023_(MobEffects.f_19600_));
            case "NUKE" -> assertTrue(enemies("VD_Enemy").isEmpty(), "the wave's enemies die");
            default -> { // DOUBLE_POINTS
                int points = VillageDefenseManager.getPoints(vic.m_20148_());
                kill(nextEnemy(), vic);
                assertEquals(points + 2, VillageDefenseManager.getPoints(vic.m_20148_()), "1 point doubled");
            }
        }
        // Stops the game, which 20 waves would otherwise keep running.
        Host.run("Vic /cz stop " + arena);
    }
}
