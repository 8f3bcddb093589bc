/*
 * Maps experience points to 21 fixed ranks and keeps them in sync between server and clients. On
 * the server, XP lives in the shared stats store: addXp raises it, saves it, and on a level-up
 * plays a sound and grants rank achievements before sending RankSyncPacket to everyone. Clients
 * record received values in clientXpCache through setClientXp. resetAllAndSync zeroes every stored
 * XP and broadcasts zeros.
 */
package com.zenvavex.combatzone.game;

import com.zenvavex.combatzone.CombatZoneMod;
import com.zenvavex.combatzone.network.PacketHandler;
import com.zenvavex.combatzone.network.RankSyncPacket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

public class RankManager {

    public static class RankInfo {
        public final int level; public final String name; public final String shortName; public final int requiredXp; public final ChatFormatting color;
        public RankInfo(int level, String name, String shortName, int requiredXp, ChatFormatting color) { this.level = level; this.name = name; this.shortName = shortName; this.requiredXp = requiredXp; this.color = color; }

        /** Translation key for full rank name (e.g. "Private First Class"). */
        public String getNameKey() { return "combat_zone.rank." + level + ".name"; }
        /** Translation key for short rank name (e.g. "PFC"). */
        public String getShortNameKey() { return "combat_zone.rank." + level + ".short"; }

        public Component getNameComponent() { return Component.m_237115_(getNameKey()); }
        public Component getShortNameComponent() { return Component.m_237115_(getShortNameKey()); }
    }

    /**
     * Level lookups require ascending requiredXp, with each entry's level equal to its index plus
     * one.
     */
    public static final RankInfo[] RANKS = {
            new RankInfo(1, "Private", "Pvt.", 0, ChatFormatting.GRAY),
            new RankInfo(2, "Private First Class", "PFC", 500, ChatFormatting.WHITE),
            new RankInfo(3, "Corporal", "Cpl.", 1_250, ChatFormatting.GREEN),
            new RankInfo(4, "Specialist", "Spec.", 2_500, ChatFormatting.DARK_GREEN),
            new RankInfo(5, "Sergeant", "Sgt.", 4_000, ChatFormatting.AQUA),
            new RankInfo(6, "Staff Sergeant", "SSgt.", 6_000, ChatFormatting.DARK_AQUA),
            new RankInfo(7, "Sergeant First Class", "SFC", 8_500, ChatFormatting.BLUE),
            new RankInfo(8, "Master Sergeant", "MSgt.", 11_500, ChatFormatting.BLUE),
            new RankInfo(9, "First Sergeant", "1Sgt.", 15_000, ChatFormatting.DARK_PURPLE),
            new RankInfo(10, "Sergeant Major", "SGM", 19_000, ChatFormatting.DARK_PURPLE),
            new RankInfo(11, "Second Lieutenant", "2Lt.", 24_000, ChatFormatting.YELLOW),
            new RankInfo(12, "First Lieutenant", "1Lt.", 30_000, ChatFormatting.YELLOW),
            new RankInfo(13, "Captain", "Cpt.", 37_000, ChatFormatting.GOLD),
            new RankInfo(14, "Major", "Maj.", 45_000, ChatFormatting.GOLD),
            new RankInfo(15, "Lieutenant Colonel", "LtCol.", 55_000, ChatFormatting.RED),
            new RankInfo(16, "Colonel", "Col.", 67_500, ChatFormatting.DARK_RED),
            new RankInfo(17, "Brigadier General", "BGen.", 82_500, ChatFormatting.LIGHT_PURPLE),
            new RankInfo(18, "Major General", "MGen.", 100_000, ChatFormatting.LIGHT_PURPLE),
            new RankInfo(19, "Lieutenant General", "LTG", 122_500, ChatFormatting.LIGHT_PURPLE),
            new RankInfo(20, "General", "Gen.", 150_000, ChatFormatting.GOLD),
            new RankInfo(21, "General of the Army", "GA", 185_000, ChatFormatting.GOLD)
    };

    /**
     * Filled only through setClientXp; a UUID missing from it reads as 0 XP.
     */
    private static final Map<UUID, Integer> clientXpCache = new ConcurrentHashMap<>();

    /**
     * Scans from the top rank down and returns the first threshold reached. For 5000 XP, ranks 21
     * to 6 fail and Sergeant passes at 4000, giving level 5. Negative XP counts as 0.
     */
    public static int getLevel(int xp) {
        if (xp < 0) xp = 0;
        for (int i = RANKS.length - 1; i >= 0; i--) {
            if (xp >= RANKS[i].requiredXp) return RANKS[i].level;
        }
        return 1;
    }

    public static RankInfo getRankInfo(int xp) {
        int lvl = getLevel(xp);
        // The clamp keeps the index inside the array even if getLevel returned a value outside
        // 1..21.
        return RANKS[Math.max(0, Math.min(lvl - 1, RANKS.length - 1))];
    }

