package com.zenvavex.combatzone.game;
import com.zenvavex.combatzone.CombatZoneMod;
import com.zenvavex.combatzone.network.ArenaStatePacket;
import com.zenvavex.combatzone.network.KillSyncPacket;
import com.zenvavex.combatzone.network.PacketHandler;
import com.zenvavex.combatzone.party.Party;
import com.zenvavex.combatzone.party.PartyManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Holds all arena and match state in static maps. Arena-level maps are keyed by arena name and
 * per-player maps by UUID. The teams map is shared by every arena, not kept per arena.
 */
public class GameManager {
    private static GameData data = CombatZoneMod.data;
    private static Map<String, List<UUID>> arenaPlayers = new ConcurrentHashMap<>();
    private static Map<String, Integer> arenaTimers = new ConcurrentHashMap<>();
    private static Map<String, Integer> matchTimers = new ConcurrentHashMap<>();
    private static Map<UUID, Integer> scores = new ConcurrentHashMap<>();
    private static Map<UUID, Integer> gunGameLevels = new ConcurrentHashMap<>();
    private static Map<UUID, Integer> armsRaceLevels = new ConcurrentHashMap<>();
    private static Map<UUID, String> teams = new ConcurrentHashMap<>();
    private static Map<UUID, String> playerKits = new ConcurrentHashMap<>();
    private static Map<UUID, String> currentArena = new ConcurrentHashMap<>();
    private static Map<UUID, Integer> matchDeaths = new HashMap<>();
    private static Map<UUID, Integer> matchAssists = new HashMap<>();
    /**
     * Saved round stats, keyed by arena name and then by player. They are only read on join while
     * the arena has an entry in matchTimers, to restore a returning player.
     */
    private static final Map<String, Map<UUID, SavedPlayerRoundData>> arenaSavedRoundStats;

    // Per-player state kept so a player can rejoin a running round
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
     * isPartyCascade is true only for the calls this method makes for party members. Those calls
     * skip the leader-only check and never pull in further members, so recursion stops at one
     * level.
     */
    public static void joinArena(ServerPlayer player, String arenaName, boolean isPartyCascade) {
        Party party = PartyManager.getPlayerParty(player.m_20148_());
        if (!isPartyCascade && party != null && !party.isLeader(player.m_20148_())) {
            player.m_213846_(Component.m_237115_("combat_zone.join.only_party_leader"));
            return;
        }

        // Clean inventory on join
        player.m_150109_().m_6211_();

        if (!data.arenas.containsKey(arenaName)) {
            player.m_213846_(Component.m_237110_("combat_zone.arena_not_found", arenaName));
            return;
        }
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

        // Member joins happen inside this block through the recursive call. Java monitors are
        // reentrant, so the same thread takes this lock again and the whole party joins under one
        // hold of the arena lock.
        synchronized (players) {
            // Count only non-spectators
            int activePlayers = 0;
            // Only online players outside SPECTATOR count toward capacity. UUIDs in the list whose
            // player is offline are ignored.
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
                        // Members who are offline or already in an arena are not pulled in and are
                        // not counted in partyTotal.
                        if (mp != null && getPlayerArena(mp.m_20148_()) == null) {
                            membersToJoin.add(mp);
                        }
                    }
                }
                int partyTotal = 1 + membersToJoin.size(); // leader + members

