/*
 * Plays Kill Confirmed matches through Host and checks XP, coins, achievement unlocks, dog tag
 * pickups, the leaderboard text and the client screens. kcMatch builds a two-spawn arena, joins
 * Loc and another player, and ticks until the match runs. killLoc records Loc's position before
 * the kill so the killer can reach the dog tag by teleporting there. Stats come from
 * StatsSkinsCoinsTest.stats, and unlocks and score syncs from packets that Host captured. Loc is
 * logged in once for the whole class because the screen checks read the local client player.
 */
package com.zenvavex.combatzone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvavex.combatzone.client.AchievementScreen;
import com.zenvavex.combatzone.client.MatchEndScreen;
import com.zenvavex.combatzone.game.Achievement;
import com.zenvavex.combatzone.game.RankManager;
import com.zenvavex.combatzone.network.AchievementUnlockPacket;
import com.zenvavex.combatzone.network.KillSyncPacket;
import com.zenvavex.combatzone.network.PacketHandler;
import com.zenvavex.combatzone.network.SelectGlobalKitLoadoutPacket;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 22: ranks and XP, achievements (toast, screen with sync), leaderboards, dog tags. */
class RanksAchievementsTest {
    @BeforeAll
    static void local() {
        Host.run("login Loc op"); // the local client player
    }

    /** A Kill Confirmed match of Loc and another player, running, Loc's spawn protection ended. */
    static void kcMatch(String map, String other) {
        // The corners span (10,64,10) to (40,70,40), and both spawnpoints lie inside. tick 1000
        // runs long enough for the match to be running, as kcMatch's doc comment expects.
        Host.run("login " + other, "Loc /cz create KC " + map + " 2 4",
                "tp Loc 10 64 10", "Loc /cz pos1 " + map, "tp Loc 40 70 40", "Loc /cz pos2 " + map,
                "tp Loc 20 64 20", "Loc /cz spawnpoint " + map, "tp Loc 25 64 25", "Loc /cz spawnpoint " + map,
                "Loc /cz join " + map + "_KC", other + " /cz join " + map + "_KC", "tick 1000");
        pickKit();
    }

    /** Picking a kit ends the local player's spawn protection, as the kit screen does. */
    static void pickKit() {
        // The loadout name none and an empty map are enough for the server to treat it as a kit
        // choice.
        PacketHandler.INSTANCE.sendToServer(new SelectGlobalKitLoadoutPacket("none", Map.of()));
    }

    /** Kills Loc by the killer; returns where Loc's dog tag lies. */
    static String killLoc(String killer) {
        // The position is read before the kill because the dog tag drops where Loc stood.
        Vec3 at = Host.player("Loc").m_20182_();
        Host.run("kill Loc " + killer);
        // Returned as "x y z" so it can be appended straight to a tp command.
        return at.f_82479_ + " " + at.f_82480_ + " " + at.f_82481_;
    }

    @Test
    void killTagAndMatchEndGiveXpRanksAchievementsAndLeaderboard() throws Exception {
        Host.run("tp Loc 0 64 0", "Loc /cz leaderboard kills");
        kcMatch("kcMap", "Kim");
        Host.take("Kim");
        String tag = killLoc("Kim");
        // 30 XP is 5 for the kill plus 25 for KILLS_1. Coins are likewise 1 plus 5.
        assertEquals(5 + 25, StatsSkinsCoinsTest.stats("Kim").xp, "kill XP plus the bronze KILLS_1 reward");
        assertEquals(1 + 5, StatsSkinsCoinsTest.stats("Kim").coins);
        assertTrue(Host.packets("Kim", AchievementUnlockPacket.class).stream().anyMatch(p -> p.achievementName.equals("KILLS_1")));

        // Standing on the tag for 15 ticks confirms it, adding 50 XP for a total of 80.
        Host.run("tp Kim " + tag, "tick 15");
        assertEquals(30 + 50, StatsSkinsCoinsTest.stats("Kim").xp, "confirmed dog tag");
        assertEquals(1, Host.packets("Kim", KillSyncPacket.class).size(), "score synced");

        Host.run("Loc /cz stop kcMap_KC");
        // Stopping the match adds the win, match and PLAY_1 rewards, bringing the total to 730.
        assertEquals(730, StatsSkinsCoinsTest.stats("Kim").xp, "win, match and PLAY_1 rewards");
        assertEquals(730, RankManager.getClientXp(Host.player("Kim").m_20148_()), "rank synced to the client");
        CompoundTag nbt = new CompoundTag();
        // The leaderboard Loc created at the start is found by its entity UUID. Its saved text
        // must list Kim with 1 kill.
        Host.HOST.overworld().m_8791_(CombatZoneMod.stats.leaderboards.get(0).entityUuid).m_20240_(nbt);
        assertTrue(nbt.m_128461_("text").contains("Kim: §f1"), nbt.m_128461_("text"));

        GuiGraphics g = new GuiGraphics();
        Minecraft.m_91087_().m_91300_().render(g, 0);
        assertEquals(List.of("combat_zone.achievement.toast.header[COMBAT_ZONE.ACHIEVEMENT.TIER.BRONZE]", "combat_zone.ac…", "+25 XP +5 🪙"),
                g.drawnText, "toast of the local player's PLAY_1 unlock");

        assertInstanceOf(MatchEndScreen.class, Minecraft.m_91087_().f_91080_);
        Thread.sleep(2600); // the match end screen takes a click from 2.5 s after it opened
        Host.run("mouse 10 10");
        assertNull(Minecraft.m_91087_().f_91080_, "closed by the click");
        // Pressing the achievements key opens AchievementScreen now that no screen is open.
        Host.run("key key.combat_zone.achievements");
        assertInstanceOf(AchievementScreen.class, Minecraft.m_91087_().f_91080_);
        List<String> text = Host.HOST.printScreen();
        assertTrue(text.contains("combat_zone.ui.achievements.count[1, " + Achievement.values().length + "]"), text::toString);
        assertTrue(text.contains("Lv.1 | 125 XP"), text::toString);
    }

    @Test
    void ownTeamTagScoresNothingAndAnAchievementUnlocksOnce() {
        // Loc is moved away from the spawns before the kill, so the tag lies at a known free spot.
        kcMatch("kcTwo", "Kai");
        Host.run("tp Loc 30 64 30");
        String tag = killLoc("Kai");
        int xp = StatsSkinsCoinsTest.stats("Loc").xp;
        // Loc respawns, waits out 110 ticks and steps onto his own team's tag, then Kai steps onto
        // the same spot. Kai gains nothing because the tag is already gone.
        Host.run("respawn Loc", "tick 110", "tp Loc " + tag, "tick 15", "tp Kai " + tag, "tick 15");
        assertEquals(xp, StatsSkinsCoinsTest.stats("Loc").xp, "own team's tag: no point");
        assertEquals(30, StatsSkinsCoinsTest.stats("Kai").xp, "the tag is gone");

        pickKit();
        // Kai's earlier output is dropped, so the empty unlock check covers only the second kill.
        Host.take("Kai");
        killLoc("Kai");
        // KILLS_1 was already unlocked by the first kill, so the second adds only 5 kill XP and no
        // unlock packet.
        assertEquals(30 + 5, StatsSkinsCoinsTest.stats("Kai").xp, "second kill: kill XP only");
        assertTrue(Host.packets("Kai", AchievementUnlockPacket.class).isEmpty());
    }
}
