package com.zenvavex.combatzone.game;

import com.zenvavex.combatzone.CombatZoneMod;
import com.zenvavex.combatzone.network.KillSyncPacket;
import com.zenvavex.combatzone.network.OpenGlobalKitMenuPacket;
import com.zenvavex.combatzone.network.PacketHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

public class GameManager {
    /**
     * Reads CombatZoneMod.data once, when this class initialises. A later reassignment of that
     * field is not seen here.
     */
    private static GameData data = CombatZoneMod.data;

    private static final Random random = new Random();

    private static Map<String, List<UUID>> arenaPlayers = new ConcurrentHashMap<>();
    private static Map<UUID, Integer> scores = new ConcurrentHashMap<>();
    private static Map<UUID, String> teams = new ConcurrentHashMap<>();
    private static Map<UUID, String> playerKits = new ConcurrentHashMap<>();
    private static Map<UUID, String> currentArena = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> spawnProtection;
    private static final Map<String, AABB> cachedMapZones;

    /**
     * Stores each non-empty slot as an NBT string tagged with its "Slot" index. An existing kit
     * with the same name on this map is replaced.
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
     * Components go out as chat, vanilla packets go directly to the connection, and anything else
     * goes through the mod channel. Players who are not online are skipped.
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
     * Picks the most-voted value, with ties broken at random. For votes 3,3,5,5,7 the counts are
     * 3→2, 5→2 and 7→1, so 3 or 5 is returned with equal odds. A null or empty map gives
     * defaultVal.
     */
    private static int calculateWinnerInt(Map<UUID, Integer> votes, int defaultVal) { if (votes == null || votes.isEmpty()) return defaultVal; Map<Integer, Integer> counts = new HashMap<>(); for (int vote : votes.values()) counts.put(vote, counts.getOrDefault(vote, 0) + 1); int max = -1; List<Integer> best = new ArrayList<>(); for (Map.Entry<Integer, Integer> entry : counts.entrySet()) { if (entry.getValue() > max) { max = entry.getValue(); best.clear(); best.add(entry.getKey()); } else if (entry.getValue() == max) best.add(entry.getKey()); } return best.get(random.nextInt(best.size())); }
    /**
     * Counts only cast votes. A tie, such as 2 yes and 2 no, returns defaultVal, as does an empty
     * map.
     */
    private static boolean calculateWinnerBool(Map<UUID, Boolean> votes, boolean defaultVal) { if (votes == null || votes.isEmpty()) return defaultVal; int yes = 0; int no = 0; for (boolean vote : votes.values()) { if (vote) yes++; else no++; } if (yes == no) return defaultVal; return yes > no; }
    // Players who did not vote count as "no".
    private static boolean calculateWinnerBoolWithAbstain(Map<UUID, Boolean> votes, List<UUID> allPlayers, boolean defaultVal) { if (allPlayers == null || allPlayers.isEmpty()) return defaultVal; int yes = 0; int no = 0; Set<UUID> voted = votes != null ? votes.keySet() : new HashSet<>(); if (votes != null) { for (boolean vote : votes.values()) { if (vote) yes++; else no++; } } for (UUID id : allPlayers) if (!voted.contains(id)) no++; return yes > no; }

