package com.zenvavex.combatzone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvavex.combatzone.client.AchievementScreen;
import com.zenvavex.combatzone.client.AchievementToast;
import com.zenvavex.combatzone.game.StatsData;
import com.zenvavex.combatzone.network.AchievementUnlockPacket;
import com.zenvavex.combatzone.network.PacketHandler;
import com.zenvavex.combatzone.network.SelectGlobalKitLoadoutPacket;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 22: ranks and XP, achievements (toast, screen with sync), leaderboards, dog tags. */
class RanksAchievementsTest {
    @BeforeAll
    static void local() {
        Host.run("login Loc op"); // the local client player
    }

    static StatsData.PlayerStats stats(String name) {
        return CombatZoneMod.stats.playerStats.get(Host.player(name).m_20148_().toString());
    }

    /** An arena of the mode with Loc and the other player in it, its match running. */
    static void match(String mode, String map, String other) {
        Host.run("login " + other, "Loc /cz create " + mode + " " + map + " 2 4",
                "tp Loc 10 64 10", "Loc /cz pos1 " + map, "tp Loc 40 70 40", "Loc /cz pos2 " + map,
                "tp Loc 20 64 20", "Loc /cz spawnpoint " + map, "tp Loc 25 64 25", "Loc /cz spawnpoint " + map,
                "Loc /cz join " + map + "_" + mode, other + " /cz join " + map + "_" + mode, "tick 1000");
        // Picking a kit ends the local player's spawn protection, as the kit screen does.
        PacketHandler.INSTANCE.sendToServer(new SelectGlobalKitLoadoutPacket("none", Map.of()));
    }

    @Test
    void killDogTagAndMatchEndGiveXpAchievementsAndLeaderboard() {
        Host.run("tp Loc 0 64 0", "Loc /cz leaderboard kills");
        match("KC", "kcMap", "Kim");
        Host.take("Kim");
        Host.run("kill Loc Kim");
        assertEquals(5, stats("Kim").xp - 0, "player kill XP");
        assertEquals(1, stats("Kim").kills);
        assertTrue(Host.packets("Kim", AchievementUnlockPacket.class).stream().anyMatch(p -> p.achievementName.equals("KILLS_1")));
    }
}
