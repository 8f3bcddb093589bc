/*
 * Moves global kits between the game data and indented JSON files in the gkits folder under the
 * config directory. Every path goes through getFile, which normalizes the name and keeps it inside
 * that folder. exportAll and exportSingle wrap kits in a GKitFileFormat with a timestamp and
 * description and write it. importKits reads one file back, with two fallback locations, and
 * loadAndApply merges its kits into the live data, replacing same-named kits, then saves.
 * checkAutoImport instead scans every .json file in the folder when data is loaded and adds only
 * kit names not already present.
 */
package com.zenvavex.combatzone.game;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenvavex.combatzone.CombatZoneMod;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Export and import global kits to/from a folder (.json).
 * Files live in config/combat_zone/gkits/.
 */
public class GKitExporter {
    /**
     * Shared by every read and write here; pretty printing makes exported files indented JSON.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Shared folder for all exported GKits files. */
    public static final File GKITS_DIR = new File(FMLPaths.CONFIGDIR.get().toFile(), "combat_zone/gkits");

    /**
     * Top-level shape of each file. Gson fills a parsed file into a no-arg instance, so fields
     * missing from the JSON keep these defaults. When writing, kits lists entries in insertion
     * order.
     */
    public static class GKitFileFormat {
        public String mod = "combat_zone";
        public String version = "2.3.0";
        public String exportDate = "";
        public String description = "Combat Zone Global Kits Export";
        /** Map of kit name -> GlobalKit data (same format as GameData.globalKits) */
        public Map<String, GameData.GlobalKit> kits = new LinkedHashMap<>();

        public GKitFileFormat() {}
        /**
         * Stamps exportDate with the local time at creation. A null description falls back to the
         * default text, and a null map leaves kits empty; entries are copied into this object's
         * own map.
         */
        public GKitFileFormat(String desc, Map<String, GameData.GlobalKit> kitsData) {
            this.exportDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            this.description = desc != null ? desc : "Combat Zone Global Kits Export";
            if (kitsData != null) this.kits.putAll(kitsData);
        }
    }

