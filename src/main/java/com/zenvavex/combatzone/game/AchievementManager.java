/*
 * Keeps every player's achievement progress and unlocked set in one in-memory AchievementData and
 * writes it as pretty-printed JSON to combatzone_achievements.json. addProgress and setProgress
 * update counters, mark the data dirty and unlock once the goal is met. unlock sends an
 * AchievementUnlockPacket to the player and grants the tier's XP and coins. save queues an
 * asynchronous write only when the data is dirty, chained after the previous write so that writes
 * run in order. saveForced waits for queued writes and then writes on the calling thread.
 */
package com.zenvavex.combatzone.game;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenvavex.combatzone.network.AchievementUnlockPacket;
import com.zenvavex.combatzone.network.PacketHandler;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.PacketDistributor;

public class AchievementManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final File FILE = new File(FMLPaths.CONFIGDIR.get().toFile(), "combatzone_achievements.json");

    private static AchievementData data = new AchievementData();
    private static boolean isDirty = false;
    /**
     * This is the tail of the write chain. It starts completed so the first save has something to
     * chain onto.
     */
    private static CompletableFuture<Void> pendingWrite = CompletableFuture.completedFuture(null);

    public static void load() {
        if (FILE.exists()) {
            try (FileReader reader = new FileReader(FILE)) {
                // This replaces the whole data object, and Gson returns null for an empty file,
                // which the next line turns into empty data. If no file exists, data keeps
                // whatever is already in memory.
                data = GSON.fromJson(reader, AchievementData.class);
                if (data == null) data = new AchievementData();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void save() {
        if (isDirty) {
            // Asynchrones Speichern
            isDirty = false;
            // The data is serialised on the calling thread before queuing, so the background task
            // writes this snapshot and later changes to data do not leak into it.
            String json = GSON.toJson(data);
            // Calling thenRunAsync on the previous future starts each write only after the last
            // one finishes; with no executor given, it runs on the common ForkJoin pool.
            pendingWrite = pendingWrite.thenRunAsync(() -> writeJson(json));
        }
    }

    /**
     * Waits for pending asynchronous writes, so two saves never write the file at once. The flag
     * is cleared before writing, so a change made during the write marks it dirty again.
     */
    public static synchronized void saveForced() {
        isDirty = false;
        String json = GSON.toJson(data);
        pendingWrite.join();
        writeJson(json);
    }

    private static void writeJson(String json) {
        try (FileWriter writer = new FileWriter(FILE)) {
            writer.write(json);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void addProgress(ServerPlayer player, Achievement achievement, int amount) {
        // Once an achievement is unlocked, progress stops being recorded, so the stored counter
        // stays at the value that crossed the goal.
        if (isUnlocked(player.m_20148_(), achievement)) return;

        var playerMap = data.progress.computeIfAbsent(player.m_20148_().toString(), k -> new HashMap<>());
        int current = playerMap.getOrDefault(achievement.name(), 0);
        // Example: KILLS_10 at 8 with amount 3 stores 11, and since 11 >= 10 it unlocks.
        int next = current + amount;
        
        playerMap.put(achievement.name(), next);
        isDirty = true;

        if (next >= achievement.getGoal()) {
            unlock(player, achievement);
        }
    }

    public static void setProgress(ServerPlayer player, Achievement achievement, int value) {
        if (isUnlocked(player.m_20148_(), achievement)) return;

        var playerMap = data.progress.computeIfAbsent(player.m_20148_().toString(), k -> new HashMap<>());
        // This overwrites rather than adds, so a value below the current one lowers the stored
        // progress.
        playerMap.put(achievement.name(), value);
        isDirty = true;

        if (value >= achievement.getGoal()) {
            unlock(player, achievement);
        }
    }

    private static void unlock(ServerPlayer player, Achievement achievement) {
        Set<String> unlocked = data.unlocked.computeIfAbsent(player.m_20148_().toString(), k -> new HashSet<>());
        // Set.add returns false for a name that is already present, so a repeated call sends no
        // packet and grants no reward again.
        if (unlocked.add(achievement.name())) {
            isDirty = true;
            PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new AchievementUnlockPacket(achievement.name()));
            
            // Reward Pool
            RankManager.addXp(player, achievement.getXpReward(), "Achievement: " + achievement.getTitle());
            if (achievement.getCoinReward() > 0) {
                SkinManager.addCoins(player, achievement.getCoinReward());
            }
        }
    }

    public static boolean isUnlocked(UUID uuid, Achievement achievement) {
        Set<String> unlocked = data.unlocked.get(uuid.toString());
        return unlocked != null && unlocked.contains(achievement.name());
    }

    public static int getProgress(UUID uuid, Achievement achievement) {
        Map<String, Integer> map = data.progress.get(uuid.toString());
        // An unknown player and an untouched achievement both read as 0.
        return map != null ? map.getOrDefault(achievement.name(), 0) : 0;
    }

    public static void resetAll() {
        data.progress.clear();
        data.unlocked.clear();
        isDirty = true;
        // The cleared data is written on this thread, so the empty state is on disk when resetAll
        // returns.
        saveForced();
    }

    public static Map<String, Integer> getProgressMap(UUID uuid) {
        // For a known player this returns the live inner map, not a copy, so callers see later
        // updates. For an unknown player it returns an immutable empty map.
        return data.progress.getOrDefault(uuid.toString(), Collections.emptyMap());
    }

    public static Set<String> getUnlockedAchievements(UUID uuid) {
        return data.unlocked.getOrDefault(uuid.toString(), Collections.emptySet());
    }

    public static class AchievementData {
        /**
         * Outer keys are player UUID strings and inner keys are achievement constant names. Gson
         * fills these public fields by name.
         */
        public Map<String, Map<String, Integer>> progress = new HashMap<>();
        public Map<String, Set<String>> unlocked = new HashMap<>();
    }
}
