package com.zenvavex.combatzone.game;

import com.zenvavex.combatzone.CombatZoneMod;
import com.zenvavex.combatzone.network.ArenaPlayerListPacket;
import com.zenvavex.combatzone.network.ArenaStatePacket;
import com.zenvavex.combatzone.network.JoinTimerSyncPacket;
import com.zenvavex.combatzone.network.KillFeedPacket;
import com.zenvavex.combatzone.network.KillSyncPacket;
import com.zenvavex.combatzone.network.MatchEndPacket;
import com.zenvavex.combatzone.network.PacketHandler;
import com.zenvavex.combatzone.party.PartyManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

public class GameManager {
    /**
     * This keeps the instance that was present when the class loaded. Later reassignment of
     * CombatZoneMod.data is not seen here.
     */
    private static GameData data = CombatZoneMod.data;

    private static final Random random = new Random();
    private static Map<String, List<UUID>> arenaPlayers = new ConcurrentHashMap<>(); private static Map<String, Integer> matchTimers = new ConcurrentHashMap<>();
    private static Map<UUID, Integer> scores = new ConcurrentHashMap<>(); private static Map<UUID, Integer> gunGameLevels = new ConcurrentHashMap<>(); private static Map<UUID, List<String>> playerGunGameBags = new ConcurrentHashMap<>(); private static Map<UUID, String> playerLastGunGameWeapons = new ConcurrentHashMap<>(); private static Map<UUID, Integer> armsRaceLevels = new ConcurrentHashMap<>(); private static Map<UUID, String> teams = new ConcurrentHashMap<>();
    private static Map<UUID, String> playerKits = new ConcurrentHashMap<>();
    private static Map<UUID, String> currentArena = new ConcurrentHashMap<>();
    private static Map<UUID, Long> boundaryGrace = new ConcurrentHashMap<>(); private static Map<UUID, Integer> currentKillstreaks = new ConcurrentHashMap<>(); private static Map<UUID, Integer> respawnTimers = new ConcurrentHashMap<>(); private static Map<UUID, BlockPos> deathPositions = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> airTimeTicks = new HashMap<>();
    private static Map<UUID, Integer> matchDeaths = new HashMap<>(); private static Map<UUID, Integer> matchAssists = new HashMap<>();
    private static Map<UUID, Map<UUID, Long>> damageTrackers;
    private static Map<UUID, Map<UUID, Integer>> killedByCounts;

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
    private static final Map<String, Map<UUID, SavedPlayerRoundData>> arenaSavedRoundStats;
    private static final Map<UUID, String> activeMatchArenaAtDisconnect;

