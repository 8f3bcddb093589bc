package com.zenvavex.combatzone.game;
import com.zenvavex.combatzone.CombatZoneMod;
import com.zenvavex.combatzone.network.ArenaListPacket;
import com.zenvavex.combatzone.network.ArenaPlayerListPacket;
import com.zenvavex.combatzone.network.ArenaStatePacket;
import com.zenvavex.combatzone.network.JoinTimerSyncPacket;
import com.zenvavex.combatzone.network.KillSyncPacket;
import com.zenvavex.combatzone.network.MatchTimerSyncPacket;
import com.zenvavex.combatzone.network.PacketHandler;
import com.zenvavex.combatzone.party.PartyManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * State is held in static maps keyed by arena name or player UUID. The event handlers are instance
 * methods, so an instance has to be registered on the event bus.
 */
public class GameManager {
    private static GameData data = CombatZoneMod.data;
    private static Map<String, List<UUID>> arenaPlayers = new ConcurrentHashMap<>();
    private static Map<String, Integer> arenaTimers = new ConcurrentHashMap<>();
    private static Map<String, Integer> arenaIntroTimers = new ConcurrentHashMap<>();
    private static Map<String, Integer> matchTimers = new ConcurrentHashMap<>();
    private static Map<UUID, Integer> scores = new ConcurrentHashMap<>();
    private static Map<UUID, Integer> gunGameLevels = new ConcurrentHashMap<>();
    private static Map<UUID, List<String>> playerGunGameBags = new ConcurrentHashMap<>();
    private static Map<UUID, String> playerLastGunGameWeapons = new ConcurrentHashMap<>();
    private static Map<UUID, Integer> armsRaceLevels = new ConcurrentHashMap<>();
    private static Map<String, Integer> armsRaceActivePoolIndex = new ConcurrentHashMap<>();
    private static Map<UUID, String> teams = new ConcurrentHashMap<>();
    private static Map<UUID, String> playerKits = new ConcurrentHashMap<>();
    private static Map<UUID, String> currentArena = new ConcurrentHashMap<>();
    private static Map<UUID, Long> boundaryGrace = new ConcurrentHashMap<>();
    private static Map<UUID, Integer> currentKillstreaks = new ConcurrentHashMap<>();
    private static Map<UUID, Integer> respawnTimers = new ConcurrentHashMap<>();
    private static Map<UUID, BlockPos> deathPositions = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> airTimeTicks = new HashMap<>();
    private static Map<String, Map<UUID, Boolean>> blockDamageVotes = new HashMap<>();
    private static Map<String, Map<UUID, Boolean>> fireVotes = new HashMap<>();
    private static Map<String, Map<UUID, Integer>> killLimitVotes = new HashMap<>();
    private static Map<String, Map<UUID, Integer>> matchTimeVotes = new HashMap<>();
    private static Map<String, Map<UUID, Integer>> healthVotes = new HashMap<>();
    private static Map<String, Map<UUID, Integer>> gravityVotes = new HashMap<>();

    private static Map<UUID, Integer> matchDeaths = new HashMap<>();
    private static Map<UUID, Integer> matchAssists = new HashMap<>();
    private static Map<UUID, Map<UUID, Long>> damageTrackers;
    private static Map<UUID, Map<UUID, Integer>> killedByCounts;
    private static Map<String, Map<UUID, Integer>> speedVotes;
    private static Map<String, Map<UUID, Boolean>> fallDamageVotes;
    private static Map<String, Map<UUID, Boolean>> glowingVotes;
    private static Map<String, Map<UUID, Integer>> difficultyVotes;

    private static Map<String, MatchSettings> activeMatchSettings;

    private static Map<String, Map<UUID, Boolean>> vdPowerupsVotes;
    private static Map<String, Map<UUID, Boolean>> vdGoodPowerupsVotes;
    private static Map<String, Map<UUID, Boolean>> vdBadPowerupsVotes;
    private static Map<String, Map<String, Map<UUID, Boolean>>> vdSpecificPowerupVotes;

    private static final Map<String, Long> lastTabUpdateMs;

    // Per arena: saved round data of each player
    private static final Map<String, Map<UUID, SavedPlayerRoundData>> arenaSavedRoundStats;
    private static final Map<UUID, String> activeMatchArenaAtDisconnect;

