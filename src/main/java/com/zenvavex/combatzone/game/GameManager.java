package com.zenvavex.combatzone.game;

import com.zenvavex.combatzone.CombatZoneMod;
import com.zenvavex.combatzone.client.CodOverlay;
import com.zenvavex.combatzone.client.PingWheelIntegration;
import com.zenvavex.combatzone.client.SoundtrackHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.server.ServerLifecycleHooks;

public class GameManager {
    /**
     * This copy is taken once, when the class initializes. getData reads CombatZoneMod.data on
     * every call, so the two differ if that field is reassigned later.
     */
    private static GameData data = CombatZoneMod.data;
    private static final Random random = new Random();
    /**
     * Maps an arena name to its players. getArenaLevel relies on the first entry of each list.
     */
    private static Map<String, List<UUID>> arenaPlayers = new ConcurrentHashMap<>();

    /**
     * Immutable per-player row held in the client's arena player list.
     */
    public static class ArenaPlayerEntry {
        public final String name;
        public final String team;
        public final int kills;
        public final int deaths;
        public final int assists;
        public final int score;
        public final UUID uuid;
        public final boolean isDead;

        public ArenaPlayerEntry(String name, String team, int kills, int deaths, int assists, int score,
                UUID uuid, boolean isDead) {
            this.name = name;
            this.team = team;
            this.kills = kills;
            this.deaths = deaths;
            this.assists = assists;
            this.score = score;
            this.uuid = uuid;
            this.isDead = isDead;
        }
    }

    public static class MatchSettings {
        public boolean blockDamage = false;
        public boolean allowFireExtinguish = false;
        public int killLimit = -1;
        public int matchTimeSeconds = 0;
        public int healthMode = 1;
        public boolean lowGravity = false;
        public int speedMode = 0;
        public boolean noFallDamage = false;
        public boolean glowing = false;
        public int difficulty = 1;
        public boolean vdPowerupsEnabled = false;
        public boolean vdGoodPowerupsEnabled = false;
        public boolean vdBadPowerupsEnabled = false;
        public Set<String> vdDisabledPowerups = new HashSet<>();
    }

    public static class SavedPlayerRoundData {
        public int score;
        public int deaths;
        public int assists;
        public int gunGameLevel;
        public int armsRaceLevel;
        public String team;
        public String kit;
        public List<String> inventoryNbt = new ArrayList<>();
    }

    /**
     * Timer maps are keyed by arena name. The per-player maps that follow are keyed by player
     * UUID.
     */
    private static Map<String, Integer> arenaTimers = new ConcurrentHashMap<>();
    private static Map<String, Integer> arenaIntroTimers = new ConcurrentHashMap<>();
    private static Map<String, Integer> matchTimers = new ConcurrentHashMap<>();
    private static Map<UUID, Integer> scores = new ConcurrentHashMap<>();
    private static Map<UUID, Integer> gunGameLevels = new ConcurrentHashMap<>();
    private static Map<UUID, List<String>> playerGunGameBags = new ConcurrentHashMap<>();
    private static Map<UUID, String> playerLastGunGameWeapons = new ConcurrentHashMap<>();
    private static Map<UUID, Integer> armsRaceLevels = new ConcurrentHashMap<>();
    private static Map<String, Integer> armsRaceActivePoolIndex = new ConcurrentHashMap<>();
    private static Map<String, Integer> armsRaceLastPoolIndex = new ConcurrentHashMap<>();
    private static Map<UUID, String> teams = new ConcurrentHashMap<>();
    private static Map<UUID, String> playerKits = new ConcurrentHashMap<>();
    private static Map<UUID, String> currentArena = new ConcurrentHashMap<>();
    private static Map<UUID, Long> boundaryGrace = new ConcurrentHashMap<>();

    private static Map<UUID, Integer> currentKillstreaks = new ConcurrentHashMap<>();
    private static Map<UUID, Integer> respawnTimers = new ConcurrentHashMap<>();
    private static Map<UUID, BlockPos> deathPositions = new ConcurrentHashMap<>();

    // --- CLIENT STATE ---
    private static int clientKills = 0;
    private static int clientMatchTime = 0;
    private static int clientJoinTimer = 0;
    private static boolean clientIsInArena = false;
    private static final java.util.Map<UUID, Integer> airTimeTicks = new java.util.HashMap<>();
    private static String clientArenaName = "";
    private static String clientMode = "";
    private static String clientTeam = "";
    private static int clientKillLimit = 0;
    private static List<ArenaPlayerEntry> clientArenaPlayers = new ArrayList<>();
    private static BlockPos clientPos1 = BlockPos.f_121853_;
    private static BlockPos clientPos2 = BlockPos.f_121853_;