    private static final Map<UUID, Long> spawnProtection;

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
                // Any team name other than RED gets blue. The colour is set only when the team is
                // first created.
                pt.m_83351_(newTeam.equals("RED") ? ChatFormatting.RED : ChatFormatting.BLUE);
            }
            sb.m_6546_(p.m_6302_(), pt);
        }
    }
    
    /**
     * The kill feed is shown only on the client side, but the packet is marked handled on both
     * sides.
     */
    public static void handle(KillFeedPacket msg, java.util.function.Supplier<net.minecraftforge.network.NetworkEvent.Context> ctx) { ctx.get().enqueueWork(() -> { if (ctx.get().getDirection().getReceptionSide().isClient()) { com.zenvavex.combatzone.client.CodOverlay.addKill(msg.message); } }); ctx.get().setPacketHandled(true); }

    public static void leaveArena(ServerPlayer p) {
        leaveArena(p, false);
    }

    public static void leaveArena(ServerPlayer p, boolean forceLeave) {
        if (p == null) return;
        UUID uuid = p.m_20148_();
        String arenaName = currentArena.get(uuid);
        if (arenaName != null) {
            com.zenvavex.combatzone.party.Party party = com.zenvavex.combatzone.party.PartyManager.getPlayerParty(uuid);
            if (party != null) {
                // Party members who are not the leader cannot leave on their own. Forced leaves
                // skip this check.
                if (!forceLeave && !party.isLeader(uuid)) {
                    p.m_213846_(net.minecraft.network.chat.Component.m_237115_("combat_zone.leave.party_member_blocked"));
                    return;
                }
                if (party.isLeader(uuid)) {
                    net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
                    if (server != null) {
                        // The loop runs over a copy, so it does not depend on the party's list
                        // staying unchanged during the nested leaves. Each member is removed with
                        // force so the block above does not stop them.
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
        // This runs even when the player is in no arena, so the full state reset always happens.
        removePlayerFromArenaInternal(p, true);
    }

    private static void removePlayerFromArenaInternal(ServerPlayer p, boolean teleportToLobby) {
        // Removing the arena entry first means a repeated call finds null and only runs the
        // per-player reset. Round data is saved only while the arena still has a match timer.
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
            // The inventory is serialized here because it is cleared a few lines below. Moving the
            // clear above this loop would save an empty inventory.
            for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
                net.minecraft.world.item.ItemStack it = p.m_150109_().m_8020_(i);
                if (!it.m_41619_()) saved.inventoryNbt.add(GameData.stackToNbt(it));
            }
            arenaSavedRoundStats.computeIfAbsent(arenaName, k -> new ConcurrentHashMap<>()).put(p.m_20148_(), saved);
            activeMatchArenaAtDisconnect.put(p.m_20148_(), arenaName);
        }
        
        // The game mode is reset and the inventory cleared only after the round data above has
        // been captured.
        p.m_143403_(GameType.SURVIVAL); p.m_150109_().m_6211_();
        playerKits.remove(p.m_20148_()); matchDeaths.remove(p.m_20148_()); matchAssists.remove(p.m_20148_());
        damageTrackers.remove(p.m_20148_()); killedByCounts.remove(p.m_20148_()); scores.remove(p.m_20148_()); teams.remove(p.m_20148_()); gunGameLevels.remove(p.m_20148_()); armsRaceLevels.remove(p.m_20148_());
        currentKillstreaks.remove(p.m_20148_()); airTimeTicks.remove(p.m_20148_()); boundaryGrace.remove(p.m_20148_()); spawnProtection.remove(p.m_20148_());
        respawnTimers.remove(p.m_20148_()); deathPositions.remove(p.m_20148_());
        
        // A dead player is revived so the reset below applies to a living entity.
        if (p.m_21224_()) p.revive();
        
        if (arenaName != null) { 
            List<UUID> players = arenaPlayers.get(arenaName);
            if (players != null) {
                // The leaving player is removed from the list before the active check, so they
                // never count toward keeping the arena alive.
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
                // If only spectators or offline players remain, the whole arena is stopped.
                if (!anyActive) {
                    stopArena(arenaName);
                } else {
                    GameData.ArenaData ad = data.arenas.get(arenaName);
                    int activeCount = 0;
                    for (UUID idx : players) {
                        ServerPlayer sp = p.m_20194_().m_6846_().m_11259_(idx);
                        if (sp != null && sp.f_8941_.m_9290_() != GameType.SPECTATOR) activeCount++;
                    }
                    // The count excludes the leaving player. If the arena definition is gone, the
                    // maximum shown is 0.
                    broadcast(arenaName, net.minecraft.network.chat.Component.m_237110_("combat_zone.left", p.m_7755_().getString(), activeCount, ad != null ? ad.maxPlayers : 0));
                    broadcastTabUpdate(arenaName, true);
                }
                SignHandler.updateArenaSigns(arenaName);
            }
        }
        // Zero and empty packets clear the arena HUD state on the client.
        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p), new KillSyncPacket(0));
        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p), new JoinTimerSyncPacket(0));
        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p), new ArenaStatePacket(false, "","","", BlockPos.f_121853_, BlockPos.f_121853_, "", new ArrayList<>()));
        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p), new ArenaPlayerListPacket("", 0, new ArrayList<>()));
        
        if (teleportToLobby) p.m_213846_(net.minecraft.network.chat.Component.m_237115_("combat_zone.left_arena"));
        
        p.m_21219_(); 
        p.m_146915_(false); 
        AttributeInstance maxHealthAttr = p.m_21051_(Attributes.f_22276_);
        // The modifier is removed before the base is set back to 20.
        if (maxHealthAttr != null) { maxHealthAttr.m_22120_(UUID.fromString("11111111-2222-3333-4444-555555555555")); maxHealthAttr.m_22100_(20.0); }
        AttributeInstance speedAttr = p.m_21051_(Attributes.f_22279_);
        if (speedAttr != null) speedAttr.m_22100_(0.1);
        
        playerGunGameBags.remove(p.m_20148_()); playerLastGunGameWeapons.remove(p.m_20148_());
        p.m_21153_(20.0F); 
        syncPlayerHealth(p);
        
        CombatZoneMod.stats.save();
        p.setTabListHeaderFooter(net.minecraft.network.chat.Component.m_237119_(), net.minecraft.network.chat.Component.m_237119_());
        
        Scoreboard sb = p.m_20194_().m_129896_();
        PlayerTeam pt = sb.m_83500_(p.m_6302_());
        // Only teams with the cz_ prefix are left, so scoreboard teams from elsewhere stay
        // untouched.
        if (pt != null && pt.m_5758_().startsWith("cz_")) {
            sb.m_6519_(p.m_6302_(), pt);
        }
        
        if (arenaName != null) {
            GameData.ArenaData remAd = data.arenas.get(arenaName);
            // Rebalancing only applies to the team modes TDM and KC.
            if (remAd != null && ("TDM".equals(remAd.mode) || "KC".equals(remAd.mode))) {
                rebalanceTeams(arenaName);
            }
            broadcastTabUpdate(arenaName, true);
        }
        updateTablistVisibility((String)null);
        // Adding 0.5 puts the player in the centre of the lobby block.
        if (teleportToLobby && data.globalLobby != null) p.m_6021_(data.globalLobby.m_123341_() + 0.5, data.globalLobby.m_123342_(), data.globalLobby.m_123343_() + 0.5);
        if (teleportToLobby) PartyManager.givePartyItem(p);
        broadcastArenaList();
    }

    public static void joinRandomArena(ServerPlayer player, String mode) {
        int maxP = -1;
        List<String> bestArenas = new ArrayList<>();

        for (Map.Entry<String, GameData.ArenaData> entry : data.arenas.entrySet()) {
            String id = entry.getKey();
            GameData.ArenaData ad = entry.getValue();
            if (MapResetManager.isLocked(id)) continue; 
            if (isMapInUse(ad.mapName, id)) continue; 

            if (ad.mode.equalsIgnoreCase(mode)) {
                // An arena nobody has joined yet counts as 0 active players.
                List<UUID> players = arenaPlayers.getOrDefault(id, new CopyOnWriteArrayList<>());
                int activePlayers = 0;
                for (UUID pid : players) {
                    net.minecraft.server.level.ServerPlayer sp = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(pid);
                    if (sp != null && sp.f_8941_.m_9290_() != net.minecraft.world.level.GameType.SPECTATOR) activePlayers++;
                }

                // Full arenas are skipped. Among the rest, only those with the most active players
                // are kept; spectators and offline players are not counted.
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
            // Ties are broken at random. For example, active counts of 3, 5 and 5 under a maximum
            // of 8 pick one of the two arenas with 5.
            String bestArena = bestArenas.get(random.nextInt(bestArenas.size()));
            joinArena(player, bestArena);
        } else {
            player.m_213846_(net.minecraft.network.chat.Component.m_237110_("combat_zone.quickjoin.no_free_arena", mode.toUpperCase()));
        }
    }

    public static void stopArena(String arenaName) {
        stopArena(arenaName, null);
    }

    public static void stopArena(String arenaName, String customWinner) {
        if (arenaName == null) return;
        // The timer is removed before any player is cleaned up, so removePlayerFromArenaInternal
        // no longer sees a running match and saves no round data for players taken out by this
        // stop.
        matchTimers.remove(arenaName); ServerLevel arenaLevel = null; List<UUID> players = arenaPlayers.getOrDefault(arenaName, new CopyOnWriteArrayList<>());
        // The arena level is taken from the first online player. Otherwise the code falls back to
        // m_129783_.
        for (UUID uuid : players) { ServerPlayer sp = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(uuid); if (sp != null) { arenaLevel = (ServerLevel) sp.m_9236_(); break; } }

        GameData.ArenaData ad = data.arenas.get(arenaName);
        if (ad != null) {
            boolean isVD = "VILLAGE_DEFENSE".equals(ad.mode);
            // Kills and points are copied before VillageDefenseManager.stop runs, so the summary
            // does not depend on what stop leaves behind.
            Map<UUID, Integer> vdKillsSnapshot = new HashMap<>();
            Map<UUID, Integer> vdPointsSnapshot = new HashMap<>();
            if (isVD) {
                for(UUID pid : players) { vdKillsSnapshot.put(pid, VillageDefenseManager.getZombieKills(arenaName, pid)); vdPointsSnapshot.put(pid, VillageDefenseManager.getPoints(pid)); }
                VillageDefenseManager.stop(arenaName);
            }

            ServerLevel lvl = arenaLevel != null ? arenaLevel : net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer().m_129783_();
            cleanupArenaEntities(arenaName, lvl, true);

            if (!players.isEmpty()) {
                List<UUID> sortedPlys = new ArrayList<>();
                // Spectators are left out of the ranking, except in Village Defense.
                for(UUID pid : players) { ServerPlayer sp = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(pid); if (sp != null && (isVD || !sp.m_5833_())) sortedPlys.add(pid); }
                
                if (isVD) { sortedPlys.sort((a, b) -> Integer.compare(vdKillsSnapshot.getOrDefault(b, 0), vdKillsSnapshot.getOrDefault(a, 0))); } 
                else { sortedPlys.sort((a, b) -> Integer.compare(scores.getOrDefault(b, 0), scores.getOrDefault(a, 0))); }
                
                String winner = "None"; StatsData.ArenaStats aStats = CombatZoneMod.stats.getArenaStats(arenaName);
                String mode = ad.mode; String map = ad.mapName;

                if (customWinner != null) {
                    winner = customWinner;
                } else if (!isVD) {
                    if ("TDM".equals(mode) || "KC".equals(mode)) {
                        // Team scores are the sum of member scores. A tie gives DRAW and records
                        // no win stats.
                        int rS = 0, bS = 0; for (UUID pid : players) { String t = teams.getOrDefault(pid, ""); int k = scores.getOrDefault(pid, 0); if ("RED".equals(t)) rS += k; else if ("BLUE".equals(t)) bS += k; }
                        winner = rS > bS ? "Team RED" : (bS > rS ? "Team BLUE" : "DRAW");
                        if (!"DRAW".equals(winner)) { String winTeam = rS > bS ? "RED" : "BLUE"; for (UUID pid : players) { if (winTeam.equals(teams.get(pid))) updateWinStats(pid, aStats, mode); } }
                    } else { 
                        // Win stats go to the top scorer even when they are offline. In that case
                        // the winner text stays "None".
                        if (!sortedPlys.isEmpty()) { UUID top = sortedPlys.get(0); ServerPlayer spW = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(top); if (spW != null) winner = spW.m_7755_().getString(); updateWinStats(top, aStats, mode); } 
                    }
                }
                
                List<MatchEndPacket.PlayerSummary> summaries = new ArrayList<>();
                for (int i = 0; i < sortedPlys.size(); i++) {
                    UUID pid = sortedPlys.get(i); ServerPlayer sp = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(pid);
                    if (sp != null) {
                        int k = isVD ? vdKillsSnapshot.getOrDefault(pid, 0) : scores.getOrDefault(pid, 0);
                        int d = matchDeaths.getOrDefault(pid, 0); int a = matchAssists.getOrDefault(pid, 0);
                        // Outside Village Defense the score is 100 per kill plus 50 per assist, so
                        // 4 kills and 2 assists give 500.
                        int scoreValue = isVD ? vdPointsSnapshot.getOrDefault(pid, 0) : (k * 100) + (a * 50);
                        
                        StatsData.PlayerStats ps = aStats.playerStats.computeIfAbsent(pid.toString(), k2 -> new StatsData.PlayerStats());
                        ps.lastKnownName = sp.m_7755_().getString();
                        int highest = ps.highestKillstreak;
                        
                        Map<UUID, Integer> killedByMap = killedByCounts.get(pid);
                        String mostK = "None";
                        if (killedByMap != null && !killedByMap.isEmpty()) {
                            // When several killers share the highest count, any one of them may be
                            // picked. A name is shown only if that player is online.
                            UUID mostId = killedByMap.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
                            ServerPlayer mkp = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(mostId);
                            if (mkp != null) mostK = mkp.m_7755_().getString();
                        }
                        
                        // With zero deaths the ratio is the kill count. For example, 3 kills and 2
                        // deaths give 1.5 (GOOD), 1 kill and 2 deaths give 0.5 (BAD), and 0 kills
                        // with 0 deaths give 0 (BAD).
                        double kd = d == 0 ? k : (double)k / d; String perf = kd >= 1.5 ? "§aGOOD" : (kd >= 0.7 ? "§eAVERAGE" : "§cBAD");
                        
                        boolean won;
                        if (isVD) {
                            won = "WON".equals(winner);
                            if (won) {
                                SkinManager.addCoins(sp, 10);
                                RankManager.addXp(sp, 500, "Match Victory");
                            }
                        } else {
                            // A player counts as a winner if the winner text contains their name,
                            // or contains their team on a team win. A draw marks every player as
                            // won.
                            won = winner.contains(sp.m_7755_().getString()) || (winner.startsWith("Team") && winner.contains(teams.getOrDefault(pid, "NONE"))) || "DRAW".equals(winner);
                        }
                        
                        // In Village Defense the assists slot carries the points value instead.
                        // The placement is i + 1 in the sorted order.
                        summaries.add(new MatchEndPacket.PlayerSummary(pid, sp.m_7755_().getString(), won, k, d, isVD ? scoreValue : a, highest, mostK, i + 1, perf));
                        
                        AchievementManager.addProgress(sp, Achievement.PLAY_1, 1); AchievementManager.addProgress(sp, Achievement.PLAY_10, 1);
                        AchievementManager.addProgress(sp, Achievement.PLAY_25, 1); AchievementManager.addProgress(sp, Achievement.PLAY_50, 1); 
                        AchievementManager.addProgress(sp, Achievement.PLAY_100, 1);
                        RankManager.addXp(sp, 100, "Match Completed");
                    }
                }
                MatchEndPacket pkt = new MatchEndPacket(arenaName, map, mode, winner, summaries); 
                for(UUID pid : players) { ServerPlayer sp = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(pid); if (sp != null) PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> sp), pkt); }
                
                CombatZoneMod.stats.save();
                LeaderboardManager.updateAll();
            }
        }
        // Cleanup and the map reset run even when nobody was in the arena.
        stopArenaCleanup(arenaName); GameData.ArenaData finalAd = data.arenas.get(arenaName);
        if (finalAd != null) { ServerLevel finalLvl = arenaLevel != null ? arenaLevel : net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer().m_129783_(); MapResetManager.queueReset(arenaName, finalAd.mapName, finalLvl); }
        broadcastArenaList();
    }
    
}