                // Check if there's likely enough room for the whole party
                if (activePlayers + partyTotal - 1 >= ad.maxPlayers) {
                    player.m_213846_(Component.m_237110_("combat_zone.join.party_not_enough_slots", partyTotal,
                            ad.maxPlayers - activePlayers));
                    return;
                }
            }

            // This also applies to each cascaded member. The leader is already in the list by
            // then, so the count grows as each member joins.
            if (activePlayers >= ad.maxPlayers) {
                player.m_213846_(Component.m_237115_("combat_zone.arena_full"));
                return;
            }

            // Checked again under the arena lock, because a reset may have started after the first
            // check.
            if (MapResetManager.isLocked(arenaName)) {
                player.m_213846_(Component.m_237110_("combat_zone.join.arena_resetting_progress",
                        MapResetManager.getProgress(arenaName)));
                return;
            }

            removePlayerFromArenaInternal(player, false);
            if (!players.contains(player.m_20148_())) {
                players.add(player.m_20148_());
                currentArena.put(player.m_20148_(), arenaName);

                // Counts every team member except the joiner. A tie goes to RED.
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
                        // Any party member already holding a team decides it, so the party stays
                        // together. The loop includes the joiner. Because teams is global, an
                        // entry left from another arena also counts.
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
                    // For example, "Arena-1" becomes "cz_Arena1_RED". Arena names that differ only
                    // in non-alphanumeric characters share one scoreboard team.
                    String sanitizedArena = arenaName.replaceAll("[^a-zA-Z0-9]", "");
                    String t = "cz_" + sanitizedArena + "_" + assignedTeam;
                    PlayerTeam pt = sb.m_83489_(t);
                    if (pt == null) {
                        pt = sb.m_83492_(t);
                        // Name tags stay hidden from the other team, so teammates still see each
                        // other.
                        pt.m_83346_(Team.Visibility.HIDE_FOR_OTHER_TEAMS);
                        pt.m_83351_(assignedTeam.equals("RED") ? ChatFormatting.RED
                                : ChatFormatting.BLUE);
                    }
                    sb.m_6546_(player.m_6302_(), pt);
                }

                // Check for rejoin
                if (matchTimers.containsKey(arenaName)) {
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
                            // On rejoin the scoreboard team is only reused, never created. If it
                            // no longer exists, the player stays without one.
                            if (pt != null)
                                sb.m_6546_(player.m_6302_(), pt);
                        }

                        // Re-apply Kit
                        if (saved.kit != null)
                            playerKits.put(player.m_20148_(), saved.kit);

                        // The game mode is set before respawnPlayer runs.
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
                            // Spectators are placed at the first spawn. The +0.5 puts them in the
                            // centre of the block.
                            BlockPos p1 = currentMc.spawns.get(0);
                            player.m_6021_(p1.m_123341_() + 0.5, p1.m_123342_(), p1.m_123343_() + 0.5);
                        }
                        player.m_213846_(Component.m_237115_("combat_zone.join.spectator_in_progress"));
                    }
                } else {
                    player.m_143403_(GameType.ADVENTURE);
                    // Lobby lookup order is arena lobby, then map lobby, then global lobby. A
                    // position equal to BlockPos.f_121853_ counts as unset. If none is found, the
                    // player is not moved.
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

                // The join announcement with the player count is only sent before a round starts.
                if (!matchTimers.containsKey(arenaName)) {
                    broadcast(arenaName,
                            Component.m_237110_("combat_zone.joined", player.m_7755_().getString(), activePlayers + 1,
                                    ad.maxPlayers));
                }
                GameData.MapConfig currentMc = data.maps.get(ad.mapName);
                // A missing map config sends f_121853_ corners, an empty soundtrack and no
                // waypoints.
                BlockPos p1 = currentMc != null ? currentMc.pos1 : BlockPos.f_121853_;
                BlockPos p2 = currentMc != null ? currentMc.pos2 : BlockPos.f_121853_;
                String soundtrack = currentMc != null ? currentMc.soundtrack : "";
                List<GameData.Waypoint> waypoints = currentMc != null ? currentMc.cinematicWaypoints : new ArrayList<>();

                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                        new ArenaStatePacket(true, arenaName, ad.mode, teams.getOrDefault(player.m_20148_(), ""), p1,
                                p2, soundtrack, waypoints));

                // Create kills objective after state update
                Scoreboard sb = player.m_20194_().m_129896_();
                Objective obj = sb.m_83477_("cz_kills");
                if (obj == null) {
                    obj = sb.m_83436_("cz_kills", ObjectiveCriteria.f_83588_, Component.m_237115_("combat_zone.scoreboard.kills"),
                            ObjectiveCriteria.RenderType.INTEGER);
                }
                // The kills objective goes to display slot 0. The joiner's score is set to 0 on
                // every join, rejoins included.
                sb.m_7136_(0, obj);
                net.minecraft.world.scores.Score score = sb.m_83471_(player.m_6302_(), obj);
                score.m_83402_(0);

                SignHandler.updateArenaSigns(arenaName);
                broadcastTabUpdate(arenaName, true);
                forceUpdateArenaPlayerList(arenaName);
                updateTablistVisibility(arenaName);

                if (!matchTimers.containsKey(arenaName)) {
                    // The first active player in an idle arena clears any votes left over.
                    if (activePlayers == 0) {
                        clearArenaVotes(arenaName);
                    }
                    // activePlayers + 1 == 1 means this player is the first active one. Village
                    // defense state is cleaned up and the map restored before anyone else can
                    // join.
                    if (activePlayers + 1 == 1 && "VILLAGE_DEFENSE".equals(ad.mode)) {
                        VillageDefenseManager.cleanupArena(arenaName, player.m_284548_());
                        MapBackup.restoreMap(ad.mapName, player.m_284548_());
                    }
                    if ("TDM".equals(ad.mode) || "KC".equals(ad.mode)) {
                        // Lobby items carry the cz_lobby_item tag so other code can tell them
                        // apart. Slot 0 holds team selection or weapon pool, which are mutually
                        // exclusive by mode, slot 2 holds voting and slot 3 holds leave.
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
            // The countdown starts at 50 when the arena first reaches minPlayers. It does not
            // restart while a countdown or a match is already running.
            if (activePlayers + 1 >= ad.minPlayers && !arenaTimers.containsKey(arenaName)
                    && !matchTimers.containsKey(arenaName)) {
                arenaTimers.put(arenaName, 50);
                broadcast(arenaName, Component.m_237115_("combat_zone.enough_players"));
            }
            broadcastArenaList();

            // Members join after the leader's own join has finished. Each one is passed
            // isPartyCascade = true.
            if (!isPartyCascade && party != null && party.isLeader(player.m_20148_())) {
                for (ServerPlayer mp : membersToJoin) {
                    mp.m_213846_(Component.m_237110_("combat_zone.party.msg.joining_arena", arenaName));
                    joinArena(mp, arenaName, true);
                }
            }

            // Rebalancing runs once, from the top-level call, after the whole party has been
            // placed.
            if (!isPartyCascade && ("TDM".equals(ad.mode) || "KC".equals(ad.mode))) {
                rebalanceTeams(arenaName);
            }
        }
    }

    /**
     * Nothing happens if the team is unchanged, so no packet or message is sent. newTeam must not
     * be null. If the player is offline, only the map and the scoreboard are updated.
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
     * Does nothing unless the arena is TDM or KC and has more than one player counted as active.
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
                    // A member on a different team from the leader is swapped with the last
                    // unpartied player on the leader's team, so team counts do not change. If that
                    // team has no unpartied player, the member stays split.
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

            // If the loop finds no red player to move, it stops instead of spinning.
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

}
