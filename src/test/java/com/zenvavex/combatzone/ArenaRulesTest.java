/*
 * Checks what arena players may do during a match, using ArenaFlowTest's helpers and its admin
 * setup. Some checks run world actions through Host and read back blocks, item entities or
 * inventories. Others post a Forge event directly, where post returns true when the event ends
 * cancelled. The rest read the line Host.out prints for an event, which says whether the event was
 * cancelled, denied or left at default. The tests that join players end with leave commands.
 */
package com.zenvavex.combatzone;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvavex.combatzone.client.*;
import com.zenvavex.combatzone.game.GameManager;
import com.zenvavex.combatzone.network.OpenTeamMenuPacket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.*;
import net.minecraft.server.level.*;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.*;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.*;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.*;

/** Job 17: what arena players may do to each other and to the map, chat channels, lobby items. */
class ArenaRulesTest {
    @BeforeAll
    static void admin() {
        // Reuses the op, the lobby and the std kit.
        ArenaFlowTest.admin();
    }

    /**
     * Returns the block's registry path without its namespace, such as "stone" or "air".
     */
    static String block(int x, int y, int z) {
        return ForgeRegistries.BLOCKS.getKey(Host.HOST.overworld().m_8055_(new BlockPos(x, y, z)).m_60734_()).m_135815_();
    }

    @Test
    void matchRulesProtectPlayersAndTheMap() throws Exception {
        ArenaFlowTest.arena("rules", "gungame", 100);
        ArenaFlowTest.chestCommand("/cz guns rules_GUNGAME", Items.f_42383_);
        // The stone, glass and bed lie inside the box 100..120. Ray's kill on Rex is refused
        // before the match starts.
        Host.run("setblock 110 64 110 minecraft:stone", "setblock 111 64 111 minecraft:glass", "setblock 112 64 112 minecraft:red_bed",
                "login Rex", "login Ray", "Rex /cz join rules_GUNGAME", "Ray /cz join rules_GUNGAME", "kill Rex Ray");
        ServerPlayer rex = Host.player("Rex"), ray = Host.player("Ray");
        assertFalse(rex.m_21224_(), "no damage before the match");
        // After 1200 ticks the match is running. Breaking the stone is refused, the glass breaks,
        // and both placements are refused, which gives stone, air, air, air.
        Host.run("tick 1200", "break Rex 110 64 110", "break Rex 111 64 111", "place Rex 113 64 113 minecraft:stone", "place Rex 114 64 114 minecraft:tnt");
        assertEquals(List.of("stone", "air", "air", "air"), List.of(block(110, 64, 110), block(111, 64, 111), block(113, 64, 113), block(114, 64, 114)));
        assertEquals(Items.f_42383_, rex.m_21205_().m_41720_());
        Host.run("toss Rex");
        ServerLevel lvl = Host.HOST.overworld();
        // No item entity lies within 3 blocks, and the weapon is back in Rex's inventory.
        assertTrue(lvl.m_45976_(ItemEntity.class, rex.m_20191_().m_82400_(3)).isEmpty() && rex.m_150109_().m_36063_(new ItemStack(Items.f_42383_)), "toss handed back");
        Host.run("kill Rex Ray");
        assertTrue(rex.m_21224_() && lvl.m_45976_(ItemEntity.class, rex.m_20191_().m_82400_(3)).isEmpty(), "no drops");
        // post returns true, so the 5 experience points are withheld.
        assertTrue(MinecraftForge.EVENT_BUS.post(new LivingExperienceDropEvent(rex, ray, 5)), "no XP");
        Host.run("explode 110 64 110 1");
        assertEquals("stone", block(110, 64, 110), "explosions spare the arena");
        // A shot at 110 is stopped inside the box. After pos2 moves to 105,70,105, the box is
        // 100..105 and 110 lies outside it.
        assertTrue(Host.out("shoot Ray 110 64 110").contains("ProjectileImpactEvent cancelled"), "projectile stopped");
        Host.run("tp Ann 105 70 105", "Ann /cz pos2 rules"); // the box shrinks to 100..105
        assertFalse(Host.out("shoot Ray 110 64 110").contains("cancelled"), "new box");
        // Changing the saved JSON and running /cz reload shows the reload replaces the bounds held
        // in memory, since pos2 at 120 puts 110 back inside.
        Path file = Host.CONFIG.resolve("combatzone_v2.json"); // the admin widens the box to 120 in the saved file
        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        saved.getAsJsonObject("maps").getAsJsonObject("rules").add("pos2", JsonParser.parseString("{x:120,y:70,z:120}"));
        Files.writeString(file, saved.toString());
        Host.run("Ann /cz reload");
        assertTrue(Host.out("shoot Ray 110 64 110").contains("ProjectileImpactEvent cancelled"), "reloaded box");
        // The event is cancelled before posting. post returning false shows a listener lifted the
        // cancel for arena players.
        EntityTeleportEvent.EnderPearl pearl = new EntityTeleportEvent.EnderPearl(ray);
        pearl.setCanceled(true);
        assertFalse(MinecraftForge.EVENT_BUS.post(pearl), "arena players may pearl");
        Host.run("Ann /cz dummy rules"); // a zombie at Ann
        // The zombie spawned at Ann is found within one block of her, and its entity id is given
        // to explode as the source.
        int zombie = lvl.m_45976_(Zombie.class, Host.player("Ann").m_20191_().m_82400_(1)).get(0).m_19879_();
        assertTrue(Host.out("explode 105 70 105 1 " + zombie).contains("EntityMobGriefingEvent DENY"), "mobs grief nothing");
        // Turning the mapProtection game rule off changes DENY to DEFAULT. It is turned back on
        // before the bed check.
        Host.run("Ann /gamerule mapProtection false");
        assertTrue(Host.out("explode 105 70 105 1 " + zombie).contains("EntityMobGriefingEvent DEFAULT"));
        Host.run("Ann /gamerule mapProtection true");
        assertTrue(Host.out("click Ray 112 64 112").contains("RightClickBlock cancelled"), "no beds");
        Host.run("Rex /cz leave", "Ray /cz leave");
    }