    // Village Defense Data (Client Side)
    private static int clientVDWave = 0;
    private static int clientVDVillagers = 0;

    private static List<GameData.Waypoint> clientWaypoints = new ArrayList<>();

    // --- MATCH SETTING VOTES ---
    private static Map<String, Map<UUID, Boolean>> blockDamageVotes = new HashMap<>();
    private static Map<String, Map<UUID, Boolean>> fireVotes = new HashMap<>();
    private static Map<String, Map<UUID, Integer>> killLimitVotes = new HashMap<>();
    private static Map<String, Map<UUID, Integer>> matchTimeVotes = new HashMap<>();
    private static Map<String, Map<UUID, Integer>> healthVotes = new HashMap<>();
    private static Map<String, Map<UUID, Integer>> gravityVotes = new HashMap<>();
    private static Map<UUID, Integer> matchDeaths = new HashMap<>();
    private static Map<UUID, Integer> matchAssists = new HashMap<>();
    private static Map<UUID, Map<UUID, Long>> damageTrackers = new HashMap<>();
    private static Map<UUID, Map<UUID, Integer>> killedByCounts = new HashMap<>();
    private static Map<String, Map<UUID, Integer>> speedVotes = new HashMap<>();
    private static Map<String, Map<UUID, Boolean>> fallDamageVotes = new HashMap<>();
    private static Map<String, Map<UUID, Boolean>> glowingVotes = new HashMap<>();
    private static Map<String, Map<UUID, Integer>> difficultyVotes = new HashMap<>();
    private static Map<String, MatchSettings> activeMatchSettings = new HashMap<>();
    private static Map<String, Map<UUID, Boolean>> vdPowerupsVotes = new HashMap<>();
    private static Map<String, Map<UUID, Boolean>> vdGoodPowerupsVotes = new HashMap<>();
    private static Map<String, Map<UUID, Boolean>> vdBadPowerupsVotes = new HashMap<>();
    private static Map<String, Map<String, Map<UUID, Boolean>>> vdSpecificPowerupVotes = new HashMap<>();

    /**
     * Keyed by arena name, then by player UUID.
     */
    private static final Map<String, Map<UUID, SavedPlayerRoundData>> arenaSavedRoundStats = new ConcurrentHashMap<>();
    private static final Map<UUID, String> activeMatchArenaAtDisconnect = new ConcurrentHashMap<>();

    // Item and entity ids removed from the arena during cleanup
    private static final Set<String> CLEANUP_ITEM_IDS = new HashSet<>(Arrays.asList("superbwarfare:c4_bomb",
            "superbwarfare:medkit", "superbwarfare:med_kit", "superbwarfare:drone"));
    private static final Set<String> CLEANUP_ENTITY_IDS = new HashSet<>(Arrays.asList("superbwarfare:c4_bomb",
            "superbwarfare:medkit", "superbwarfare:med_kit", "superbwarfare:drone"));
    private static final Map<UUID, Long> spawnProtection = new ConcurrentHashMap<>();
    private static final Map<String, AABB> cachedMapZones = new HashMap<>();

    public static void setClientKills(int kills) {
        clientKills = kills;
    }

    public static int getClientKills() {
        return clientKills;
    }

    /**
     * An unknown player starts from 0. A negative amount lowers the score.
     */
    public static void addScore(UUID playerUuid, int amount) {
        scores.put(playerUuid, scores.getOrDefault(playerUuid, 0) + amount);
    }

    public static void setClientMatchTime(int time) {
        clientMatchTime = time;
    }

    public static int getClientMatchTime() {
        return clientMatchTime;
    }

    public static void setClientJoinTimer(int time) {
        clientJoinTimer = time;
    }

    public static int getClientJoinTimer() {
        return clientJoinTimer;
    }

