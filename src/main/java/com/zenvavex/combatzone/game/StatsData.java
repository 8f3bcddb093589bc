/*
 * Keeps the saved statistics: global per-player stats, map play counts, leaderboard placements,
 * and per-arena copies of the player and map tables. They are stored as pretty-printed JSON in
 * combatzone_stats.json in the config directory. load reads that file, fills in collections that
 * came back null, and falls back to empty data on any error. save merges bursts of calls on a
 * single daemon thread and then runs saveSync on the server thread, which writes through a
 * temporary file. The scheduling flags are static, so every instance shares them.
 */
package com.zenvavex.combatzone.game;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;

public class StatsData {
    /**
     * BlockPos values, held by LeaderboardInfo, are written as {x, y, z} objects through
     * BlockPosAdapter.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(BlockPos.class, new BlockPosAdapter())
            .setPrettyPrinting()
            .create();
    private static final File CONFIG_FILE = new File(FMLPaths.CONFIGDIR.get().toFile(), "combatzone_stats.json");

    /**
     * Gson skips static fields by default, so only these four public tables reach the file. A new
     * collection field read from an older file stays null unless load fills it.
     */
    public Map<String, PlayerStats> playerStats = new HashMap<>();
    public Map<String, Integer> mapPlays = new HashMap<>();
    public List<LeaderboardInfo> leaderboards = new ArrayList<>();
    public Map<String, ArenaStats> arenaStats = new HashMap<>();

    /**
     * A null or empty name shares the "unknown" bucket. The entry is created on first lookup, so
     * the result is never null, but creating it does not call save.
     */
    public ArenaStats getArenaStats(String arenaName) {
        String key = (arenaName == null || arenaName.isEmpty()) ? "unknown" : arenaName;
        return arenaStats.computeIfAbsent(key, k -> new ArenaStats());
    }