    /**
     * Removes every vote map entry for the arena. A null name does nothing.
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
     * Adds one win to both the arena and the global stats, creating entries when missing. XP,
     * coins and achievements go out only if the winner can be found on the server. GUNGAME and
     * ARMS_RACE share achievements. DEATHMATCH and DM are treated alike. KC has no 25-win step.
     * Any other mode gets no achievement progress.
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
     * Resets every player of the arena, then drops all per-arena state. It loops over a copy,
     * because arenaPlayers loses this arena's entry further down. Per-player maps are cleared even
     * for players who cannot be found, so nothing is left behind for someone who is offline. An
     * unknown arena name gives an empty list, and only the per-arena removals run.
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
                // Teleport only when a lobby is set. The +0.5 puts the player in the centre of the
                // block.
                if (data.globalLobby != null) {
                    p.m_6021_(data.globalLobby.m_123341_() + 0.5, data.globalLobby.m_123342_(),
                            data.globalLobby.m_123343_() + 0.5);
                }
                // Zero and empty values reset the client's kill count, join timer, arena state and
                // player list.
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
                // Only teams whose name starts with "cz_" are left; other teams stay as they are.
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
            // Kill limit and play time go back to their defaults, so the next match starts without
            // the voted values.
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
        // Drops every disconnect record that points at this arena.
        activeMatchArenaAtDisconnect.values().removeIf(a -> a.equals(arenaName));
        SignHandler.updateArenaSigns(arenaName);
        // The cast picks the String overload for the null argument.
        updateTablistVisibility((String) null);
    }

    public static void broadcastArenaList() {
        MinecraftServer server = ServerLifecycleHooks
                .getCurrentServer();
        // Returns without sending when no server or no data is available.
        if (server == null || data == null)
            return;
        List<ArenaListPacket.ArenaInfo> infos = new ArrayList<>();
        for (Map.Entry<String, GameData.ArenaData> entry : data.arenas.entrySet()) {
            String id = entry.getKey();
            GameData.ArenaData ad = entry.getValue();
            // An arena counts as running exactly while it has a match timer entry.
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
            // Only players who are not in an arena receive the list; all of them share one packet.
            if (!currentArena.containsKey(player.m_20148_())) {
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), pkt);
            }
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // stopArena may change matchTimers, so the loop uses a copy of the keys. Arenas are
        // stopped before stats and achievements are saved, so the save includes any changes from
        // stopping.
        for (String arenaName : new ArrayList<>(matchTimers.keySet())) {
            stopArena(arenaName);
        }
        if (CombatZoneMod.stats != null)
            CombatZoneMod.stats.saveSync();
        AchievementManager.saveForced();
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so the work happens once per server tick.
        if (event.phase == TickEvent.Phase.END) {
            MinecraftServer server = ServerLifecycleHooks
                    .getCurrentServer();
            if (server == null)
                return;

            // Intervals below assume 20 ticks per second: 20 is one second, 40 is two, 100 is
            // five.
            int tickCount = server.m_129921_();

            // 1. Arena list broadcast and saturation (every second / 20 ticks)
            if (tickCount % 20 == 0) {
                broadcastArenaList();

                // Keep arena players saturated, except in Village Defense
                for (UUID id : currentArena.keySet()) {
                    String arenaName = currentArena.get(id);
                    GameData.ArenaData ad = data.arenas.get(arenaName);
                    if (ad != null && "VILLAGE_DEFENSE".equals(ad.mode))
                        continue;

                    ServerPlayer p = server.m_6846_().m_11259_(id);
                    if (p != null) {
                        // The effect lasts 600 ticks (30 s) and is renewed every 20 ticks, so it
                        // never runs out while the player stays in a non-Village Defense arena.
                        p.m_7292_(new MobEffectInstance(
                                MobEffects.f_19618_, 600, 0, false, false));
                    }
                }
            }

            // 2. Mode specific arena ticks (every tick)
            for (String arenaName : new ArrayList<>(matchTimers.keySet())) {
                GameData.ArenaData ad = data.arenas.get(arenaName);
                if (ad != null && "VILLAGE_DEFENSE".equals(ad.mode)) {
                    VillageDefenseManager.tick(getArenaLevel(arenaName));
                }
                if (ad != null && "KC".equals(ad.mode)) {
                    DogTagManager.tick(getArenaLevel(arenaName));
                }
            }

            // 2.5 Pre-match intro countdown
            for (String aIntro : new ArrayList<>(arenaIntroTimers.keySet())) {
                // Intro timers count down every tick, not every second. The entry is removed
                // before onIntroFinished, so that callback can set a new one.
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
                            // This runs every 20 ticks, so each airborne check adds 20 to
                            // approximate ticks spent in the air. For example, three airborne
                            // checks in a row give 60. Any failing check resets the count to 0.
                            int airTicks = airTimeTicks.getOrDefault(p.m_20148_(), 0) + 20;
                            airTimeTicks.put(p.m_20148_(), airTicks);
                        } else {
                            airTimeTicks.put(p.m_20148_(), 0);
                        }
                    }
                }

                // Lobby Timers
                for (String a : new ArrayList<>(arenaTimers.keySet())) {
                    int ticks = arenaTimers.get(a) - 1;
                    if (ticks <= 0) {
                        // Removed before startMatch and the client timer zeroed, so the lobby
                        // countdown ends exactly once.
                        arenaTimers.remove(a);
                        broadcast(a, new JoinTimerSyncPacket(0));
                        startMatch(a);
                    } else {
                        arenaTimers.put(a, ticks);
                        broadcast(a, new JoinTimerSyncPacket(ticks));
                        // Announces at every multiple of 10 and in the last 5 seconds. For
                        // example, a 30 second timer announces at 29? No: it announces at 20, 10,
                        // 5, 4, 3, 2 and 1.
                        if (ticks % 10 == 0 || ticks <= 5) {
                            broadcast(a, Component.m_237110_("combat_zone.starting_in", ticks));
                        }
                    }
                }

                for (String ax : new ArrayList<>(matchTimers.keySet())) {
                    int ticks = matchTimers.get(ax);

                    GameData.ArenaData currentAd = data.arenas.get(ax);
                    // A negative timer or a Village Defense arena counts as endless. Its timer is
                    // never decremented but is still broadcast with its current value, which may
                    // be negative. A finite timer that reaches 0 stops the arena and skips the
                    // broadcast.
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
                    // Respawn timers hold ticks but are checked once per second, so each pass
                    // takes off 20. Entries for players who cannot be found or are no longer in an
                    // arena are dropped together with their death position.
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
                        // The seconds shown are rounded up. For example, 30 ticks left shows 2 and
                        // 20 ticks left shows 2, while 0 respawns.
                        respawnTarget.m_5661_(Component.m_237110_("combat_zone.respawning_in", (ticks / 20) + 1), true);
                    }
                }
            }

            // 4. Boundary check (Every 2 seconds / 40 ticks)
            if (tickCount % 40 == 0) {
                for (UUID boundaryPlayerId : new ArrayList<>(currentArena.keySet())) {
                    ServerPlayer boundaryPlayer = server.m_6846_().m_11259_(boundaryPlayerId);
                    if (boundaryPlayer == null || !boundaryPlayer.m_6084_()) continue;

                    String boundaryArena = currentArena.get(boundaryPlayerId);
                    // Boundaries apply only while the arena has a running match.
                    if (!matchTimers.containsKey(boundaryArena)) continue;

                    GameData.ArenaData ad = data.arenas.get(boundaryArena);
                    if (ad == null) continue;
                    GameData.MapConfig mc = getMapConfig(ad);
                    if (mc == null || mc.pos1 == null || mc.pos2 == null) continue;
                    // Corners left at the origin, or two equal corners, mean no usable area, so
                    // the check is skipped.
                    if (mc.pos1.equals(BlockPos.f_121853_) || mc.pos2.equals(BlockPos.f_121853_) || mc.pos1.equals(mc.pos2)) continue;

                    // A player still inside the grace window from the last violation is not
                    // checked again.
                    if (boundaryGrace.getOrDefault(boundaryPlayerId, 0L) > System.currentTimeMillis()) continue;
                    // Max corners get +1 so the last block on each axis lies inside the box.
                    // Vertically the box runs from 4 below to 8 above the marked range. For
                    // example, corners at x=10 and x=0 give x from 0 to 11 before the final
                    // widening call.
                    AABB area = new AABB(
                            Math.min(mc.pos1.m_123341_(), mc.pos2.m_123341_()),
                            Math.min(mc.pos1.m_123342_(), mc.pos2.m_123342_()) - 4,
                            Math.min(mc.pos1.m_123343_(), mc.pos2.m_123343_()),
                            Math.max(mc.pos1.m_123341_(), mc.pos2.m_123341_()) + 1,
                            Math.max(mc.pos1.m_123342_(), mc.pos2.m_123342_()) + 8,
                            Math.max(mc.pos1.m_123343_(), mc.pos2.m_123343_()) + 1)
                            .m_82400_(3);
                    if (!area.m_82393_(boundaryPlayer.m_20185_(), boundaryPlayer.m_20186_(), boundaryPlayer.m_20189_())) {
                        respawnPlayer(boundaryPlayer, boundaryArena);
                        // Four seconds of grace, so the player is not sent back again before the
                        // new position settles.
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

    @SubscribeEvent
    public void onPlayerQuit(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // Logging out leaves the arena before the party handles the disconnect.
            leaveArena(p, true);
            PartyManager.handleDisconnect(p);
        }
    }

    @SubscribeEvent
    public void onDimChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // Any dimension change removes the player from their arena.
            leaveArena(p, true);
        }
    }
}