    public static String getRankName(int xp) { return getRankInfo(xp).name; }
    public static ChatFormatting getRankColor(int xp) { return getRankInfo(xp).color; }

    /**
     * Because index equals level, RANKS[lvl] is the next rank: 600 XP is level 2, so the result is
     * RANKS[2].requiredXp, 1250. At the top rank it returns the rank's own 185,000.
     */
    public static int getNextLevelXp(int xp) {
        int lvl = getLevel(xp);
        if (lvl >= 21) return RANKS[20].requiredXp;
        return RANKS[lvl].requiredXp;
    }

    public static int getPlayerXp(UUID uuid) {
        if (CombatZoneMod.stats != null && CombatZoneMod.stats.playerStats != null) {
            StatsData.PlayerStats ps = CombatZoneMod.stats.playerStats.get(uuid.toString());
            if (ps != null) return ps.xp;
        }
        return 0;
    }

    public static void addXp(ServerPlayer player, int amount, String reason) {
        // Zero and negative amounts are ignored, so this never lowers XP or triggers a sync.
        if (player == null || amount <= 0) return;
        UUID uuid = player.m_20148_();
        StatsData.PlayerStats ps = CombatZoneMod.stats.playerStats.computeIfAbsent(uuid.toString(), k -> new StatsData.PlayerStats());
        ps.lastKnownName = player.m_7755_().getString();

        int oldXp = ps.xp;
        int oldLvl = getLevel(oldXp);
        ps.xp += amount;
        int newXp = ps.xp;
        int newLvl = getLevel(newXp);

        // Stats are saved on every gain, before any level-up effects or packets.
        CombatZoneMod.stats.save();

        if (newLvl > oldLvl) {
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0F, 1.0F);
            // Called once per level-up with the new level, and every threshold at or below it adds
            // progress again. Reaching level 5 adds 1 to both the corporal and sergeant
            // achievements.
            checkRankAchievements(player, newLvl);
        }
        syncRankToAll(player, newXp);
    }

    public static void syncRankToAll(ServerPlayer player, int xp) {
        RankSyncPacket packet = new RankSyncPacket(player.m_20148_(), xp);
        PacketHandler.INSTANCE.send(PacketDistributor.ALL.noArg(), packet);
    }

    public static void syncAllRanksToPlayer(ServerPlayer target) {
        if (CombatZoneMod.stats == null || CombatZoneMod.stats.playerStats == null) return;
        // Sends one packet per stored entry to the target only. Keys that fail to parse as a UUID
        // are skipped silently.
        for (Map.Entry<String, StatsData.PlayerStats> entry : CombatZoneMod.stats.playerStats.entrySet()) {
            try {
                UUID id = UUID.fromString(entry.getKey());
                RankSyncPacket packet = new RankSyncPacket(id, entry.getValue().xp);
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> target), packet);
            } catch (Exception e) {}
        }
    }

    public static void setClientXp(UUID uuid, int xp) { clientXpCache.put(uuid, xp); }
    public static int getClientXp(UUID uuid) { return clientXpCache.getOrDefault(uuid, 0); }

    private static void checkRankAchievements(ServerPlayer player, int level) {
        if (level >= 3) AchievementManager.addProgress(player, Achievement.RANK_CORPORAL, 1);
        if (level >= 5) AchievementManager.addProgress(player, Achievement.RANK_SERGEANT, 1);
        if (level >= 13) AchievementManager.addProgress(player, Achievement.RANK_CAPTAIN, 1);
        if (level >= 20) AchievementManager.addProgress(player, Achievement.RANK_GENERAL, 1);
        if (level >= 21) AchievementManager.addProgress(player, Achievement.RANK_GENERAL_OF_ARMY, 1);
    }

    public static void resetAllAndSync() {
        // Clears the local cache first, then puts a 0 entry back for each online player below.
        clientXpCache.clear();
        if (CombatZoneMod.stats != null && CombatZoneMod.stats.playerStats != null) {
            for (StatsData.PlayerStats ps : CombatZoneMod.stats.playerStats.values()) ps.xp = 0;
            CombatZoneMod.stats.save();
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            // Sends one zero packet to all clients per online player, and one per player with
            // stored stats, so offline players' cached XP is cleared as well.
            for (ServerPlayer sp : server.m_6846_().m_11314_()) {
                clientXpCache.put(sp.m_20148_(), 0);
                RankSyncPacket packet = new RankSyncPacket(sp.m_20148_(), 0);
                PacketHandler.INSTANCE.send(PacketDistributor.ALL.noArg(), packet);
            }
            if (CombatZoneMod.stats != null && CombatZoneMod.stats.playerStats != null) {
                for (String key : CombatZoneMod.stats.playerStats.keySet()) {
                    try {
                        RankSyncPacket packet = new RankSyncPacket(UUID.fromString(key), 0);
                        PacketHandler.INSTANCE.send(PacketDistributor.ALL.noArg(), packet);
                    } catch (Exception e) {}
                }
            }
        }
    }
}