    public static void renameMap(String oldName, String newName, MinecraftServer server) {
        if (data == null || oldName == null || newName == null) return;
        // Does nothing if the target name already exists, so an existing map is never overwritten.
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
                // Only arenas named with the "<oldName>_" prefix get a new key. Other arenas on
                // this map keep their name and only have mapName changed.
                if (arena.name.startsWith(oldName + "_")) {
                    arenasToRename.add(arena.name);
                }
            }
        }
        for (String oldArenaName : arenasToRename) {
            GameData.ArenaData renamedArena = data.arenas.remove(oldArenaName);
            // Keeps the suffix after the old map name. With old "dust", new "arid" and arena
            // "dust_1", the result is "arid_1".
            String newArenaName = newName + renamedArena.name.substring(oldName.length());
            renamedArena.name = newArenaName;
            data.arenas.put(newArenaName, renamedArena);

            if (data.signPositions.containsKey(oldArenaName)) {
                data.signPositions.put(newArenaName, data.signPositions.remove(oldArenaName));
            }

            // Update mapModeInventories
            String oldInvKey = oldName + ":" + renamedArena.mode;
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

    private static void updateSignsText(String oldName, String newName, MinecraftServer server) {
        // Scans every registered sign, not just the renamed arenas' signs. Any line containing the
        // old name as a substring is rewritten.
        for (List<BlockPos> positions : data.signPositions.values()) {
            for (BlockPos pos : positions) {
                // Every position is looked up in this same level.
                net.minecraft.server.level.ServerLevel level = server.m_129783_();
                if (level.m_46749_(pos) && level.m_7702_(pos) instanceof SignBlockEntity sign) {
                    boolean changed = false;
                    // Uses |= rather than || so the back side is still processed when the front
                    // already changed.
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

    private static boolean updateSignTextInternal(SignBlockEntity sign, boolean front, String oldName, String newName) {
        SignText text = front ? sign.m_277142_() : sign.m_277159_();
        boolean changed = false;
        for (int i = 0; i < 4; i++) {
            net.minecraft.network.chat.Component line = text.m_277138_(i, false);
            String s = line.getString();
            if (s.contains(oldName)) {
                String newS = s.replace(oldName, newName);
                // Keeps the returned text so later lines build on the edits already made. The line
                // is rebuilt from its plain string.
                text = text.m_276913_(i, net.minecraft.network.chat.Component.m_237113_(newS));
                changed = true;
            }
        }
        if (changed) {
            // Writes back only the side that actually changed.
            sign.m_276956_(text, front);
        }
        return changed;
    }

    private static void sendGlobalKitMenu(ServerPlayer player, String arenaName) {
        StatsData.PlayerStats stats = CombatZoneMod.stats.playerStats.get(player.m_20148_().toString());
        Map<String, Integer> kitKills = new HashMap<>();
        if (stats != null && stats.kitKills != null) kitKills = stats.kitKills;

        Map<String, Map<String, String>> loadouts = new HashMap<>();
        if (stats != null && stats.customKitLoadouts != null) loadouts = stats.customKitLoadouts;

        String kitKillsJson = new com.google.gson.Gson().toJson(kitKills);
        String kitsJson = new com.google.gson.Gson().toJson(data.globalKits);
        String loadoutsJson = new com.google.gson.Gson().toJson(loadouts);

        // Sends 0 when the player has no protection entry.
        long protectionExpiry = spawnProtection.getOrDefault(player.m_20148_(), 0L);
        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new OpenGlobalKitMenuPacket(kitKillsJson, kitsJson, loadoutsJson, protectionExpiry));
    }

    public static void selectGlobalKit(ServerPlayer player, String kit, Map<String, String> loadout) {
        // Choosing a kit ends spawn protection right away.
        spawnProtection.remove(player.m_20148_());
        playerKits.put(player.m_20148_(), kit);
        // Stats are keyed by the UUID string, the same key sendGlobalKitMenu reads.
        StatsData.PlayerStats stats = CombatZoneMod.stats.playerStats.computeIfAbsent(player.m_20148_().toString(), k -> new StatsData.PlayerStats());
        if (stats.customKitLoadouts == null) stats.customKitLoadouts = new HashMap<>();
        stats.customKitLoadouts.put(kit, loadout);
        CombatZoneMod.stats.save();
        
        String arenaName = currentArena.get(player.m_20148_());
        // The loadout is saved even outside an arena, but items are given only to a player
        // currently in one.
        if (arenaName != null) {
            giveLoadout(player, data.arenas.get(arenaName));
        }
    }

    public static class ArenaPlayerEntry {
        public final String name;
        public final String team;
        public final int kills;
        public final int deaths;
        public final int assists;
        public final int score;
        public final UUID uuid;
        public final boolean isDead;

        public ArenaPlayerEntry(String name, String team, int kills, int deaths, int assists, int score, UUID uuid, boolean isDead) {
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

    /**
     * The internal team assignment wins. Otherwise the scoreboard team name is upper-cased, so
     * "red_team" matches, and RED is checked before BLUE.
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
        // A player with no recognisable team counts as RED.
        return "RED";
    }

    public static String getPlayerArena(UUID uuid) {
        return currentArena.get(uuid);
    }

    public static void addKCPoint(ServerPlayer player, String arenaName) {
        // The player's own count is raised before the limit check, so the kill that reaches the
        // limit is counted.
        int score = scores.getOrDefault(player.m_20148_(), 0) + 1;
        scores.put(player.m_20148_(), score);
        GameData.ArenaData ad = data.arenas.get(arenaName);
        if (ad != null) {
            String team = getPlayerTeam(player.m_20148_());
            int teamScore = 0;
            List<UUID> players = arenaPlayers.get(arenaName);
            if (players != null) {
                for (UUID id : players) {
                    // The team total includes only players whose internal team matches.
                    // Scoreboard-derived teams from getPlayerTeam never add here.
                    if (team.equals(teams.get(id))) teamScore += scores.getOrDefault(id, 0);
                }
            }
            // A killLimit of 0 or less means no limit. With a limit of 10, a team total of 10
            // stops the arena, and the scoreboard and tab update are then skipped.
            if (teamScore >= ad.killLimit && ad.killLimit > 0) { stopArena(arenaName); }
            else {
                Scoreboard sb = player.m_20194_().m_129896_(); Objective obj = sb.m_83477_("cz_kills");
                if (obj != null) sb.m_83471_(player.m_6302_(), obj).m_83402_(score);
                broadcastTabUpdate(arenaName, true);
            }
        }
        // Achievements, XP and the kill sync run even when the arena stopped or is not found.
        AchievementManager.addProgress(player, Achievement.KC_TAGS_10, 1);
        AchievementManager.addProgress(player, Achievement.KC_TAGS_50, 1);
        RankManager.addXp(player, 50, "DogTag Confirmed");
        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new KillSyncPacket(score));
    }
}
