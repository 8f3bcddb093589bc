/*
 * Runs arena matches on the server and keeps the matching HUD state on the client, all through
 * static fields shared by every caller. A player enters through joinArena, which fills
 * arenaPlayers and currentArena. Once enough non-spectators wait, arenaTimers counts down in
 * onServerTick, and startMatch turns the lobby votes into a MatchSettings, puts the arena into
 * matchTimers and starts the intro countdown; onIntroFinished then hands out kits or weapons.
 * Kills flow from onDeath into handlePlayerKill, which updates scores and may call stopArena;
 * stopArena sends summaries, then stopArenaCleanup resets players and queues the map reset. The
 * presence of an arena key in matchTimers is the test for a running match used throughout, and the
 * event handlers combine it with currentArena to protect maps and players.
 */
package com.zenvavex.combatzone.game;

import com.zenvavex.combatzone.CombatZoneMod;
import com.zenvavex.combatzone.client.CodOverlay;
import com.zenvavex.combatzone.client.PingWheelIntegration;
import com.zenvavex.combatzone.client.SoundtrackHandler;
import com.zenvavex.combatzone.network.ArenaListPacket;
import com.zenvavex.combatzone.network.ArenaPlayerListPacket;
import com.zenvavex.combatzone.network.ArenaStatePacket;
import com.zenvavex.combatzone.network.ArmsRacePoolPacket;
import com.zenvavex.combatzone.network.JoinTimerSyncPacket;
import com.zenvavex.combatzone.network.KillFeedPacket;
import com.zenvavex.combatzone.network.KillNotificationPacket;
import com.zenvavex.combatzone.network.KillSyncPacket;
import com.zenvavex.combatzone.network.KillcamPacket;
import com.zenvavex.combatzone.network.KillstreakNotificationPacket;
import com.zenvavex.combatzone.network.MatchEndPacket;
import com.zenvavex.combatzone.network.MatchIntroPacket;
import com.zenvavex.combatzone.network.MatchTimerSyncPacket;
import com.zenvavex.combatzone.network.OpenAdminKitMenuPacket;
import com.zenvavex.combatzone.network.OpenGlobalKitMenuPacket;
import com.zenvavex.combatzone.network.OpenKitMenuPacket;
import com.zenvavex.combatzone.network.OpenTeamMenuPacket;
import com.zenvavex.combatzone.network.OpenVoteMenuPacket;
import com.zenvavex.combatzone.network.PacketHandler;
import com.zenvavex.combatzone.party.Party;
import com.zenvavex.combatzone.party.PartyManager;
import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.GlassBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.StainedGlassBlock;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The event handlers here are instance methods marked with SubscribeEvent, so they run only for an
 * instance registered on the Forge event bus. Every other member is static and shared by the whole
 * server or, for the client fields, by the client.
 */
public class GameManager {
    /**
     * This copy is taken when the class initializes. /combatzone reload sets it together with
     * CombatZoneMod.data, which getData reads, so both name the same object.
     */
    public static GameData data = CombatZoneMod.data;
    /**
     * One Random serves every random choice in the class: vote tie-breaks, arms race pool picks,
     * quick-join arena choice, team swaps, spawn order, and gun game armour, item and weapon
     * draws.
     */
    private static final Random random = new Random();
    /**
     * Maps an arena name to the UUIDs of everyone listed in it, spectators included. joinArena
     * creates each list as a CopyOnWriteArrayList, so loops over it keep working while players are
     * removed. getArenaLevel takes the level from the first entry, and stopArenaCleanup drops the
     * whole entry.
     */
    private static Map<String, List<UUID>> arenaPlayers = new ConcurrentHashMap<>();

    /**
     * One row of the client's arena player list, filled from the player list packet data. isDead
     * marks a player the server counted as dead during the match, with a respawn pending or a
     * Village Defense death.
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

    /**
     * Settings for one running match. startMatch builds them from the lobby votes and stores them
     * in activeMatchSettings until stopArenaCleanup removes them. The block, fire and fall
     * handlers read blockDamage, allowFireExtinguish and noFallDamage from here, and
     * applyMatchSettings reads health, speed, gravity and glowing.
     */
    public static class MatchSettings {
        public boolean blockDamage = false;
        public boolean allowFireExtinguish = false;
        /**
         * Goal of the match: kills in free-for-all modes, the team total in TDM and KC, the last
         * wave in Village Defense and the pool size in arms race. startMatch always overwrites the
         * -1 default.
         */
        public int killLimit = -1;
        public int matchTimeSeconds = 0;

        /**
         * Takes the values 0, 1 or 2. applyMatchSettings maps 0 to 1.0 max health, 2 to 40.0 and
         * anything else to 20.0.
         */
        public int healthMode = 1;
        public boolean lowGravity = false;
        /**
         * At 0 the speed effect is removed. A value n above 0 gives the effect with amplifier n -
         * 1, so 2 means amplifier 1.
         */
        public int speedMode = 0;
        public boolean noFallDamage = false;
        public boolean glowing = false;

        /**
         * Used by Village Defense only. The values 0 to 4 are shown as easy, normal, hard,
         * hardcore and expert, and the intro clamps the value into that range.
         */
        public int difficulty = 1;
        public boolean vdPowerupsEnabled = false;
        public boolean vdGoodPowerupsEnabled = false;
        public boolean vdBadPowerupsEnabled = false;
        /**
         * Names of the Village Defense power-ups turned off for this match. startMatch fills it
         * from the group and per-item votes and prints it to the arena when it is not empty.
         */
        public Set<String> vdDisabledPowerups = new HashSet<>();
    }

    // Per-player state kept so a player can rejoin a running round
    public static class SavedPlayerRoundData {
        /**
         * removePlayerFromArenaInternal copies these values from the live maps when a player
         * leaves a running match. joinArena writes score, deaths, assists, levels, team and kit
         * back if the player returns to the same arena before it ends.
         */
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
     * Lobby countdown in seconds per arena, lowered by one every 20 ticks. joinArena starts it at
     * 50 when the minimum is reached, forceStartMatch sets it to 1, and reaching 0 calls
     * startMatch.
     */
    private static Map<String, Integer> arenaTimers = new ConcurrentHashMap<>();
    /**
     * Intro countdown in ticks, lowered every tick. While an arena has an entry, respawns give 35
     * s of spawn protection instead of opening kit menus; reaching 0 calls onIntroFinished.
     */
    private static Map<String, Integer> arenaIntroTimers = new ConcurrentHashMap<>();
    /**
     * Seconds left per running arena. Having a key here is what marks a match as running. Negative
     * values and Village Defense arenas are never counted down.
     */
    private static Map<String, Integer> matchTimers = new ConcurrentHashMap<>();
    /**
     * Per-player score: kills in most modes, confirmed tags in KC, where kills add nothing. Team
     * totals are sums of these values over arenaPlayers.
     */
    private static Map<UUID, Integer> scores = new ConcurrentHashMap<>();
    /**
     * Gun game level per player, raised by one per kill. It is also the score shown for gun game
     * in the player list.
     */
    private static Map<UUID, Integer> gunGameLevels = new ConcurrentHashMap<>();
    /**
     * The remaining shuffled weapon NBT strings per player for gun game. drawNextGunGameWeapon
     * removes one per draw and refills the bag when it is empty.
     */
    private static Map<UUID, List<String>> playerGunGameBags = new ConcurrentHashMap<>();
    /**
     * Identifier of the last gun game weapon handed out per player. It is used so that a refilled
     * bag does not start with that same weapon.
     */
    private static Map<UUID, String> playerLastGunGameWeapons = new ConcurrentHashMap<>();
    /**
     * Zero-based arms race level per player, which is the index of the weapon in the active pool.
     * A kill adds one, and a respawn through performSafeRespawn takes one away, down to 0.
     */
    private static Map<UUID, Integer> armsRaceLevels = new ConcurrentHashMap<>();
    /**
     * Pool index chosen per arena. getOrSelectArmsRacePoolIndex caches it until stopArenaCleanup
     * removes it, so the lobby preview, the match and the intro all use the same pool.
     */
    private static Map<String, Integer> armsRaceActivePoolIndex = new ConcurrentHashMap<>();
    private static Map<String, Integer> armsRaceLastPoolIndex = new ConcurrentHashMap<>();
    /**
     * Holds "RED" or "BLUE" per player in TDM and KC. Scoreboard teams named cz_ plus the arena's
     * letters and digits plus the team mirror it.
     */
    private static Map<UUID, String> teams = new ConcurrentHashMap<>();
    /**
     * Kit chosen per player: a global kit name in TDM, DM and KC, a map kit name in other modes.
     * giveLoadout reads it, and startMatch clears it for every player.
     */
    private static Map<UUID, String> playerKits = new ConcurrentHashMap<>();
    /**
     * Maps each player listed in an arena to that arena's name. Most handlers use the presence of
     * a key here as the test for being in an arena, so it has to be set and cleared together with
     * arenaPlayers.
     */
    private static Map<UUID, String> currentArena = new ConcurrentHashMap<>();
    /**
     * Time in milliseconds until which the boundary check skips a player. It is set to 2 s after
     * each spawn teleport and to 4 s after a boundary violation.
     */
    private static Map<UUID, Long> boundaryGrace = new ConcurrentHashMap<>();

    /**
     * Kills since the player's last death; onDeath removes the entry of any player who dies.
     */
    private static Map<UUID, Integer> currentKillstreaks = new ConcurrentHashMap<>();
    /**
     * Ticks left before a dead player respawns. onPlayerRespawn sets it to 100, and onServerTick
     * lowers it by 20 each second.
     */
    private static Map<UUID, Integer> respawnTimers = new ConcurrentHashMap<>();
    /**
     * Block position of each death during a running match. onPlayerRespawn uses it to place the
     * spectating player where they died, and isDeadPlayer also counts a stored position as dead.
     */
    private static Map<UUID, BlockPos> deathPositions = new ConcurrentHashMap<>();

    // --- CLIENT STATE ---
    private static int clientKills = 0;
    /**
     * Match seconds left as last synced to the client. 0 means no match, which getCurrentStatus
     * treats as lobby.
     */
    private static int clientMatchTime = 0;
    /**
     * Lobby countdown seconds on the client; a positive value makes getCurrentStatus report
     * STARTING.
     */
    private static int clientJoinTimer = 0;
    private static boolean clientIsInArena = false;
    /**
     * Server-side tick count for players in an arena. It grows by 20 once per second while the
     * three position checks on the player all fail, and is reset to 0 otherwise. It is a plain
     * HashMap, touched by the server tick and by the leave and cleanup paths.
     */
    private static final java.util.Map<UUID, Integer> airTimeTicks = new java.util.HashMap<>();
    private static String clientArenaName = "";
    /**
     * Mode string of the client's arena; isSameTeam branches on it.
     */
    private static String clientMode = "";
    private static String clientTeam = "";
    /**
     * Kill limit on the client, changed only by setClientKillLimit for the arena the client is in.
     */
    private static int clientKillLimit = 0;
    /**
     * Client player list for the current arena. Only setClientArenaPlayers for the same arena
     * replaces it, and it is cleared when the client leaves.
     */
    private static List<ArenaPlayerEntry> clientArenaPlayers = new ArrayList<>();
    /**
     * Map corners on the client; the zero position means no map is known.
     */
    private static BlockPos clientPos1 = BlockPos.f_121853_;
    private static BlockPos clientPos2 = BlockPos.f_121853_;

    // Village Defense Data (Client Side)
    private static int clientVDWave = 0;
    /**
     * Village Defense wave and villager count on the client, both reset to 0 on leaving.
     */
    private static int clientVDVillagers = 0;

    /**
     * Cinematic waypoints of the current map on the client; setClientArenaStatus replaces null
     * with an empty list.
     */
    private static List<GameData.Waypoint> clientWaypoints = new ArrayList<>();

    // --- MATCH SETTING VOTES ---
    private static Map<String, Map<UUID, Boolean>> blockDamageVotes = new HashMap<>();
    /**
     * Every vote map is keyed by arena and then by player, so a new vote from the same player
     * replaces the old one. They are plain HashMaps, changed by handleVote and read in startMatch
     * and the vote menu; clearArenaVotes drops an arena's entries from each of them.
     */
    private static Map<String, Map<UUID, Boolean>> fireVotes = new HashMap<>();
    /**
     * Kill-limit votes also hold the Village Defense MAX_WAVES votes, where a negative value means
     * endless waves.
     */
    private static Map<String, Map<UUID, Integer>> killLimitVotes = new HashMap<>();
    /**
     * Match time votes in seconds; startMatch uses the winning value directly as the matchTimers
     * value.
     */
    private static Map<String, Map<UUID, Integer>> matchTimeVotes = new HashMap<>();
    private static Map<String, Map<UUID, Integer>> healthVotes = new HashMap<>();
    private static Map<String, Map<UUID, Integer>> gravityVotes = new HashMap<>();
    /**
     * Deaths per player in the current match, counted in handlePlayerKill only for deaths credited
     * to a player.
     */
    private static Map<UUID, Integer> matchDeaths = new HashMap<>();
    /**
     * Assists per player, given in handlePlayerKill to recent attackers other than the killer.
     */
    private static Map<UUID, Integer> matchAssists = new HashMap<>();
    /**
     * Maps a victim to each attacker and the last time in milliseconds that attacker hurt them,
     * written in onLivingHurt. Entries younger than 10000 ms give assists and let onDeath credit
     * an environmental death to the last attacker. A victim's entry is dropped only when they
     * leave or the arena is cleaned.
     */
    private static Map<UUID, Map<UUID, Long>> damageTrackers = new HashMap<>();
    /**
     * Maps a victim to each killer and the number of times that killer killed them. At match end
     * it names the player who killed each victim most often.
     */
    private static Map<UUID, Map<UUID, Integer>> killedByCounts = new HashMap<>();
    private static Map<String, Map<UUID, Integer>> speedVotes = new HashMap<>();
    private static Map<String, Map<UUID, Boolean>> fallDamageVotes = new HashMap<>();
    private static Map<String, Map<UUID, Boolean>> glowingVotes = new HashMap<>();
    private static Map<String, Map<UUID, Integer>> difficultyVotes = new HashMap<>();
    /**
     * Settings of running arenas. A missing entry means the arena is in its lobby or idle, and
     * several handlers then treat it as protected.
     */
    private static Map<String, MatchSettings> activeMatchSettings = new HashMap<>();
    private static Map<String, Map<UUID, Boolean>> vdPowerupsVotes = new HashMap<>();
    private static Map<String, Map<UUID, Boolean>> vdGoodPowerupsVotes = new HashMap<>();
    private static Map<String, Map<UUID, Boolean>> vdBadPowerupsVotes = new HashMap<>();
    /**
     * Maps an arena to each power-up name, then to each player and their on/off vote. The power-up
     * names are the eleven used in handleVote.
     */
    private static Map<String, Map<String, Map<UUID, Boolean>>> vdSpecificPowerupVotes = new HashMap<>();

    /**
     * Maps an arena to each player and the snapshot taken when that player left the running match;
     * it is cleared with the arena in stopArenaCleanup.
     */
    private static final Map<String, Map<UUID, SavedPlayerRoundData>> arenaSavedRoundStats = new ConcurrentHashMap<>();
    /**
     * Maps a player to the arena whose running match they were in when they logged out.
     * onPlayerJoin removes the entry and rejoins them if that match still runs.
     */
    private static final Map<UUID, String> activeMatchArenaAtDisconnect = new ConcurrentHashMap<>();

    // Item and entity ids removed from the arena during cleanup
    private static final Set<String> CLEANUP_ITEM_IDS = new HashSet<>(Arrays.asList("superbwarfare:c4_bomb",
            "superbwarfare:medkit", "superbwarfare:med_kit", "superbwarfare:drone"));
    /**
     * Entity registry ids removed by cleanupArenaEntities, compared against the lowercased
     * registry key.
     */
    private static final Set<String> CLEANUP_ENTITY_IDS = new HashSet<>(Arrays.asList("superbwarfare:c4_bomb",
            "superbwarfare:medkit", "superbwarfare:med_kit", "superbwarfare:drone"));
    /**
     * Maps a player to the time in milliseconds until which onLivingHurt cancels all damage to
     * them. Picking a kit removes the entry early.
     */
    private static final Map<UUID, Long> spawnProtection = new ConcurrentHashMap<>();
    /**
     * Maps a map name to its block-inclusive bounding box, filled on demand by the projectile and
     * explosion handlers. When a map has no corners the mapping function returns null, so nothing
     * is stored and the map is checked again next time. renameMap moves the entry to the new name.
     */
    public static final Map<String, AABB> cachedMapZones = new HashMap<>();

    public static void setClientKills(int kills) {
        clientKills = kills;
    }

    public static int getClientKills() {
        return clientKills;
    }