    /**
     * One thread runs the delayed tasks one at a time, and as a daemon it does not keep the JVM
     * alive.
     */
    private static final ScheduledExecutorService SAVE_EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "CombatZone-StatsSaver");
        t.setDaemon(true);
        return t;
    });
    
    /**
     * saveScheduled is true while a delayed task is pending; isDirty marks changes not yet
     * serialized.
     */
    private static final AtomicBoolean saveScheduled = new AtomicBoolean(false);
    private static volatile boolean isDirty = false;

    /**
     * Calls within one second merge into a single write. The write is handed to the server thread,
     * which changes the stats, so they are never serialized while they change. The flag is cleared
     * before the write, so a save() during it schedules another.
     */
    public void save() {
        isDirty = true;
        // Only the caller that flips saveScheduled schedules a task; later calls just set isDirty,
        // so ten saves within the second give one write.
        if (saveScheduled.compareAndSet(false, true)) {
            SAVE_EXECUTOR.schedule(() -> {
                saveScheduled.set(false);
                if (isDirty) {
                    ServerLifecycleHooks.getCurrentServer().execute(this::saveSync);
                }
            }, 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Synchronized so two writes never overlap on the shared temporary file.
     */
    public synchronized void saveSync() {
        isDirty = false;

        
        String json;
        synchronized (this) {
            json = GSON.toJson(this);
        }

        // The temporary file sits beside the target, so the move stays within one directory.
        File tmpFile = new File(CONFIG_FILE.getParentFile(), CONFIG_FILE.getName() + ".tmp");
        // If this write fails, the method returns and the existing stats file is left as it was.
        try (FileWriter writer = new FileWriter(tmpFile)) {
            writer.write(json);
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        try {
            // ATOMIC_MOVE swaps the file in one step, so an interrupted save leaves either the old
            // or the new contents.
            Files.move(tmpFile.toPath(), CONFIG_FILE.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {

            // If the move fails, a rename is tried, and if that also fails the JSON is written
            // directly over the target.
            if (!tmpFile.renameTo(CONFIG_FILE)) {
                try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
                    writer.write(json);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public static StatsData load() {
        if (!CONFIG_FILE.exists()) return new StatsData();
        try (FileReader reader = new FileReader(CONFIG_FILE)) {
            StatsData data = GSON.fromJson(reader, StatsData.class);
            // Gson returns null for an empty file, which is treated like a missing one.
            if (data == null) return new StatsData();
            
            // Collections read back as null are replaced with empty ones, so later code needs no
            // null checks. equippedVoice gets the same "Default" as a new PlayerStats.
            if (data.playerStats == null)
                data.playerStats = new HashMap<>();
            else {
                for (PlayerStats ps : data.playerStats.values()) {
                    if (ps.customKitLoadouts == null)
                        ps.customKitLoadouts = new HashMap<>();
                    if (ps.kitKills == null)
                        ps.kitKills = new HashMap<>();
                    if (ps.unlockedSkins == null)
                        ps.unlockedSkins = new HashSet<>();
                    if (ps.unlockedVoices == null)
                        ps.unlockedVoices = new HashSet<>();
                    if (ps.equippedVoice == null)
                        ps.equippedVoice = "Default";
                }
            }
            if (data.mapPlays == null)
                data.mapPlays = new HashMap<>();

            if (data.leaderboards == null)
                data.leaderboards = new ArrayList<>();

            if (data.arenaStats == null)
                data.arenaStats = new HashMap<>();

            for (ArenaStats as : data.arenaStats.values()) {
                if (as.playerStats == null)
                    as.playerStats = new HashMap<>();
                if (as.mapPlays == null)
                    as.mapPlays = new HashMap<>();
            }

            return data;
        } catch (Exception e) {
            e.printStackTrace();
            // Keeps a copy of the unreadable file, since the next save replaces it.
            try {
                Files.copy(CONFIG_FILE.toPath(), new File(CONFIG_FILE.getParentFile(), CONFIG_FILE.getName() + ".corrupt").toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return new StatsData();
        }
    }

    /**
     * type is compared case-insensitively with "all" or a category name, and must not be null.
     * "kills" also clears kitKills. "coins", "skins" and "voices" each reset the whole coin, skin
     * and voice group, so "skins" also zeroes coins. An unmatched type changes nothing but still
     * saves.
     */
    public void resetAll(String type) {
        if (type.equalsIgnoreCase("all") || type.equalsIgnoreCase("maps"))
            mapPlays.clear();

        for (PlayerStats s : playerStats.values()) {
            if (type.equalsIgnoreCase("all") || type.equalsIgnoreCase("kills"))
                s.kills = 0;
            if (type.equalsIgnoreCase("all") || type.equalsIgnoreCase("wins"))
                s.wins = 0;
            if (type.equalsIgnoreCase("all") || type.equalsIgnoreCase("killstreak"))
                s.highestKillstreak = 0;
            if (type.equalsIgnoreCase("all") || type.equalsIgnoreCase("xp"))
                s.xp = 0;
            if (type.equalsIgnoreCase("all") || type.equalsIgnoreCase("coins") || type.equalsIgnoreCase("skins")
                    || type.equalsIgnoreCase("voices")) {
                s.coins = 0;
                s.coinKillCounter = 0;
                s.equippedSkin = "";
                s.unlockedSkins.clear();
                s.equippedVoice = "Default";
                s.unlockedVoices.clear();
            }
            if (type.equalsIgnoreCase("all") || type.equalsIgnoreCase("kills"))
                s.kitKills.clear();
        }

        // Per-arena stats reset the same categories except the coin, skin and voice group, which
        // only the global table resets.
        for (ArenaStats arena : arenaStats.values()) {
            if (type.equalsIgnoreCase("all") || type.equalsIgnoreCase("maps"))
                arena.mapPlays.clear();
            for (PlayerStats s : arena.playerStats.values()) {
                if (type.equalsIgnoreCase("all") || type.equalsIgnoreCase("kills"))
                    s.kills = 0;
                if (type.equalsIgnoreCase("all") || type.equalsIgnoreCase("wins"))
                    s.wins = 0;
                if (type.equalsIgnoreCase("all") || type.equalsIgnoreCase("killstreak"))
                    s.highestKillstreak = 0;
                if (type.equalsIgnoreCase("all") || type.equalsIgnoreCase("xp"))
                    s.xp = 0;
                if (type.equalsIgnoreCase("all") || type.equalsIgnoreCase("kills"))
                    s.kitKills.clear();
            }
        }

        // The leaderboards are refreshed so the displays show the reset values.
        save();
        LeaderboardManager.updateAll();
    }

    public static class ArenaStats {
        public Map<String, PlayerStats> playerStats = new HashMap<>();
        public Map<String, Integer> mapPlays = new HashMap<>();
    }

    private static class BlockPosAdapter implements JsonSerializer<BlockPos>, JsonDeserializer<BlockPos> {
        @Override
        public JsonElement serialize(BlockPos src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            obj.addProperty("x", src.m_123341_());
            obj.addProperty("y", src.m_123342_());
            obj.addProperty("z", src.m_123343_());
            return obj;
        }

        /**
         * Needs integer x, y and z. A missing key throws, which load catches and handles as an
         * unreadable file.
         */
        @Override
        public BlockPos deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            return new BlockPos(obj.get("x").getAsInt(), obj.get("y").getAsInt(), obj.get("z").getAsInt());
        }
    }

    public static class LeaderboardInfo {
        public BlockPos pos;
        public String type;
        public java.util.UUID entityUuid;
        public String arenaName;

        public LeaderboardInfo(BlockPos pos, String type, java.util.UUID uuid, String arenaName) {
            this.pos = pos;
            this.type = type;
            this.entityUuid = uuid;
            this.arenaName = arenaName;
        }
    }

    /**
     * Used both for global stats and inside ArenaStats. These initial values are what a player
     * without saved data starts with.
     */
    public static class PlayerStats {
        public String lastKnownName = "N/A";
        public int wins = 0;
        public int kills = 0;
        public int highestKillstreak = 0;
        public int xp = 0;
        public int coins = 0;
        public int coinKillCounter = 0;
        public String equippedSkin = "";
        public Set<String> unlockedSkins = new HashSet<>();

        public String equippedVoice = "Default";
        public Set<String> unlockedVoices = new HashSet<>();

        public Map<String, Map<String, String>> customKitLoadouts = new HashMap<>();

        public Map<String, Integer> kitKills = new HashMap<>();
    }
}