    public static void setClientArenaStatus(boolean isIn, String arena, String mode, String team, BlockPos p1,
            BlockPos p2, String soundtrack, List<GameData.Waypoint> waypoints) {
        // The arena name is assigned before anything else reads it. Later player-list, kill-limit
        // and wave updates are matched against this new name.
        clientIsInArena = isIn;
        clientArenaName = arena;
        clientMode = mode;
        clientTeam = team;
        clientPos1 = p1;
        clientPos2 = p2;
        // A null waypoint list is replaced with an empty one, so getClientWaypoints never returns
        // null.
        clientWaypoints = waypoints != null ? waypoints : new ArrayList<>();

        // Reset HUD data on the client if leaving the arena entirely
        if (!isIn) {
            clientArenaPlayers.clear();
            clientMatchTime = 0;
            clientJoinTimer = 0;
            clientVDWave = 0;
            clientVDVillagers = 0;
            // CodOverlay is touched only on the client distribution, so a dedicated server never
            // reaches it from here.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                CodOverlay.resetCache();
            }
        }

        // Handle Soundtrack
        if (isIn && soundtrack != null && !soundtrack.isEmpty()) {
            SoundtrackHandler.play(soundtrack);
        } else {
            SoundtrackHandler.stop();
        }

        // Sync ping wheel channel (client only)
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // The ping wheel channel is resynced on every status update, whether entering, leaving
            // or changing team.
            PingWheelIntegration.syncChannel(isIn, arena, mode, team);
        }
    }

    public static BlockPos getClientPos1() {
        return clientPos1;
    }

    public static BlockPos getClientPos2() {
        return clientPos2;
    }

    public static List<GameData.Waypoint> getClientWaypoints() {
        return clientWaypoints;
    }

    public static boolean isClientInArena() {
        return clientIsInArena;
    }

    @OnlyIn(Dist.CLIENT)
    public static boolean isSameTeam(Player targetPlayer) {
        // Return values: true outside arenas and in Village Defense. False in free-for-all modes,
        // for an unknown or null mode, and whenever a team cannot be resolved.
        if (!clientIsInArena)
            return true; // Outside arenas: friendly
        String mode = clientMode;
        if (mode == null)
            return false;

        // Free-for-all modes have no friendlies
        if ("DEATHMATCH".equals(mode) || "DM".equals(mode) || "GUNGAME".equals(mode) || "ARMS_RACE".equals(mode)) {
            return false;
        }

        // Village Defense: everyone is on the same team
        if ("VILLAGE_DEFENSE".equals(mode)) {
            return true;
        }

        // Team-based: Check actual team on scoreboard
        if ("TDM".equals(mode) || "KC".equals(mode)) {
            // This branch runs only on the client. It reads both players' teams from the local
            // world's scoreboard, which is null before a world is loaded.
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null || mc.f_91074_ == null)
                return false;

            Scoreboard sb = mc.f_91073_.m_6188_();
            PlayerTeam myTeam = sb.m_83500_(mc.f_91074_.m_6302_());
            PlayerTeam targetTeam = sb.m_83500_(targetPlayer.m_6302_());

            if (myTeam == null || targetTeam == null)
                return false;

            // Check if they are both in arena teams
            if (!myTeam.m_5758_().startsWith("cz_") || !targetTeam.m_5758_().startsWith("cz_"))
                return false;

            return myTeam.m_5758_().equals(targetTeam.m_5758_());
        }

        return false;
    }

    public static String getClientArenaName() {
        return clientArenaName;
    }

    public static String getClientMode() {
        return clientMode;
    }

    public static String getClientTeam() {
        return clientTeam;
    }

    public static int getClientKillLimit() {
        return clientKillLimit;
    }

    public static int getClientVDWave() {
        return clientVDWave;
    }

    public static int getClientVDVillagers() {
        return clientVDVillagers;
    }

    public static List<ArenaPlayerEntry> getClientArenaPlayers() {
        return clientArenaPlayers;
    }

    public static void setClientArenaPlayers(String arenaName, List<ArenaPlayerEntry> players) {
        // Lists for any arena other than the one currently shown are dropped. The list is copied,
        // so later changes to the caller's list do not reach the HUD.
        if (arenaName != null && arenaName.equals(clientArenaName)) {
            clientArenaPlayers = new ArrayList<>(players);
        }
    }

    public static void setClientKillLimit(String arenaName, int killLimit) {
        // A kill limit sent for another arena is ignored.
        if (arenaName != null && arenaName.equals(clientArenaName)) {
            clientKillLimit = killLimit;
        }
    }

    public static void setClientVDStatus(String arenaName, int wave, int villagerCount) {
        // Wave and villager counts for another arena are ignored.
        if (arenaName != null && arenaName.equals(clientArenaName)) {
            clientVDWave = wave;
            clientVDVillagers = villagerCount;
        }
    }

    // --- CLIENT-SIDE NEW ENEMY STATE ---
    private static String lastNewEnemyTypeId = "";
    private static String lastNewEnemyName = "";
    private static float lastNewEnemyHealth = 0;
    private static float lastNewEnemyDamage = 0;
    private static float lastNewEnemyArmor = 0;
    private static float lastNewEnemySpeed = 0;
    private static long lastNewEnemyTime = 0; // System.currentTimeMillis() of receipt

    public static void handleNewEnemyPacket(String entityTypeId, String name, float health, float damage, float armor,
            float speed) {
        // Each packet overwrites the previous one, so only the latest new enemy is kept.
        lastNewEnemyTypeId = entityTypeId;
        lastNewEnemyName = name;
        lastNewEnemyHealth = health;
        lastNewEnemyDamage = damage;
        lastNewEnemyArmor = armor;
        lastNewEnemySpeed = speed;
        // The receipt time is wall-clock milliseconds. Readers can compare it with
        // System.currentTimeMillis() to work out how old the entry is.
        lastNewEnemyTime = System.currentTimeMillis();
    }

    public static String getLastNewEnemyTypeId() {
        return lastNewEnemyTypeId;
    }

    public static String getLastNewEnemyName() {
        return lastNewEnemyName;
    }

    public static float getLastNewEnemyHealth() {
        return lastNewEnemyHealth;
    }

    public static float getLastNewEnemyDamage() {
        return lastNewEnemyDamage;
    }

    public static float getLastNewEnemyArmor() {
        return lastNewEnemyArmor;
    }

    public static float getLastNewEnemySpeed() {
        return lastNewEnemySpeed;
    }

    public static long getLastNewEnemyTime() {
        return lastNewEnemyTime;
    }

    public static GameData getData() {
        return CombatZoneMod.data;
    }

    public static boolean isPlayerInArena(UUID uuid) {
        // Arena membership is decided by currentArena, not by the per-arena lists in arenaPlayers.
        return currentArena.containsKey(uuid);
    }

    public static List<UUID> getArenaPlayers(String arenaName) {
        // For an unknown arena, the result is an immutable empty list, so adding to it throws
        // UnsupportedOperationException.
        return arenaPlayers.getOrDefault(arenaName, Collections.emptyList());
    }

    private static final Map<String, Long> lastTabUpdateMs = new HashMap<>();

    public static void updateArenaPlayerList(String arenaName) {
        if (arenaName == null)
            return;
        long now = System.currentTimeMillis();
        long last = lastTabUpdateMs.getOrDefault(arenaName, 0L);
        // The first call for an arena always passes because the missing timestamp defaults to 0.
        // After that, updates are spaced at least 500 ms apart. For example, an update at 10 000
        // ms causes a call at 10 400 to be dropped and one at 10 500 to go through.
        if (now - last < 500)
            return; // Max 2 updates / second per arena
        lastTabUpdateMs.put(arenaName, now);
        List<UUID> players = getArenaPlayers(arenaName);
        broadcastArenaPlayerList(arenaName, players);
    }

    /** Forces an immediate TAB scoreboard update, bypassing the throttle. */
    public static void forceUpdateArenaPlayerList(String arenaName) {
        if (arenaName == null)
            return;
        // Recording the time here means an ordinary update within the next 500 ms is still
        // throttled after a forced one.
        lastTabUpdateMs.put(arenaName, System.currentTimeMillis());
        List<UUID> players = getArenaPlayers(arenaName);
        broadcastArenaPlayerList(arenaName, players);
    }

    public static ServerLevel getArenaLevel(String arenaName) {
        List<UUID> players = arenaPlayers.get(arenaName);
        if (players == null || players.isEmpty())
            return null;
        // The level comes from whichever player is listed first. It is null when the arena has no
        // players or when that first player is not found on the server.
        ServerPlayer p = ServerLifecycleHooks.getCurrentServer()
                .m_6846_().m_11259_(players.get(0));
        return (p != null && p.m_9236_() instanceof ServerLevel)
                ? (ServerLevel) p.m_9236_()
                : null;
    }

    public static String getCurrentStatus() {
        if (!clientIsInArena)
            return "LOBBY";
        if (clientJoinTimer > 0)
            return "STARTING";
        // The join timer is checked before the match time, so a running countdown reads as
        // STARTING. Being inside an arena with no match time left reads as LOBBY, not MATCH.
        return (clientMatchTime <= 0) ? "LOBBY" : "MATCH";
    }
}