    @Test
    void lobbyTossUnderAntiDropKeepsTheItem() {
        ArenaFlowTest.arena("waiting", "tdm", 500);
        Host.run("login Lou", "Lou /cz join waiting_TDM");
        ServerPlayer lou = Host.player("Lou");
        // The held stack is read before the toss, so the check after it compares against what Lou
        // was holding.
        ItemStack held = lou.m_21205_().m_41777_();
        assertFalse(held.m_41619_(), "a lobby item in hand");
        Host.run("toss Lou");
        assertTrue(lou.m_150109_().m_36063_(held), "toss handed back before the match");
        Host.run("Lou /cz leave");
    }

    @Test
    void chatStaysInItsChannel() {
        ArenaFlowTest.arena("talk", "tdm", 200);
        // Tia and Tom join the arena while Lia stays in the lobby. Arena chat reaches Tom but not
        // Lia, and lobby chat reaches Lia but not Tom.
        Host.run("login Tia", "login Tom", "login Lia", "Tia /cz join talk_TDM", "Tom /cz join talk_TDM");
        Host.take("Tom");
        Host.take("Lia");
        Host.run("chat Tia hi team");
        assertTrue(Host.messages("Tom").contains("combat_zone.chat.arena[Tia, hi team]"));
        assertTrue(Host.messages("Lia").isEmpty());
        Host.run("chat Lia hello");
        assertTrue(Host.messages("Lia").contains("combat_zone.chat.lobby[Lia, hello]"));
        assertTrue(Host.messages("Tom").isEmpty());
        Host.run("Tia /cz leave", "Tom /cz leave");
    }

    @Test
    void lobbyItemsOpenTheirMenusAndLeave() {
        ArenaFlowTest.arena("items", "tdm", 300);
        Host.run("Ann /cz join items_TDM");
        ServerPlayer ann = Host.player("Ann");
        // Setting f_35977_ picks which lobby item "use" acts on. At 0 it opens the team menu, at 2
        // the item is refused placement, and at 3 using it leaves the arena.
        ann.m_150109_().f_35977_ = 0;
        Host.take("Ann");
        Host.run("use Ann");
        assertEquals(1, Host.packets("Ann", OpenTeamMenuPacket.class).size());
        assertTrue(Minecraft.m_91087_().f_91080_ instanceof TeamScreen);
        // The other team is chosen so the press changes the team. Both the server's and the
        // client's team update, and the screen closes.
        String other = GameManager.getPlayerTeam(ann.m_20148_()).equals("RED") ? "BLUE" : "RED";
        Host.run(other.equals("BLUE") ? "press 0" : "press 1"); // the team screen's blue, red buttons
        assertEquals(other, GameManager.getPlayerTeam(ann.m_20148_()));
        assertEquals(other, GameManager.getClientTeam());
        assertNull(Minecraft.m_91087_().f_91080_);
        ann.m_150109_().f_35977_ = 2;
        Host.run("place Ann 310 65 310 minecraft:ender_chest");
        assertEquals("air", block(310, 65, 310), "lobby items are not placed");
        ann.m_150109_().f_35977_ = 3;
        Host.run("use Ann");
        assertNull(GameManager.getPlayerArena(ann.m_20148_()));
        assertFalse(GameManager.isClientInArena());

        ArenaFlowTest.arena("pool", "arms_race", 400);
        // Here the weapons command names no arena. In an arms race arena, the item at 0 opens the
        // pool screen.
        ArenaFlowTest.chestCommand("/cz armsrace weapons", Items.f_42383_, Items.f_42411_);
        Host.run("Ann /cz join pool_ARMS_RACE");
        ann.m_150109_().f_35977_ = 0;
        Host.run("use Ann");
        assertTrue(Minecraft.m_91087_().f_91080_ instanceof ArmsRacePoolScreen);
        Host.run("Ann /cz leave");
    }
}