    /**
     * Adds amount to the player's score, treating a missing entry as 0. It does not refresh the
     * scoreboard or the tab list.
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

    /**
     * Applies an arena state update on the client. Leaving (isIn false) clears the HUD player
     * list, the timers and the Village Defense numbers. The soundtrack plays only while inside
     * with a non-empty track and is stopped otherwise, so any update without a track also stops
     * the music.
     */
    public static void setClientArenaStatus(boolean isIn, String arena, String mode, String team, BlockPos p1,
            BlockPos p2, String soundtrack, List<GameData.Waypoint> waypoints) {
        clientIsInArena = isIn;
        clientArenaName = arena;
        clientMode = mode;
        clientTeam = team;
        clientPos1 = p1;
        clientPos2 = p2;
        clientWaypoints = waypoints != null ? waypoints : new ArrayList<>();

        // Reset HUD data on the client if leaving the arena entirely
        if (!isIn) {
            clientArenaPlayers.clear();
            clientMatchTime = 0;
            clientJoinTimer = 0;
            clientVDWave = 0;
            clientVDVillagers = 0;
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

    /**
     * Client-side friend test for targetPlayer. Outside arenas everyone counts as friendly,
     * free-for-all modes make everyone hostile, and Village Defense makes everyone friendly. In
     * TDM and KC both players need a scoreboard team whose name starts with cz_, and the names
     * must match: cz_Arena1_RED against cz_Arena1_RED is friendly, while a player with no team is
     * hostile. Any other mode returns false.
     */
    @OnlyIn(Dist.CLIENT)
    public static boolean isSameTeam(Player targetPlayer) {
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

    /**
     * Keeps only lists for the arena the client believes it is in, so a late packet for another
     * arena does not replace the HUD rows. The list is copied, so later changes to the argument do
     * not reach the HUD.
     */
    public static void setClientArenaPlayers(String arenaName, List<ArenaPlayerEntry> players) {
        if (arenaName != null && arenaName.equals(clientArenaName)) {
            clientArenaPlayers = new ArrayList<>(players);
        }
    }

    /**
     * Uses the same arena filter as setClientArenaPlayers, and setClientVDStatus below does the
     * same.
     */
    public static void setClientKillLimit(String arenaName, int killLimit) {
        if (arenaName != null && arenaName.equals(clientArenaName)) {
            clientKillLimit = killLimit;
        }
    }

    public static void setClientVDStatus(String arenaName, int wave, int villagerCount) {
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

    /**
     * Stores the latest new-enemy announcement on the client and stamps it with the local receipt
     * time in milliseconds, which getLastNewEnemyTime returns.
     */
    public static void handleNewEnemyPacket(String entityTypeId, String name, float health, float damage, float armor,
            float speed) {
        lastNewEnemyTypeId = entityTypeId;
        lastNewEnemyName = name;
        lastNewEnemyHealth = health;
        lastNewEnemyDamage = damage;
        lastNewEnemyArmor = armor;
        lastNewEnemySpeed = speed;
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

    /**
     * Reads CombatZoneMod.data at call time, so it follows a replaced data object even if the
     * static field above was not updated.
     */
    public static GameData getData() {
        return CombatZoneMod.data;
    }

    /**
     * True while currentArena lists the player, whether they fight, spectate or wait in a lobby.
     */
    public static boolean isPlayerInArena(UUID uuid) {
        return currentArena.containsKey(uuid);
    }

    /**
     * Returns the live list for the arena, or an immutable empty list when the arena has no entry,
     * so callers must not add to the result.
     */
    public static List<UUID> getArenaPlayers(String arenaName) {
        return arenaPlayers.getOrDefault(arenaName, Collections.emptyList());
    }

    // Last tab list update time per arena, used to throttle updates
    private static final Map<String, Long> lastTabUpdateMs = new HashMap<>();

    /**
     * Sends the arena player list at most once per 500 ms per arena. The timestamp map is shared
     * with broadcastTabUpdate, so a tab update also restarts this window. For example, after a
     * send at 1000 ms, a call at 1300 ms is dropped and one at 1500 ms goes through.
     */
    public static void updateArenaPlayerList(String arenaName) {
        if (arenaName == null)
            return;
        long now = System.currentTimeMillis();
        long last = lastTabUpdateMs.getOrDefault(arenaName, 0L);
        if (now - last < 500)
            return; // Max 2 updates / second per arena
        lastTabUpdateMs.put(arenaName, now);
        List<UUID> players = getArenaPlayers(arenaName);
        broadcastArenaPlayerList(arenaName, players);
    }

    /** Forces an immediate TAB scoreboard update, bypassing the throttle. */
    public static void forceUpdateArenaPlayerList(String arenaName) {
        // Stamping the time here still delays the next throttled update from
        // updateArenaPlayerList.
        if (arenaName == null)
            return;
        lastTabUpdateMs.put(arenaName, System.currentTimeMillis());
        List<UUID> players = getArenaPlayers(arenaName);
        broadcastArenaPlayerList(arenaName, players);
    }

    /**
     * Returns the level of the first listed player. It returns null when the arena has no list,
     * the list is empty or that first player is offline, even if later players are online.
     */
    public static ServerLevel getArenaLevel(String arenaName) {
        List<UUID> players = arenaPlayers.get(arenaName);
        if (players == null || players.isEmpty())
            return null;
        ServerPlayer p = ServerLifecycleHooks.getCurrentServer()
                .m_6846_().m_11259_(players.get(0));
        return (p != null && p.m_9236_() instanceof ServerLevel)
                ? (ServerLevel) p.m_9236_()
                : null;
    }

    /**
     * Reports the client status. It is LOBBY outside an arena and STARTING while the join timer is
     * positive; otherwise it is MATCH only when match time is positive. The join timer is checked
     * first, so two positive timers report STARTING.
     */
    public static String getCurrentStatus() {
        if (!clientIsInArena)
            return "LOBBY";
        if (clientJoinTimer > 0)
            return "STARTING";
        return (clientMatchTime <= 0) ? "LOBBY" : "MATCH";
    }

    /**
     * Records one lobby vote. Spectators are refused with a message. Votes for a running match, or
     * from a player outside any arena, are dropped silently. Each category keeps one vote per
     * player per arena, so voting again replaces the earlier choice. Unknown categories are
     * ignored by the switch.
     */
    public static void handleVote(ServerPlayer player, String category, int value) {
        if (player.m_5833_()) { player.m_213846_(Component.m_237115_("combat_zone.vote.spectators_cannot")); return; }
        String arena = currentArena.get(player.m_20148_());
        if (arena == null || matchTimers.containsKey(arena)) return;

        switch (category) {
            case "FIRE": fireVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), value == 1); player.m_213846_(Component.m_237110_("combat_zone.vote.msg.fire", Component.m_237115_(value == 1 ? "combat_zone.vote.val.yes" : "combat_zone.vote.val.no"))); break;
            case "LIMIT":
                killLimitVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), value);
                player.m_213846_(Component.m_237110_("combat_zone.vote.msg.kill_limit", value));
                break;
            case "TIME":
                matchTimeVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), value);
                // Time votes arrive in seconds and are shown in whole minutes, so 600 is shown as
                // 10 and 90 as 1.
                player.m_213846_(Component.m_237110_("combat_zone.vote.msg.match_time", value / 60));
                break;
            case "HEALTH": healthVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), value); player.m_213846_(Component.m_237110_("combat_zone.vote.msg.health", Component.m_237115_(value == 0 ? "combat_zone.vote.val.hp_hardcore" : value == 2 ? "combat_zone.vote.val.hp_juggernaut" : "combat_zone.vote.val.hp_normal"))); break;
            case "GRAVITY": gravityVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), value); player.m_213846_(Component.m_237110_("combat_zone.vote.msg.gravity", Component.m_237115_(value == 1 ? "combat_zone.vote.val.grav_low" : "combat_zone.vote.val.grav_normal"))); break;
            // MAX_WAVES shares the kill-limit vote map, because Village Defense uses killLimit as
            // its last wave.
            case "MAX_WAVES":
                killLimitVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), value);
                // A negative value is shown as infinite waves.
                Component valComp = value < 0 ? Component.m_237115_("combat_zone.vote.val.infinite") : Component.m_237113_(String.valueOf(value));
                player.m_213846_(Component.m_237110_("combat_zone.vote.msg.max_waves", valComp));
                break;
            case "SPEED":
                speedVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), value);
                Component spdComp = value == 0 ? Component.m_237115_("combat_zone.vote.val.speed_normal") : Component.m_237110_("combat_zone.vote.val.speed_n", value);
                player.m_213846_(Component.m_237110_("combat_zone.vote.msg.speed", spdComp));
                break;
            case "FALL_DAMAGE":
                fallDamageVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), value == 1);
                player.m_213846_(Component.m_237110_("combat_zone.vote.msg.fall_damage", Component.m_237115_(value == 1 ? "combat_zone.vote.val.on_red" : "combat_zone.vote.val.off_green")));
                break;
            case "GLOWING":
                glowingVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), value == 1);
                player.m_213846_(Component.m_237110_("combat_zone.vote.msg.glowing", Component.m_237115_(value == 1 ? "combat_zone.vote.val.on_green" : "combat_zone.vote.val.off_red")));
                break;
            case "DIFFICULTY":
                // Difficulty votes only count in Village Defense arenas
                GameData.ArenaData adDiff = data.arenas.get(arena);
                if (adDiff != null && "VILLAGE_DEFENSE".equals(adDiff.mode)) {
                    difficultyVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), value);
                    // Any value other than 0 to 3, negatives included, is shown as expert.
                    String diffKey = value == 0 ? "combat_zone.vote.val.diff_easy" : value == 1 ? "combat_zone.vote.val.diff_normal" : value == 2 ? "combat_zone.vote.val.diff_hard" : value == 3 ? "combat_zone.vote.val.diff_hardcore" : "combat_zone.vote.val.diff_expert";
                    player.m_213846_(Component.m_237110_("combat_zone.vote.msg.difficulty", Component.m_237115_(diffKey)));
                }
                break;
            
            // Switching power-ups on or off as a whole sets this player's good and bad group votes
            // and every per-item vote to the same value, which wipes their earlier item choices.
            case "VD_POWERUPS": 
                boolean pwrOn = (value == 1);
                vdPowerupsVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), pwrOn); 
                player.m_213846_(Component.m_237110_("combat_zone.vote.msg.vd_powerups", Component.m_237115_(pwrOn ? "combat_zone.vote.val.enabled" : "combat_zone.vote.val.disabled")));
                
                vdGoodPowerupsVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), pwrOn);
                vdBadPowerupsVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), pwrOn);

                for (String pName : new String[]{"NUKE", "DOUBLE_POINTS", "SPEED", "ONE_HIT", "BERSERKER", "POISON", "POINT_CLEAR", "ITEM_CLEAR", "BLACKOUT", "HORDE_CALL", "MOLASSES"}) {
                    vdSpecificPowerupVotes.computeIfAbsent(arena, k -> new HashMap<>()).computeIfAbsent(pName, k -> new HashMap<>()).put(player.m_20148_(), pwrOn);
                }
                break;
                
            // The group switches only touch the five good items (indices 0 to 4) or the six bad
            // ones (5 to 10) of the name list.
            case "VD_GOOD_POWERUPS": 
                boolean goodOn = (value == 1);
                vdGoodPowerupsVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), goodOn); 
                player.m_213846_(Component.m_237110_("combat_zone.vote.msg.vd_good_powerups", Component.m_237115_(goodOn ? "combat_zone.vote.val.enabled" : "combat_zone.vote.val.disabled")));
                
                for (String pName : new String[]{"NUKE", "DOUBLE_POINTS", "SPEED", "ONE_HIT", "BERSERKER"}) {
                    vdSpecificPowerupVotes.computeIfAbsent(arena, k -> new HashMap<>()).computeIfAbsent(pName, k -> new HashMap<>()).put(player.m_20148_(), goodOn);
                }
                break;
                
            case "VD_BAD_POWERUPS": 
                boolean badOn = (value == 1);
                vdBadPowerupsVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), badOn); 
                player.m_213846_(Component.m_237110_("combat_zone.vote.msg.vd_bad_powerups", Component.m_237115_(badOn ? "combat_zone.vote.val.enabled" : "combat_zone.vote.val.disabled")));
                
                for (String pName : new String[]{"POISON", "POINT_CLEAR", "ITEM_CLEAR", "BLACKOUT", "HORDE_CALL", "MOLASSES"}) {
                    vdSpecificPowerupVotes.computeIfAbsent(arena, k -> new HashMap<>()).computeIfAbsent(pName, k -> new HashMap<>()).put(player.m_20148_(), badOn);
                }
                break;
                
            case "VD_SPECIFIC_POWERUP": 
                // value encodes the powerup index in the tens and the on/off flag in the ones digit
                int index = value / 10;
                // For example, 51 gives index 5, POISON, switched on; 50 gives POISON switched
                // off; and 120 gives index 12, which the range check below ignores.
                boolean enabled = (value % 10) == 1;
                String[] names = {"NUKE", "DOUBLE_POINTS", "SPEED", "ONE_HIT", "BERSERKER", "POISON", "POINT_CLEAR", "ITEM_CLEAR", "BLACKOUT", "HORDE_CALL", "MOLASSES"};
                if (index >= 0 && index < names.length) {
                    String powerupName = names[index];
                    vdSpecificPowerupVotes.computeIfAbsent(arena, k -> new HashMap<>()).computeIfAbsent(powerupName, k -> new HashMap<>()).put(player.m_20148_(), enabled);
                    player.m_213846_(Component.m_237110_("combat_zone.vote.msg.vd_specific_powerup", Component.m_237115_("combat_zone.vd.powerup." + powerupName.toLowerCase()), Component.m_237115_(enabled ? "combat_zone.vote.val.enabled" : "combat_zone.vote.val.disabled")));
                    
                    // After an item vote the player's group vote is recomputed. It stays on while
                    // at least one item of that group is on for this player, so turning off the
                    // last good item also turns off the good group.
                    Map<String, Map<UUID, Boolean>> specMap = vdSpecificPowerupVotes.get(arena);
                    if (index < 5) { 
                        boolean anyGood = false;
                        for (int i = 0; i < 5; i++) {
                            if (specMap.containsKey(names[i]) && Boolean.TRUE.equals(specMap.get(names[i]).get(player.m_20148_()))) { anyGood = true; break; }
                        }
                        vdGoodPowerupsVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), anyGood);
                    } else { 
                        boolean anyBad = false;
                        for (int i = 5; i < 11; i++) {
                            if (specMap.containsKey(names[i]) && Boolean.TRUE.equals(specMap.get(names[i]).get(player.m_20148_()))) { anyBad = true; break; }
                        }
                        vdBadPowerupsVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), anyBad);
                    }
                }
                break;
        }
    }

    /**
     * Sets the lobby timer to 1, so the next once-per-second tick reaches 0 and starts the match.
     * Unknown arenas and arenas already running are ignored, and startMatch still checks the
     * player minimum.
     */
    public static void forceStartMatch(String arenaName) { if (data.arenas.containsKey(arenaName) && !matchTimers.containsKey(arenaName)) arenaTimers.put(arenaName, 1); }

    /**
     * Builds the sign text for an arena key or, failing that, a map name matched without case. The
     * checks go in order: unknown gives error, a reset lock gives resetting, any running arena on
     * the same map gives spectate, otherwise the player count over maxPlayers is shown.
     */
    public static Component getSignStatusComponent(String arenaName) {
        GameData.ArenaData targetAd = data.arenas.get(arenaName);
        if (targetAd == null) { for (GameData.ArenaData ad : data.arenas.values()) { if (ad.mapName.equalsIgnoreCase(arenaName)) { targetAd = ad; break; } } }
        if (targetAd == null) return Component.m_237115_("combat_zone.sign.status.error");
        if (MapResetManager.isLocked(targetAd.name)) return Component.m_237115_("combat_zone.sign.status.resetting");
        for (String activeArena : matchTimers.keySet()) { GameData.ArenaData otherAd = data.arenas.get(activeArena); if (otherAd != null && otherAd.mapName.equalsIgnoreCase(targetAd.mapName)) return Component.m_237115_("combat_zone.sign.status.spectate"); }
        int count = getArenaCount(targetAd.name); return Component.m_237113_("§8" + count + "/" + targetAd.maxPlayers);
    }
    public static String getSignStatus(String arenaName) { return getSignStatusComponent(arenaName).getString(); }

    /**
     * Counts online non-spectators across every arena with the same map and mode as this one, both
     * compared without case, so arenas sharing a map report one combined number. Offline players
     * are not counted.
     */
    private static int getArenaCount(String arenaName) { 
        GameData.ArenaData targetAd = data.arenas.get(arenaName); 
        if (targetAd == null) return 0; 
        int count = 0; 
        for (Map.Entry<String, List<UUID>> entry : arenaPlayers.entrySet()) { 
            GameData.ArenaData otherAd = data.arenas.get(entry.getKey()); 
            if (otherAd != null && otherAd.mapName.equalsIgnoreCase(targetAd.mapName) && otherAd.mode.equalsIgnoreCase(targetAd.mode)) { 
                for (UUID uuid : entry.getValue()) { 
                    ServerPlayer p = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(uuid); 
                    if (p != null && p.f_8941_.m_9290_() != GameType.SPECTATOR) count++; 
                } 
            } 
        } 
        return count; 
    }

    /**
     * Sends the full arena list to one player. It builds the same entries as broadcastArenaList
     * but passes true as the packet's last argument, where the broadcast passes false.
     */
    public static void sendArenaList(ServerPlayer player) {
        List<ArenaListPacket.ArenaInfo> infos = new ArrayList<>();
        for (Map.Entry<String, GameData.ArenaData> entry : data.arenas.entrySet()) {
            String id = entry.getKey(); GameData.ArenaData ad = entry.getValue(); boolean isRunning = matchTimers.containsKey(id); boolean isLocked = MapResetManager.isLocked(id); int progress = MapResetManager.getProgress(id); int count = getArenaCount(id); GameData.MapConfig mc = data.maps.get(ad.mapName);
            String thumb = mc != null ? mc.thumbnail : "";
            infos.add(new ArenaListPacket.ArenaInfo(id, ad.mapName, ad.mode, count, ad.maxPlayers, isRunning, thumb, isLocked, progress));
        }
        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new ArenaListPacket(infos, data.revealMapNames, true));
    }

    public static void joinArena(ServerPlayer player, String arenaName) {
        joinArena(player, arenaName, false);
    }

    /**
     * Adds a player to an arena's lobby, or to its running match as a rejoiner or a spectator. The
     * checks run in order: party leadership, arena existence, map use by another arena, the reset
     * lock, and then, under the list's lock, party room, capacity and the lock again. A leader's
     * eligible members follow through recursive calls with isPartyCascade true, which skip the
     * leader check and the final team rebalance.
     */
    public static void joinArena(ServerPlayer player, String arenaName, boolean isPartyCascade) {
        Party party = PartyManager.getPlayerParty(player.m_20148_());
        // A party member who is not the leader cannot join alone; the leader's join brings them
        // in.
        if (!isPartyCascade && party != null && !party.isLeader(player.m_20148_())) {
            player.m_213846_(Component.m_237115_("combat_zone.join.only_party_leader"));
            return;
        }

        if (!data.arenas.containsKey(arenaName)) {
            player.m_213846_(Component.m_237110_("combat_zone.arena_not_found", arenaName));
            return;
        }
        // ad cannot be null here, because the key was just checked. A map that another arena is
        // running on, or has players listed for, cannot be joined through this arena.
        GameData.ArenaData ad = data.arenas.get(arenaName);

        // Check if map is in use by another arena
        if (ad != null && isMapInUse(ad.mapName, arenaName)) {
            player.m_213846_(Component.m_237110_("combat_zone.join.map_in_use", ad.mapName));
            return;
        }

        if (MapResetManager.isLocked(arenaName)) {
            player.m_213846_(Component.m_237115_("combat_zone.join.arena_resetting"));
            return;
        }
        GameData.MapConfig mc = data.maps.get(ad.mapName);
        List<UUID> players = arenaPlayers.computeIfAbsent(arenaName, k -> new CopyOnWriteArrayList<>());

        // Holding the list's monitor makes joins to the same arena run one at a time. The
        // recursive party joins re-enter the same monitor, which Java allows for the thread that
        // already holds it.
        synchronized (players) {
            // Count only non-spectators
            int activePlayers = 0;
            for (UUID id : players) {
                ServerPlayer sp = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(id);
                if (sp != null && sp.f_8941_.m_9290_() != GameType.SPECTATOR) {
                    activePlayers++;
                }
            }

            // Party size check
            List<ServerPlayer> membersToJoin = new ArrayList<>();

            if (!isPartyCascade && party != null && party.isLeader(player.m_20148_())) {
                for (UUID mid : party.getMemberUuids()) {
                    if (!mid.equals(player.m_20148_())) {
                        ServerPlayer mp = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(mid);
                        if (mp != null && getPlayerArena(mp.m_20148_()) == null) {
                            membersToJoin.add(mp);
                        }
                    }
                }
                // partyTotal counts the leader plus online members who are in no arena yet. The
                // room check below rejects when they would not fit: with maxPlayers 8 and 5
                // active, a party of 3 passes (5 + 3 - 1 = 7) while a party of 4 fails (8 is not
                // below 8).
                int partyTotal = 1 + membersToJoin.size(); // leader + members

                // Check if there's likely enough room for the whole party
                if (activePlayers + partyTotal - 1 >= ad.maxPlayers) {
                    player.m_213846_(Component.m_237110_("combat_zone.join.party_not_enough_slots", partyTotal,
                            ad.maxPlayers - activePlayers));
                    return;
                }
            }

            if (activePlayers >= ad.maxPlayers) {
                player.m_213846_(Component.m_237115_("combat_zone.arena_full"));
                return;
            }

            if (MapResetManager.isLocked(arenaName)) {
                player.m_213846_(Component.m_237110_("combat_zone.join.arena_resetting_progress",
                        MapResetManager.getProgress(arenaName)));
                return;
            }

            // Clean inventory on join
            player.m_150109_().m_6211_();
            // Removes the player from any arena they were in, without teleporting them. If that
            // arena was running, the snapshot for a later rejoin is saved first. This call also
            // resets game mode, inventory, attributes and health.
            removePlayerFromArenaInternal(player, false);
            // A player already in the list is not added twice, and none of the setup inside this
            // block then runs.
            if (!players.contains(player.m_20148_())) {
                players.add(player.m_20148_());
                currentArena.put(player.m_20148_(), arenaName);

                // In TDM and KC the team is taken from a party member who already has one.
                // Otherwise the joiner goes to the smaller team, with ties going to RED: against 2
                // RED and 1 BLUE the joiner gets BLUE.
                if (ad.mode.equals("TDM") || ad.mode.equals("KC")) {
                    int red = 0, blue = 0;
                    for (UUID idx : players) {
                        if (!idx.equals(player.m_20148_())) {
                            String t = teams.get(idx);
                            if ("RED".equals(t))
                                red++;
                            else if ("BLUE".equals(t))
                                blue++;
                        }
                    }
                    String assignedTeam = null;
                    if (party != null) {
                        for (UUID mid : party.getMemberUuids()) {
                            if (teams.containsKey(mid)) {
                                assignedTeam = teams.get(mid);
                                break;
                            }
                        }
                    }
                    if (assignedTeam == null) {
                        assignedTeam = (red <= blue) ? "RED" : "BLUE";
                    }
                    teams.put(player.m_20148_(), assignedTeam);
                    player.m_213846_(Component.m_237110_("combat_zone.join.auto_assigned_team",
                            Component.m_237115_(assignedTeam.equals("RED") ? "combat_zone.team.red_colored"
                                    : "combat_zone.team.blue_colored")));

                    // Update Scoreboard Team
                    Scoreboard sb = player.m_20194_().m_129896_();
                    // Only the letters and digits of the arena name are kept, so Arena_1 becomes
                    // the team cz_Arena1_RED.
                    String sanitizedArena = arenaName.replaceAll("[^a-zA-Z0-9]", "");
                    String t = "cz_" + sanitizedArena + "_" + assignedTeam;
                    PlayerTeam pt = sb.m_83489_(t);
                    if (pt == null) {
                        pt = sb.m_83492_(t);
                        pt.m_83346_(Team.Visibility.HIDE_FOR_OTHER_TEAMS);
                        pt.m_83351_(assignedTeam.equals("RED") ? ChatFormatting.RED
                                : ChatFormatting.BLUE);
                    }
                    sb.m_6546_(player.m_6302_(), pt);
                }

                // Check for rejoin
                if (matchTimers.containsKey(arenaName)) {
                    // A player joining a running match who has a saved snapshot comes back with
                    // score, deaths, assists, levels, team and kit restored. Without a snapshot
                    // the player only spectates from the map's first spawn.
                    SavedPlayerRoundData saved = null;
                    Map<UUID, SavedPlayerRoundData> sMap = arenaSavedRoundStats.get(arenaName);
                    if (sMap != null)
                        saved = sMap.get(player.m_20148_());

                    if (saved != null) {
                        scores.put(player.m_20148_(), saved.score);
                        matchDeaths.put(player.m_20148_(), saved.deaths);
                        matchAssists.put(player.m_20148_(), saved.assists);
                        gunGameLevels.put(player.m_20148_(), saved.gunGameLevel);
                        armsRaceLevels.put(player.m_20148_(), saved.armsRaceLevel);
                        if (saved.team != null)
                            teams.put(player.m_20148_(), saved.team);

                        // Re-apply Scoreboard Tag
                        if (saved.team != null) {
                            Scoreboard sb = player.m_20194_().m_129896_();
                            String t = "cz_" + arenaName.replaceAll("[^a-zA-Z0-9]", "") + "_" + saved.team;
                            PlayerTeam pt = sb.m_83489_(t);
                            if (pt != null)
                                sb.m_6546_(player.m_6302_(), pt);
                        }

                        // Re-apply Kit
                        if (saved.kit != null)
                            playerKits.put(player.m_20148_(), saved.kit);

                        // Survival is set before respawnPlayer, so the respawn treats the player
                        // as a fighter and hands out the mode's equipment.
                        player.m_143403_(GameType.SURVIVAL);
                        respawnPlayer(player, arenaName);

                        // Sync total kills to the client HUD
                        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                                new KillSyncPacket(saved.score));

                        // Re-render tablists for everyone including the rejoining player
                        broadcastTabUpdate(arenaName, true);
                        forceUpdateArenaPlayerList(arenaName);

                        player.m_213846_(Component.m_237115_("combat_zone.join.rejoined"));
                        broadcast(arenaName, Component.m_237110_("combat_zone.join.reconnected", player.m_7755_().getString()));
                    } else {
                        player.m_143403_(GameType.SPECTATOR);
                        GameData.MapConfig currentMc = data.maps.get(ad.mapName);
                        if (currentMc != null && !currentMc.spawns.isEmpty()) {
                            BlockPos p1 = currentMc.spawns.get(0);
                            player.m_6021_(p1.m_123341_() + 0.5, p1.m_123342_(), p1.m_123343_() + 0.5);
                        }
                        player.m_213846_(Component.m_237115_("combat_zone.join.spectator_in_progress"));
                    }
                } else {
                    // Lobby players are put in adventure mode and placed at the arena lobby, else
                    // the map lobby, else the global lobby. The zero position counts as unset.
                    player.m_143403_(GameType.ADVENTURE);
                    if (ad.lobby != null && !ad.lobby.equals(BlockPos.f_121853_)) {
                        player.m_6021_(ad.lobby.m_123341_() + 0.5, ad.lobby.m_123342_(),
                                ad.lobby.m_123343_() + 0.5);
                    } else if (mc != null && mc.lobby != null && !mc.lobby.equals(BlockPos.f_121853_)) {
                        player.m_6021_(mc.lobby.m_123341_() + 0.5, mc.lobby.m_123342_(),
                                mc.lobby.m_123343_() + 0.5);
                    } else if (data.globalLobby != null) {
                        player.m_6021_(data.globalLobby.m_123341_() + 0.5, data.globalLobby.m_123342_(),
                                data.globalLobby.m_123343_() + 0.5);
                    }
                }

                if (!matchTimers.containsKey(arenaName)) {
                    // activePlayers was counted before the joiner was added, so the + 1 includes
                    // them.
                    broadcast(arenaName,
                            Component.m_237110_("combat_zone.joined", player.m_7755_().getString(), activePlayers + 1,
                                    ad.maxPlayers));
                }
                GameData.MapConfig currentMc = data.maps.get(ad.mapName);
                BlockPos p1 = currentMc != null ? currentMc.pos1 : BlockPos.f_121853_;
                BlockPos p2 = currentMc != null ? currentMc.pos2 : BlockPos.f_121853_;
                String soundtrack = currentMc != null ? currentMc.soundtrack : "";
                List<GameData.Waypoint> waypoints = currentMc != null ? currentMc.cinematicWaypoints : new ArrayList<>();

                // The state packet gives the client its arena, mode, team and map box. An empty
                // team string is sent in modes without teams.
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                        new ArenaStatePacket(true, arenaName, ad.mode, teams.getOrDefault(player.m_20148_(), ""), p1,
                                p2, soundtrack, waypoints));

                // Create kills objective after state update
                Scoreboard sb = player.m_20194_().m_129896_();
                // A single cz_kills objective is shared by all arenas. It is shown in display slot
                // 0, and the joiner's score on it starts at 0.
                Objective obj = sb.m_83477_("cz_kills");
                if (obj == null) {
                    obj = sb.m_83436_("cz_kills", ObjectiveCriteria.f_83588_, Component.m_237115_("combat_zone.scoreboard.kills"),
                            ObjectiveCriteria.RenderType.INTEGER);
                }
                sb.m_7136_(0, obj);
                net.minecraft.world.scores.Score score = sb.m_83471_(player.m_6302_(), obj);
                score.m_83402_(0);

                SignHandler.updateArenaSigns(arenaName);
                broadcastTabUpdate(arenaName, true);
                forceUpdateArenaPlayerList(arenaName);
                updateTablistVisibility(arenaName);

                // Lobby-only setup. The first active joiner clears votes left over from before,
                // and in Village Defense the first joiner also triggers arena cleanup and a map
                // restore.
                if (!matchTimers.containsKey(arenaName)) {
                    if (activePlayers == 0) {
                        clearArenaVotes(arenaName);
                    }
                    if (activePlayers + 1 == 1 && "VILLAGE_DEFENSE".equals(ad.mode)) {
                        VillageDefenseManager.cleanupArena(arenaName, player.m_284548_());
                        MapBackup.restoreMap(ad.mapName, player.m_284548_());
                    }
                    if ("TDM".equals(ad.mode) || "KC".equals(ad.mode)) {
                        // Lobby items carry a cz_lobby_item tag so isLobbyItem and the right-click
                        // handler can recognise them. Team selection or weapon pool takes slot 0,
                        // voting takes slot 2 and leave takes slot 3.
                        ItemStack teamItem = new ItemStack(Blocks.f_50087_);
                        teamItem.m_41714_(Component.m_237115_("combat_zone.item.team_selection"));
                        teamItem.m_41784_().m_128359_("cz_lobby_item", "team_selection");
                        player.m_150109_().m_6836_(0, teamItem);
                    }

                    if ("ARMS_RACE".equals(ad.mode)) {
                        ItemStack poolItem = new ItemStack(Blocks.f_50087_);
                        poolItem.m_41714_(Component.m_237115_("combat_zone.item.weapon_pool"));
                        poolItem.m_41784_().m_128359_("cz_lobby_item", "weapon_pool");
                        player.m_150109_().m_6836_(0, poolItem);
                    }

                    ItemStack voteItem = new ItemStack(Blocks.f_50265_);
                    voteItem.m_41714_(Component.m_237115_("combat_zone.item.voting"));
                    voteItem.m_41784_().m_128359_("cz_lobby_item", "voting");
                    player.m_150109_().m_6836_(2, voteItem);
                    ItemStack leaveItem = new ItemStack(Items.f_42127_);
                    leaveItem.m_41714_(Component.m_237115_("combat_zone.item.leave_match"));
                    leaveItem.m_41784_().m_128359_("cz_lobby_item", "leave_match");
                    player.m_150109_().m_6836_(3, leaveItem);
                }
            }
            // The 50 second countdown starts once, when active players including the joiner reach
            // minPlayers; with minPlayers 2, the second joiner starts it. This check sits outside
            // the duplicate guard above, so it runs on every call that gets this far.
            if (activePlayers + 1 >= ad.minPlayers && !arenaTimers.containsKey(arenaName)
                    && !matchTimers.containsKey(arenaName)) {
                arenaTimers.put(arenaName, 50);
                broadcast(arenaName, Component.m_237115_("combat_zone.enough_players"));
            }
            broadcastArenaList();

            // The members collected earlier join after the leader, each through a cascade call
            // that skips the party checks.
            if (!isPartyCascade && party != null && party.isLeader(player.m_20148_())) {
                for (ServerPlayer mp : membersToJoin) {
                    mp.m_213846_(Component.m_237110_("combat_zone.party.msg.joining_arena", arenaName));
                    joinArena(mp, arenaName, true);
                }
            }

            // Teams are rebalanced once, after the whole party has joined, which lets step 2 of
            // rebalanceTeams pull split members onto their leader's team.
            if (!isPartyCascade && ("TDM".equals(ad.mode) || "KC".equals(ad.mode))) {
                rebalanceTeams(arenaName);
            }
        }
    }

    /**
     * Moves a player to newTeam, refreshes their scoreboard team and client arena state, and
     * optionally sends a chat notice. Nothing happens if the team is unchanged, and newTeam must
     * not be null. For an offline player only the teams map changes.
     */
    public static void setPlayerTeam(String arenaName, UUID playerId, String newTeam, boolean notify) {
        String oldTeam = teams.get(playerId);
        if (newTeam.equals(oldTeam))
            return;

        teams.put(playerId, newTeam);
        updatePlayerScoreboardTeam(arenaName, playerId, newTeam);

        // Update Player HUD
        ServerPlayer p = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(playerId);
        if (p != null) {
            GameData.ArenaData ad = data.arenas.get(arenaName);
            GameData.MapConfig mc = ad != null ? data.maps.get(ad.mapName) : null;
            BlockPos p1 = mc != null ? mc.pos1 : BlockPos.f_121853_;
            BlockPos p2 = mc != null ? mc.pos2 : BlockPos.f_121853_;
            String soundtrack = mc != null ? mc.soundtrack : "";
            List<GameData.Waypoint> waypoints = (mc != null && mc.cinematicWaypoints != null) ? mc.cinematicWaypoints
                    : new ArrayList<>();
            PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p),
                    new ArenaStatePacket(true, arenaName,
                            ad != null ? ad.mode : "", newTeam, p1, p2, soundtrack, waypoints));

            if (notify) {
                p.m_213846_(Component.m_237110_("combat_zone.team_balance.moved",
                        Component.m_237115_(newTeam.equals("RED") ? "combat_zone.team.red_colored"
                                : "combat_zone.team.blue_colored")));
            }
        }
    }

    /**
     * Evens out RED and BLUE among online non-spectators in TDM and KC, in three passes. The first
     * assigns anyone without a team. The second pulls party members to their leader's team by
     * swapping them with a non-party player. The third moves players off the bigger team until the
     * gap is at most one. Party leaders are never put in the move lists, so they only move when
     * the last-resort scan picks them.
     */
    public static void rebalanceTeams(String arenaName) {
        GameData.ArenaData ad = data.arenas.get(arenaName);
        if (ad == null || (!"TDM".equals(ad.mode) && !"KC".equals(ad.mode)))
            return;
        List<UUID> players = arenaPlayers.get(arenaName);
        if (players == null || players.size() <= 1)
            return;

        List<UUID> activePlayers = new ArrayList<>();
        for (UUID id : players) {
            ServerPlayer sp = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(id);
            if (sp != null && !sp.m_5833_())
                activePlayers.add(id);
        }
        if (activePlayers.size() <= 1)
            return;

        // Pass 1 counts the teams in list order. A player without a team goes to whichever side is
        // smaller at that moment, RED on ties, with no notice.
        int red = 0, blue = 0;
        List<UUID> redRandoms = new ArrayList<>();
        List<UUID> blueRandoms = new ArrayList<>();
        List<UUID> redPartyMembers = new ArrayList<>();
        List<UUID> bluePartyMembers = new ArrayList<>();

        // 1. Initial Assignment and Party Awareness
        for (UUID id : activePlayers) {
            String t = teams.get(id);
            Party p = PartyManager.getPlayerParty(id);
            boolean isLeader = p != null && p.isLeader(id);

            if ("RED".equals(t)) {
                red++;
                if (p == null)
                    redRandoms.add(id);
                else if (!isLeader)
                    redPartyMembers.add(id);
            } else if ("BLUE".equals(t)) {
                blue++;
                if (p == null)
                    blueRandoms.add(id);
                else if (!isLeader)
                    bluePartyMembers.add(id);
            } else {
                // Assign to team for the very first time
                if (red <= blue) {
                    setPlayerTeam(arenaName, id, "RED", false);
                    red++;
                    if (p == null)
                        redRandoms.add(id);
                    else if (!isLeader)
                        redPartyMembers.add(id);
                } else {
                    setPlayerTeam(arenaName, id, "BLUE", false);
                    blue++;
                    if (p == null)
                        blueRandoms.add(id);
                    else if (!isLeader)
                        bluePartyMembers.add(id);
                }
            }
        }

        // 2. Resolve Split Parties (If member is on different team than leader, swap
        // with a random)
        for (UUID id : activePlayers) {
            Party party = PartyManager.getPlayerParty(id);
            if (party != null && !party.isLeader(id)) {
                UUID leaderId = party.getLeaderUuid();
                if (activePlayers.contains(leaderId)) {
                    String leaderTeam = teams.get(leaderId);
                    String memberTeam = teams.get(id);
                    // For example, a leader and a non-party player R on RED with member M on BLUE:
                    // R goes to BLUE and M to RED, so the counts stay the same. Nothing happens if
                    // the leader's team has no non-party player left, or the leader is not active.
                    if (leaderTeam != null && memberTeam != null && !leaderTeam.equals(memberTeam)) {
                        // Move member back to leader's team by swapping with a random on the leader's team
                        if ("RED".equals(leaderTeam) && !redRandoms.isEmpty()) {
                            UUID swapRandom = redRandoms.remove(redRandoms.size() - 1);
                            setPlayerTeam(arenaName, swapRandom, "BLUE", true);
                            setPlayerTeam(arenaName, id, "RED", true);
                            blueRandoms.add(swapRandom);
                            redPartyMembers.add(id);
                            bluePartyMembers.remove(id);
                        } else if ("BLUE".equals(leaderTeam) && !blueRandoms.isEmpty()) {
                            UUID swapRandom = blueRandoms.remove(blueRandoms.size() - 1);
                            setPlayerTeam(arenaName, swapRandom, "RED", true);
                            setPlayerTeam(arenaName, id, "BLUE", true);
                            redRandoms.add(swapRandom);
                            bluePartyMembers.add(id);
                            redPartyMembers.remove(id);
                        }
                    }
                }
            }
        }

        // 3. Fill Teams (Count Balance)
        while (red - blue > 1) {
            // Pass 3 moves non-party players first, then party members, then the first player
            // found on the team. With 5 RED and 2 BLUE one player moves, and 4 against 3 ends the
            // loop.
            UUID toMove = null;
            if (!redRandoms.isEmpty())
                toMove = redRandoms.remove(redRandoms.size() - 1);
            else if (!redPartyMembers.isEmpty())
                toMove = redPartyMembers.remove(redPartyMembers.size() - 1);
            else
                for (UUID id : activePlayers)
                    if ("RED".equals(teams.get(id))) {
                        toMove = id;
                        break;
                    }

            if (toMove == null)
                break;
            setPlayerTeam(arenaName, toMove, "BLUE", true);
            red--;
            blue++;
        }
        while (blue - red > 1) {
            UUID toMove = null;
            if (!blueRandoms.isEmpty())
                toMove = blueRandoms.remove(blueRandoms.size() - 1);
            else if (!bluePartyMembers.isEmpty())
                toMove = bluePartyMembers.remove(bluePartyMembers.size() - 1);
            else
                for (UUID id : activePlayers)
                    if ("BLUE".equals(teams.get(id))) {
                        toMove = id;
                        break;
                    }

            if (toMove == null)
                break;
            setPlayerTeam(arenaName, toMove, "RED", true);
            blue--;
            red++;
        }

        // Refresh Scoreboard tablist
        broadcastTabUpdate(arenaName, true);
        forceUpdateArenaPlayerList(arenaName);
    }

    /**
     * Puts an online player into the arena's scoreboard team for newTeam. If the team does not
     * exist it is created with name tags hidden from other teams and a red or blue colour. Offline
     * players are skipped.
     */
    public static void updatePlayerScoreboardTeam(String arenaName, UUID playerId, String newTeam) {
        ServerPlayer p = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(playerId);
        if (p != null) {
            Scoreboard sb = p.m_20194_().m_129896_();
            // Team names only keep the arena name's letters and digits
            String t = "cz_" + arenaName.replaceAll("[^a-zA-Z0-9]", "") + "_" + newTeam;
            PlayerTeam pt = sb.m_83489_(t);
            if (pt == null) {
                pt = sb.m_83492_(t);
                pt.m_83346_(Team.Visibility.HIDE_FOR_OTHER_TEAMS);
                pt.m_83351_(newTeam.equals("RED") ? ChatFormatting.RED : ChatFormatting.BLUE);
            }
            sb.m_6546_(p.m_6302_(), pt);
        }
    }

    /**
     * Handles a kill-feed packet on the main thread. Only the client side adds the line to the
     * overlay, and the packet is marked handled on either side.
     */
    public static void handle(KillFeedPacket msg, java.util.function.Supplier<net.minecraftforge.network.NetworkEvent.Context> ctx) { ctx.get().enqueueWork(() -> { if (ctx.get().getDirection().getReceptionSide().isClient()) { com.zenvavex.combatzone.client.CodOverlay.addKill(msg.message); } }); ctx.get().setPacketHandled(true); }

    public static void leaveArena(ServerPlayer p) {
        leaveArena(p, false);
    }

    /**
     * Leaves the current arena. Without forceLeave, a party member who is not the leader is
     * refused. A leader leaving first forces out every online member in the same arena, each with
     * a message. The removal runs even when the player is in no arena, so it always resets game
     * mode, clears the inventory and teleports to the global lobby.
     */
    public static void leaveArena(ServerPlayer p, boolean forceLeave) {
        if (p == null) return;
        UUID uuid = p.m_20148_();
        String arenaName = currentArena.get(uuid);
        if (arenaName != null) {
            com.zenvavex.combatzone.party.Party party = com.zenvavex.combatzone.party.PartyManager.getPlayerParty(uuid);
            if (party != null) {
                if (!forceLeave && !party.isLeader(uuid)) {
                    p.m_213846_(net.minecraft.network.chat.Component.m_237115_("combat_zone.leave.party_member_blocked"));
                    return;
                }
                if (party.isLeader(uuid)) {
                    net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
                    if (server != null) {
                        // Iterates a copy of the member list, since each nested leave changes
                        // party and arena state.
                        for (UUID memberUuid : new ArrayList<>(party.getMemberUuids())) {
                            if (!memberUuid.equals(uuid)) {
                                String memberArena = currentArena.get(memberUuid);
                                if (arenaName.equals(memberArena)) {
                                    net.minecraft.server.level.ServerPlayer member = server.m_6846_().m_11259_(memberUuid);
                                    if (member != null) {
                                        member.m_213846_(net.minecraft.network.chat.Component.m_237115_("combat_zone.leave.party_leader_left"));
                                        leaveArena(member, true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        removePlayerFromArenaInternal(p, true);
    }

    /**
     * Removes a player from their arena and resets them. The snapshot for a running match is taken
     * before the per-player maps are cleared, because it reads them. If no online non-spectator is
     * left the arena is stopped; otherwise the rest get a leave message with the new count. The
     * client gets zeroed kills, timer, state and player list. Health, speed and effects go back to
     * defaults, stats are saved, and TDM or KC teams are rebalanced.
     */
    private static void removePlayerFromArenaInternal(ServerPlayer p, boolean teleportToLobby) {
        String arenaName = currentArena.remove(p.m_20148_());
        if (arenaName != null && matchTimers.containsKey(arenaName)) {
            SavedPlayerRoundData saved = new SavedPlayerRoundData();
            saved.score = scores.getOrDefault(p.m_20148_(), 0);
            saved.deaths = matchDeaths.getOrDefault(p.m_20148_(), 0);
            saved.assists = matchAssists.getOrDefault(p.m_20148_(), 0);
            saved.gunGameLevel = gunGameLevels.getOrDefault(p.m_20148_(), 0);
            saved.armsRaceLevel = armsRaceLevels.getOrDefault(p.m_20148_(), 0);
            saved.team = teams.get(p.m_20148_());
            saved.kit = playerKits.get(p.m_20148_());
            // Every non-empty slot is stored as NBT text in inventoryNbt.
            for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
                net.minecraft.world.item.ItemStack it = p.m_150109_().m_8020_(i);
                if (!it.m_41619_()) saved.inventoryNbt.add(GameData.stackToNbt(it));
            }
            arenaSavedRoundStats.computeIfAbsent(arenaName, k -> new ConcurrentHashMap<>()).put(p.m_20148_(), saved);
        }
        
        // Every per-player map is cleared here, so a later rejoin relies only on the snapshot
        // above.
        p.m_143403_(GameType.SURVIVAL); p.m_150109_().m_6211_();
        playerKits.remove(p.m_20148_()); matchDeaths.remove(p.m_20148_()); matchAssists.remove(p.m_20148_());
        damageTrackers.remove(p.m_20148_()); killedByCounts.remove(p.m_20148_()); scores.remove(p.m_20148_()); teams.remove(p.m_20148_()); gunGameLevels.remove(p.m_20148_()); armsRaceLevels.remove(p.m_20148_());
        currentKillstreaks.remove(p.m_20148_()); airTimeTicks.remove(p.m_20148_()); boundaryGrace.remove(p.m_20148_()); spawnProtection.remove(p.m_20148_());
        respawnTimers.remove(p.m_20148_()); deathPositions.remove(p.m_20148_());
        
        if (p.m_21224_()) p.revive();
        
        if (arenaName != null) { 
            List<UUID> players = arenaPlayers.get(arenaName);
            if (players != null) {
                players.remove(p.m_20148_());

                broadcastArenaList();

                boolean anyActive = false;
                for (UUID id : players) {
                    ServerPlayer sp = p.m_20194_().m_6846_().m_11259_(id);
                    if (sp != null && sp.f_8941_.m_9290_() != GameType.SPECTATOR) {
                        anyActive = true;
                        break;
                    }
                }
                // When only spectators or nobody remain, the arena stops: the last fighter leaving
                // while two spectators watch ends the match. The leaver is already off the list,
                // so they are not in its summary.
                if (!anyActive) {
                    stopArena(arenaName);
                } else {
                    GameData.ArenaData ad = data.arenas.get(arenaName);
                    int activeCount = 0;
                    for (UUID idx : players) {
                        ServerPlayer sp = p.m_20194_().m_6846_().m_11259_(idx);
                        if (sp != null && sp.f_8941_.m_9290_() != GameType.SPECTATOR) activeCount++;
                    }
                    broadcast(arenaName, net.minecraft.network.chat.Component.m_237110_("combat_zone.left", p.m_7755_().getString(), activeCount, ad != null ? ad.maxPlayers : 0));
                    broadcastTabUpdate(arenaName, true);
                }
                SignHandler.updateArenaSigns(arenaName);
            }
        }
        // These zeroed packets return the client HUD to its out-of-arena state.
        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p), new KillSyncPacket(0));
        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p), new JoinTimerSyncPacket(0));
        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p), new ArenaStatePacket(false, "","","", BlockPos.f_121853_, BlockPos.f_121853_, "", new ArrayList<>()));
        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p), new ArenaPlayerListPacket("", 0, new ArrayList<>()));
        
        if (teleportToLobby) p.m_213846_(net.minecraft.network.chat.Component.m_237115_("combat_zone.left_arena"));
        
        p.m_21219_(); 
        p.m_146915_(false); 
        AttributeInstance maxHealthAttr = p.m_21051_(Attributes.f_22276_);
        // The modifier with this fixed id is removed, which applyMatchSettings and
        // stopArenaCleanup also do, and the base goes back to 20.0. The attribute in speedAttr
        // gets base 0.1.
        if (maxHealthAttr != null) { maxHealthAttr.m_22120_(UUID.fromString("11111111-2222-3333-4444-555555555555")); maxHealthAttr.m_22100_(20.0); }
        AttributeInstance speedAttr = p.m_21051_(Attributes.f_22279_);
        if (speedAttr != null) speedAttr.m_22100_(0.1);
        
        playerGunGameBags.remove(p.m_20148_()); playerLastGunGameWeapons.remove(p.m_20148_());
        p.m_21153_(20.0F); 
        syncPlayerHealth(p);
        
        // Stats are saved on every leave.
        CombatZoneMod.stats.save();
        p.setTabListHeaderFooter(net.minecraft.network.chat.Component.m_237119_(), net.minecraft.network.chat.Component.m_237119_());
        
        Scoreboard sb = p.m_20194_().m_129896_();
        PlayerTeam pt = sb.m_83500_(p.m_6302_());
        // Only teams whose names carry the cz_ prefix are left, so teams from outside the arena
        // system stay.
        if (pt != null && pt.m_5758_().startsWith("cz_")) {
            sb.m_6519_(p.m_6302_(), pt);
        }
        
        if (arenaName != null) {
            GameData.ArenaData remAd = data.arenas.get(arenaName);
            if (remAd != null && ("TDM".equals(remAd.mode) || "KC".equals(remAd.mode))) {
                rebalanceTeams(arenaName);
            }
            broadcastTabUpdate(arenaName, true);
        }
        // Tab list visibility is refreshed for every online player.
        updateTablistVisibility((String)null);
        // With teleportToLobby false, as on the join path, the player stays where they are and
        // gets no party item.
        if (teleportToLobby && data.globalLobby != null) p.m_6021_(data.globalLobby.m_123341_() + 0.5, data.globalLobby.m_123342_(), data.globalLobby.m_123343_() + 0.5);
        if (teleportToLobby) PartyManager.givePartyItem(p);
        broadcastArenaList();
    }

    /**
     * Quick join. Among unlocked arenas of the mode (case ignored) whose map is free and which are
     * below maxPlayers, it picks those with the most active players and joins one at random. With
     * A and B at 3 players and C at 1, A or B is chosen; arenas that are all empty tie at 0.
     */
    public static void joinRandomArena(ServerPlayer player, String mode) {
        int maxP = -1;
        List<String> bestArenas = new ArrayList<>();

        for (Map.Entry<String, GameData.ArenaData> entry : data.arenas.entrySet()) {
            String id = entry.getKey();
            GameData.ArenaData ad = entry.getValue();
            if (MapResetManager.isLocked(id)) continue; 
            if (isMapInUse(ad.mapName, id)) continue; 

            if (ad.mode.equalsIgnoreCase(mode)) {
                List<UUID> players = arenaPlayers.getOrDefault(id, new CopyOnWriteArrayList<>());
                int activePlayers = 0;
                for (UUID pid : players) {
                    net.minecraft.server.level.ServerPlayer sp = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(pid);
                    if (sp != null && sp.f_8941_.m_9290_() != net.minecraft.world.level.GameType.SPECTATOR) activePlayers++;
                }

                if (activePlayers < ad.maxPlayers) {
                    if (activePlayers > maxP) {
                        maxP = activePlayers; bestArenas.clear(); bestArenas.add(id);
                    } else if (activePlayers == maxP) {
                        bestArenas.add(id);
                    }
                }
            }
        }

        if (!bestArenas.isEmpty()) {
            String bestArena = bestArenas.get(random.nextInt(bestArenas.size()));
            joinArena(player, bestArena);
        } else {
            player.m_213846_(net.minecraft.network.chat.Component.m_237110_("combat_zone.quickjoin.no_free_arena", mode.toUpperCase()));
        }
    }

    public static void stopArena(String arenaName) {
        stopArena(arenaName, null);
    }

    /**
     * Ends a match and shows its results. matchTimers is cleared first, so from here on every
     * handler sees no running match. Scores are read before stopArenaCleanup wipes them, and the
     * map reset is queued last. customWinner, when given, replaces the computed winner text.
     */
    public static void stopArena(String arenaName, String customWinner) {
        if (arenaName == null) return;
        matchTimers.remove(arenaName); ServerLevel arenaLevel = null; List<UUID> players = arenaPlayers.getOrDefault(arenaName, new CopyOnWriteArrayList<>());
        // The arena's level comes from the first online listed player. If none is online, the
        // level from m_129783_ is used below.
        for (UUID uuid : players) { ServerPlayer sp = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(uuid); if (sp != null) { arenaLevel = (ServerLevel) sp.m_9236_(); break; } }

        GameData.ArenaData ad = data.arenas.get(arenaName);
        if (ad != null) {
            boolean isVD = "VILLAGE_DEFENSE".equals(ad.mode);
            Map<UUID, Integer> vdKillsSnapshot = new HashMap<>();
            Map<UUID, Integer> vdPointsSnapshot = new HashMap<>();
            // Village Defense kills and points are copied before VillageDefenseManager.stop, so
            // the summary uses the values from the running game.
            if (isVD) {
                for(UUID pid : players) { vdKillsSnapshot.put(pid, VillageDefenseManager.getZombieKills(arenaName, pid)); vdPointsSnapshot.put(pid, VillageDefenseManager.getPoints(pid)); }
                VillageDefenseManager.stop(arenaName);
            }

            ServerLevel lvl = arenaLevel != null ? arenaLevel : net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer().m_129783_();
            cleanupArenaEntities(arenaName, lvl, true);

            if (!players.isEmpty()) {
                List<UUID> sortedPlys = new ArrayList<>();
                // In Village Defense spectators are kept, since dead defenders spectate. In other
                // modes spectators get no summary row.
                for(UUID pid : players) { ServerPlayer sp = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(pid); if (sp != null && (isVD || !sp.m_5833_())) sortedPlys.add(pid); }
                
                // Ranking is by Village Defense kills or by score, highest first. List.sort is
                // stable, so ties keep the arena list order.
                if (isVD) { sortedPlys.sort((a, b) -> Integer.compare(vdKillsSnapshot.getOrDefault(b, 0), vdKillsSnapshot.getOrDefault(a, 0))); } 
                else { sortedPlys.sort((a, b) -> Integer.compare(scores.getOrDefault(b, 0), scores.getOrDefault(a, 0))); }
                
                String winner = "None"; StatsData.ArenaStats aStats = CombatZoneMod.stats.getArenaStats(arenaName);
                String mode = ad.mode; String map = ad.mapName;

                // Village Defense only has a winner through customWinner. Without one the winner
                // stays None and nobody counts as won.
                if (customWinner != null) {
                    winner = customWinner;
                } else if (!isVD) {
                    if ("TDM".equals(mode) || "KC".equals(mode)) {
                        // TDM and KC compare the summed team scores of all listed players. Equal
                        // sums give DRAW and no win stats.
                        int rS = 0, bS = 0; for (UUID pid : players) { String t = teams.getOrDefault(pid, ""); int k = scores.getOrDefault(pid, 0); if ("RED".equals(t)) rS += k; else if ("BLUE".equals(t)) bS += k; }
                        winner = rS > bS ? "Team RED" : (bS > rS ? "Team BLUE" : "DRAW");
                        if (!"DRAW".equals(winner)) { String winTeam = rS > bS ? "RED" : "BLUE"; for (UUID pid : players) { if (winTeam.equals(teams.get(pid))) updateWinStats(pid, aStats, mode); } }
                    } else { 
                        // In free-for-all modes the first ranked player wins, so a tie goes to
                        // whoever came first in the arena list. updateWinStats runs even if that
                        // player is offline.
                        if (!sortedPlys.isEmpty()) { UUID top = sortedPlys.get(0); ServerPlayer spW = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(top); if (spW != null) winner = spW.m_7755_().getString(); updateWinStats(top, aStats, mode); } 
                    }
                }
                
                List<MatchEndPacket.PlayerSummary> summaries = new ArrayList<>();
                for (int i = 0; i < sortedPlys.size(); i++) {
                    UUID pid = sortedPlys.get(i); ServerPlayer sp = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(pid);
                    if (sp != null) {
                        int k = isVD ? vdKillsSnapshot.getOrDefault(pid, 0) : scores.getOrDefault(pid, 0);
                        int d = matchDeaths.getOrDefault(pid, 0); int a = matchAssists.getOrDefault(pid, 0);
                        // Outside Village Defense, score is kills × 100 + assists × 50, so 7 kills
                        // and 2 assists give 800.
                        int scoreValue = isVD ? vdPointsSnapshot.getOrDefault(pid, 0) : (k * 100) + (a * 50);
                        
                        StatsData.PlayerStats ps = aStats.playerStats.computeIfAbsent(pid.toString(), k2 -> new StatsData.PlayerStats());
                        ps.lastKnownName = sp.m_7755_().getString();
                        // highest is the best streak stored in this arena's stats, not only the
                        // one from this match.
                        int highest = ps.highestKillstreak;
                        
                        Map<UUID, Integer> killedByMap = killedByCounts.get(pid);
                        String mostK = "None";
                        if (killedByMap != null && !killedByMap.isEmpty()) {
                            // The player who killed this one most often. With equal counts any of
                            // them may be chosen, and an offline killer leaves None.
                            UUID mostId = killedByMap.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
                            ServerPlayer mkp = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(mostId);
                            if (mkp != null) mostK = mkp.m_7755_().getString();
                        }
                        
                        // With no deaths the ratio is the kill count. 3 kills and 4 deaths give
                        // 0.75, which is AVERAGE; 1.5 or more is GOOD, and below 0.7 is BAD.
                        double kd = d == 0 ? k : (double)k / d; String perf = kd >= 1.5 ? "§aGOOD" : (kd >= 0.7 ? "§eAVERAGE" : "§cBAD");
                        
                        boolean won;
                        if (isVD) {
                            won = "WON".equals(winner);
                            if (won) {
                                SkinManager.addCoins(sp, 10);
                                RankManager.addXp(sp, 500, "Match Victory");
                            }
                        } else {
                            // A player counts as a winner if the winner text equals their name,
                            // or contains their team on a team win. A draw marks every player as
                            // won.
                            won = winner.equals(sp.m_7755_().getString()) || (winner.startsWith("Team") && winner.contains(teams.getOrDefault(pid, "NONE"))) || "DRAW".equals(winner);
                        }
                        
                        // The seventh field carries points in Village Defense and assists in every
                        // other mode.
                        summaries.add(new MatchEndPacket.PlayerSummary(pid, sp.m_7755_().getString(), won, k, d, isVD ? scoreValue : a, highest, mostK, i + 1, perf));
                        
                        // Every player with a summary row gets the match-play achievements and 100
                        // XP, win or lose.
                        AchievementManager.addProgress(sp, Achievement.PLAY_1, 1); AchievementManager.addProgress(sp, Achievement.PLAY_10, 1);
                        AchievementManager.addProgress(sp, Achievement.PLAY_25, 1); AchievementManager.addProgress(sp, Achievement.PLAY_50, 1); 
                        AchievementManager.addProgress(sp, Achievement.PLAY_100, 1);
                        RankManager.addXp(sp, 100, "Match Completed");
                    }
                }
                MatchEndPacket pkt = new MatchEndPacket(arenaName, map, mode, winner, summaries); 
                // The packet goes to every online listed player, including spectators without a
                // row.
                for(UUID pid : players) { ServerPlayer sp = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(pid); if (sp != null) PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> sp), pkt); }
                
                CombatZoneMod.stats.save();
                LeaderboardManager.updateAll();
            }
        }
        // Cleanup resets players and arena state, then the map reset is queued on the same level
        // chosen above.
        stopArenaCleanup(arenaName); GameData.ArenaData finalAd = data.arenas.get(arenaName);
        if (finalAd != null) { ServerLevel finalLvl = arenaLevel != null ? arenaLevel : net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer().m_129783_(); MapResetManager.queueReset(arenaName, finalAd.mapName, finalLvl); }
        broadcastArenaList();
    }

    /**
     * Drops the arena's entry from every vote map, so the next lobby starts with no votes.
     */
    public static void clearArenaVotes(String arenaName) {
        if (arenaName == null)
            return;
        blockDamageVotes.remove(arenaName);
        fireVotes.remove(arenaName);
        killLimitVotes.remove(arenaName);
        matchTimeVotes.remove(arenaName);
        healthVotes.remove(arenaName);
        gravityVotes.remove(arenaName);
        speedVotes.remove(arenaName);
        fallDamageVotes.remove(arenaName);
        glowingVotes.remove(arenaName);
        difficultyVotes.remove(arenaName);
        vdPowerupsVotes.remove(arenaName);
        vdGoodPowerupsVotes.remove(arenaName);
        vdBadPowerupsVotes.remove(arenaName);
        vdSpecificPowerupVotes.remove(arenaName);
    }

    /**
     * Adds a win to the arena and global stats of a player. An online winner also gets 500 XP, 10
     * coins and the mode's win achievements, with arms race counting toward the gun game ones.
     */
    private static void updateWinStats(UUID id, StatsData.ArenaStats aStats, String mode) {
        StatsData.PlayerStats ps = aStats.playerStats.computeIfAbsent(id.toString(), k -> new StatsData.PlayerStats());
        ps.wins++;

        StatsData.PlayerStats globalPs = CombatZoneMod.stats.playerStats.computeIfAbsent(id.toString(),
                k -> new StatsData.PlayerStats());
        globalPs.wins++;

        ServerPlayer pWinner = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(id);
        if (pWinner != null) {
            RankManager.addXp(pWinner, 500, "Match Victory");
            SkinManager.addCoins(pWinner, 10);

            if ("GUNGAME".equals(mode) || "ARMS_RACE".equals(mode)) {
                AchievementManager.addProgress(pWinner, Achievement.GUNGAME_WIN_1, 1);
                AchievementManager.addProgress(pWinner, Achievement.GUNGAME_WIN_5, 1);
                AchievementManager.addProgress(pWinner, Achievement.GUNGAME_WIN_25, 1);
            } else if ("TDM".equals(mode)) {
                AchievementManager.addProgress(pWinner, Achievement.TDM_WIN_1, 1);
                AchievementManager.addProgress(pWinner, Achievement.TDM_WIN_5, 1);
                AchievementManager.addProgress(pWinner, Achievement.TDM_WIN_25, 1);
            } else if ("KC".equals(mode)) {
                AchievementManager.addProgress(pWinner, Achievement.KC_WIN_1, 1);
                AchievementManager.addProgress(pWinner, Achievement.KC_WIN_5, 1);
            } else if ("DEATHMATCH".equals(mode) || "DM".equals(mode)) {
                AchievementManager.addProgress(pWinner, Achievement.DM_WIN_1, 1);
                AchievementManager.addProgress(pWinner, Achievement.DM_WIN_5, 1);
                AchievementManager.addProgress(pWinner, Achievement.DM_WIN_25, 1);
            }
        }
    }

    /**
     * Resets every listed player after a match. Each is revived, put in survival, given an empty
     * inventory and default health and speed, has effects cleared and the time packet resent, and
     * is teleported to the global lobby with a zeroed HUD and no cz_ team. Per-player maps are
     * cleared even for offline players. Arena state follows: votes, the limits startMatch wrote
     * into ArenaData, settings, pool index, lists, timers, rejoin snapshots and disconnect
     * records, so nobody rejoins an ended match.
     */
    private static void stopArenaCleanup(String arenaName) {
        for (UUID id : new ArrayList<>(arenaPlayers.getOrDefault(arenaName, new CopyOnWriteArrayList<>()))) {
            ServerPlayer p = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(id);
            if (p != null) {
                if (p.m_21224_()) {
                    p.revive();
                }
                p.m_143403_(GameType.SURVIVAL);
                p.m_150109_().m_6211_();
                AttributeInstance maxHealthAttr = p.m_21051_(Attributes.f_22276_);
                if (maxHealthAttr != null) {
                    maxHealthAttr.m_22120_(UUID.fromString("11111111-2222-3333-4444-555555555555"));
                    maxHealthAttr.m_22100_(20.0); // Explicitly set base value to 20
                }
                p.m_21153_(20.0f);
                syncPlayerHealth(p);
                p.m_21219_();
                p.m_146915_(false);
                AttributeInstance speedAttr = p.m_21051_(Attributes.f_22279_);
                if (speedAttr != null)
                    speedAttr.m_22100_(0.1);
                p.f_8906_.m_9829_(new ClientboundSetTimePacket(p.m_9236_().m_46467_(), p.m_9236_().m_46468_(), true));
                if (data.globalLobby != null) {
                    p.m_6021_(data.globalLobby.m_123341_() + 0.5, data.globalLobby.m_123342_(),
                            data.globalLobby.m_123343_() + 0.5);
                }
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p),
                        new KillSyncPacket(0));
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p),
                        new JoinTimerSyncPacket(0));
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p),
                        new ArenaStatePacket(false, "", "", "", BlockPos.f_121853_,
                                BlockPos.f_121853_, "", new ArrayList<>()));
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p),
                        new ArenaPlayerListPacket("", 0, new ArrayList<>()));
                // Reset tablist Header/Footer to vanilla
                p.setTabListHeaderFooter(Component.m_237119_(),
                        Component.m_237119_());
                Scoreboard sb = p.m_20194_().m_129896_();
                PlayerTeam pt = sb.m_83500_(p.m_6302_());
                if (pt != null && pt.m_5758_().startsWith("cz_")) {
                    sb.m_6519_(p.m_6302_(), pt);
                }
                PartyManager.givePartyItem(p);
            }
            respawnTimers.remove(id);
            deathPositions.remove(id);
            playerGunGameBags.remove(id);
            playerLastGunGameWeapons.remove(id);
            currentArena.remove(id);
            playerKits.remove(id);
            matchDeaths.remove(id);
            matchAssists.remove(id);
            damageTrackers.remove(id);
            killedByCounts.remove(id);
            scores.remove(id);
            teams.remove(id);
            gunGameLevels.remove(id);
            currentKillstreaks.remove(id);
            armsRaceLevels.remove(id);
            airTimeTicks.remove(id);
            boundaryGrace.remove(id);
        }
        clearArenaVotes(arenaName);
        GameData.ArenaData adReset = data.arenas.get(arenaName);
        if (adReset != null) {
            // killLimit goes back to the mode default and playTime to 600 seconds, replacing the
            // vote results startMatch stored.
            adReset.killLimit = GameData.getDefaultLimitForMode(adReset.mode);
            adReset.playTime = 600;
        }
        activeMatchSettings.remove(arenaName);
        lastTabUpdateMs.remove(arenaName);
        DogTagManager.cleanupArena(arenaName);
        armsRaceActivePoolIndex.remove(arenaName);
        arenaPlayers.remove(arenaName);
        arenaTimers.remove(arenaName);
        arenaIntroTimers.remove(arenaName);
        matchTimers.remove(arenaName);
        arenaSavedRoundStats.remove(arenaName);
        activeMatchArenaAtDisconnect.values().removeIf(a -> a.equals(arenaName));
        SignHandler.updateArenaSigns(arenaName);
        updateTablistVisibility((String) null);
    }

    /**
     * Sends the arena list to every online player who is not in an arena. It does nothing until
     * both the server and data exist.
     */
    public static void broadcastArenaList() {
        MinecraftServer server = ServerLifecycleHooks
                .getCurrentServer();
        if (server == null || data == null)
            return;
        List<ArenaListPacket.ArenaInfo> infos = new ArrayList<>();
        for (Map.Entry<String, GameData.ArenaData> entry : data.arenas.entrySet()) {
            String id = entry.getKey();
            GameData.ArenaData ad = entry.getValue();
            boolean isRunning = matchTimers.containsKey(id);
            boolean isLocked = MapResetManager.isLocked(id);
            int progress = MapResetManager.getProgress(id);
            int count = getArenaCount(id);
            GameData.MapConfig mc = data.maps.get(ad.mapName);
            String thumb = mc != null ? mc.thumbnail : "";
            infos.add(new ArenaListPacket.ArenaInfo(id, ad.mapName, ad.mode, count, ad.maxPlayers, isRunning,
                    thumb, isLocked, progress));
        }
        ArenaListPacket pkt = new ArenaListPacket(infos, data.revealMapNames, false);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (!currentArena.containsKey(player.m_20148_())) {
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), pkt);
            }
        }
    }

    /**
     * Stops each running match, iterating a copy of the keys because stopArena removes them. It
     * then saves stats synchronously and forces an achievement save before shutdown.
     */
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        for (String arenaName : new ArrayList<>(matchTimers.keySet())) {
            stopArena(arenaName);
        }
        if (CombatZoneMod.stats != null)
            CombatZoneMod.stats.saveSync();
        AchievementManager.saveForced();
    }

    /**
     * Runs in the END phase only. The once-per-second work, the mode ticks, the intro countdown,
     * the boundary checks and the achievement saves are all timed off the server tick count.
     */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            MinecraftServer server = ServerLifecycleHooks
                    .getCurrentServer();
            if (server == null)
                return;

            int tickCount = server.m_129921_();

            // 1. Arena list broadcast and saturation (every second / 20 ticks)
            if (tickCount % 20 == 0) {
                broadcastArenaList();

                // Keep arena players saturated, except in Village Defense
                for (UUID id : currentArena.keySet()) {
                    String arenaName = currentArena.get(id);
                    GameData.ArenaData ad = data.arenas.get(arenaName);
                    // Village Defense players get no saturation.
                    if (ad != null && "VILLAGE_DEFENSE".equals(ad.mode))
                        continue;

                    ServerPlayer p = server.m_6846_().m_11259_(id);
                    if (p != null) {
                        // The 600-tick effect is renewed every 20 ticks, so it never runs out
                        // while the player stays.
                        p.m_7292_(new MobEffectInstance(
                                MobEffects.f_19618_, 600, 0, false, false));
                    }
                }
            }

            // 2. Mode specific arena ticks (every tick). Each manager's tick runs all of its games
            // or tags, so it is called once, with the level of the first running arena of its mode.
            boolean vdTicked = false, kcTicked = false;
            for (String arenaName : new ArrayList<>(matchTimers.keySet())) {
                GameData.ArenaData ad = data.arenas.get(arenaName);
                if (!vdTicked && ad != null && "VILLAGE_DEFENSE".equals(ad.mode)) {
                    VillageDefenseManager.tick(getArenaLevel(arenaName)); vdTicked = true;
                }
                if (!kcTicked && ad != null && "KC".equals(ad.mode)) {
                    DogTagManager.tick(getArenaLevel(arenaName)); kcTicked = true;
                }
            }

            // 2.5 Pre-match intro countdown
            for (String aIntro : new ArrayList<>(arenaIntroTimers.keySet())) {
                // Intro timers count ticks, so a value of 141 ends after 141 server ticks.
                int ticks = arenaIntroTimers.get(aIntro) - 1;
                if (ticks <= 0) {
                    arenaIntroTimers.remove(aIntro);
                    onIntroFinished(aIntro);
                } else {
                    arenaIntroTimers.put(aIntro, ticks);
                }
            }

            // 3. Global Arena Logic (Every 20 ticks / 1 second)
            if (tickCount % 20 == 0) {

                // 3.1 Air time tracking
                for (ServerPlayer p : server.m_6846_().m_11314_()) {
                    String arena = currentArena.get(p.m_20148_());
                    if (arena != null) {
                        if (!p.m_20096_() && !p.m_20069_() && !p.m_6069_()) {
                            int airTicks = airTimeTicks.getOrDefault(p.m_20148_(), 0) + 20;
                            airTimeTicks.put(p.m_20148_(), airTicks);
                        } else {
                            airTimeTicks.put(p.m_20148_(), 0);
                        }
                    }
                }

                // Lobby Timers
                for (String a : new ArrayList<>(arenaTimers.keySet())) {
                    // Lobby timers count seconds. The chat notice goes out at multiples of 10 and
                    // at 5 and below, so starting from 50 players see 40, 30, 20, 10, 5, 4, 3, 2
                    // and 1.
                    int ticks = arenaTimers.get(a) - 1;
                    if (ticks <= 0) {
                        arenaTimers.remove(a);
                        broadcast(a, new JoinTimerSyncPacket(0));
                        startMatch(a);
                    } else {
                        arenaTimers.put(a, ticks);
                        broadcast(a, new JoinTimerSyncPacket(ticks));
                        if (ticks % 10 == 0 || ticks <= 5) {
                            broadcast(a, Component.m_237110_("combat_zone.starting_in", ticks));
                        }
                    }
                }

                for (String ax : new ArrayList<>(matchTimers.keySet())) {
                    int ticks = matchTimers.get(ax);

                    GameData.ArenaData currentAd = data.arenas.get(ax);
                    // Village Defense timers and negative timers are treated as endless and are
                    // only resent. A timer of 600 reaches 0 after 600 seconds, and stopArena then
                    // ends the match.
                    boolean isInfinite = (currentAd != null && "VILLAGE_DEFENSE".equals(currentAd.mode)) || ticks < 0;

                    if (!isInfinite) {
                        ticks--;
                        if (ticks <= 0) {
                            stopArena(ax);
                            continue;
                        }
                        matchTimers.put(ax, ticks);
                    }

                    broadcast(ax, new MatchTimerSyncPacket(ticks));
                }

                // Respawn Timers
                for (UUID idx : new ArrayList<>(respawnTimers.keySet())) {
                    // Respawn timers fall by 20 each second. Starting from 100, the bar shows 5,
                    // 4, 3 and 2 before the player respawns, so the wait is about five seconds,
                    // depending on where in the second the death fell. Players who went offline or
                    // left the arena are dropped.
                    int ticks = respawnTimers.get(idx) - 20;
                    ServerPlayer respawnTarget = server.m_6846_().m_11259_(idx);
                    if (respawnTarget == null || !currentArena.containsKey(idx)) {
                        respawnTimers.remove(idx);
                        deathPositions.remove(idx);
                        continue;
                    }
                    if (ticks <= 0) {
                        respawnTimers.remove(idx);
                        performSafeRespawn(respawnTarget);
                    } else {
                        respawnTimers.put(idx, ticks);
                        respawnTarget.m_5661_(Component.m_237110_("combat_zone.respawning_in", (ticks / 20) + 1), true);
                    }
                }
            }

            // 4. Boundary check (Every 2 seconds / 40 ticks)
            if (tickCount % 40 == 0) {
                // Every 40 ticks, live players in running matches are checked against the map box.
                // Maps without usable corners, and players still in grace, are skipped.
                for (UUID boundaryPlayerId : new ArrayList<>(currentArena.keySet())) {
                    ServerPlayer boundaryPlayer = server.m_6846_().m_11259_(boundaryPlayerId);
                    if (boundaryPlayer == null || !boundaryPlayer.m_6084_()) continue;

                    String boundaryArena = currentArena.get(boundaryPlayerId);
                    if (!matchTimers.containsKey(boundaryArena)) continue;

                    GameData.ArenaData ad = data.arenas.get(boundaryArena);
                    if (ad == null) continue;
                    GameData.MapConfig mc = getMapConfig(ad);
                    if (mc == null || mc.pos1 == null || mc.pos2 == null) continue;
                    if (mc.pos1.equals(BlockPos.f_121853_) || mc.pos2.equals(BlockPos.f_121853_) || mc.pos1.equals(mc.pos2)) continue;

                    if (boundaryGrace.getOrDefault(boundaryPlayerId, 0L) > System.currentTimeMillis()) continue;
                    // The box spans the corner blocks, runs 4 below the lowest and 8 above the
                    // highest corner, and then grows by 3 on every side. Corners (0,60,0) and
                    // (100,80,100) give x and z from -3 to 104 and y from 53 to 91.
                    AABB area = new AABB(
                            Math.min(mc.pos1.m_123341_(), mc.pos2.m_123341_()),
                            Math.min(mc.pos1.m_123342_(), mc.pos2.m_123342_()) - 4,
                            Math.min(mc.pos1.m_123343_(), mc.pos2.m_123343_()),
                            Math.max(mc.pos1.m_123341_(), mc.pos2.m_123341_()) + 1,
                            Math.max(mc.pos1.m_123342_(), mc.pos2.m_123342_()) + 8,
                            Math.max(mc.pos1.m_123343_(), mc.pos2.m_123343_()) + 1)
                            .m_82400_(3);
                    // A player outside the box is sent to a spawn and gets 4 seconds of grace
                    // before the next check.
                    if (!area.m_82393_(boundaryPlayer.m_20185_(), boundaryPlayer.m_20186_(), boundaryPlayer.m_20189_())) {
                        respawnPlayer(boundaryPlayer, boundaryArena);
                        boundaryGrace.put(boundaryPlayerId, System.currentTimeMillis() + 4000L);
                        boundaryPlayer.m_213846_(Component.m_237115_("combat_zone.boundary_violation"));
                    }
                }
            }

            if (tickCount % 80 == 0) {
            }

            // 5. Save achievements (Every 5 seconds / 100 ticks)
            if (tickCount % 100 == 0) {
                AchievementManager.save();
            }
        }
    }

    /**
     * The arena is read before leaveArena clears it. The leave is forced so party rules cannot
     * stop it, and a running match is remembered so the player rejoins on login.
     */
    @SubscribeEvent
    public void onPlayerQuit(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            String arenaName = currentArena.get(p.m_20148_());
            leaveArena(p, true);
            if (arenaName != null && matchTimers.containsKey(arenaName)) activeMatchArenaAtDisconnect.put(p.m_20148_(), arenaName);
            PartyManager.handleDisconnect(p);
        }
    }

    /**
     * Any dimension change removes the player from their arena.
     */
    @SubscribeEvent
    public void onDimChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            leaveArena(p, true);
        }
    }

    /**
     * Turns a lobby into a running match. It rechecks map use and the player minimum, stopping the
     * arena if either fails, then rebalances teams and counts the play. Every vote is tallied into
     * MatchSettings, and the kill limit and play time are written into ArenaData. It announces the
     * results, starts Village Defense, sends the intro cards and starts the intro timer, then
     * resets and respawns each player.
     */
    private static void startMatch(String arenaName) {
        GameData.ArenaData ad = data.arenas.get(arenaName);
        if (ad == null)
            return;

        if (isMapInUse(ad.mapName, arenaName)) {
            broadcast(arenaName, Component.m_237115_("combat_zone.match.map_already_running"));
            stopArena(arenaName);
            return;
        }

        List<UUID> players = arenaPlayers.get(arenaName);
        int activePlayers = 0;
        if (players != null) {
            for (UUID id : players) {
                ServerPlayer sp = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(id);
                if (sp != null && sp.f_8941_.m_9290_() != GameType.SPECTATOR)
                    activePlayers++;
            }
        }

        // Spectators do not count toward minPlayers.
        if (players == null || activePlayers < ad.minPlayers) {
            broadcast(arenaName, Component.m_237115_("combat_zone.not_enough_players"));
            stopArena(arenaName);
            return;
        }

        if ("TDM".equals(ad.mode) || "KC".equals(ad.mode)) {
            rebalanceTeams(arenaName);
        }

        StatsData.ArenaStats aStats = CombatZoneMod.stats.getArenaStats(arenaName);
        aStats.mapPlays.put(ad.mapName, aStats.mapPlays.getOrDefault(ad.mapName, 0) + 1);

        CombatZoneMod.stats.mapPlays.put(ad.mapName, CombatZoneMod.stats.mapPlays.getOrDefault(ad.mapName, 0) + 1);
        CombatZoneMod.stats.save();

        MatchSettings settings = new MatchSettings();

        settings.blockDamage = false;

        Map<UUID, Boolean> fVotes = fireVotes.get(arenaName);
        if (fVotes != null && !fVotes.isEmpty()) {
            int y = 0, n = 0;
            for (boolean v : fVotes.values())
                if (v)
                    y++;
                else
                    n++;
            // Fire extinguishing needs more yes than no votes; without votes it stays off.
            settings.allowFireExtinguish = (y > n);
        }

        Map<UUID, Integer> klVotes = killLimitVotes.get(arenaName);
        int defaultKillLimit = GameData.getDefaultLimitForMode(ad.mode);
        Integer modeLimit = data.modeKillLimits.get(ad.mode);
        // A positive per-mode limit in data.modeKillLimits replaces the built-in default, but a
        // winning vote still overrides both.
        if (modeLimit != null && modeLimit > 0) {
            defaultKillLimit = modeLimit;
        }
        settings.killLimit = calculateWinnerInt(klVotes, defaultKillLimit);
        // The tallied limit is stored on ArenaData, because handlePlayerKill and the tab list read
        // ad.killLimit; stopArenaCleanup restores the default later.
        ad.killLimit = settings.killLimit;

        settings.matchTimeSeconds = calculateWinnerInt(matchTimeVotes.get(arenaName), ad.playTime);
        ad.playTime = settings.matchTimeSeconds;
        // From this put onward the arena counts as running.
        matchTimers.put(arenaName, settings.matchTimeSeconds);

        settings.healthMode = calculateWinnerInt(healthVotes.get(arenaName), 1);

        settings.lowGravity = calculateWinnerInt(gravityVotes.get(arenaName), 0) == 1;
        settings.speedMode = calculateWinnerInt(speedVotes.get(arenaName), 0);

        // The fall damage vote asks whether damage is on, and a tie or no votes keeps it on, so
        // noFallDamage is the inverse.
        settings.noFallDamage = !calculateWinnerBool(fallDamageVotes.get(arenaName), true);

        settings.glowing = calculateWinnerBool(glowingVotes.get(arenaName), false);

        activeMatchSettings.put(arenaName, settings);

        broadcast(arenaName, Component.m_237115_("combat_zone.vote.results.header"));

        if (ad != null && "VILLAGE_DEFENSE".equals(ad.mode)) {
            broadcast(arenaName, settings.killLimit > 0
                    ? Component.m_237110_("combat_zone.vote.results.goal_max_wave", settings.killLimit)
                    : Component.m_237115_("combat_zone.vote.results.goal_infinite_waves"));
        } else if (ad != null && "KC".equals(ad.mode)) {
            broadcast(arenaName, settings.killLimit > 0
                    ? Component.m_237110_("combat_zone.vote.results.goal_points", settings.killLimit)
                    : Component.m_237115_("combat_zone.vote.results.goal_infinite_points"));
        } else if (ad != null && "ARMS_RACE".equals(ad.mode)) {
            broadcast(arenaName, Component.m_237110_("combat_zone.vote.results.goal_weapon_level", settings.killLimit,
                    settings.matchTimeSeconds / 60));
        } else {
            broadcast(arenaName, Component.m_237110_("combat_zone.vote.results.goal_kills", settings.killLimit,
                    settings.matchTimeSeconds / 60));
        }

        Component hpComp = Component.m_237115_(settings.healthMode == 0 ? "combat_zone.vote.val.hp_hardcore_plain"
                : (settings.healthMode == 2 ? "combat_zone.vote.val.hp_juggernaut_plain"
                        : "combat_zone.vote.val.hp_normal_plain"));
        broadcast(arenaName, Component.m_237110_("combat_zone.vote.results.health", hpComp));

        Component spdComp = (settings.speedMode == 0)
                ? Component.m_237115_("combat_zone.vote.val.normal_plain")
                : Component.m_237110_("combat_zone.vote.val.speed_n_plain", settings.speedMode);

        broadcast(arenaName, Component.m_237110_("combat_zone.vote.results.effects", spdComp,
                Component.m_237115_(
                        settings.glowing ? "combat_zone.vote.val.on_green" : "combat_zone.vote.val.off_red")));

        broadcast(arenaName, Component.m_237110_("combat_zone.vote.results.physics",
                Component.m_237115_(
                        settings.lowGravity ? "combat_zone.vote.val.grav_low_plain" : "combat_zone.vote.val.normal_plain"),
                Component.m_237115_(
                        settings.noFallDamage ? "combat_zone.vote.val.off_green" : "combat_zone.vote.val.on_red")));

        broadcastTabUpdate(arenaName, true);
        updateTablistVisibility(arenaName);

        broadcast(arenaName, Component.m_237115_("combat_zone.match_started"));

        // The pool is chosen here, or reused if a lobby preview already chose it, and its size
        // becomes the level count. An empty pool keeps the voted limit.
        if ("ARMS_RACE".equals(ad.mode)) {
            List<List<String>> allPools = getAllArmsRaceWeaponPools(ad);
            int chosenIndex = getOrSelectArmsRacePoolIndex(arenaName, ad);
            List<String> chosenPool = (chosenIndex >= 0 && chosenIndex < allPools.size()) ? allPools.get(chosenIndex)
                    : Collections.emptyList();

            if (!chosenPool.isEmpty()) {
                ad.killLimit = chosenPool.size();
                settings.killLimit = chosenPool.size();
            }
            // The message numbers pools from 1.
            broadcast(arenaName, Component.m_237110_("combat_zone.arms_race.pool_selected", chosenIndex + 1,
                    Math.max(1, allPools.size()), chosenPool.size()));
        }

        broadcastModeIntro(arenaName, ad.mode);

        if ("VILLAGE_DEFENSE".equals(ad.mode)) {
            settings.difficulty = calculateWinnerInt(difficultyVotes.get(arenaName), 1);

            // Power-ups need yes votes to outnumber no votes plus non-voters. With 4 players, 2
            // yes, 1 no and 1 silent, 2 against 2 keeps them off.
            settings.vdPowerupsEnabled = calculateWinnerBoolWithAbstain(vdPowerupsVotes.get(arenaName), players, false);

            if (settings.vdPowerupsEnabled) {
                settings.vdGoodPowerupsEnabled = calculateWinnerBoolWithAbstain(vdGoodPowerupsVotes.get(arenaName),
                        players, false);
                settings.vdBadPowerupsEnabled = calculateWinnerBoolWithAbstain(vdBadPowerupsVotes.get(arenaName),
                        players, false);
            } else {
                settings.vdGoodPowerupsEnabled = false;
                settings.vdBadPowerupsEnabled = false;
            }

            Map<String, Map<UUID, Boolean>> specificVotes = vdSpecificPowerupVotes.get(arenaName);
            String[] allPNames = { "NUKE", "DOUBLE_POINTS", "SPEED", "ONE_HIT", "BERSERKER", "POISON", "POINT_CLEAR",
                    "ITEM_CLEAR", "BLACKOUT", "HORDE_CALL", "MOLASSES" };

            // An item is off when its group is off. Otherwise it follows its own votes under the
            // same abstain rule, so an item nobody voted on stays off.
            for (String pName : allPNames) {
                boolean isGood = pName.equals("NUKE") || pName.equals("DOUBLE_POINTS") || pName.equals("SPEED")
                        || pName.equals("ONE_HIT") || pName.equals("BERSERKER");

                if (isGood && !settings.vdGoodPowerupsEnabled) {
                    settings.vdDisabledPowerups.add(pName);
                    continue;
                }
                if (!isGood && !settings.vdBadPowerupsEnabled) {
                    settings.vdDisabledPowerups.add(pName);
                    continue;
                }

                Map<UUID, Boolean> pVotes = (specificVotes != null) ? specificVotes.get(pName) : null;
                boolean itemEnabled = calculateWinnerBoolWithAbstain(pVotes, players, false);

                if (!itemEnabled) {
                    settings.vdDisabledPowerups.add(pName);
                }
            }

            String diffKey = settings.difficulty == 0 ? "combat_zone.vote.val.diff_easy_plain"
                    : (settings.difficulty == 1 ? "combat_zone.vote.val.normal_plain"
                            : (settings.difficulty == 2 ? "combat_zone.vote.val.diff_hard_plain"
                                    : (settings.difficulty == 3 ? "combat_zone.vote.val.diff_hardcore_plain"
                                            : "combat_zone.vote.val.diff_expert_plain")));
            broadcast(arenaName,
                    Component.m_237110_("combat_zone.vote.results.difficulty", Component.m_237115_(diffKey)));

            broadcast(arenaName,
                    Component.m_237110_("combat_zone.vote.results.powerups", Component
                            .m_237115_(settings.vdPowerupsEnabled ? "combat_zone.vote.val.enabled"
                                    : "combat_zone.vote.val.disabled")));
            if (settings.vdPowerupsEnabled) {
                broadcast(arenaName, Component.m_237110_("combat_zone.vote.results.good_powerups", Component
                        .m_237115_(settings.vdGoodPowerupsEnabled ? "combat_zone.vote.val.on_green"
                                : "combat_zone.vote.val.off_red")));
                broadcast(arenaName, Component.m_237110_("combat_zone.vote.results.bad_powerups", Component
                        .m_237115_(settings.vdBadPowerupsEnabled ? "combat_zone.vote.val.on_green"
                                : "combat_zone.vote.val.off_red")));
                if (!settings.vdDisabledPowerups.isEmpty()) {
                    broadcast(arenaName, Component.m_237110_("combat_zone.vote.results.disabled_specific",
                            String.join(", ", settings.vdDisabledPowerups)));
                }
            }

            // Village Defense is started with the kill limit as its last wave and with the tallied
            // difficulty.
            VillageDefenseManager.start(arenaName, getArenaLevel(arenaName), settings.killLimit, settings.difficulty,
                    settings);
        }

        // Votes are cleared only now, after every tally, because the Village Defense tallies above
        // still read them.
        clearArenaVotes(arenaName);
        SignHandler.updateArenaSigns(arenaName);

        List<MatchIntroPacket.Entry> introEntries = new ArrayList<>();
        if ("VILLAGE_DEFENSE".equals(ad.mode)) {
            Component waveTitle = settings.killLimit > 0
                    ? Component.m_237110_("combat_zone.intro.vd.waves", settings.killLimit)
                    : Component.m_237115_("combat_zone.intro.vd.waves_infinite");
            Component waveSub = settings.killLimit > 0
                    ? Component.m_237110_("combat_zone.intro.vd.evac_wave", settings.killLimit)
                    : Component.m_237115_("combat_zone.intro.vd.endless_assault");
            introEntries.add(new MatchIntroPacket.Entry("enemy_waves", waveTitle, waveSub));

            String[] dTitleKeys = { "combat_zone.intro.diff.easy", "combat_zone.intro.diff.normal",
                    "combat_zone.intro.diff.hard", "combat_zone.intro.diff.hardcore", "combat_zone.intro.diff.expert" };
            String[] dIcons = { "diff_easy", "diff_normal", "diff_hard", "diff_hardcore", "diff_expert" };
            // Difficulty is clamped to 0..4 to index the card arrays, and the card shows the
            // threat level as index + 1.
            int dIdx = Math.max(0, Math.min(4, settings.difficulty));

            introEntries.add(new MatchIntroPacket.Entry(dIcons[dIdx], Component.m_237115_(dTitleKeys[dIdx]),
                    Component.m_237110_("combat_zone.intro.threat_lvl", dIdx + 1)));

            if (settings.vdPowerupsEnabled) {
                if (settings.vdGoodPowerupsEnabled && settings.vdBadPowerupsEnabled) {
                    introEntries.add(new MatchIntroPacket.Entry("powerups_all",
                            Component.m_237115_("combat_zone.intro.drops.all"),
                            Component.m_237115_("combat_zone.intro.drops.all_sub")));
                } else if (settings.vdGoodPowerupsEnabled) {
                    introEntries.add(new MatchIntroPacket.Entry("powerups_good",
                            Component.m_237115_("combat_zone.intro.drops.good"),
                            Component.m_237115_("combat_zone.intro.drops.good_sub")));
                } else if (settings.vdBadPowerupsEnabled) {
                    introEntries.add(new MatchIntroPacket.Entry("powerups_bad",
                            Component.m_237115_("combat_zone.intro.drops.bad"),
                            Component.m_237115_("combat_zone.intro.drops.bad_sub")));
                } else {
                    introEntries.add(new MatchIntroPacket.Entry("powerup_configure",
                            Component.m_237115_("combat_zone.intro.drops.custom"),
                            Component.m_237115_("combat_zone.intro.drops.custom_sub")));
                }
            } else {
                introEntries.add(new MatchIntroPacket.Entry("powerups_all",
                        Component.m_237115_("combat_zone.intro.drops.none"),
                        Component.m_237115_("combat_zone.intro.drops.none_sub")));
            }
        } else {
            if (settings.healthMode == 0) {
                introEntries.add(new MatchIntroPacket.Entry("hp_1", Component.m_237115_("combat_zone.intro.hp_1"),
                        Component.m_237115_("combat_zone.intro.hp_1_sub")));
            } else if (settings.healthMode == 2) {
                introEntries.add(new MatchIntroPacket.Entry("hp_40", Component.m_237115_("combat_zone.intro.hp_40"),
                        Component.m_237115_("combat_zone.intro.hp_40_sub")));
            } else {
                introEntries.add(new MatchIntroPacket.Entry("hp_20", Component.m_237115_("combat_zone.intro.hp_20"),
                        Component.m_237115_("combat_zone.intro.hp_20_sub")));
            }

            if (settings.speedMode == 1) {
                introEntries.add(new MatchIntroPacket.Entry("speed_1",
                        Component.m_237115_("combat_zone.intro.speed_1"),
                        Component.m_237115_("combat_zone.intro.speed_1_sub")));
            } else if (settings.speedMode == 2) {
                introEntries.add(new MatchIntroPacket.Entry("speed_2",
                        Component.m_237115_("combat_zone.intro.speed_2"),
                        Component.m_237115_("combat_zone.intro.speed_2_sub")));
            } else {
                introEntries.add(new MatchIntroPacket.Entry("speed_normal",
                        Component.m_237115_("combat_zone.intro.normal"),
                        Component.m_237115_("combat_zone.intro.speed_normal_sub")));
            }

            if (settings.lowGravity) {
                introEntries.add(new MatchIntroPacket.Entry("gravity_low",
                        Component.m_237115_("combat_zone.intro.gravity_low"),
                        Component.m_237115_("combat_zone.intro.gravity_low_sub")));
            } else {
                introEntries.add(new MatchIntroPacket.Entry("gravity_normal",
                        Component.m_237115_("combat_zone.intro.normal"),
                        Component.m_237115_("combat_zone.intro.gravity_normal_sub")));
            }

            if (settings.noFallDamage) {
                introEntries
                        .add(new MatchIntroPacket.Entry("fall_damage_off",
                                Component.m_237115_("combat_zone.intro.fall_off"),
                                Component.m_237115_("combat_zone.intro.fall_off_sub")));
            } else {
                introEntries
                        .add(new MatchIntroPacket.Entry("fall_damage_on",
                                Component.m_237115_("combat_zone.intro.fall_on"),
                                Component.m_237115_("combat_zone.intro.fall_on_sub")));
            }

            if (settings.glowing) {
                introEntries
                        .add(new MatchIntroPacket.Entry("glowing_on",
                                Component.m_237115_("combat_zone.intro.glow_on"),
                                Component.m_237115_("combat_zone.intro.glow_on_sub")));
            } else {
                introEntries
                        .add(new MatchIntroPacket.Entry("glowing_off",
                                Component.m_237115_("combat_zone.intro.glow_off"),
                                Component.m_237115_("combat_zone.intro.glow_off_sub")));
            }
        }

        MatchIntroPacket introPkt = new MatchIntroPacket(arenaName, ad.mode, introEntries);
        for (UUID idx : players) {
            ServerPlayer sp = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(idx);
            if (sp != null)
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> sp), introPkt);
        }

        // The intro timer starts before players are respawned, so respawnPlayer sees it and gives
        // protection instead of kit menus. Kits come later from onIntroFinished.
        int introTicks = calculateIntroDurationTicks(introEntries.size());
        arenaIntroTimers.put(arenaName, introTicks);

        // Kits, respawn timers and death positions are cleared for every listed player, online or
        // not.
        for (UUID idx : players) {
            playerKits.remove(idx);
            respawnTimers.remove(idx);
            deathPositions.remove(idx);
            ServerPlayer sp = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(idx);
            if (sp != null) {
                if (sp.m_21224_()) {
                    sp.revive();
                }
                sp.m_150109_().m_6211_();
                sp.m_143403_(GameType.SURVIVAL);
                applyMatchSettings(sp, arenaName);
                respawnPlayer(sp, arenaName);
                broadcastTabUpdate(arenaName, true);
            }
        }
    }

    /**
     * Returns the intro duration in ticks for a card count, with 0 cards treated as 1. Six cards
     * give 350 + 2500 + 220 = 3070 ms plus 3950 ms, 7020 ms in all; that is 140.4 ticks, rounded
     * up to 141. One card gives 4520 ms, or 91 ticks.
     */
    public static int calculateIntroDurationTicks(int cardCount) {
        // Card animation time plus the result display time and a short grace, converted to ticks (50 ms each).
        int n = Math.max(1, cardCount);
        long animFinishedMs = 350L + ((n - 1L) * 500L) + 200L + 20L;
        long resultDisplayMs = 3500L;
        long handoffGraceMs = 450L;
        long totalMs = animFinishedMs + resultDisplayMs + handoffGraceMs;
        return (int) Math.ceil(totalMs / 50.0);
    }

    /**
     * Runs once the intro timer ends and gives each mode its start. Village Defense opens kit
     * selection, arms race sends the chosen pool to each player, and gun game hands out the
     * current level's weapon. Kit modes give 30 s of spawn protection and the global kit menu, and
     * any other mode with map kits opens the map kit menu.
     */
    private static void onIntroFinished(String arenaName) {
        GameData.ArenaData a = data.arenas.get(arenaName);
        if (a == null) return;

        List<UUID> players = arenaPlayers.get(arenaName);
        if (players == null || players.isEmpty()) return;
        if ("VILLAGE_DEFENSE".equals(a.mode)) {
            GameData.MapConfig map = getMapConfig(a);
            if (map == null && a.mapName != null) map = data.maps.get(a.mapName);

            if (map != null) {
                VillageDefenseManager.openKitSelection(arenaName, map);
            }
        }
        else if ("ARMS_RACE".equals(a.mode)) {
            List<List<String>> allPools = getAllArmsRaceWeaponPools(a);
            // Uses the pool index cached when the match started, or 0 if there is none.
            int chosenIdx = armsRaceActivePoolIndex.getOrDefault(arenaName, 0);
            List<String> chosenPool = (chosenIdx >= 0 && chosenIdx < allPools.size())
                    ? allPools.get(chosenIdx) : Collections.emptyList();

            ArmsRacePoolPacket pkt =
                    new ArmsRacePoolPacket(chosenPool, chosenIdx, allPools.size(), true);

            for (UUID id : players) {
                ServerPlayer p = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(id);
                if (p != null) PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p), pkt);
            }
        }
        else if ("GUNGAME".equals(a.mode)) {
            for (UUID id : players) {
                ServerPlayer p = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(id);
                if (p != null) {
                    int lvl = gunGameLevels.getOrDefault(p.m_20148_(), 0);
                    giveGunGameItem(p, lvl, a);
                }
            }
        }
        else if ("TDM".equals(a.mode) || "DM".equals(a.mode) || "DEATHMATCH".equals(a.mode) || "KC".equals(a.mode)) {
            for (UUID id : players) {
                ServerPlayer p = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(id);
                if (p != null) {
                    spawnProtection.put(p.m_20148_(), System.currentTimeMillis() + 30000L); // 30 sec immunitet
                    sendGlobalKitMenu(p, arenaName);
                }
            }
        }
        else {
            GameData.MapConfig map = getMapConfig(a);
            if (map != null && !map.kits.isEmpty()) {
                for (UUID id : players) {
                    ServerPlayer p = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(id);
                    if (p != null) {
                        spawnProtection.put(p.m_20148_(), System.currentTimeMillis() + 30000L); // 30 sec immunitet
                        sendKitMenu(p, map);
                    }
                }
            }
        }
    }

    /**
     * Prints the mode's title and description between separator lines; modes without a key print
     * nothing.
     */
    private static void broadcastModeIntro(String arenaName, String mode) {
        String sep = "§8§m------------------------------";
        String modeKey = switch (mode) {
            case "TDM" -> "tdm";
            case "DM", "DEATHMATCH" -> "dm";
            case "GUNGAME" -> "gungame";
            case "ARMS_RACE" -> "arms_race";
            case "KC" -> "kc";
            case "VILLAGE_DEFENSE" -> "vd";
            default -> null;
        };
        if (modeKey == null) return;
        broadcast(arenaName, Component.m_237113_(sep));
        broadcast(arenaName, Component.m_237113_(""));
        broadcast(arenaName, Component.m_237113_("         ").m_7220_(Component.m_237115_("combat_zone.intro_chat." + modeKey + ".title")));
        broadcast(arenaName, Component.m_237113_(""));
        broadcast(arenaName, Component.m_237115_("combat_zone.intro_chat." + modeKey + ".desc"));
        broadcast(arenaName, Component.m_237113_(""));
        broadcast(arenaName, Component.m_237113_(sep));
    }

    /**
     * Credits deaths. A zombie tagged cod_dummy credits its player killer once per arena_ tag. A
     * player dying in a running match has their death spot saved; a player killer is credited
     * directly, otherwise the latest damager within 10 s who is in the same arena gets the kill,
     * and with none the victim only sees a killcam. A mob killed by a player, or by a projectile
     * the player owns, counts toward Village Defense.
     */
    @SubscribeEvent
    public void onDeath(LivingDeathEvent event) {
        if (event.getEntity().m_19880_().contains("cod_dummy")) {
            if (event.getSource().m_7639_() instanceof ServerPlayer killer) {
                for (String s : event.getEntity().m_19880_()) {
                    // The arena name is whatever follows arena_, so a tag arena_Dust1 credits the
                    // arena Dust1.
                    if (s.startsWith("arena_")) handlePlayerKill(killer, null, s.substring(6), null);
                }
            }
        } else {
            if (event.getEntity() instanceof ServerPlayer victim) {
                // The streak resets on any player death, even outside a match.
                currentKillstreaks.remove(victim.m_20148_());
                String arenaName = currentArena.get(victim.m_20148_());
                if (arenaName != null && matchTimers.containsKey(arenaName)) {
                    deathPositions.put(victim.m_20148_(), victim.m_20183_());
                    GameData.ArenaData ad = data.arenas.get(arenaName);
                    if (ad != null && "VILLAGE_DEFENSE".equals(ad.mode)) {
                        VillageDefenseManager.notifyPlayerDied(arenaName, victim.m_20148_());
                    }
                    String killerName = "World";
                    String weaponGiven = "Impact";
                    if (event.getSource().m_7639_() instanceof ServerPlayer k) {
                        handlePlayerKill(k, victim, arenaName, event.getSource().m_7640_());
                    } else {
                        // With no player source, the most recent hit within 10000 ms decides;
                        // someone who hit the victim 4 s before a fall into the void gets the
                        // kill.
                        Map<UUID, Long> trackers = damageTrackers.get(victim.m_20148_());
                        ServerPlayer validAssister = null;
                        if (trackers != null) {
                            long latestDmgTime = -1;
                            for (Map.Entry<UUID, Long> entry : trackers.entrySet()) {
                                if (System.currentTimeMillis() - entry.getValue() < 10000L) {
                                    if (entry.getValue() > latestDmgTime) {
                                        latestDmgTime = entry.getValue();
                                        validAssister = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(entry.getKey());
                                    }
                                }
                            }
                        }
                        if (validAssister != null && arenaName.equals(currentArena.get(validAssister.m_20148_()))) {
                            handlePlayerKill(validAssister, victim, arenaName, event.getSource().m_7640_());
                        } else {
                            // A non-player source, such as a mob, names the killcam; with no
                            // source the killcam shows World.
                            if (event.getSource().m_7639_() != null) killerName = event.getSource().m_7639_().m_7755_().getString();
                            PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> victim), new KillcamPacket(killerName, weaponGiven));
                            PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> victim), new JoinTimerSyncPacket(0));

                            // UPDATE THET TAB LIST ON DEATH
                            broadcastTabUpdate(arenaName, true);
                            forceUpdateArenaPlayerList(arenaName);
                        }
                    }
                }
            } else if (event.getEntity() instanceof Mob) {
                Entity sourceEntity = event.getSource().m_7639_();
                ServerPlayer killer = null;

                if (sourceEntity instanceof ServerPlayer p) {
                    killer = p;
                } else if (event.getSource().m_7640_() instanceof Projectile proj) {
                    Entity owner = proj.m_19749_();
                    if (owner instanceof ServerPlayer p) killer = p;
                }

                if (killer != null) {
                    String arenaName = currentArena.get(killer.m_20148_());
                    if (arenaName != null && matchTimers.containsKey(arenaName)) {
                        GameData.ArenaData ad = data.arenas.get(arenaName);

                        if (ad != null && "VILLAGE_DEFENSE".equals(ad.mode)) {
                            Mob deadMob = (Mob) event.getEntity();
                            ResourceLocation loc = ForgeRegistries.ENTITY_TYPES.getKey(deadMob.m_6095_());
                            String entityIdMob = loc != null ? loc.toString() : "minecraft:zombie";
                            VillageDefenseManager.addMobKill(arenaName, killer, deadMob, entityIdMob);
                            broadcastTabUpdate(arenaName, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies one kill in a running match outside Village Defense, with victim null for a dummy.
     * In order it ignores team kills, scores or spawns a dog tag, advances gun game or arms race,
     * updates kill stats, handles streak rewards, posts the kill feed and records the victim's
     * death and assists. Last, it checks the win condition and either stops the arena or refreshes
     * the scoreboard and tab list.
     */
    private static void handlePlayerKill(ServerPlayer killer, ServerPlayer victim, String arenaName, Entity directEntity) {
        if (!matchTimers.containsKey(arenaName)) return;
        GameData.ArenaData ad = data.arenas.get(arenaName);
        if (ad == null) return;
        if (ad.mode.equals("VILLAGE_DEFENSE")) return;
        if ((ad.mode.equals("TDM") || ad.mode.equals("KC")) && victim != null) {
            // The different defaults make players without a team count as enemies.
            String kTeam = teams.getOrDefault(killer.m_20148_(), "A");
            String vTeam = teams.getOrDefault(victim.m_20148_(), "B");
            if (kTeam.equals(vTeam)) return;
        }
        int score = scores.getOrDefault(killer.m_20148_(), 0);
        // KC kills add no score. The victim drops a dog tag and addKCPoint scores when it is
        // picked up, so score here stays the killer's current value.
        if (!"KC".equals(ad.mode)) {
            score++;
            scores.put(killer.m_20148_(), score);
        } else if (victim != null) {
            DogTagManager.spawnDogTag(victim, arenaName);
        }
        ItemStack mainHand = killer.m_21205_();
        String weapon = mainHand.m_41786_().getString();
        if (ad.mode.equals("GUNGAME")) {
            int lvl = gunGameLevels.getOrDefault(killer.m_20148_(), 0) + 1;
            gunGameLevels.put(killer.m_20148_(), lvl);
            giveGunGameItem(killer, lvl, ad);
        }
        else if (ad.mode.equals("ARMS_RACE")) {
            int lvl = armsRaceLevels.getOrDefault(killer.m_20148_(), 0) + 1;
            armsRaceLevels.put(killer.m_20148_(), lvl);
            List<String> currentPool = getArmsRaceWeapons(ad);
            int totalLevels = currentPool.isEmpty() ? ad.killLimit : currentPool.size();
            // Reaching the level after the last weapon wins. With 12 weapons, a kill at level 11
            // makes 12 and ends the match. Win stats are added here, and the killer's name is
            // passed to stopArena, which then skips its own winner logic.
            if (lvl >= totalLevels) {
                broadcast(arenaName, Component.m_237110_("combat_zone.arms_race.winner", new Object[]{killer.m_7755_().getString(), totalLevels}));
                killer.m_9236_().m_6263_((Player) null, killer.m_20185_(), killer.m_20186_(), killer.m_20189_(), SoundEvents.f_12496_, SoundSource.PLAYERS, 1.0F, 1.0F);
                updateWinStats(killer.m_20148_(), CombatZoneMod.stats.getArenaStats(arenaName), ad.mode);
                stopArena(arenaName, killer.m_7755_().getString());
                return;
            }
            giveArmsRaceItem(killer, lvl, ad);
            killer.m_9236_().m_6263_((Player) null, killer.m_20185_(), killer.m_20186_(), killer.m_20189_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 0.8F, 1.2F);
            killer.m_213846_(Component.m_237110_("combat_zone.arms_race.next_weapon", new Object[]{lvl + 1, totalLevels}));
        }
        StatsData.ArenaStats as = CombatZoneMod.stats.getArenaStats(arenaName);
        StatsData.PlayerStats ps = as.playerStats.computeIfAbsent(killer.m_20148_().toString(), k -> new StatsData.PlayerStats());
        ps.lastKnownName = killer.m_7755_().getString();
        ps.kills++;
        StatsData.PlayerStats gps = CombatZoneMod.stats.playerStats.computeIfAbsent(killer.m_20148_().toString(), k -> new StatsData.PlayerStats());
        gps.lastKnownName = killer.m_7755_().getString();
        gps.kills++;
        // KIT STATS LOGIC
        if ("TDM".equals(ad.mode) || "DM".equals(ad.mode) || "DEATHMATCH".equals(ad.mode) || "KC".equals(ad.mode)) {
            // Kit kills count only in kit modes, and only when the killer has chosen a kit.
            String kit = playerKits.get(killer.m_20148_());
            if (kit != null) {
                if (ps.kitKills == null) ps.kitKills = new HashMap<>();
                ps.kitKills.put(kit, ps.kitKills.getOrDefault(kit, 0) + 1);
                if (gps.kitKills == null) gps.kitKills = new HashMap<>();
                gps.kitKills.put(kit, gps.kitKills.getOrDefault(kit, 0) + 1);
            }
        }
        // KILLSTREAK LOGIC
        if (killer.m_9236_().m_46469_().m_46207_(CombatZoneMod.RULE_KILLSTREAKS)) {
            // Streaks, XP, coins and killstreak rewards all depend on the killstreak game rule.
            int currentStreak = currentKillstreaks.getOrDefault(killer.m_20148_(), 0) + 1;
            currentKillstreaks.put(killer.m_20148_(), currentStreak);
            if (currentStreak > ps.highestKillstreak) ps.highestKillstreak = currentStreak;
            if (currentStreak > gps.highestKillstreak) gps.highestKillstreak = currentStreak;
            if (currentStreak >= 3) AchievementManager.addProgress(killer, Achievement.STREAK_3, 1);
            if (currentStreak >= 5) AchievementManager.addProgress(killer, Achievement.STREAK_5, 1);
            if (currentStreak >= 10) AchievementManager.addProgress(killer, Achievement.STREAK_10, 1);
            if (currentStreak >= 15) AchievementManager.addProgress(killer, Achievement.STREAK_15, 1);
            if (currentStreak >= 25) AchievementManager.addProgress(killer, Achievement.STREAK_25, 1);
            RankManager.addXp(killer, 5, "Player Kill");
            // XP COINS FROM KILLS
            SkinManager.addKillForCoins(killer);
            // Every fifth kill of a streak adds 25 XP per kill in the streak, so a streak of 10
            // adds 250.
            if (currentStreak > 1 && currentStreak % 5 == 0) {
                RankManager.addXp(killer, 25 * currentStreak, currentStreak + " Killstreak Bonus");
            }
            for (GameData.KillstreakData ks : data.killstreaks.values()) {
                // Rewards trigger on an exact streak match, so each reward is given once per
                // streak. Armour goes to its slot and other items to the inventory.
                if (ks.minKills == currentStreak) {
                    PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> killer),
                            new KillstreakNotificationPacket(ks.name, currentStreak));
                    for (String itemNbt : ks.items) {
                        ItemStack stack = GameData.nbtToStack(itemNbt);
                        EquipmentSlot slot = LivingEntity.m_147233_(stack);
                        if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                            killer.m_8061_(slot, stack);
                        } else {
                            ItemHandlerHelper.giveItemToPlayer(killer, stack);
                        }
                    }
                }
            }
        }
        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> killer), new KillSyncPacket(score));
        String directEntityName = "";
        // The feed names the direct entity's registry id, such as a projectile, when there is one,
        // and otherwise the weapon's display name.
        if (directEntity != null) {
            ResourceLocation loc = ForgeRegistries.ENTITY_TYPES.getKey(directEntity.m_6095_());
            if (loc != null) directEntityName = loc.toString().toLowerCase(Locale.ROOT);
        }
        ForgeRegistries.ITEMS.getKey(mainHand.m_41720_()).toString().toLowerCase(Locale.ROOT);
        if (killer.m_9236_().m_46469_().m_46207_(CombatZoneMod.RULE_SHOW_KILLFEED))
        {
            // Each line reads killer [weapon] victim, with DUMMY for dummies.
            broadcast(arenaName, new KillFeedPacket(
                    killer.m_7755_().getString() + " [" + (directEntityName.isEmpty() ? weapon : directEntityName) + "] " +
                            (victim != null ? victim.m_7755_().getString() : "DUMMY")
            ));
        }

        if (victim != null) {
            matchDeaths.put(victim.m_20148_(), matchDeaths.getOrDefault(victim.m_20148_(), 0) + 1);
            Map<UUID, Integer> vKilledBy = killedByCounts.computeIfAbsent(victim.m_20148_(), k -> new HashMap<>());
            vKilledBy.put(killer.m_20148_(), vKilledBy.getOrDefault(killer.m_20148_(), 0) + 1);
            if (!"VILLAGE_DEFENSE".equals(ad.mode)) {
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> killer),
                        new KillNotificationPacket(victim.m_7755_().getString()));
            }
            Map<UUID, Long> trackers = damageTrackers.get(victim.m_20148_());
            if (trackers != null) {
                for (Map.Entry<UUID, Long> entry : trackers.entrySet()) {
                    UUID attackerId = entry.getKey();
                    // Everyone except the killer who hit the victim within the last 10000 ms gets
                    // an assist, except the victim's own teammates in team modes.
                    if (!attackerId.equals(killer.m_20148_()) && System.currentTimeMillis() - entry.getValue() < 10000L
                            && !(("TDM".equals(ad.mode) || "KC".equals(ad.mode)) && teams.getOrDefault(victim.m_20148_(), "").equals(teams.get(attackerId)))) {
                        matchAssists.put(attackerId, matchAssists.getOrDefault(attackerId, 0) + 1);
                    }
                }
            }
            PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> victim),
                    new KillcamPacket(killer.m_7755_().getString(), weapon));
        }

        // WINNING LOGIC
        boolean stop = false;
        // FFA MODES LOGIC
        if (!"TDM".equals(ad.mode) && !"KC".equals(ad.mode)) {
            // Free-for-all modes end when score reaches killLimit; arms race ends on levels
            // instead. Team modes sum the scores of listed teammates, and KC only ends with a
            // positive limit. A TDM limit of 50 with red scores 20, 18 and 12 ends the match.
            if (score >= ad.killLimit && !"ARMS_RACE".equals(ad.mode)) {
                stop = true;
                broadcast(arenaName, Component.m_237110_("combat_zone.kill_limit_reached", new Object[]{killer.m_7755_().getString()}));
            }
        }
        // TEAM LOGIC (TDM / KC) - SUMS POINTS FOR THE KILLER'S TEAM
        else {
            String myTeam = teams.getOrDefault(killer.m_20148_(), "RED");
            int teamScore = 0;
            List<UUID> onlinePlayers = arenaPlayers.get(arenaName);

            if (onlinePlayers != null) {
                for (UUID id : onlinePlayers) {
                    if (myTeam.equals(teams.get(id))) {
                        teamScore += scores.getOrDefault(id, 0);
                    }
                }
            }
            if (teamScore >= ad.killLimit && (ad.killLimit > 0 || !"KC".equals(ad.mode))) {
                stop = true;
                String teamName = myTeam.equals("RED") ? "combat_zone.team.red_colored" : "combat_zone.team.blue_colored";
                Component teamCompName = Component.m_237115_(teamName);
                if ("KC".equals(ad.mode)) {
                    broadcast(arenaName, Component.m_237110_("combat_zone.match.team_confirmed_win", new Object[]{teamCompName}));
                } else {
                    broadcast(arenaName, Component.m_237110_("combat_zone.match.team_kill_limit", new Object[]{teamCompName}));
                }
            }
        }
        if (stop) {
            stopArena(arenaName);
        } else {
            Scoreboard sb = killer.m_20194_().m_129896_();
            Objective obj = sb.m_83477_("cz_kills");
            if (obj != null) sb.m_83471_(killer.m_6302_(), obj).m_83402_(score);
            // UPDATE THE TAB LIST EVERY KILL FOR ALL MODES!
            broadcastTabUpdate(arenaName, true);
            forceUpdateArenaPlayerList(arenaName);
        }
        // PvP achievements count even for the kill that ended the match.
        for (Achievement a : Achievement.PVP_KILLS) AchievementManager.addProgress(killer, a, 1);
    }

    /**
     * Handles the vanilla respawn of a player in a running match. In Village Defense the player
     * stays a spectator at the death spot for the rest of the match. Elsewhere a saved death spot
     * makes them spectate there on a 100-tick timer, with the glowing state from
     * applyMatchSettings cleared, and the server tick finishes the respawn. Without a saved spot
     * they go straight back in.
     */
    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        String arenaName = currentArena.get(p.m_20148_());
        if (arenaName == null || !matchTimers.containsKey(arenaName)) return;

        GameData.ArenaData adCheck = data.arenas.get(arenaName);
        if (adCheck != null && "VILLAGE_DEFENSE".equals(adCheck.mode)) {
            BlockPos deathPos = deathPositions.get(p.m_20148_());
            // Village Defense: dead players stay spectators at their death position
            p.m_143403_(GameType.SPECTATOR);
            if (deathPos != null) {
                p.m_6021_(deathPos.m_123341_() + 0.5, deathPos.m_123342_() + 0.5, deathPos.m_123343_() + 0.5);
            }
            deathPositions.remove(p.m_20148_());
            p.m_213846_(Component.m_237115_("combat_zone.vd.you_are_dead"));
            VillageDefenseManager.notifyPlayerDied(arenaName, p.m_20148_());
            
            // Refresh the tab list for the arena
            broadcastTabUpdate(arenaName, true);
            forceUpdateArenaPlayerList(arenaName);
            return;
        }

        BlockPos deathPos = deathPositions.get(p.m_20148_());
        if (deathPos != null) {
            p.m_146915_(false);
            p.m_21195_(MobEffects.f_19619_);
            p.m_143403_(GameType.SPECTATOR);
            p.m_6021_(deathPos.m_123341_() + 0.5, deathPos.m_123342_() + 0.5, deathPos.m_123343_() + 0.5);
            respawnTimers.put(p.m_20148_(), 100);
            broadcastTabUpdate(arenaName, true);
            forceUpdateArenaPlayerList(arenaName);
        } else {
            p.m_143403_(GameType.SURVIVAL);
            applyMatchSettings(p, arenaName);
            respawnPlayer(p, arenaName);
            broadcastTabUpdate(arenaName, true);
            forceUpdateArenaPlayerList(arenaName);
        }
    }

    /**
     * Sends the client the max health attribute and the current health and food values, so its
     * bars match after the base changes. Players without a connection are skipped.
     */
    public static void syncPlayerHealth(ServerPlayer p) {
        if (p == null || p.f_8906_ == null) return;
        AttributeInstance maxHealthAttr = p.m_21051_(Attributes.f_22276_);
        if (maxHealthAttr != null) {
            p.f_8906_.m_9829_(new ClientboundUpdateAttributesPacket(p.m_19879_(), Collections.singleton(maxHealthAttr)));
        }
        p.f_8906_.m_9829_(new ClientboundSetHealthPacket(p.m_21223_(), p.m_36324_().m_38702_(), p.m_36324_().m_38722_()));
    }

    /**
     * Applies the running match's settings to one player; with no settings, as in the lobby,
     * nothing changes. Effects last 999999 ticks, about 13.9 hours, and are added only when
     * missing or at a different amplifier.
     */
    private static void applyMatchSettings(ServerPlayer p, String arenaName) {
        MatchSettings ms = activeMatchSettings.get(arenaName);
        if (ms == null) return;

        // 1. Set Max Health
        double targetMaxHp = ms.healthMode == 0 ? 1.0 : (ms.healthMode == 2 ? 40.0 : 20.0);
        // Health mode 0 gives 1.0 max health, 2 gives 40.0 and anything else 20.0. The player's
        // health is then set to the new maximum.
        AttributeInstance maxHealthAttr = p.m_21051_(Attributes.f_22276_);
        if (maxHealthAttr != null) {
            maxHealthAttr.m_22120_(UUID.fromString("11111111-2222-3333-4444-555555555555"));
            maxHealthAttr.m_22100_(targetMaxHp);
            p.m_21153_((float) targetMaxHp);
            syncPlayerHealth(p);
        }

        // 2. Apply Speed
        if (ms.speedMode > 0) {
            MobEffectInstance current = p.m_21124_(MobEffects.f_19596_);
            if (current == null || current.m_19564_() != ms.speedMode - 1) {
                p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 999999, ms.speedMode - 1, false, false));
            }
        } else {
            p.m_21195_(MobEffects.f_19596_);
        }

        // 3. Apply Low Gravity
        if (ms.lowGravity) {
            // Low gravity uses two effects, one at amplifier 1 and one at amplifier 0, and both
            // are removed when the setting is off.
            if (!p.m_21023_(MobEffects.f_19603_)) {
                p.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 999999, 1, false, false));
            }
            if (!p.m_21023_(MobEffects.f_19591_)) {
                p.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 999999, 0, false, false));
            }
        } else {
            p.m_21195_(MobEffects.f_19603_);
            p.m_21195_(MobEffects.f_19591_);
        }

        // 4. Apply Glowing
        if (ms.glowing) {
            p.m_146915_(true);
            if (!p.m_21023_(MobEffects.f_19619_)) {
                p.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 999999, 0, false, false));
            }
        } else {
            p.m_146915_(false);
            p.m_21195_(MobEffects.f_19619_);
        }
    }

    /**
     * Finishes a timed respawn after death. The player is dropped to the ground below the chosen
     * spawn and put in survival with 2 s of boundary grace. The match settings and then the mode's
     * equipment are applied. Arms race loses one level per death, down to 0, and kit modes get
     * spawn protection and the kit menu. Unlike respawnPlayer, it does not revive the player.
     */
    private static void performSafeRespawn(ServerPlayer p) {
        String arenaName = currentArena.get(p.m_20148_());
        if (arenaName == null) return;
        GameData.ArenaData ad = data.arenas.get(arenaName);
        if (ad == null) return;
        GameData.MapConfig mc = getMapConfig(ad);
        if (mc == null) return;
        BlockPos safeSpawn = findSafeSpawn(p, mc, arenaName);
        if (safeSpawn != null) {
            // The loop walks down while the block below passes the check, stopping at the level's
            // minimum height, so a spawn marked in the air lands on the floor.
            BlockPos ground = safeSpawn;
            while (ground.m_123342_() > p.m_9236_().m_141937_() && p.m_9236_().m_8055_(ground.m_7495_()).m_60795_()) ground = ground.m_7495_();
            p.m_143403_(GameType.SURVIVAL);
            p.m_6021_(ground.m_123341_() + 0.5, ground.m_123342_() + 0.2, ground.m_123343_() + 0.5);
            boundaryGrace.put(p.m_20148_(), System.currentTimeMillis() + 2000L);
            
            applyMatchSettings(p, arenaName);
            
            if ("GUNGAME".equals(ad.mode)) {
                giveGunGameItem(p, gunGameLevels.getOrDefault(p.m_20148_(), 0), ad);
            } else if ("ARMS_RACE".equals(ad.mode)) {
                int curLvl = armsRaceLevels.getOrDefault(p.m_20148_(), 0);
                // Level 3 becomes 2, and the message shows 3 of the total because levels are
                // numbered from 1. At level 0 nothing is lost and no message is sent.
                int newLvl = Math.max(0, curLvl - 1);
                armsRaceLevels.put(p.m_20148_(), newLvl);
                if (newLvl < curLvl) {
                    List<String> wList = getArmsRaceWeapons(ad);
                    int totalWR = wList.isEmpty() ? ad.killLimit : wList.size();
                    p.m_213846_(Component.m_237110_("combat_zone.arms_race.fell_back", newLvl + 1, totalWR));
                }
                giveArmsRaceItem(p, newLvl, ad);
            } else if ("TDM".equals(ad.mode) || "DM".equals(ad.mode) || "DEATHMATCH".equals(ad.mode) || "KC".equals(ad.mode)) {
                // 30 seconds of spawn protection, 35 while the intro is still running
                if (!arenaIntroTimers.containsKey(arenaName)) {
                    spawnProtection.put(p.m_20148_(), System.currentTimeMillis() + 30000L);
                    sendGlobalKitMenu(p, arenaName);
                } else {
                    spawnProtection.put(p.m_20148_(), System.currentTimeMillis() + 35000L);
                }
            } else if (mc != null && !mc.kits.isEmpty()) {
                if (!arenaIntroTimers.containsKey(arenaName)) {
                    sendKitMenu(p, mc);
                }
            }
        }
        deathPositions.remove(p.m_20148_());
        broadcastTabUpdate(arenaName, true);
        forceUpdateArenaPlayerList(arenaName);
    }

    /**
     * Builds the spawn list for an arena. A map config named after the arena wins, then mc, then
     * the first other arena on the same map whose own config has spawns. It returns a new list,
     * which is empty if nothing is found.
     */
    public static List<BlockPos> getArenaSpawns(GameData.ArenaData ad, GameData.MapConfig mc) {
        List<BlockPos> list = new ArrayList<>();
        
        // 1. Try the arena's internal spawns first (most specific)
        if (ad != null) {
            // The arena-specific config is looked up by the arena's name field.
            GameData.MapConfig arenaMc = data.maps.get(ad.name);
            if (arenaMc != null && arenaMc.spawns != null && !arenaMc.spawns.isEmpty()) {
                list.addAll(arenaMc.spawns);
                return list;
            }
        }
        
        // 2. Try the provided mc spawns
        if (mc != null && mc.spawns != null && !mc.spawns.isEmpty()) {
            list.addAll(mc.spawns);
            return list;
        }
        
        // 3. Try sharing spawns with other arenas on the same map (as a last resort)
        if (ad != null && ad.mapName != null) {
            for (GameData.ArenaData otherAd : data.arenas.values()) {
                if (ad.mapName.equalsIgnoreCase(otherAd.mapName) && !otherAd.name.equals(ad.name)) {
                    GameData.MapConfig otherMc = data.maps.get(otherAd.name);
                    if (otherMc != null && otherMc.spawns != null && !otherMc.spawns.isEmpty()) {
                        list.addAll(otherMc.spawns);
                        return list;
                    }
                }
            }
        }
        
        return list;
    }

    /**
     * Chooses a spawn away from enemies. Enemies are online non-spectator players outside the
     * player's team, and none in Village Defense, where living mobs within 20 blocks of the map
     * box count instead. Spawns are tried in random order. The first one no enemy player looks at,
     * and that is at least 20 blocks (400 squared) from every enemy, is taken. Otherwise the spawn
     * farthest from its nearest enemy is used.
     */
    private static BlockPos findSafeSpawn(ServerPlayer player, GameData.MapConfig mc, String arenaName) {
        GameData.ArenaData ad = data.arenas.get(arenaName);
        List<BlockPos> spawns = getArenaSpawns(ad, mc);
        
        if (spawns.isEmpty()) {
            // Without spawns, the map lobby is used, then the arena lobby, then the global lobby;
            // the result can be null.
            if (mc != null && mc.lobby != null && !mc.lobby.equals(BlockPos.f_121853_)) return mc.lobby;
            if (ad != null && ad.lobby != null && !ad.lobby.equals(BlockPos.f_121853_)) return ad.lobby;
            return data.globalLobby;
        }
        
        String mode = (ad != null) ? ad.mode : "";
        String myTeam = teams.get(player.m_20148_());
        
        // Find enemies
        List<UUID> arenaPlayerIds = arenaPlayers.get(arenaName);
        List<LivingEntity> enemies = new ArrayList<>(); 
        if (arenaPlayerIds != null) {
            for (UUID id : arenaPlayerIds) {
                if (id.equals(player.m_20148_())) continue;
                
                ServerPlayer other = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(id);
                if (other == null || other.f_8941_.m_9290_() == GameType.SPECTATOR) continue;
                
                boolean isEnemy = true;
                
                if ("TDM".equals(mode) || "KC".equals(mode)) {
                    String otherTeam = teams.get(id);
                    if (myTeam != null && myTeam.equals(otherTeam)) isEnemy = false;
                } else if ("VILLAGE_DEFENSE".equals(mode)) {
                    isEnemy = false; // All players are teammates
                }
                
                if (isEnemy) {
                    enemies.add(other);
                }
            }
        }

        // Include entities for Village Defense
        if ("VILLAGE_DEFENSE".equals(mode)) {
            ServerLevel level = player.m_284548_();
            if (mc != null && mc.pos1 != null && mc.pos2 != null) {
                net.minecraft.world.phys.AABB area = new net.minecraft.world.phys.AABB(mc.pos1, mc.pos2).m_82400_(20.0);
                List<net.minecraft.world.entity.Mob> mobs = level.m_6443_(net.minecraft.world.entity.Mob.class, area, net.minecraft.world.entity.Entity::m_6084_);
                enemies.addAll(mobs);
            }
        }

        BlockPos bestFallback = spawns.get(0);
        double maxMinDistSq = -1;

        List<BlockPos> shuffledSpawns = new ArrayList<>(spawns);
        Collections.shuffle(shuffledSpawns);
        for (BlockPos spawn : shuffledSpawns) {
            boolean visible = false;
            double minDistSq = Double.MAX_VALUE;
            
            for (LivingEntity enemy : enemies) {
                double distSq = spawn.m_123331_(enemy.m_20183_());
                if (distSq < minDistSq) minDistSq = distSq;
                
                if (enemy instanceof ServerPlayer otherPlayer) {
                    if (isLookingAt(otherPlayer, spawn)) {
                        visible = true;
                    }
                }
            }
            
            // A spawn 15 blocks from the nearest enemy gives 225, below 400, and is rejected even
            // if no one sees it. With no enemies, the first shuffled spawn wins.
            if (!visible && (enemies.isEmpty() || minDistSq >= 400.0)) { 
                return spawn;
            }
            
            if (minDistSq > maxMinDistSq) {
                maxMinDistSq = minDistSq;
                bestFallback = spawn;
            }
        }
        
        return bestFallback;
    }

    /**
     * True when pos lies within 45 degrees of where the observer looks and the ray from the eyes
     * to the block centre hits nothing or hits that block. A target 60 degrees off gives a dot
     * product of 0.5 and is not seen.
     */
    private static boolean isLookingAt(ServerPlayer observer, BlockPos pos) {
        Vec3 eyePos = observer.m_146892_();
        Vec3 targetPos = Vec3.m_82512_(pos);
        Vec3 lookVec = observer.m_20252_(1.0f);
        Vec3 toTarget = targetPos.m_82546_(eyePos).m_82541_();
        
        double dot = lookVec.m_82526_(toTarget);
        // 0.707 is the cosine of 45 degrees.
        if (dot < 0.707) return false;
        
        // Check for block obstruction
        net.minecraft.world.level.ClipContext context = new net.minecraft.world.level.ClipContext(
                eyePos, targetPos, 
                net.minecraft.world.level.ClipContext.Block.VISUAL, 
                net.minecraft.world.level.ClipContext.Fluid.NONE, 
                observer);
        
        net.minecraft.world.phys.BlockHitResult result = observer.m_9236_().m_45547_(context);
        return result.m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS || result.m_82425_().equals(pos);
    }

    /**
     * Immediate respawn. It revives the player, clears pending respawn state, fills health, takes
     * them out of spectator and applies the match settings. It then moves them to a spawn on the
     * ground with 2 s of grace and equips them by mode. Gun game and arms race get their weapon at
     * once; other modes get the kit menu, unless the intro is running, in which case they only get
     * 35 s of protection.
     */
    public static void respawnPlayer(ServerPlayer p, String arenaName) {
        if (p.m_21224_()) p.revive();
        respawnTimers.remove(p.m_20148_());
        deathPositions.remove(p.m_20148_());
        p.m_21153_(p.m_21233_());
        syncPlayerHealth(p);
        if (p.f_8941_.m_9290_() == GameType.SPECTATOR) {
            p.m_143403_(GameType.SURVIVAL);
        }
        applyMatchSettings(p, arenaName);
        GameData.ArenaData ad = data.arenas.get(arenaName);
        if (ad != null) {
            GameData.MapConfig mc = getMapConfig(ad);
            if (mc != null) {
                // Move the player to a safe spawn point on the ground
                BlockPos spawn = findSafeSpawn(p, mc, arenaName);
                if (spawn != null) {
                    BlockPos ground = spawn;
                    while (ground.m_123342_() > p.m_9236_().m_141937_() && p.m_9236_().m_8055_(ground.m_7495_()).m_60795_()) ground = ground.m_7495_();
                    p.m_6021_(ground.m_123341_() + 0.5, ground.m_123342_() + 0.2, ground.m_123343_() + 0.5);
                    boundaryGrace.put(p.m_20148_(), System.currentTimeMillis() + 2000L);
                }

                if (p.f_8941_.m_9290_() != GameType.SPECTATOR) {
                    if ("GUNGAME".equals(ad.mode)) {
                        giveGunGameItem(p, gunGameLevels.getOrDefault(p.m_20148_(), 0), ad);
                    } else if ("ARMS_RACE".equals(ad.mode)) {
                        giveArmsRaceItem(p, armsRaceLevels.getOrDefault(p.m_20148_(), 0), ad);
                    } else if (!arenaIntroTimers.containsKey(arenaName)) {
                        if ("TDM".equals(ad.mode) || "DM".equals(ad.mode) || "DEATHMATCH".equals(ad.mode) || "KC".equals(ad.mode)) {
                            spawnProtection.put(p.m_20148_(), System.currentTimeMillis() + 30000L);
                            sendGlobalKitMenu(p, arenaName);
                        } else if (mc != null && !mc.kits.isEmpty()) {
                            sendKitMenu(p, mc);
                        }
                    } else {
                        spawnProtection.put(p.m_20148_(), System.currentTimeMillis() + 35000L);
                    }
                }
            }
        }
        forceUpdateArenaPlayerList(arenaName);
    }

    /**
     * Builds the inventory for the chosen kit. The inventory is cleared and map-mode items go in
     * first. In Village Defense an active VD kit replaces everything else. In kit modes each
     * category of the global kit adds items, and elsewhere the map kit's items are added, with
     * armour going to its slot.
     */
    private static void giveLoadout(ServerPlayer p, GameData.ArenaData ad) {
        String arena = currentArena.get(p.m_20148_());
        p.m_150109_().m_6211_();
        applyMapModeInventory(p, ad);

        if ("VILLAGE_DEFENSE".equals(ad.mode) && arena != null) {
            if (VillageDefenseManager.applyKitIfActive(arena, p)) {
                return;
            }
        }

        String kit = playerKits.get(p.m_20148_());
        if (kit != null) {
            if ("TDM".equals(ad.mode) || "DM".equals(ad.mode) || "DEATHMATCH".equals(ad.mode) || "KC".equals(ad.mode)) {
                StatsData.PlayerStats stats = CombatZoneMod.stats.playerStats.get(p.m_20148_().toString());
                Map<String, String> loadout = new HashMap<>();
                if (stats != null && stats.customKitLoadouts != null && stats.customKitLoadouts.containsKey(kit)) {
                    loadout = stats.customKitLoadouts.get(kit);
                }
                
                GameData.GlobalKit gKit = data.globalKits.get(kit);
                if (gKit != null) {
                    List<Integer> hotbarQueue = new ArrayList<>();
                    // Hotbar slots 0 to 8 are handed out in order, at most one per category, so
                    // the item of a tenth category goes to the general inventory.
                    for (int j = 0; j < 9; j++) hotbarQueue.add(j);

                    // A category with upgrades, meaning any item with requiredKills above 0, uses
                    // the player's saved choice for it. An empty or unreadable choice falls back
                    // to the first free item, then to any readable item. Categories without
                    // upgrades add every free item, and only the first non-armour one takes a
                    // hotbar slot.
                    for (Map.Entry<String, GameData.KitCategory> entry : gKit.categories.entrySet()) {
                        String catName = entry.getKey();
                        
                        boolean hasUpgrades = false;
                        for (GameData.KitItem it : entry.getValue().items) {
                            if (it.requiredKills > 0) { hasUpgrades = true; break; }
                        }

                        boolean inserted = false;

                        if (hasUpgrades && loadout.containsKey(catName)) {
                            String equippedNbt = loadout.get(catName);
                            ItemStack stack = GameData.nbtToStack(equippedNbt);
                            if (stack.m_41619_()) {
                                for (GameData.KitItem item : entry.getValue().items) {
                                    if (item.requiredKills > 0) continue;
                                    stack = GameData.nbtToStack(item.itemNbt);
                                    if (!stack.m_41619_()) break;
                                }
                                if (stack.m_41619_()) {
                                    for (GameData.KitItem item : entry.getValue().items) {
                                        stack = GameData.nbtToStack(item.itemNbt);
                                        if (!stack.m_41619_()) break;
                                    }
                                }
                            }
                            if (!stack.m_41619_()) {
                                EquipmentSlot slot = LivingEntity.m_147233_(stack);
                                if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                                    p.m_8061_(slot, stack);
                                    inserted = true;
                                } else if (!hotbarQueue.isEmpty()) {
                                    int slotIdx = hotbarQueue.remove(0);
                                    p.m_150109_().m_6836_(slotIdx, stack);
                                    inserted = true;
                                } else {
                                    p.m_150109_().m_36054_(stack);
                                }
                            }
                        } else {
                            for (GameData.KitItem item : entry.getValue().items) {
                                if (item.requiredKills <= 0) {
                                    ItemStack stack = GameData.nbtToStack(item.itemNbt);
                                    if (stack.m_41619_()) {
                                        for (GameData.KitItem fallbackItem : entry.getValue().items) {
                                            stack = GameData.nbtToStack(fallbackItem.itemNbt);
                                            if (!stack.m_41619_()) break;
                                        }
                                    }
                                    if (!stack.m_41619_()) {
                                        EquipmentSlot slot = LivingEntity.m_147233_(stack);
                                        if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                                            p.m_8061_(slot, stack);
                                        } else if (!hotbarQueue.isEmpty() && !inserted) {
                                            int slotIdx = hotbarQueue.remove(0);
                                            p.m_150109_().m_6836_(slotIdx, stack);
                                            inserted = true;
                                        } else {
                                            p.m_150109_().m_36054_(stack);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                GameData.MapConfig mc = getMapConfig(ad);
                if (mc != null) {
                    List<String> items = mc.kits.get(kit);
                    if (items != null) {
                        for (String n : items) {
                            ItemStack stack = GameData.nbtToStack(n);
                            EquipmentSlot slot = LivingEntity.m_147233_(stack);
                            if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                                p.m_8061_(slot, stack);
                            } else {
                                p.m_150109_().m_36054_(stack);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the arms race pool for an arena, choosing one on the first call and caching it until
     * stopArenaCleanup. A new choice avoids both the arena's and the server's last pool: with 3
     * pools, arena last 1 and global last 2, only pool 0 remains. If that leaves nothing, only the
     * global last (or the arena's when there is no global) is avoided. The choice is saved both
     * ways. The method is synchronized on the class, so two callers cannot pick different pools
     * for one arena.
     */
    public static synchronized int getOrSelectArmsRacePoolIndex(String arenaName, GameData.ArenaData ad) {
        if (arenaName == null || ad == null) return 0;
        Integer active = armsRaceActivePoolIndex.get(arenaName);
        if (active != null) return active;

        List<List<String>> allPools = getAllArmsRaceWeaponPools(ad);
        if (allPools == null || allPools.isEmpty()) return 0;
        if (allPools.size() == 1) {
            armsRaceActivePoolIndex.put(arenaName, 0);
            return 0;
        }

        int lastIdx = ad.lastArmsRacePoolIndex;
        int lastGlobalIdx = data != null ? data.lastArmsRacePoolIndex : -1;
        List<Integer> candidates = new ArrayList<>();

        // Prefer a pool that differs from the arena's last used and the global last used index
        for (int i = 0; i < allPools.size(); i++) {
            if (i != lastIdx && i != lastGlobalIdx) candidates.add(i);
        }

        // If none found, relax constraint: only avoid the global last index, or the arena's if there is none
        if (candidates.isEmpty()) {
            for (int i = 0; i < allPools.size(); i++) {
                if (i != (lastGlobalIdx >= 0 ? lastGlobalIdx : lastIdx)) candidates.add(i);
            }
        }

        int chosenIndex;
        if (!candidates.isEmpty()) {
            chosenIndex = candidates.get(random.nextInt(candidates.size()));
        } else {
            // No candidate left; pick any
            chosenIndex = random.nextInt(allPools.size());
        }

        armsRaceActivePoolIndex.put(arenaName, chosenIndex);
        ad.lastArmsRacePoolIndex = chosenIndex;
        if (data != null) {
            data.lastArmsRacePoolIndex = chosenIndex;
            data.save();
        }

        return chosenIndex;
    }

    /**
     * Sends one player the arena's pool as a preview. Calling it in the lobby already fixes the
     * pool, which startMatch then reuses.
     */
    public static void sendArmsRacePoolPacket(ServerPlayer player, String arenaName) {
        if (player == null || arenaName == null) return;
        GameData.ArenaData ad = data.arenas.get(arenaName);
        if (ad == null || !"ARMS_RACE".equals(ad.mode)) return;

        List<List<String>> allPools = getAllArmsRaceWeaponPools(ad);
        if (allPools == null || allPools.isEmpty()) return;

        // Use the arena's active pool index, selecting one if none is active yet
        int chosenIndex = getOrSelectArmsRacePoolIndex(arenaName, ad);
        if (chosenIndex < 0 || chosenIndex >= allPools.size()) chosenIndex = 0;
        List<String> chosenPool = allPools.get(chosenIndex);

        // Send to this player only
        PacketHandler.INSTANCE.send(
            net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
            new com.zenvavex.combatzone.network.ArmsRacePoolPacket(chosenPool, chosenIndex, allPools.size(), false)
        );
    }

    /**
     * Returns the weapons of the active pool, looked up by the arena's name field, or of pool 0
     * when none is chosen.
     */
    public static List<String> getArmsRaceWeapons(GameData.ArenaData ad) {
        if (ad == null) return Collections.emptyList();
        int idx = armsRaceActivePoolIndex.getOrDefault(ad.name, 0);
        return getArmsRaceWeapons(ad, idx);
    }

    /**
     * Searches in order: global pools, the arena's pools, its category's pools, then the arena's
     * and the category's flat gun pool. The index is clamped to the last pool, so index 5 with 3
     * pools reads pool 2, and an empty pool falls through to the next source.
     */
    public static List<String> getArmsRaceWeapons(GameData.ArenaData ad, int poolIndex) {
        if (data.globalArmsRaceWeaponPools != null && !data.globalArmsRaceWeaponPools.isEmpty()) {
            int idx = Math.min(poolIndex, data.globalArmsRaceWeaponPools.size() - 1);
            List<String> pool = data.globalArmsRaceWeaponPools.get(idx);
            if (pool != null && !pool.isEmpty()) return pool;
        }
        if (ad == null) return Collections.emptyList();
        List<List<String>> adPools = ad.armsRaceWeaponPools;
        if (adPools != null && !adPools.isEmpty()) {
            int idx = Math.min(poolIndex, adPools.size() - 1);
            List<String> pool = adPools.get(idx);
            if (pool != null && !pool.isEmpty()) return pool;
        }
        GameData.MapPoolCategory cat = getCategoryForArena(ad);
        if (cat != null && cat.armsRaceWeaponPools != null && !cat.armsRaceWeaponPools.isEmpty()) {
            int idx = Math.min(poolIndex, cat.armsRaceWeaponPools.size() - 1);
            List<String> pool = cat.armsRaceWeaponPools.get(idx);
            if (pool != null && !pool.isEmpty()) return pool;
        }
        if (ad.gunPool != null && !ad.gunPool.isEmpty()) return ad.gunPool;
        if (cat != null && cat.gunPool != null && !cat.gunPool.isEmpty()) return cat.gunPool;

        return Collections.emptyList();
    }

    /**
     * Returns the first non-empty pool list among global, arena and category. Unlike
     * getArmsRaceWeapons it does not fall back to gun pools, so it can be empty while weapons
     * still exist.
     */
    public static List<List<String>> getAllArmsRaceWeaponPools(GameData.ArenaData ad) {
        if (data.globalArmsRaceWeaponPools != null && !data.globalArmsRaceWeaponPools.isEmpty()) return data.globalArmsRaceWeaponPools;
        if (ad == null) return Collections.emptyList();
        if (ad.armsRaceWeaponPools != null && !ad.armsRaceWeaponPools.isEmpty()) return ad.armsRaceWeaponPools;
        GameData.MapPoolCategory cat = getCategoryForArena(ad);
        if (cat != null && cat.armsRaceWeaponPools != null && !cat.armsRaceWeaponPools.isEmpty()) return cat.armsRaceWeaponPools;
        return Collections.emptyList();
    }

    /**
     * Returns the first non-empty armour list among global, arena and category arms race armour,
     * then arena and category gun game armour.
     */
    public static List<String> getArmsRaceArmor(GameData.ArenaData ad) {
        if (data.globalArmsRaceArmor != null && !data.globalArmsRaceArmor.isEmpty()) return data.globalArmsRaceArmor;
        if (ad == null) return Collections.emptyList();
        if (ad.armsRaceArmor != null && !ad.armsRaceArmor.isEmpty()) return ad.armsRaceArmor;
        GameData.MapPoolCategory cat = getCategoryForArena(ad);
        if (cat != null && cat.armsRaceArmor != null && !cat.armsRaceArmor.isEmpty()) return cat.armsRaceArmor;
        if (ad.gunGameArmor != null && !ad.gunGameArmor.isEmpty()) return ad.gunGameArmor;
        if (cat != null && cat.gunGameArmor != null && !cat.gunGameArmor.isEmpty()) return cat.gunGameArmor;
        return Collections.emptyList();
    }

    /**
     * Rebuilds an arms race inventory for a level. It clears the inventory, adds map-mode items
     * and equips the armour list, then puts the level's weapon in slot 0 and selects it. Levels
     * past the end use the last weapon.
     */
    private static void giveArmsRaceItem(ServerPlayer p, int level, GameData.ArenaData ad) {
        p.m_150109_().m_6211_();
        applyMapModeInventory(p, ad);
        
        List<String> armor = getArmsRaceArmor(ad);
            for (String n : armor) {
            ItemStack stack = GameData.nbtToStack(n);
            if (!stack.m_41619_()) {
                EquipmentSlot slot = LivingEntity.m_147233_(stack);
                if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                    p.m_8061_(slot, stack);
                } else {
                    ItemHandlerHelper.giveItemToPlayer(p, stack);
                }
            }
        }

        // Without an armour list, armour found in main inventory slots 9 to 35, which came from
        // the map-mode items, is moved into empty armour slots.
        if (armor.isEmpty()) {
            for (int j = 9; j < 36; j++) {
                ItemStack stack = p.m_150109_().m_8020_(j);
                if (!stack.m_41619_()) {
                    EquipmentSlot slot = LivingEntity.m_147233_(stack);
                    if (slot.m_20743_() == EquipmentSlot.Type.ARMOR && p.m_6844_(slot).m_41619_()) {
                        p.m_8061_(slot, stack.m_41777_());
                        p.m_150109_().m_6836_(j, ItemStack.f_41583_);
                    }
                }
            }
        }

        
        List<String> weapons = getArmsRaceWeapons(ad);
        if (!weapons.isEmpty()) {
            int idx = Math.min(Math.max(0, level), weapons.size() - 1);
            ItemStack stack = GameData.nbtToStack(weapons.get(idx));
            if (!stack.m_41619_()) {
                p.m_150109_().m_6836_(0, stack);
                p.m_150109_().f_35977_ = 0;
            }
        } else {
            p.m_213846_(Component.m_237115_("combat_zone.arms_race.no_weapons"));
        }
        
        p.f_36095_.m_38946_();
    }

    /**
     * Rebuilds a gun game inventory: map-mode items, fixed armour, 1 to 4 random pieces from the
     * armour pool, the next weapon from the player's bag, and one item from the item pool.
     * Category pools win over the arena's when they are not empty.
     */
    private static void giveGunGameItem(ServerPlayer p, int level, GameData.ArenaData ad) {
        p.m_150109_().m_6211_(); 
        applyMapModeInventory(p, ad);
        
        GameData.MapPoolCategory cat = getCategoryForArena(ad);
        List<String> armorPool = cat != null && !cat.armorPool.isEmpty() ? cat.armorPool : ad.armorPool;
        List<String> gunPool = cat != null && !cat.gunPool.isEmpty() ? cat.gunPool : ad.gunPool;
        List<String> itemPool = cat != null && !cat.itemPool.isEmpty() ? cat.itemPool : ad.itemPool;

        List<String> armor = cat != null && !cat.gunGameArmor.isEmpty() ? cat.gunGameArmor : ad.gunGameArmor;
        for (String n : armor) {
            ItemStack stack = GameData.nbtToStack(n);
            if (!stack.m_41619_()) {
                EquipmentSlot slot = LivingEntity.m_147233_(stack);
                if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                    p.m_8061_(slot, stack);
                } else {
                    ItemHandlerHelper.giveItemToPlayer(p, stack);
                }
            }
        }

        if (!armorPool.isEmpty()) {
            // Draws 1 to 4 pieces, at most one per armour slot; non-armour entries also use up a
            // piece.
            int startIdx = 1 + random.nextInt(4); 
            List<EquipmentSlot> filledSlots = new ArrayList<>();
            List<String> shuffledPool = new ArrayList<>(armorPool);
            java.util.Collections.shuffle(shuffledPool, random);
            for (String nbt : shuffledPool) {
                if (startIdx <= 0) break;
                ItemStack stack = GameData.nbtToStack(nbt);
                if (!stack.m_41619_()) {
                    EquipmentSlot slot = LivingEntity.m_147233_(stack);
                    if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                        if (!filledSlots.contains(slot)) {
                            filledSlots.add(slot);
                            p.m_8061_(slot, stack);
                            startIdx--;
                        }
                    } else {
                        ItemHandlerHelper.giveItemToPlayer(p, stack);
                        startIdx--;
                    }
                }
            }
        }

        String chosenNbt = drawNextGunGameWeapon(p, gunPool);
        if (!chosenNbt.isEmpty()) {
            ItemStack stack = GameData.nbtToStack(chosenNbt);
            if (!stack.m_41619_()) {
                ItemHandlerHelper.giveItemToPlayer(p, stack);
                p.m_150109_().f_35977_ = 0;
            }
        }

        if (!itemPool.isEmpty()) {
            // Starts at a random item and gives the first readable one, wrapping around: with 4
            // items and start 2 the order is 2, 3, 0, 1.
            int startIdx = random.nextInt(itemPool.size());
            for (int i = 0; i < itemPool.size(); i++) {
                int currentIdx = (startIdx + i) % itemPool.size();
                String n = itemPool.get(currentIdx);
                ItemStack stack = GameData.nbtToStack(n);
                if (!stack.m_41619_()) {
                    ItemHandlerHelper.giveItemToPlayer(p, stack);
                    break;
                }
            }
        }
        
        p.f_36095_.m_38946_();
    }

    /**
     * Identity used to tell gun game weapons apart. A GunId tag gives a prefixed GunId. Otherwise
     * the registry id is used, extended by the AmmoId or WeaponId tag if present, so two stacks of
     * one item with different WeaponId tags count as different weapons.
     */
    private static String getGunGameWeaponIdentifier(ItemStack stack) {
        if (stack.m_41619_()) return "";
        if (stack.m_41782_() && stack.m_41783_().m_128441_("GunId")) {
            return "tacz:" + stack.m_41783_().m_128461_("GunId");
        }
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        String itemId = key != null ? key.toString() : stack.m_41720_().m_5524_();
        if (stack.m_41782_()) {
            if (stack.m_41783_().m_128441_("AmmoId")) {
                return itemId + ":" + stack.m_41783_().m_128461_("AmmoId");
            } else if (stack.m_41783_().m_128441_("WeaponId")) {
                return itemId + ":" + stack.m_41783_().m_128461_("WeaponId");
            }
        }
        return itemId;
    }

    /**
     * Draws the next gun game weapon with no repeats until every distinct weapon has been given.
     * The pool is reduced to one NBT per weapon identity, armour excluded, and if nothing is left
     * a random raw entry is returned. An empty bag is refilled with a fresh shuffle; if its first
     * weapon equals the last one handed out, it is swapped with a random later entry, so with bag
     * [B, A, C] after B, B moves to position 1 or 2.
     */
    private static String drawNextGunGameWeapon(ServerPlayer p, List<String> gunPool) {
        if (gunPool == null || gunPool.isEmpty()) return "";
        
        Map<String, String> distinctWeapons = new LinkedHashMap<>();
        for (String nbt : gunPool) {
            ItemStack stack = GameData.nbtToStack(nbt);
            if (stack.m_41619_()) continue;
            EquipmentSlot slot = LivingEntity.m_147233_(stack);
            if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) continue;
            
            String weaponId = getGunGameWeaponIdentifier(stack);
            if (!weaponId.isEmpty() && !distinctWeapons.containsKey(weaponId)) {
                distinctWeapons.put(weaponId, nbt);
            }
        }

        if (distinctWeapons.isEmpty()) {
            return gunPool.get(random.nextInt(gunPool.size()));
        }
        
        List<String> bag = playerGunGameBags.get(p.m_20148_());
        if (bag == null || bag.isEmpty()) {
            bag = new ArrayList<>(distinctWeapons.values());
            Collections.shuffle(bag, random);

            String lastId = playerLastGunGameWeapons.get(p.m_20148_());
            if (lastId != null && !lastId.isEmpty() && bag.size() > 1) {
                ItemStack firstStack = GameData.nbtToStack(bag.get(0));
                if (getGunGameWeaponIdentifier(firstStack).equals(lastId)) {
                    int swapIdx = 1 + random.nextInt(bag.size() - 1);
                    Collections.swap(bag, 0, swapIdx);
                }
            }
            playerGunGameBags.put(p.m_20148_(), bag);
        }

        String chosenNbt = bag.remove(0);

        ItemStack chosenStack = GameData.nbtToStack(chosenNbt);
        playerLastGunGameWeapons.put(p.m_20148_(), getGunGameWeaponIdentifier(chosenStack));

        return chosenNbt;
    }

        /**
         * Adds the items configured for this map and mode, or for GLOBAL and the mode when the map
         * has no entry; an empty list for the map stops the fallback. Items take the first empty
         * main slot from 9 to 35, leaving the hotbar for weapons, and otherwise go wherever the
         * inventory places them.
         */
        private static void applyMapModeInventory(ServerPlayer p, GameData.ArenaData ad) {
        if (ad == null) return;
        String key = ad.mapName + ":" + ad.mode;
        List<String> items = data.mapModeInventories.get(key);
        if (items == null) {
            // Fall back to the GLOBAL default for this mode
            items = data.mapModeInventories.get("GLOBAL:" + ad.mode);
        }
        if (items == null) return;
        for (String n : items) {
            if (n.isEmpty()) continue;
            ItemStack stack = GameData.nbtToStack(n);
            if (stack.m_41619_()) continue;
            boolean added = false;
            for (int j = 9; j < 36; j++) {
                if (p.m_150109_().m_8020_(j).m_41619_()) {
                    p.m_150109_().m_6836_(j, stack);
                    added = true;
                    break;
                }
            }
            if (!added) p.m_150109_().m_36054_(stack);
        }
        p.f_36095_.m_38946_();
    }

    /**
     * Handles a kit choice. Village Defense hands it to VillageDefenseManager. Elsewhere picking a
     * kit ends spawn protection and rebuilds the loadout right away.
     */
    public static void selectKit(ServerPlayer p, String kit) {
        String a = currentArena.get(p.m_20148_());
        if (a != null) {
            GameData.ArenaData adKit = data.arenas.get(a);
            if (adKit != null && "VILLAGE_DEFENSE".equals(adKit.mode)) {
                VillageDefenseManager.selectVDKit(a, p.m_20148_(), kit);
                VillageDefenseManager.applyKitIfActive(a, p);
                return;
            }
        }
        spawnProtection.remove(p.m_20148_());
        playerKits.put(p.m_20148_(), kit);
        if (a != null) giveLoadout(p, data.arenas.get(a));
    }

    /**
     * On a server-side login, refreshes tab visibility and ranks. If the player logged out of a
     * match that still runs, it schedules a rejoin on the server thread. The conditions are
     * checked again when the task runs, so a match that ended in between is skipped.
     */
    @SubscribeEvent
    public void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!event.getEntity().m_9236_().f_46443_) {
            updateGlobalTablistVisibility();
            if (event.getEntity() instanceof ServerPlayer p) {
                RankManager.syncAllRanksToPlayer(p);
                RankManager.syncRankToAll(p, RankManager.getPlayerXp(p.m_20148_()));
                String disconnectedArena = activeMatchArenaAtDisconnect.remove(p.m_20148_());
                if (disconnectedArena != null && matchTimers.containsKey(disconnectedArena)
                    && data.arenas.containsKey(disconnectedArena)) {
                    p.m_20194_().execute(() -> {
                        if (matchTimers.containsKey(disconnectedArena)
                            && data.arenas.containsKey(disconnectedArena)
                            && !currentArena.containsKey(p.m_20148_())) {
                            joinArena(p, disconnectedArena);
                        }
                    });
                }
            }
        }
    }

    /**
     * Changes team by swapping. If other players are on the target team, a random one of them
     * moves to the player's old team, with their scoreboard team and client state updated, so team
     * sizes stay as they were. With A and B on RED and C on BLUE, A choosing BLUE sends C to RED.
     */
    public static void selectTeam(ServerPlayer p, String team) {
        String arenaName = currentArena.get(p.m_20148_());
        if (arenaName != null) {
            String oldTeam = teams.get(p.m_20148_());
            if (!team.equals(oldTeam)) {
                // Team balancing: if the target team already has other players, one of them is moved to the old team
                List<UUID> players = arenaPlayers.get(arenaName);
                if (players != null) {
                    List<UUID> targetTeamPlayers = new ArrayList<>();
                    for (UUID id : players) {
                        if (!id.equals(p.m_20148_()) && team.equals(teams.get(id))) {
                            targetTeamPlayers.add(id);
                        }
                    }
                    
                    if (!targetTeamPlayers.isEmpty()) {
                        // Automatically swap someone
                        UUID toSwapId = targetTeamPlayers.get(random.nextInt(targetTeamPlayers.size()));
                        ServerPlayer toSwap = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(toSwapId);
                        if (toSwap != null) {
                            // Perform the swap automatically
                            teams.put(toSwapId, oldTeam);
                            toSwap.m_213846_(Component.m_237110_("combat_zone.team_balance.swapped", 
                                Component.m_237115_(oldTeam.equals("RED") ? "combat_zone.team.red_colored" : "combat_zone.team.blue_colored")));
                            // Update scoreboard for swap
                            var sbSwap = toSwap.m_20194_().m_129896_();
                            String sanitizedSwap = arenaName.replaceAll("[^a-zA-Z0-9]", "");
                            String teamNameSwap = "cz_" + sanitizedSwap + "_" + oldTeam;
                            net.minecraft.world.scores.PlayerTeam ptSwap = sbSwap.m_83489_(teamNameSwap);
                            if (ptSwap == null) {
                                ptSwap = sbSwap.m_83492_(teamNameSwap);
                                ptSwap.m_83346_(net.minecraft.world.scores.Team.Visibility.HIDE_FOR_OTHER_TEAMS);
                                ptSwap.m_83351_(oldTeam.equals("RED") ? ChatFormatting.RED : ChatFormatting.BLUE);
                            }
                            sbSwap.m_6546_(toSwap.m_6302_(), ptSwap);
                            
                            // Sync swap map state
                            GameData.MapConfig mcSwap = data.maps.get(data.arenas.get(arenaName).mapName);
                            com.zenvavex.combatzone.network.PacketHandler.INSTANCE.send(
                                PacketDistributor.PLAYER.with(() -> toSwap),
                                new com.zenvavex.combatzone.network.ArenaStatePacket(true, arenaName, data.arenas.get(arenaName).mode, oldTeam, 
                                mcSwap != null ? mcSwap.pos1 : BlockPos.f_121853_, 
                                mcSwap != null ? mcSwap.pos2 : BlockPos.f_121853_, 
                                mcSwap != null ? mcSwap.soundtrack : "",
                                mcSwap != null ? mcSwap.cinematicWaypoints : new ArrayList<>()));
                        }
                    }
                }

                teams.put(p.m_20148_(), team);
                // Update scoreboard
                var sb = p.m_20194_().m_129896_();
                String sanitizedName = arenaName.replaceAll("[^a-zA-Z0-9]", "");
                String teamName = "cz_" + sanitizedName + "_" + team;
                net.minecraft.world.scores.PlayerTeam pt = sb.m_83489_(teamName);
                if (pt == null) {
                    pt = sb.m_83492_(teamName);
                    pt.m_83346_(net.minecraft.world.scores.Team.Visibility.HIDE_FOR_OTHER_TEAMS);
                    pt.m_83351_(team.equals("RED") ? ChatFormatting.RED : ChatFormatting.BLUE);
                }
                sb.m_6546_(p.m_6302_(), pt);

                p.m_213846_(Component.m_237110_("combat_zone.team.changed", Component.m_237115_(team.equals("RED") ? "combat_zone.team.red_colored" : "combat_zone.team.blue_colored")));
                
                // Sync map state so client overlay updates immediately
                GameData.MapConfig mc = data.maps.get(data.arenas.get(arenaName).mapName);
                BlockPos p1 = mc != null ? mc.pos1 : BlockPos.f_121853_;
                BlockPos p2 = mc != null ? mc.pos2 : BlockPos.f_121853_;
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p), new ArenaStatePacket(true, arenaName, data.arenas.get(arenaName).mode, team, p1, p2, mc != null ? mc.soundtrack : "", mc != null ? mc.cinematicWaypoints : new ArrayList<>()));
                broadcastTabUpdate(arenaName, true);
                updateTablistVisibility(arenaName);
                forceUpdateArenaPlayerList(arenaName);
            }
        }
    }

    /**
     * Hides living spectators from the tab list through a reflective setListed call, ignoring any
     * failure. Every other online player is re-sent with all info actions to every online player.
     */
    private static void updateTablistVisibility(String arenaName) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        List<ServerPlayer> allPlayers = server.m_6846_().m_11314_();
        if (allPlayers.isEmpty()) return;
        List<ServerPlayer> toAdd = new ArrayList<>();
        for (ServerPlayer other : allPlayers) {
            // Living spectators are hidden from the tab list; everyone else is re-sent to all viewers
            if (other.f_8941_.m_9290_() == GameType.SPECTATOR && !isDeadPlayer(other)) {
                try {
                    other.getClass().getMethod("setListed", boolean.class).invoke(other, false);
                } catch (Exception e) {}
            } else {
                toAdd.add(other);
            }
        }
        if (!toAdd.isEmpty()) {
            ClientboundPlayerInfoUpdatePacket pkt = new ClientboundPlayerInfoUpdatePacket(EnumSet.allOf(ClientboundPlayerInfoUpdatePacket.Action.class), toAdd);
            for (ServerPlayer viewer : allPlayers) {
                viewer.f_8906_.m_9829_(pkt);
            }
        }
    }

    /**
     * Returns the group key map:<normalized map name> for a player, or null when they are in no
     * arena and inside no map box.
     */
    private static String getTablistGroup(ServerPlayer p) {
        String mapName = getMapNameForPlayer(p);
        return mapName == null ? null : "map:" + mapName;
    }

    private static void updateGlobalTablistVisibility() {
        updateTablistVisibility((String) null);
    }

    /**
     * Removes entities inside the map's block-inclusive box that shouldCleanupEntity selects, plus
     * dropped items when removeAllItems is set.
     */
    public static void cleanupArenaEntities(String arenaName, ServerLevel lvl, boolean removeAllItems) {
        if (arenaName == null || lvl == null) return;
        GameData.ArenaData ad = data.arenas.get(arenaName);
        if (ad == null) return;
        GameData.MapConfig mc = getMapConfig(ad);
        if (mc == null || mc.pos1 == null || mc.pos2 == null) return;
        AABB area = new AABB(
            Math.min(mc.pos1.m_123341_(), mc.pos2.m_123341_()),
            Math.min(mc.pos1.m_123342_(), mc.pos2.m_123342_()),
            Math.min(mc.pos1.m_123343_(), mc.pos2.m_123343_()),
            Math.max(mc.pos1.m_123341_(), mc.pos2.m_123341_()) + 1,
            Math.max(mc.pos1.m_123342_(), mc.pos2.m_123342_()) + 1,
            Math.max(mc.pos1.m_123343_(), mc.pos2.m_123343_()) + 1
        );
        for (Entity e : lvl.m_6443_(Entity.class, area, ex -> (removeAllItems && ex instanceof ItemEntity) || shouldCleanupEntity(ex))) {
            e.m_146870_();
        }
    }

    /**
     * Selects what cleanup removes. Players are never removed. Item displays tagged cz_dogtag or
     * showing a name tag item are removed, as are dropped items, experience orbs, projectiles,
     * primed TNT, falling blocks, every Mob, and any entity whose registry id is listed or lies in
     * the namespace checked below.
     */
    private static boolean shouldCleanupEntity(Entity e) {
        if (e instanceof Player) return false;
        if (e instanceof Display.ItemDisplay display) {
            if (display.m_19880_().contains("cz_dogtag")) return true;
            CompoundTag nbt = new CompoundTag();
            display.m_20240_(nbt);
            return nbt.m_128441_("item") && "minecraft:name_tag".equals(nbt.m_128469_("item").m_128461_("id"));
        }
        if (e instanceof ItemEntity || e instanceof ExperienceOrb || e instanceof Projectile
            || e instanceof PrimedTnt || e instanceof FallingBlockEntity) return true;
        if (e instanceof Mob) return true;
        ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        if (typeId != null) {
            String key = typeId.toString().toLowerCase(java.util.Locale.ROOT);
            if (CLEANUP_ENTITY_IDS.contains(key)) return true;
            if ("superbwarfare".equals(typeId.m_135827_())) return true;
        }
        return false;
    }

    /**
     * A player counts as dead with a pending respawn, a saved death position, the vanilla dead
     * state, or a Village Defense death.
     */
    private static boolean isDeadPlayer(ServerPlayer p) {
        if (p == null) return false;
        UUID id = p.m_20148_();
        if (respawnTimers.containsKey(id) || deathPositions.containsKey(id) || p.m_21224_()) return true;
        String arena = currentArena.get(id);
        if (arena != null && VillageDefenseManager.isPlayerDead(arena, id)) return true;
        return false;
    }

    /**
     * Builds and sends the arena player list. Living spectators are left out, while dead ones stay
     * with isDead set. Score is kills × 100 + assists × 50, so 5 kills and 2 assists give 600; it
     * is points in Village Defense, the level in gun game and level + 1 in arms race. TDM and KC
     * lists start with two team rows holding team kill sums. Recipients are the list plus anyone
     * currentArena maps to this arena.
     */
    private static void broadcastArenaPlayerList(String arenaName, List<UUID> players) {
        List<ArenaPlayerListPacket.Entry> entries = new ArrayList<>();
        GameData.ArenaData ad = data.arenas.get(arenaName);
        boolean isVD = ad != null && "VILLAGE_DEFENSE".equals(ad.mode);
        int redTotal = 0;
        int blueTotal = 0;
        boolean inMatch = matchTimers.containsKey(arenaName);
        for (UUID id : players) {
            ServerPlayer p = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(id);
            if (p != null) {
                boolean isDead = inMatch && isDeadPlayer(p);
                if (p.m_5833_() && !isDead) continue;
                String team = teams.getOrDefault(id, "");
                int kills = isVD ? VillageDefenseManager.getZombieKills(arenaName, id) : scores.getOrDefault(id, 0);
                int deaths = matchDeaths.getOrDefault(id, 0);
                int assists = matchAssists.getOrDefault(id, 0);
                int scoreVal = isVD ? VillageDefenseManager.getPoints(id) : kills * 100 + assists * 50;
                if (ad != null && "GUNGAME".equals(ad.mode)) {
                    scoreVal = gunGameLevels.getOrDefault(id, 0);
                } else if (ad != null && "ARMS_RACE".equals(ad.mode)) {
                    scoreVal = armsRaceLevels.getOrDefault(id, 0) + 1;
                }
                if (ad != null && ("TDM".equals(ad.mode) || "KC".equals(ad.mode))) {
                    if ("RED".equals(team)) redTotal += kills;
                    else if ("BLUE".equals(team)) blueTotal += kills;
                }
                entries.add(new ArenaPlayerListPacket.Entry(p.m_7755_().getString(), team, kills, deaths, assists, scoreVal, id, isDead));
            }
        }
        if (ad != null && ("TDM".equals(ad.mode) || "KC".equals(ad.mode))) {
            List<ArenaPlayerListPacket.Entry> tdmEntries = new ArrayList<>();
            // Team rows get random UUIDs, so they never match a real player.
            tdmEntries.add(new ArenaPlayerListPacket.Entry("§c§lTEAM RED", "RED",  redTotal, 0, 0, redTotal * 100, UUID.randomUUID(), false));
            tdmEntries.add(new ArenaPlayerListPacket.Entry("§b§lTEAM BLUE", "BLUE", blueTotal, 0, 0, blueTotal * 100, UUID.randomUUID(), false));
            tdmEntries.addAll(entries);
            entries = tdmEntries;
        }
        int killLimit = ad != null ? ad.killLimit : 0;
        if (ad != null && "ARMS_RACE".equals(ad.mode)) {
            List<String> wList = GameManager.getArmsRaceWeapons(ad);
            if (!wList.isEmpty()) killLimit = wList.size();
        } else if (ad != null && "GUNGAME".equals(ad.mode) && ad.gunPool != null && !ad.gunPool.isEmpty()) {
            killLimit = ad.gunPool.size();
        }
        ArenaPlayerListPacket pkt = new ArenaPlayerListPacket(arenaName, killLimit, entries);
        Set<UUID> recipients = new HashSet<>(players);
        for (Map.Entry<UUID, String> entry : currentArena.entrySet()) {
            if (arenaName.equals(entry.getValue())) recipients.add(entry.getKey());
        }
        for (UUID idx : recipients) {
            ServerPlayer p = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(idx);
            if (p != null) {
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p), pkt);
            }
        }
    }

    /**
     * True when another arena on the same map (case ignored) is running or has anyone listed,
     * spectators included.
     */
    private static boolean isMapInUse(String mapName, String excludeArena) {
        for (String id : matchTimers.keySet()) {
            if (!id.equals(excludeArena)) {
                GameData.ArenaData ad = data.arenas.get(id);
                if (ad != null && ad.mapName != null && ad.mapName.equalsIgnoreCase(mapName)) return true;
            }
        }
        for (String idx : arenaPlayers.keySet()) {
            if (!idx.equals(excludeArena)) {
                List<UUID> players = arenaPlayers.get(idx);
                if (players != null && !players.isEmpty()) {
                    GameData.ArenaData ad = data.arenas.get(idx);
                    if (ad != null && ad.mapName != null && ad.mapName.equalsIgnoreCase(mapName)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns a map key for tab grouping. In an arena it is the arena's map name, trimmed and
     * lowercased, or the arena key if the map name is empty. Outside, it is the first map whose
     * block-inclusive box holds the player's block centre, else null.
     */
    private static String getMapNameForPlayer(ServerPlayer p) {
        String arena = currentArena.get(p.m_20148_());
        if (arena == null) {
            BlockPos pos = p.m_20183_();
            for (Map.Entry<String, GameData.MapConfig> entry : data.maps.entrySet()) {
                GameData.MapConfig mc = entry.getValue();
                if (mc != null && mc.pos1 != null && mc.pos2 != null) {
                    AABB area = new AABB(
                        Math.min(mc.pos1.m_123341_(), mc.pos2.m_123341_()),
                        Math.min(mc.pos1.m_123342_(), mc.pos2.m_123342_()),
                        Math.min(mc.pos1.m_123343_(), mc.pos2.m_123343_()),
                        Math.max(mc.pos1.m_123341_(), mc.pos2.m_123341_()) + 1,
                        Math.max(mc.pos1.m_123342_(), mc.pos2.m_123342_()) + 1,
                        Math.max(mc.pos1.m_123343_(), mc.pos2.m_123343_()) + 1
                    );
                    if (area.m_82393_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5)) return normalizeMapName(entry.getKey());
                }
            }
            return null;
        }
        GameData.ArenaData ad = data.arenas.get(arena);
        if (ad != null && ad.mapName != null && !ad.mapName.isEmpty()) return normalizeMapName(ad.mapName);
        return arena;
    }

    private static String normalizeMapName(String name) {
        return name == null ? null : name.trim().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Gets the map configuration for the given arena. An arena-specific config with a set position or spawns wins;
     * otherwise the arena's mapName is resolved, auto-stripping suffixes (_TDM, _DM, _GG, _GUNGAME, _VILLAGE_DEFENSE,
     * _ARMS_RACE, _ARMSRACE) as fallback, and the arena-specific config is returned if nothing is found.
     */
    public static GameData.MapConfig getMapConfig(GameData.ArenaData ad) {
        if (ad == null) return null;
        GameData.MapConfig arenaSpecific = data.maps.get(ad.name);
        // An arena config counts only with a non-zero pos1 or some spawns, so an empty placeholder
        // under the arena's name does not hide the map's config.
        if (arenaSpecific != null && ((arenaSpecific.pos1 != null && !arenaSpecific.pos1.equals(BlockPos.f_121853_)) || !arenaSpecific.spawns.isEmpty())) {
            return arenaSpecific;
        }
        if (ad.mapName == null) return arenaSpecific;
        GameData.MapConfig mc = data.maps.get(ad.mapName);
        if (mc == null && ad.mapName.contains("_")) {
            String name = ad.mapName;
            if (name.endsWith("_TDM") || name.endsWith("_DM") || name.endsWith("_GUNGAME") || 
                name.endsWith("_VILLAGE_DEFENSE") || name.endsWith("_GG") || name.endsWith("_ARMS_RACE") || name.endsWith("_ARMSRACE")) {
                // Only the last underscore part is cut, so Big_Map_TDM looks up Big_Map.
                String baseName = name.substring(0, name.lastIndexOf("_"));
                mc = data.maps.get(baseName);
            }
        }
        return mc != null ? mc : arenaSpecific;
    }

    /**
     * Gets the MapPoolCategory for the given arena.
     * Checks explicit poolCategory setting, name membership, then suffix stripped name membership.
     */
    public static GameData.MapPoolCategory getCategoryForArena(GameData.ArenaData ad) {
        // An explicit poolCategory name decides on its own, returning null when that name is
        // unknown.
        if (ad == null) return null;
        GameData.MapConfig mc = getMapConfig(ad);
        if (mc != null && mc.poolCategory != null && !mc.poolCategory.isEmpty()) {
            return data.poolCategories.get(mc.poolCategory);
        }
        String mapName = ad.mapName;
        for (GameData.MapPoolCategory cat : data.poolCategories.values()) {
            if (cat.mapNames.contains(mapName)) return cat;
        }
        // Unlike getMapConfig, the last underscore part is cut whatever it is.
        if (mapName != null && mapName.contains("_")) {
            String baseName = mapName.substring(0, mapName.lastIndexOf("_"));
            for (GameData.MapPoolCategory baseCat : data.poolCategories.values()) {
                if (baseCat.mapNames.contains(baseName)) return baseCat;
            }
        }
        return null;
    }

    /**
     * Spawns a zombie named DUMMY at the player, tagged cod_dummy and arena_<arenaName>, which
     * onDeath reads to credit kills.
     */
    public static void spawnDummy(ServerPlayer p, String arenaName) {
        Zombie dummy = new Zombie(p.m_9236_());
        dummy.m_6034_(p.m_20185_(), p.m_20186_(), p.m_20189_());
        dummy.m_6593_(Component.m_237113_("DUMMY"));
        dummy.m_20049_("cod_dummy");
        dummy.m_20049_("arena_" + arenaName);
        p.m_9236_().m_7967_(dummy);
    }

    /**
     * Arena players drop nothing in Village Defense or when the anti-drop rule is on, and the
     * method returns for them either way. Village Defense enemies keep only drops tagged
     * VD_PowerUp, and the event is cancelled when none remain.
     */
    @SubscribeEvent
    public void onDrops(LivingDropsEvent event) {
        if (event.getEntity() instanceof ServerPlayer) {
            ServerPlayer p = (ServerPlayer) event.getEntity();
            if (currentArena.containsKey(p.m_20148_())) {
                String arena = currentArena.get(p.m_20148_());
                GameData.ArenaData arenaData = arena != null ? data.arenas.get(arena) : null;
                boolean isVD = arenaData != null && "VILLAGE_DEFENSE".equals(arenaData.mode);
                if (isVD || p.m_9236_().m_46469_().m_46207_(CombatZoneMod.RULE_ANTIDROP)) {
                    event.getDrops().clear();
                    event.setCanceled(true);
                }
                return;
            }
        }
        if (VillageDefenseManager.isVDEnemy(event.getEntity())) {
            // Enemies only drop power-up items
            event.getDrops().removeIf(itemEntity -> {
                ItemStack stack = itemEntity.m_32055_();
                return !stack.m_41782_() || !stack.m_41783_().m_128441_("VD_PowerUp");
            });
            if (event.getDrops().isEmpty()) event.setCanceled(true);
        }
    }

    /**
     * True for arena players, for Village Defense enemies, and for anything in an active arena's
     * level inside the box spanned by the map's corner coordinates, which here has no extra block
     * added.
     */
    public static boolean isMatchEntity(Entity entity) {
        if (entity == null) return false;
        if (entity instanceof ServerPlayer && currentArena.containsKey(((ServerPlayer) entity).m_20148_())) return true;
        if (VillageDefenseManager.isVDEnemy(entity)) return true;

        Set<String> activeArenas = new HashSet<>(matchTimers.keySet());
        activeArenas.addAll(VillageDefenseManager.getActiveArenaNames());

        for (String arenaName : activeArenas) {
            GameData.ArenaData ad = data.arenas.get(arenaName);
            if (ad != null) {
                ServerLevel arenaLevel = getArenaLevel(arenaName);
                if (arenaLevel != null && entity.m_9236_() == arenaLevel) {
                    GameData.MapConfig mc = data.maps.get(ad.mapName);
                    if (mc != null && mc.pos1 != null && mc.pos2 != null) {
                        AABB bounds = new AABB(mc.pos1, mc.pos2);
                        if (bounds.m_82390_(entity.m_20182_())) return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Stops experience drops from arena players, from entities killed by them and from match
     * entities.
     */
    @SubscribeEvent
    public void onExperienceDrop(LivingExperienceDropEvent event) {
        LivingEntity entity = event.getEntity();
        boolean isPlayerInMatch = (entity instanceof ServerPlayer) && currentArena.containsKey(((ServerPlayer) entity).m_20148_());
        boolean isAttackerInMatch = event.getAttackingPlayer() instanceof ServerPlayer && currentArena.containsKey(((ServerPlayer) event.getAttackingPlayer()).m_20148_());

        if (isPlayerInMatch || isAttackerInMatch || isMatchEntity(entity)) {
            event.setDroppedExperience(0);
            event.setCanceled(true);
        }
    }

    /**
     * Experience orbs that would appear inside an active arena's map box in its level are never
     * added.
     */
    @SubscribeEvent
    public void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof ExperienceOrb) {
            ExperienceOrb orb = (ExperienceOrb) event.getEntity();

            Set<String> activeArenas = new HashSet<>(matchTimers.keySet());
            activeArenas.addAll(VillageDefenseManager.getActiveArenaNames());

            for (String arenaName : activeArenas) {
                GameData.ArenaData ad = data.arenas.get(arenaName);

                if (ad != null) {
                    ServerLevel arenaLevel = getArenaLevel(arenaName);
                    if (arenaLevel != null && orb.m_9236_() == arenaLevel) {
                        GameData.MapConfig mc = data.maps.get(ad.mapName);
                        if (mc != null && mc.pos1 != null && mc.pos2 != null) {
                            AABB bounds = new AABB(mc.pos1, mc.pos2);
                            if (bounds.m_82390_(orb.m_20182_())) {
                                event.setCanceled(true);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public void onItemToss(ItemTossEvent event) {
        if (event.getPlayer() instanceof ServerPlayer) {
            ServerPlayer p = (ServerPlayer) event.getPlayer();
            if (currentArena.containsKey(p.m_20148_())) {
                String arena = currentArena.get(p.m_20148_());
                GameData.ArenaData arenaData = arena != null ? data.arenas.get(arena) : null;
                boolean isVD = arenaData != null && "VILLAGE_DEFENSE".equals(arenaData.mode);

                // Tossing is blocked during a running match outside Village Defense, and at any
                // time in an arena while the anti-drop rule is on.
                if (!isVD && (matchTimers.containsKey(arena) || p.m_9236_().m_46469_().m_46207_(CombatZoneMod.RULE_ANTIDROP))) {
                    event.setCanceled(true);
                    // Cancelling a toss does not by itself put the stack back, so it is handed
                    // back to the inventory.
                    p.m_150109_().m_36054_(event.getEntity().m_32055_());
                }
            }
        }
    }

    /**
     * Damage rules, checked in order. Villagers in Village Defense ignore player attacks. An arena
     * player under spawn protection, or in a lobby, takes no damage. Hits between players are
     * timed for assists before the team check cancels teammate hits in TDM and KC. Fall damage is
     * cancelled when the match turned it off. An expired protection entry is removed on the first
     * hit after it ends.
     */
    @SubscribeEvent
    public void onLivingHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim == null) return;

        if (victim instanceof Villager && event.getSource().m_7639_() instanceof ServerPlayer) {
            ServerPlayer attacker = (ServerPlayer) event.getSource().m_7639_();
            String arena = currentArena.get(attacker.m_20148_());
            if (arena != null) {
                GameData.ArenaData ad = data.arenas.get(arena);
                if (ad != null && "VILLAGE_DEFENSE".equals(ad.mode)) {
                    event.setCanceled(true); return;
                }
            }
        }

        if (victim instanceof ServerPlayer) {
            ServerPlayer p = (ServerPlayer) victim;
            String arenaName = currentArena.get(p.m_20148_());
            if (arenaName != null) {
                Long expiry = spawnProtection.get(p.m_20148_());
                if (expiry != null) {
                    if (System.currentTimeMillis() < expiry) { event.setCanceled(true); return; }
                    else spawnProtection.remove(p.m_20148_());
                }

                if (!matchTimers.containsKey(arenaName)) {
                    event.setCanceled(true); return;
                }

                if (event.getSource().m_7639_() instanceof ServerPlayer) {
                    ServerPlayer attacker = (ServerPlayer) event.getSource().m_7639_();
                    if (p != attacker) {
                        damageTrackers.computeIfAbsent(p.m_20148_(), k -> new HashMap<>()).put(attacker.m_20148_(), System.currentTimeMillis());

                        GameData.ArenaData ad = data.arenas.get(arenaName);
                        if (ad != null && ("TDM".equals(ad.mode) || "KC".equals(ad.mode))) {
                            String vTeam = teams.get(p.m_20148_());
                            String aTeam = teams.get(attacker.m_20148_());
                            if (vTeam != null && vTeam.equals(aTeam)) {
                                event.setCanceled(true); return;
                            }
                        }
                    }
                }

                if (event.getSource().m_276093_(DamageTypes.f_268671_)) {
                    MatchSettings ms = activeMatchSettings.get(arenaName);
                    if (ms != null && ms.noFallDamage) event.setCanceled(true);
                }
            }
        }
    }

    /**
     * Players who pass the level-2 permission check and break an ATM position remove it from the
     * first map listing it, and the data is saved. Arena players may break only fire (when
     * extinguishing was voted on), glass, stained glass and iron bars; every other break is
     * cancelled.
     */
    @SubscribeEvent
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer) {
            ServerPlayer p = (ServerPlayer) event.getPlayer();

            if (p.m_20310_(2)) {
                BlockPos pos = event.getPos();
                boolean removedAtms = false;
                String removedFromMapName = "";

                for (Map.Entry<String, GameData.MapConfig> entry : data.maps.entrySet()) {
                    if (entry.getValue().atms != null && entry.getValue().atms.remove(pos)) {
                        removedAtms = true;
                        removedFromMapName = entry.getKey();
                        break;
                    }
                }

                if (removedAtms) {
                    data.save();
                    p.m_213846_(Component.m_237110_("combat_zone.atm.removed", removedFromMapName));
                }
            }

            if (currentArena.containsKey(p.m_20148_())) {
                String arena = currentArena.get(p.m_20148_());
                MatchSettings settings = activeMatchSettings.get(arena);
                if (settings != null && settings.allowFireExtinguish && p.m_9236_().m_8055_(event.getPos()).m_60734_() instanceof BaseFireBlock) return;

                BlockState state = event.getState();
                if (state.m_60734_() instanceof GlassBlock || state.m_60734_() instanceof StainedGlassBlock || state.m_60734_() instanceof IronBarsBlock) return;
                event.setCanceled(true);
            }
        }
    }

    /**
     * Block placing by arena players. Fire and TNT are refused when a running match has block
     * damage off, and lobby items are refused. Anything involving the drone item or block is
     * allowed, and everything else follows the map protection rule.
     */
    @SubscribeEvent
    public void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof ServerPlayer) {
            ServerPlayer p = (ServerPlayer) event.getEntity();
            if (currentArena.containsKey(p.m_20148_())) {
                String arena = currentArena.get(p.m_20148_());
                MatchSettings settings = activeMatchSettings.get(arena);

                if (settings != null && !settings.blockDamage) {
                    Block b = event.getPlacedBlock().m_60734_();
                    if (b instanceof FireBlock || b instanceof TntBlock) {
                        event.setCanceled(true); return;
                    }
                }

                // Lobby items must not be placed as blocks
                ItemStack stack = p.m_21205_();
                if (stack.m_41720_() == Items.f_42127_ && isLobbyItem(stack, "leave_match", "combat_zone.item.leave_match", "Leave Match")) { event.setCanceled(true); return; }
                if (stack.m_41720_() == Blocks.f_50265_.m_5456_() && isLobbyItem(stack, "voting", "combat_zone.item.voting", "Voting")) { event.setCanceled(true); return; }
                if (stack.m_41720_() == Blocks.f_50087_.m_5456_() && (isLobbyItem(stack, "weapon_pool", "combat_zone.item.weapon_pool", "Weapon Pool") || isLobbyItem(stack, "team_selection", "combat_zone.item.team_selection", "Team Selection"))) { event.setCanceled(true); return; }

                ResourceLocation mainId = ForgeRegistries.ITEMS.getKey(p.m_21205_().m_41720_());
                ResourceLocation offId = ForgeRegistries.ITEMS.getKey(p.m_21206_().m_41720_());
                ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(event.getPlacedBlock().m_60734_());

                boolean isDrone = ((mainId != null && "superbwarfare:drone".equals(mainId.toString())) ||
                        (offId != null && "superbwarfare:drone".equals(offId.toString())) ||
                        (blockId != null && "superbwarfare:drone".equals(blockId.toString())));
                if (isDrone) return;

                if (p.m_9236_().m_46469_().m_46207_(CombatZoneMod.RULE_MAPPROTECTION)) event.setCanceled(true);
            }
        }
    }

    /**
     * Stops projectiles from damaging blocks inside arena maps. Client sides, ender pearls,
     * potions and non-block hits are ignored. The first arena whose map box holds the hit block
     * and which has running settings decides: with block damage off the impact is cancelled,
     * except on glass, stained glass and iron bars, or for projectiles from the three listed
     * namespaces. Arenas without running settings are skipped.
     */
    @SubscribeEvent
    public void onProjectileImpact(ProjectileImpactEvent event) {
        if (event.getProjectile().m_9236_().f_46443_) return;
        if (event.getProjectile() instanceof ThrownEnderpearl) return;
        if (event.getProjectile() instanceof ThrownPotion) return;

        HitResult hit = event.getRayTraceResult();
        if (hit.m_6662_() != HitResult.Type.BLOCK) return;

        BlockPos pos = ((BlockHitResult) hit).m_82425_();

        for (Map.Entry<String, GameData.ArenaData> arenaEntry : data.arenas.entrySet()) {
            GameData.ArenaData ad = arenaEntry.getValue();
            String mapName = ad.mapName;

            AABB area = cachedMapZones.computeIfAbsent(mapName, name -> {
                GameData.MapConfig mc = data.maps.get(name);
                if (mc == null || mc.pos1 == null || mc.pos2 == null) return null;
                return new AABB(
                        Math.min(mc.pos1.m_123341_(), mc.pos2.m_123341_()), Math.min(mc.pos1.m_123342_(), mc.pos2.m_123342_()), Math.min(mc.pos1.m_123343_(), mc.pos2.m_123343_()),
                        Math.max(mc.pos1.m_123341_(), mc.pos2.m_123341_()) + 1, Math.max(mc.pos1.m_123342_(), mc.pos2.m_123342_()) + 1, Math.max(mc.pos1.m_123343_(), mc.pos2.m_123343_()) + 1
                );
            });

            if (area == null || !area.m_82393_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5)) continue;

            MatchSettings s = activeMatchSettings.get(arenaEntry.getKey());
            if (s == null || s.blockDamage) continue;

            BlockState state = event.getProjectile().m_9236_().m_8055_(pos);
            if (state.m_60734_() instanceof GlassBlock ||
                    state.m_60734_() instanceof StainedGlassBlock ||
                    state.m_60734_() instanceof IronBarsBlock) return;

            // Projectiles from these gun mods are left alone
            ResourceLocation projId = ForgeRegistries.ENTITY_TYPES.getKey(event.getProjectile().m_6095_());
            if (projId != null) {
                if ("superbwarfare".equals(projId.m_135827_()) || "pointblank".equals(projId.m_135827_()) || "tacz".equals(projId.m_135827_())) return;
            }

            event.setCanceled(true);
            return;
        }
    }

    // Allows ender pearl teleports for match players even if another handler cancelled them
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public void onEnderPearlTeleport(EntityTeleportEvent.EnderPearl event) {
        if (event.getEntity() instanceof ServerPlayer) {
            ServerPlayer p = (ServerPlayer) event.getEntity();
            if (currentArena.containsKey(p.m_20148_())) {
                event.setCanceled(false);
            }
        }
    }

    @SubscribeEvent
    public void onExplosionStart(ExplosionEvent.Start event) {
        if (event.getLevel().f_46443_) return;

        for (Map.Entry<String, GameData.ArenaData> arenaEntry : CombatZoneMod.data.arenas.entrySet()) {
            GameData.ArenaData ad = arenaEntry.getValue();
            GameData.MapConfig mc = CombatZoneMod.data.maps.get(ad.mapName);
            if (mc == null || mc.pos1 == null || mc.pos2 == null) continue;

            AABB area = new AABB(mc.pos1, mc.pos2).m_82400_(10.0);
            if (!area.m_82390_(event.getExplosion().getPosition())) continue;

            MatchSettings s = activeMatchSettings.get(arenaEntry.getKey());
            if (s == null || s.blockDamage) return;
        }
    }

    /**
     * Decides which blocks an explosion may destroy by removing the rest from the affected list.
     * Shooting ranges and lobby zones are always spared. A C4 from the listed namespace only
     * breaks blocks with a distance value to the centre of at most 12.0 and no more than 1.25
     * below it. Inside an arena map, blocks break only while that arena runs with block damage on;
     * outside all maps, the map protection rule spares them.
     */
    @SubscribeEvent
    public void onExplosion(ExplosionEvent.Detonate event) {
        Level level = event.getLevel();
        if (level.f_46443_) return;

        boolean isC4 = false;
        Entity exploder = event.getExplosion().getExploder();
        if (exploder != null) {
            ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(exploder.m_6095_());
            if (typeId != null && "superbwarfare".equals(typeId.m_135827_())) {
                if (typeId.m_135815_().toLowerCase(Locale.ROOT).contains("c4_bomb")) { isC4 = true; }
            }
        }

        final boolean finalIsC4 = isC4;
        Vec3 center = event.getExplosion().getPosition();
        final List<Map.Entry<String, AABB>> relevantArenas = new ArrayList<>();

        for (Map.Entry<String, GameData.ArenaData> entry : data.arenas.entrySet()) {
            String mName = entry.getValue().mapName;

            AABB box = cachedMapZones.computeIfAbsent(mName, nm -> {
                GameData.MapConfig mc = data.maps.get(nm);
                if (mc == null || mc.pos1 == null || mc.pos2 == null) return null;
                return new AABB(
                        Math.min(mc.pos1.m_123341_(), mc.pos2.m_123341_()), Math.min(mc.pos1.m_123342_(), mc.pos2.m_123342_()), Math.min(mc.pos1.m_123343_(), mc.pos2.m_123343_()),
                        Math.max(mc.pos1.m_123341_(), mc.pos2.m_123341_()) + 1, Math.max(mc.pos1.m_123342_(), mc.pos2.m_123342_()) + 1, Math.max(mc.pos1.m_123343_(), mc.pos2.m_123343_()) + 1
                );
            });

            if (box != null) relevantArenas.add(new AbstractMap.SimpleEntry<>(entry.getKey(), box));
        }

        event.getAffectedBlocks().removeIf(pos -> {
            if (ShootingRangeManager.isInAnyShootingRange(pos)) return true;
            if (LobbyZoneManager.isInLobbyZone(pos)) return true;

            // C4 only breaks blocks close to and not far below the blast center
            if (finalIsC4) {
                double distSq = pos.m_203193_(center);
                if (distSq > 12.0) return true;
                if (pos.m_123342_() < center.f_82480_ - 1.25) return true;
            }

            for (Map.Entry<String, AABB> arena : relevantArenas) {
                if (arena.getValue().m_82393_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5)) {
                    MatchSettings s = activeMatchSettings.get(arena.getKey());
                    if (s != null) return !s.blockDamage;
                    return true;
                }
            }

            return level.m_46469_().m_46207_(CombatZoneMod.RULE_MAPPROTECTION);
        });
    }

    /**
     * With map protection on, mob griefing is denied everywhere, not only in arenas.
     */
    @SubscribeEvent
    public void onMobGriefing(EntityMobGriefingEvent event) {
        if (event.getEntity() != null && event.getEntity().m_9236_().m_46469_().m_46207_(CombatZoneMod.RULE_MAPPROTECTION)) {
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * In Village Defense every block right-click is passed to VillageDefenseManager without being
     * cancelled. Beds cannot be used by any arena player.
     */
    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof ServerPlayer) {
            ServerPlayer player = (ServerPlayer) event.getEntity();

            String arena = currentArena.get(player.m_20148_());
            if (arena != null) {
                GameData.ArenaData ad = data.arenas.get(arena);
                if (ad != null && "VILLAGE_DEFENSE".equals(ad.mode)) {
                    VillageDefenseManager.handleInteraction(arena, player, event.getPos());
                }
            }

            if (currentArena.containsKey(player.m_20148_())) {
                BlockState state = event.getLevel().m_8055_(event.getPos());
                if (state.m_60734_() instanceof BedBlock) {
                    event.setCanceled(true);
                }
            }
        }
    }

    @SubscribeEvent
    public void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer) {
            ServerPlayer player = (ServerPlayer) event.getEntity();
            String arena = currentArena.get(player.m_20148_());

            if (arena != null) {
                MatchSettings settings = activeMatchSettings.get(arena);
                if (settings != null && settings.allowFireExtinguish && player.m_9236_().m_8055_(event.getPos()).m_60734_() instanceof BaseFireBlock) {
                    return;
                }
            }
        }
    }

    /**
     * Helper: checks the "cz_lobby_item" tag on the stack first, then
     * falls back to matching the custom display name for items that
     * don't carry the tag.
     */
    private static boolean isLobbyItem(ItemStack stack, String tagType, String translationKey, String legacyEnglish) {
        if (stack.m_41782_() && tagType.equals(stack.m_41783_().m_128461_("cz_lobby_item"))) return true;
        if (!stack.m_41788_()) return false;
        String name = stack.m_41786_().getString();
        return name.contains(translationKey) || name.contains(legacyEnglish);
    }

    /**
     * Lobby items open their menus and are never used normally. The vote menu is prefilled with
     * this player's own votes; without votes, power-ups show off while the good and bad groups and
     * every item show on. The spec array follows the name order used in handleVote.
     */
    @SubscribeEvent
    public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof ServerPlayer p && currentArena.containsKey(p.m_20148_())) {
            ItemStack stack = event.getItemStack();

            if (stack.m_41720_() == Blocks.f_50087_.m_5456_()
                    && isLobbyItem(stack, "team_selection",
                            "combat_zone.item.team_selection", "Team Selection")) {
                event.setCanceled(true);
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p), new OpenTeamMenuPacket());
            }

            if (stack.m_41720_() == Blocks.f_50087_.m_5456_()
                    && isLobbyItem(stack, "weapon_pool",
                            "combat_zone.item.weapon_pool", "Weapon Pool")) {
                event.setCanceled(true);
                String arena = currentArena.get(p.m_20148_());
                if (arena != null) sendArmsRacePoolPacket(p, arena);
            }

            if (stack.m_41720_() == Blocks.f_50265_.m_5456_()
                    && isLobbyItem(stack, "voting", "combat_zone.item.voting", "Voting")) {
                event.setCanceled(true);
                // Fetch current arena votes to open the menu
                String arena = currentArena.get(p.m_20148_());
                boolean pwr = false, goodPwr = true, badPwr = true;
                boolean[] spec = new boolean[11]; Arrays.fill(spec, true);
                if (arena != null) {
                    if (vdPowerupsVotes.containsKey(arena) && vdPowerupsVotes.get(arena).containsKey(p.m_20148_())) pwr = vdPowerupsVotes.get(arena).get(p.m_20148_());
                    if (vdGoodPowerupsVotes.containsKey(arena) && vdGoodPowerupsVotes.get(arena).containsKey(p.m_20148_())) goodPwr = vdGoodPowerupsVotes.get(arena).get(p.m_20148_());
                    if (vdBadPowerupsVotes.containsKey(arena) && vdBadPowerupsVotes.get(arena).containsKey(p.m_20148_())) badPwr = vdBadPowerupsVotes.get(arena).get(p.m_20148_());
                    String[] names = {"NUKE", "DOUBLE_POINTS", "SPEED", "ONE_HIT", "BERSERKER", "POISON", "POINT_CLEAR", "ITEM_CLEAR", "BLACKOUT", "HORDE_CALL", "MOLASSES"};
                    if (vdSpecificPowerupVotes.containsKey(arena)) {
                        Map<String, Map<UUID, Boolean>> specMap = vdSpecificPowerupVotes.get(arena);
                        for (int i=0; i<names.length; i++) if (specMap.containsKey(names[i]) && specMap.get(names[i]).containsKey(p.m_20148_())) spec[i] = specMap.get(names[i]).get(p.m_20148_());
                    }
                }
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p), new OpenVoteMenuPacket(pwr, goodPwr, badPwr, spec));
            }

            if (stack.m_41720_() == Items.f_42127_
                    && isLobbyItem(stack, "leave_match", "combat_zone.item.leave_match", "Leave Match")) {
                event.setCanceled(true);
                leaveArena(p);
            }
        }
    }

    // Etkileşim sistemi
    @SubscribeEvent
    public void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Village Defense routes every entity click to VillageDefenseManager and cancels it.
        // Clicking an interaction entity saved in data.ps4Displays opens the arena list, or is
        // refused inside an arena.
        if (event.getEntity() instanceof ServerPlayer player && !event.getLevel().f_46443_) {
            // Village Defense etkileşimleri için oyun modu kontrolü
            String arena = currentArena.get(player.m_20148_());
            if (arena != null) {
                GameData.ArenaData ad = data.arenas.get(arena);
                if (ad != null && "VILLAGE_DEFENSE".equals(ad.mode)) {
                    VillageDefenseManager.handleEntityInteraction(arena, player, event.getTarget());
                    event.setCanceled(true);
                    return;
                }
            }

            // PS4 ekranına sağ tık ile GUI açma engeli
            Entity target = event.getTarget();

            if (target instanceof Interaction) {
                for (GameData.Ps4DisplayData pd : data.ps4Displays) {
                    if (pd.interactionUuid.equals(target.m_20148_())) {
                        event.setCanceled(true);

                        if (isPlayerInArena(player.m_20148_())) {
                            player.m_213846_(Component.m_237115_("combat_zone.gui_blocked"));
                        } else {
                            sendArenaList(player);
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Replaces vanilla chat. Players in an arena talk only to their arena, and players outside
     * talk only to others outside.
     */
    @SubscribeEvent
    public void onChat(ServerChatEvent event) {
        ServerPlayer sender = event.getPlayer();
        String senderArena = currentArena.get(sender.m_20148_());

        // --- OYUN İÇİ VE GLOBAL CHAT AYIRIMI ---
        if (senderArena != null) {
            // OYUN İÇİNDEYSE
            event.setCanceled(true); // Vanilla global chat'i iptal et

            // GÜVENLİ İSİM ÇEKME: Direkt ismi al, formatlamaları atla
            String senderName = sender.m_7755_().getString();

            MutableComponent msg = Component.m_237110_("combat_zone.chat.arena", senderName, event.getMessage().getString());
            broadcast(senderArena, msg);

        } else {
            // LOBBİDEYSE
            event.setCanceled(true); // Vanilla global chat'i iptal et

            // GÜVENLİ İSİM ÇEKME
            String senderName = sender.m_7755_().getString();

            MutableComponent msg = Component.m_237110_("combat_zone.chat.lobby", senderName, event.getMessage().getString());

            // Sadece lobide olan oyunculara gönder
            for (ServerPlayer p : ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_()) {
                if (!currentArena.containsKey(p.m_20148_())) {
                    p.m_213846_(msg);
                }
            }
        }
    }

    /**
     * Throttled form: it is skipped when the arena had an update in the last 1000 ms.
     */
    private static void broadcastTabUpdate(String arenaName) {
        broadcastTabUpdate(arenaName, false);
    }

    // İstemciye tab listeyi güncelle yollayan metot
    private static void broadcastTabUpdate(String arenaName, boolean force) {
        // Refreshes the arena tab list. It sends the player list, sets header and footer, and
        // moves every non-spectator into a cz_ scoreboard team for sorting, name tag visibility
        // and colour, while spectators leave their cz_ team. The throttle timestamp is shared with
        // updateArenaPlayerList.
        List<UUID> players = arenaPlayers.get(arenaName);
        if (players == null || players.isEmpty()) return;

        GameData.ArenaData ad = data.arenas.get(arenaName);
        if (ad == null) return;

        long now = System.currentTimeMillis();
        long last = lastTabUpdateMs.getOrDefault(arenaName, 0L);
        if (!force && now - last < 1000L) return; // throttle: max 1 update/sec per arena
        lastTabUpdateMs.put(arenaName, now);

        broadcastArenaPlayerList(arenaName, players);

        boolean inMatch = matchTimers.containsKey(arenaName);
        
        int redScore = 0;
        int blueScore = 0;

        // Team totals count non-spectators only, and anyone not on RED counts for BLUE.
        if ("TDM".equals(ad.mode) || "KC".equals(ad.mode)) {
            for (UUID id : players) {
                ServerPlayer sp = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(id);
                if (sp != null && sp.f_8941_.m_9290_() != GameType.SPECTATOR) {
                    String team = teams.getOrDefault(id, "RED");
                    if ("RED".equals(team)) redScore += scores.getOrDefault(id, 0);
                    else blueScore += scores.getOrDefault(id, 0);
                }
            }
        }

        // First set header/footer based on mode BEFORE the loop (so we don't overwrite it inside)
        Component header = Component.m_237113_("§6§lCOMBAT ZONE §7- §e" + ad.mapName.toUpperCase());
        Component footer;
        
        if ("TDM".equals(ad.mode) || "KC".equals(ad.mode)) {
            header = Component.m_237110_("combat_zone.tab.team_header", redScore, blueScore, ad.killLimit, Component.m_237115_("KC".equals(ad.mode) ? "combat_zone.tab.confirmed" : "combat_zone.tab.team_kills"));
            footer = Component.m_237110_("combat_zone.tab.team_footer", ad.mapName, Component.m_237115_("KC".equals(ad.mode) ? "combat_zone.mode.kc" : "combat_zone.mode.tdm"));
        } else {
            if ("VILLAGE_DEFENSE".equals(ad.mode)) {
                footer = (ad.killLimit > 0) ? Component.m_237110_("combat_zone.tab.goal_wave", ad.killLimit) : Component.m_237115_("combat_zone.tab.goal_endless");
            } else if ("ARMS_RACE".equals(ad.mode)) {
                int totalW = getArmsRaceWeapons(ad).size();
                footer = Component.m_237110_("combat_zone.tab.goal_weapon_level", totalW > 0 ? totalW : ad.killLimit);
            } else {
                footer = Component.m_237110_("combat_zone.tab.goal_kills", ad.killLimit);
            }
        }

        for (UUID idx : players) {
            ServerPlayer p = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(idx);
            if (p != null) {
                p.setTabListHeaderFooter(header, footer);

                if (p.f_8941_.m_9290_() == GameType.SPECTATOR) {
                    // Spectators are taken out of any "cz_" team
                    Scoreboard sb = p.m_20194_().m_129896_();
                    PlayerTeam currentTeam = sb.m_83500_(p.m_6302_());
                    if (currentTeam != null && currentTeam.m_5758_().startsWith("cz_")) {
                        sb.m_6519_(p.m_6302_(), currentTeam);
                    }
                    continue;
                }

                Scoreboard sb = p.m_20194_().m_129896_();
                
                String teamKey;
                if (!"TDM".equals(ad.mode) && !"KC".equals(ad.mode)) {
                    // Allow FFA lists to be sorted by assigning a ZERO-PADDED prefix
                    int sortVal = Math.max(0, 9999 - scores.getOrDefault(idx, 0));
                    // The free-for-all sort key is 9999 minus score, zero-padded, plus the first 8
                    // characters of the UUID. A score of 12 gives cz_9987_ followed by those
                    // characters, so higher scores get smaller numbers and sort first by name;
                    // scores above 9999 all give 0000.
                    teamKey = String.format("cz_%04d_%s", sortVal, idx.toString().substring(0, 8));
                } else {
                    String t = teams.getOrDefault(idx, "RED");
                    // Robust team name unique per arena and team
                    String sanitizedArena = arenaName.replaceAll("[^a-zA-Z0-9]", "");
                    teamKey = "cz_" + sanitizedArena + "_" + t; 
                }

                PlayerTeam pt = sb.m_83489_(teamKey);
                if (pt == null) {
                    pt = sb.m_83492_(teamKey);
                }

                // Remove player from old cz_ teams first
                PlayerTeam currentTeam = sb.m_83500_(p.m_6302_());
                if (currentTeam != null && currentTeam.m_5758_().startsWith("cz_") && !currentTeam.m_5758_().equals(teamKey)) {
                    sb.m_6519_(p.m_6302_(), currentTeam);
                    // Emptied free-for-all teams are deleted, since each score change moves the
                    // player into a new team name; team-mode teams are kept.
                    if (!"TDM".equals(ad.mode) && !"KC".equals(ad.mode) && currentTeam.m_6809_().isEmpty()) {
                        sb.m_83475_(currentTeam);
                    }
                }

                if (!pt.m_6809_().contains(p.m_6302_())) {
                    sb.m_6546_(p.m_6302_(), pt);
                }
                
                // Friendly-fire off
                pt.m_83355_(false);
                // Name tags show for everyone in the lobby, only to teammates in team matches, and
                // to nobody in free-for-all matches.
                if (!inMatch) {
                    pt.m_83346_(Team.Visibility.ALWAYS);
                } else {
                    if ("TDM".equals(ad.mode) || "KC".equals(ad.mode)) {
                        pt.m_83346_(Team.Visibility.HIDE_FOR_OTHER_TEAMS);
                    } else {
                        pt.m_83346_(Team.Visibility.NEVER);
                    }
                }

                // Apply player color to the PlayerTeam based on their team
                ChatFormatting color = ChatFormatting.WHITE;
                if ("TDM".equals(ad.mode) || "KC".equals(ad.mode)) {
                    String t = teams.getOrDefault(idx, "RED");
                    color = "RED".equals(t) ? ChatFormatting.RED : ChatFormatting.AQUA;
                } else if ("GUNGAME".equals(ad.mode)) {
                    color = ChatFormatting.YELLOW;
                } else if ("ARMS_RACE".equals(ad.mode)) {
                    color = ChatFormatting.GOLD;
                }
                pt.m_83351_(color);
            }
        }

        List<UUID> activePlayersOnly = new ArrayList<>();
        for (UUID pid : players) {
            ServerPlayer sp = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(pid);
            if (sp != null && sp.f_8941_.m_9290_() != GameType.SPECTATOR) {
                activePlayersOnly.add(pid);
            }
        }

        broadcastArenaPlayerList(arenaName, players);
    }

    // Adds a 3D PlayStation 4 object at the player's position (for admin)
    public static void createPs4Display(ServerPlayer player, float size) {
        // Spawns the display prop at the player's block. A block display is scaled by size and
        // shifted by -size/2 on x and z so it is centred, with identity rotations. An interaction
        // entity size wide and 0.3 × size high is tagged cz_ps4. Both UUIDs and the position go
        // into data.ps4Displays, so onEntityInteract and removeNearestPs4Display can find them. If
        // the lookup gives Blocks.f_50016_, the player is told the mod is missing and nothing is
        // spawned.
        Level level = player.m_9236_();
        BlockPos pos = player.m_20183_(); // Take player's location as block coordinate

        // 1. CREATION OF BlockDisplay (Visual)
        var display = new Display.BlockDisplay(EntityType.f_268573_, level);

        display.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);

        Block block = ForgeRegistries.BLOCKS.getValue(
                new ResourceLocation("yuushya", "ps4")
        );

        if (block == Blocks.f_50016_) {
            player.m_213846_(Component.m_237115_("combat_zone.ps4.mod_missing"));
            return;
        }

        CompoundTag blockNbt = new CompoundTag();
        blockNbt.m_128359_("Name", "yuushya:ps4");

        CompoundTag displayNbt = new CompoundTag();
        display.m_20240_(displayNbt);
        displayNbt.m_128365_("block_state", blockNbt);

        // Align the block's center
        CompoundTag trans = new CompoundTag();
        ListTag transList = new ListTag();
        transList.add(FloatTag.m_128566_(-size / 2f));
        transList.add(FloatTag.m_128566_(0f));
        transList.add(FloatTag.m_128566_(-size / 2f));
        trans.m_128365_("translation", transList);

        ListTag scaleList = new ListTag();
        scaleList.add(FloatTag.m_128566_(size));
        scaleList.add(FloatTag.m_128566_(size));
        scaleList.add(FloatTag.m_128566_(size));
        trans.m_128365_("scale", scaleList);

        ListTag rotList = new ListTag();
        rotList.add(FloatTag.m_128566_(0f));
        rotList.add(FloatTag.m_128566_(0f));
        rotList.add(FloatTag.m_128566_(0f));
        rotList.add(FloatTag.m_128566_(1f));
        trans.m_128365_("left_rotation", rotList);
        trans.m_128365_("right_rotation", rotList);

        displayNbt.m_128365_("transformation", trans);
        display.m_20258_(displayNbt);

        display.m_146922_(player.m_146908_());
        display.m_20242_(true);
        display.m_20331_(true);

        // 2. CREATION OF INTERACTION ENTITY (Invisible Click Area)
        var interaction = new Interaction(EntityType.f_271243_, level);
        interaction.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        level.m_7967_(interaction);

        CompoundTag interactNbt = new CompoundTag();
        interaction.m_20240_(interactNbt);
        interactNbt.m_128350_("width", size);
        interactNbt.m_128350_("height", size * 0.3f);
        interactNbt.m_128379_("response", true);
        interaction.m_20258_(interactNbt);

        interaction.m_20049_("cz_ps4");

        level.m_7967_(display);
        level.m_7967_(interaction);

        // 3. RECORD DATA
        data.ps4Displays.add(new GameData.Ps4DisplayData(pos, display.m_20148_(), interaction.m_20148_()));
        data.save();

        player.m_213846_(Component.m_237110_("combat_zone.ps4.created", pos.m_123344_()));
    }

    // Removes the nearest PS4 display and its data (for admin)
    public static void removeNearestPs4Display(ServerPlayer player) {
        // Removes the saved prop nearest to the player if it is within 10 blocks (squared distance
        // below 100). Both of its entities are removed from the player's current level, and the
        // saved record is deleted.
        if (data.ps4Displays.isEmpty()) {
            player.m_213846_(Component.m_237115_("combat_zone.ps4.none_found"));
            return;
        }

        BlockPos playerPos = player.m_20183_();
        GameData.Ps4DisplayData nearest = null;
        double minDst = Double.MAX_VALUE;

        for (GameData.Ps4DisplayData pd : data.ps4Displays) {
            double dstSq = pd.pos.m_123331_(playerPos);
            if (dstSq < minDst) {
                minDst = dstSq;
                nearest = pd;
            }
        }

        // The deletion is done if the display is within 10 blocks range
        if (nearest != null && minDst < 100.0) {
            ServerLevel level = player.m_284548_();

            // Remove both entities
            Entity display = level.m_8791_(nearest.blockDisplayUuid);
            if (display != null) display.m_146870_();

            Entity interaction = level.m_8791_(nearest.interactionUuid);
            if (interaction != null) interaction.m_146870_();

            data.ps4Displays.remove(nearest);
            data.save();

            player.m_213846_(Component.m_237115_("combat_zone.ps4.removed"));
        } else {
            player.m_213846_(Component.m_237115_("combat_zone.ps4.none_nearby"));
        }
    }

    /**
     * Sends the map's kits with the sorted display names of their readable items and a copy of the
     * kit icons.
     */
    private static void sendKitMenu(ServerPlayer p, GameData.MapConfig mc) {
        List<String> kitNames = new ArrayList<>(mc.kits.keySet());
        Map<String, List<String>> contents = new HashMap<>();
        for(String kit : kitNames) {
            List<String> itemNames = new ArrayList<>();
            List<String> nbts = mc.kits.get(kit);
            if(nbts != null) {
                for(String nbt : nbts) {
                    ItemStack stack = GameData.nbtToStack(nbt);
                    if(!stack.m_41619_()) itemNames.add(stack.m_41786_().getString());
                }
            }
            Collections.sort(itemNames);
            contents.put(kit, itemNames);
        }
        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p), new OpenKitMenuPacket(kitNames, new HashMap<>(mc.kitIcons), contents));
    }

    /**
     * Sends each map's kit names for the admin menu.
     */
    public static void openAdminKitMenu(ServerPlayer p) {
        Map<String, List<String>> mapKits = new HashMap<>();
        for(Map.Entry<String, GameData.MapConfig> entry : data.maps.entrySet()) mapKits.put(entry.getKey(), new ArrayList<>(entry.getValue().kits.keySet()));
        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p), new OpenAdminKitMenuPacket(mapKits));
    }

    public static void deleteKit(ServerPlayer p, String mapName, String kitName) {
        if(!data.maps.containsKey(mapName)) { p.m_213846_(Component.m_237110_("combat_zone.map_not_found", mapName)); return; }
        GameData.MapConfig mc = data.maps.get(mapName);
        if(mc.kits.containsKey(kitName)) { mc.kits.remove(kitName); data.save(); p.m_213846_(Component.m_237110_("combat_zone.kit.deleted", kitName, mapName)); }
        else p.m_213846_(Component.m_237110_("combat_zone.kit.not_found", kitName, mapName));
    }

    /**
     * Stores the player's inventory as a map kit. Each non-empty slot is written as NBT with its
     * Slot index and kept as text, replacing any kit with the same name.
     */
    public static void createKitFromInv(ServerPlayer player, String mapName, String kitName) {
        if (!data.maps.containsKey(mapName)) { player.m_213846_(net.minecraft.network.chat.Component.m_237110_("combat_zone.map_not_found", mapName)); return; }
        GameData.MapConfig mc = data.maps.get(mapName);
        ListTag list = new ListTag();
        Inventory inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack itemStack = inv.m_8020_(i);
            if (!itemStack.m_41619_()) {
                CompoundTag itemNbt = new CompoundTag();
                itemNbt.m_128405_("Slot", i);
                itemStack.m_41739_(itemNbt);
                list.add(itemNbt);
            }
        }
        
        List<String> nbtList = new ArrayList<>();
        for (int index = 0; index < list.size(); index++) {
            nbtList.add(list.get(index).toString());
        }
        mc.kits.put(kitName, nbtList);
        data.save();
        player.m_213846_(net.minecraft.network.chat.Component.m_237110_("combat_zone.kit.created", kitName, mapName));
    }

    /**
     * Sends to every online listed player. A Component goes to chat, a vanilla Packet goes
     * straight to the connection, and anything else goes through the mod channel.
     */
    public static void broadcast(String arena, Object packet) {
        List<UUID> players = arenaPlayers.get(arena);
        if (players != null) {
            for (UUID id : players) {
                ServerPlayer player = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(id);
                if (player != null) {
                    if (packet instanceof net.minecraft.network.chat.Component component) player.m_213846_(component);
                    else if (packet instanceof net.minecraft.network.protocol.Packet packetMinecraft) player.f_8906_.m_9829_(packetMinecraft);
                    else PacketHandler.INSTANCE.send(net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player), packet);
                }
            }
        }
    }

    /**
     * Plurality vote with a random tie-break, and the default when there are no votes. Votes 5, 5,
     * 10, 10 and 15 tie 5 and 10, and one of them is picked at random.
     */
    private static int calculateWinnerInt(Map<UUID, Integer> votes, int defaultVal) { if (votes == null || votes.isEmpty()) return defaultVal; Map<Integer, Integer> counts = new HashMap<>(); for (int vote : votes.values()) counts.put(vote, counts.getOrDefault(vote, 0) + 1); int max = -1; List<Integer> best = new ArrayList<>(); for (Map.Entry<Integer, Integer> entry : counts.entrySet()) { if (entry.getValue() > max) { max = entry.getValue(); best.clear(); best.add(entry.getKey()); } else if (entry.getValue() == max) best.add(entry.getKey()); } return best.get(random.nextInt(best.size())); }
    /**
     * Simple majority. A tie, or no votes, returns the default, so 2 yes and 2 no keep the
     * default.
     */
    private static boolean calculateWinnerBool(Map<UUID, Boolean> votes, boolean defaultVal) { if (votes == null || votes.isEmpty()) return defaultVal; int yes = 0; int no = 0; for (boolean vote : votes.values()) { if (vote) yes++; else no++; } if (yes == no) return defaultVal; return yes > no; }
    // Players who did not vote count as "no".
    private static boolean calculateWinnerBoolWithAbstain(Map<UUID, Boolean> votes, List<UUID> allPlayers, boolean defaultVal) { if (allPlayers == null || allPlayers.isEmpty()) return defaultVal; int yes = 0; int no = 0; Set<UUID> voted = votes != null ? votes.keySet() : new HashSet<>(); if (votes != null) { for (boolean vote : votes.values()) { if (vote) yes++; else no++; } } for (UUID id : allPlayers) if (!voted.contains(id)) no++; return yes > no; }

    /**
     * Renames a map everywhere it is referenced. That covers the map entry, its cached zone and
     * the arenas on it. Arenas named oldName_ are renamed, so Dust_TDM becomes Dust2_TDM for Dust
     * to Dust2, along with their sign positions, map-mode inventories, arena stats and
     * leaderboards. Map play counts, the saved .dat file and sign text follow. Nothing happens if
     * the old map is missing or the new name is taken.
     */
    public static void renameMap(String oldName, String newName, MinecraftServer server) {
        if (data == null || oldName == null || newName == null) return;
        if (!data.maps.containsKey(oldName) || data.maps.containsKey(newName)) return;

        // 1. Update core maps structure
        GameData.MapConfig mc = data.maps.remove(oldName);
        mc.name = newName;
        data.maps.put(newName, mc);

        // 2. Move the cached map zone to the new name
        if (cachedMapZones.containsKey(oldName)) {
            cachedMapZones.put(newName, cachedMapZones.remove(oldName));
        }

        // 3. Update arenas
        List<String> arenasToRename = new ArrayList<>();
        for (GameData.ArenaData arena : data.arenas.values()) {
            if (arena.mapName.equals(oldName)) {
                arena.mapName = newName;
                if (arena.name.startsWith(oldName + "_")) {
                    arenasToRename.add(arena.name);
                }
            }
        }
        for (String oldArenaName : arenasToRename) {
            GameData.ArenaData renamedArena = data.arenas.remove(oldArenaName);
            String newArenaName = newName + renamedArena.name.substring(oldName.length());
            renamedArena.name = newArenaName;
            data.arenas.put(newArenaName, renamedArena);

            if (data.signPositions.containsKey(oldArenaName)) {
                data.signPositions.put(newArenaName, data.signPositions.remove(oldArenaName));
            }

            // Update mapModeInventories
            String oldInvKey = oldName + ":" + renamedArena.mode;
            // Map-mode inventory keys move only for arenas renamed here, one key per arena mode.
            String newInvKey = newName + ":" + renamedArena.mode;
            if (data.mapModeInventories.containsKey(oldInvKey)) {
                data.mapModeInventories.put(newInvKey, data.mapModeInventories.remove(oldInvKey));
            }

            // Update stats arena stats
            if (CombatZoneMod.stats.arenaStats.containsKey(oldArenaName)) {
                CombatZoneMod.stats.arenaStats.put(newArenaName, CombatZoneMod.stats.arenaStats.remove(oldArenaName));
            }
            
            // Update Leaderboards
            for (StatsData.LeaderboardInfo lb : CombatZoneMod.stats.leaderboards) {
                if (oldArenaName.equals(lb.arenaName)) {
                    lb.arenaName = newArenaName;
                }
            }
        }

        // 4. Update Stats MapPlays
        if (CombatZoneMod.stats.mapPlays.containsKey(oldName)) {
            CombatZoneMod.stats.mapPlays.put(newName, CombatZoneMod.stats.mapPlays.remove(oldName));
        }
        for (StatsData.ArenaStats arenaStats : CombatZoneMod.stats.arenaStats.values()) {
            if (arenaStats.mapPlays.containsKey(oldName)) {
                arenaStats.mapPlays.put(newName, arenaStats.mapPlays.remove(oldName));
            }
        }

        // 5. Rename the dat file
        File dir = new File("config/combat_zone_maps");
        File oldFile = new File(dir, oldName + ".dat");
        if (oldFile.exists()) {
            File newFile = new File(dir, newName + ".dat");
            oldFile.renameTo(newFile);
        }

        // 6. Update signs
        updateSignsText(oldName, newName, server);

        // 7. Save
        data.save();
        CombatZoneMod.stats.save();
    }

    /**
     * Rewrites the sign text at every stored sign position in loaded chunks of the level given by
     * server.m_129783_(). Only changed signs are marked and updated.
     */
    private static void updateSignsText(String oldName, String newName, MinecraftServer server) {
        for (List<BlockPos> positions : data.signPositions.values()) {
            for (BlockPos pos : positions) {
                net.minecraft.server.level.ServerLevel level = server.m_129783_();
                if (level.m_46749_(pos) && level.m_7702_(pos) instanceof SignBlockEntity sign) {
                    boolean changed = false;
                    changed |= updateSignTextInternal(sign, true, oldName, newName);
                    changed |= updateSignTextInternal(sign, false, oldName, newName);
                    if (changed) {
                        sign.m_6596_();
                        level.m_7260_(pos, sign.m_58900_(), sign.m_58900_(), 3);
                    }
                }
            }
        }
    }

    /**
     * Replaces oldName in the four lines of one side. Each replaced line becomes plain literal
     * text, so its styling is not kept.
     */
    private static boolean updateSignTextInternal(SignBlockEntity sign, boolean front, String oldName, String newName) {
        SignText text = front ? sign.m_277142_() : sign.m_277159_();
        boolean changed = false;
        for (int i = 0; i < 4; i++) {
            net.minecraft.network.chat.Component line = text.m_277138_(i, false);
            String s = line.getString();
            if (s.contains(oldName)) {
                String newS = s.replace(oldName, newName);
                text = text.m_276913_(i, net.minecraft.network.chat.Component.m_237113_(newS));
                changed = true;
            }
        }
        if (changed) {
            sign.m_276956_(text, front);
        }
        return changed;
    }

    /**
     * Opens the global kit menu. It sends the player's kit kills, all global kits and their saved
     * loadouts as JSON, plus the spawn protection expiry in milliseconds, which is 0 when there is
     * none.
     */
    private static void sendGlobalKitMenu(ServerPlayer player, String arenaName) {
        StatsData.PlayerStats stats = CombatZoneMod.stats.playerStats.get(player.m_20148_().toString());
        Map<String, Integer> kitKills = new HashMap<>();
        if (stats != null && stats.kitKills != null) kitKills = stats.kitKills;

        Map<String, Map<String, String>> loadouts = new HashMap<>();
        if (stats != null && stats.customKitLoadouts != null) loadouts = stats.customKitLoadouts;

        String kitKillsJson = new com.google.gson.Gson().toJson(kitKills);
        String kitsJson = new com.google.gson.Gson().toJson(data.globalKits);
        String loadoutsJson = new com.google.gson.Gson().toJson(loadouts);

        long protectionExpiry = spawnProtection.getOrDefault(player.m_20148_(), 0L);
        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new OpenGlobalKitMenuPacket(kitKillsJson, kitsJson, loadoutsJson, protectionExpiry));
    }

    /**
     * Stores the chosen kit, and its loadout as the player's saved choice for that kit. It ends
     * spawn protection and gives the loadout if the player is in an arena.
     */
    public static void selectGlobalKit(ServerPlayer player, String kit, Map<String, String> loadout) {
        spawnProtection.remove(player.m_20148_());
        playerKits.put(player.m_20148_(), kit);
        StatsData.PlayerStats stats = CombatZoneMod.stats.playerStats.computeIfAbsent(player.m_20148_().toString(), k -> new StatsData.PlayerStats());
        if (stats.customKitLoadouts == null) stats.customKitLoadouts = new HashMap<>();
        stats.customKitLoadouts.put(kit, loadout);
        CombatZoneMod.stats.save();
        
        String arenaName = currentArena.get(player.m_20148_());
        if (arenaName != null) {
            giveLoadout(player, data.arenas.get(arenaName));
        }
    }

    /**
     * Returns the team from the internal map, else RED or BLUE if found in the scoreboard team
     * name, else RED.
     */
    public static String getPlayerTeam(UUID uuid) {
        String internalTeam = teams.get(uuid);
        if (internalTeam != null) return internalTeam;
        ServerPlayer player = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(uuid);
        if (player != null) {
            net.minecraft.world.scores.Team playerTeam = player.m_5647_();
            if (playerTeam != null) {
                String name = playerTeam.m_5758_().toUpperCase();
                if (name.contains("RED")) return "RED";
                if (name.contains("BLUE")) return "BLUE";
            }
        }
        return "RED";
    }

    public static String getPlayerArena(UUID uuid) {
        return currentArena.get(uuid);
    }

    /**
     * Scores one confirmed dog tag by adding 1 to the score. The team total, taken from the
     * internal team map, is then checked against a positive killLimit to end the match; otherwise
     * the scoreboard and tab list refresh. The achievements, 50 XP and the kill sync follow either
     * way.
     */
    public static void addKCPoint(ServerPlayer player, String arenaName) {
        int score = scores.getOrDefault(player.m_20148_(), 0) + 1;
        scores.put(player.m_20148_(), score);
        GameData.ArenaData ad = data.arenas.get(arenaName);
        if (ad != null) {
            String team = getPlayerTeam(player.m_20148_());
            int teamScore = 0;
            List<UUID> players = arenaPlayers.get(arenaName);
            if (players != null) {
                for (UUID id : players) {
                    if (team.equals(teams.get(id))) teamScore += scores.getOrDefault(id, 0);
                }
            }
            if (teamScore >= ad.killLimit && ad.killLimit > 0) { stopArena(arenaName); }
            else {
                Scoreboard sb = player.m_20194_().m_129896_(); Objective obj = sb.m_83477_("cz_kills");
                if (obj != null) sb.m_83471_(player.m_6302_(), obj).m_83402_(score);
                broadcastTabUpdate(arenaName, true);
            }
        }
        AchievementManager.addProgress(player, Achievement.KC_TAGS_10, 1);
        AchievementManager.addProgress(player, Achievement.KC_TAGS_50, 1);
        RankManager.addXp(player, 50, "DogTag Confirmed");
        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new KillSyncPacket(score));
    }
}