    /** Resolve output file: name can be "name" or "name.json" -> config/combat_zone/gkits/name.json */
    public static File getFile(String fileName) {
        // Blank or null names map to all_gkits.json. Other names are trimmed and get .json
        // appended unless they already end with it, so " arena " becomes arena.json and
        // "arena.json" stays as is.
        if (fileName == null || fileName.trim().isEmpty()) {
            fileName = "all_gkits.json";
        } else {
            fileName = fileName.trim();
            if (!fileName.endsWith(".json")) {
                fileName = fileName + ".json";
            }
        }
        // Normalizing both sides resolves any .. segments before the prefix test, so "../other"
        // resolves to the combat_zone folder, fails startsWith and throws. A name that resolves to
        // the folder itself is rejected too.
        Path base = GKITS_DIR.toPath().toAbsolutePath().normalize();
        Path target = base.resolve(fileName).normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IllegalArgumentException("File name must stay inside " + GKITS_DIR.getPath() + ": " + fileName);
        }
        // Created here, so every export and import call also makes sure the folder exists, but
        // only after the name passed the check.
        if (!GKITS_DIR.exists()) {
            GKITS_DIR.mkdirs();
        }
        return new File(GKITS_DIR, fileName);
    }

    /**
     * Export all global kits to a single file.
     */
    public static boolean exportAll(String fileName, Map<String, GameData.GlobalKit> kits) {
        try {
            File file = getFile(fileName);
            // Any failure, including an illegal name from getFile or a write error, is caught
            // below, logged and turned into false, so callers only see the boolean.
            GKitFileFormat format = new GKitFileFormat("All Global Kits", kits);
            try (FileWriter writer = new FileWriter(file)) {
                GSON.toJson(format, writer);
            }
            System.out.println("[CombatZone] Successfully exported " + kits.size() + " GKits to: " + file.getAbsolutePath());
            return true;
        } catch (Exception e) {
            System.err.println("[CombatZone] Failed to export GKits: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Export a single kit by name. Without a file name the kit name is used.
     */
    public static boolean exportSingle(String kitName, String fileName, GameData.GlobalKit kit) {
        try {
            // A blank fileName falls back to kitName, so exportSingle("sniper", null, kit) writes
            // sniper.json holding a one-entry map under the key sniper.
            File file = getFile(fileName != null && !fileName.trim().isEmpty() ? fileName : kitName);
            Map<String, GameData.GlobalKit> single = new LinkedHashMap<>();
            single.put(kitName, kit);
            GKitFileFormat format = new GKitFileFormat("GKit: " + kitName, single);
            try (FileWriter writer = new FileWriter(file)) {
                GSON.toJson(format, writer);
            }
            System.out.println("[CombatZone] Successfully exported GKit '" + kitName + "' to: " + file.getAbsolutePath());
            return true;
        } catch (Exception e) {
            System.err.println("[CombatZone] Failed to export GKit: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /** Import from file. Loads path as config/combat_zone/gkits/fileName.json. */
    public static GKitFileFormat importKits(String fileName) {
        File file;
        try {
            // An illegal name is reported and yields null instead of propagating the exception.
            file = getFile(fileName);
        } catch (IllegalArgumentException e) {
            System.err.println("[CombatZone] Failed to import GKits: " + e.getMessage());
            return null;
        }
        // If the file is missing in all three places, null is returned without logging, which
        // loadAndApply treats like an empty import.
        if (!file.exists()) {
            // Fallback: config/combat_zone/name.json, then config/name.json
            File alt = new File(FMLPaths.CONFIGDIR.get().toFile(), "combat_zone/" + file.getName());
            if (alt.exists()) file = alt;
            else {
                alt = new File(FMLPaths.CONFIGDIR.get().toFile(), file.getName());
                if (alt.exists()) file = alt;
                else return null;
            }
        }
        try (FileReader reader = new FileReader(file)) {
            // Read and parse errors are logged below and also give null.
            return GSON.fromJson(reader, GKitFileFormat.class);
        } catch (Exception e) {
            System.err.println("[CombatZone] Failed to import GKits from " + file.getAbsolutePath() + ": " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Merges one file's kits into the live data, overwriting any kit with the same name, and
     * returns how many entries were written, overwrites included. Returns 0 without saving when
     * the file is missing, unreadable or empty, or when no data object is available.
     */
    public static int loadAndApply(String fileName) {
        GKitFileFormat imported = importKits(fileName);
        if (imported == null || imported.kits == null || imported.kits.isEmpty()) {
            return 0;
        }
        // Prefers the game manager's data and falls back to the mod's static data field.
        GameData data = GameManager.getData();
        if (data == null) data = CombatZoneMod.data;
        if (data == null) return 0;
        int count = 0;
        for (Map.Entry<String, GameData.GlobalKit> entry : imported.kits.entrySet()) {
            data.globalKits.put(entry.getKey(), entry.getValue());
            count++;
        }
        data.save();
        return count;
    }

    /**
     * Auto-import GKits from the config/combat_zone/gkits/ folder, skipping kits that already exist.
     */
    public static void checkAutoImport(GameData data) {
        // GameData.load calls this before returning its data. Without a folder there is nothing to
        // read, so the folder is only created.
        if (data == null || data.globalKits == null) return;
        if (!GKITS_DIR.exists()) {
            GKITS_DIR.mkdirs();
            return;
        }

        // The filter lowercases names, so files ending in .JSON are included too.
        File[] files = GKITS_DIR.listFiles((dir, name) -> name.toLowerCase().endsWith(".json"));
        if (files == null || files.length == 0) return;

        int importedCount = 0;
        for (File f : files) {
            try (FileReader reader = new FileReader(f)) {
                GKitFileFormat format = GSON.fromJson(reader, GKitFileFormat.class);
                if (format != null && format.kits != null) {
                    for (Map.Entry<String, GameData.GlobalKit> entry : format.kits.entrySet()) {
                        // Existing names are never replaced; when two files define the same name,
                        // the file listFiles returns first wins.
                        if (!data.globalKits.containsKey(entry.getKey())) {
                            data.globalKits.put(entry.getKey(), entry.getValue());
                            importedCount++;
                        }
                    }
                }
            } catch (Exception e) {
                // A bad file is logged and skipped; the remaining files are still processed.
                System.err.println("[CombatZone] Error auto-importing GKits from " + f.getName() + ": " + e.getMessage());
            }
        }
        // Saves only when at least one kit was added, so an unchanged folder does not rewrite the
        // config.
        if (importedCount > 0) {
            System.out.println("[CombatZone] Auto-imported " + importedCount + " GKits from config/combat_zone/gkits/");
            data.save();
        }
    }
}
