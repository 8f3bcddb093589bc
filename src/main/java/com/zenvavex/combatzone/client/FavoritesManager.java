/*
 * Holds a static set of arena id strings in memory and stores it as pretty-printed JSON in the
 * config folder. load must run first; until then, or when the file is absent, every lookup sees an
 * empty set. toggleFavorite flips an id and rewrites the whole file right away.
 */
package com.zenvavex.combatzone.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLPaths;

public class FavoritesManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final File FILE = new File(FMLPaths.CONFIGDIR.get().toFile(), "combat_zone_favorites.json");
    /**
     * load replaces this set as a whole rather than merging into it.
     */
    private static Set<String> FAVORITES = new HashSet<>();

    public static void load() {
        if (FILE.exists()) {
            try (FileReader reader = new FileReader(FILE)) {
                // Gson returns null for an empty file, which the next line turns into an empty
                // set.
                FAVORITES = GSON.fromJson(reader, new TypeToken<HashSet<String>>(){}.getType());
                if (FAVORITES == null) FAVORITES = new HashSet<>();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void save() {
        // FileWriter truncates the file, so each save writes the full current set.
        try (FileWriter writer = new FileWriter(FILE)) {
            GSON.toJson(FAVORITES, writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean isFavorite(String arenaId) {
        return FAVORITES.contains(arenaId);
    }

    /**
     * Example: toggling the same id twice adds it, then removes it, and writes the file both
     * times.
     */
    public static void toggleFavorite(String arenaId) {
        if (FAVORITES.contains(arenaId)) {
            FAVORITES.remove(arenaId);
        } else {
            FAVORITES.add(arenaId);
        }
        save();
    }
}
