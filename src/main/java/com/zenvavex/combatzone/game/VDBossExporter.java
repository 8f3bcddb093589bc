package com.zenvavex.combatzone.game;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenvavex.combatzone.CombatZoneMod;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Utility class to export/import Village Defense Bosses to/from a separate JSON
 * file.
 */
public class VDBossExporter {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    public static final File BOSSES_DIR = new File(FMLPaths.CONFIGDIR.get().toFile(), "combat_zone/bosses");

    /**
     * Data structure for the export file
     */
    public static class BossFileFormat {
        public String mod = "combat_zone";
        public String version = "2.3.0";
        public String exportDate = "";
        public String name = "Village Defense Bosses";
        public int bossWaveInterval = 15;
        public List<GameData.VDBossData> bosses = new ArrayList<>();

        public BossFileFormat() {
        }

        /**
         * A null name and a non-positive interval fall back to the defaults; the date uses the
         * local time zone.
         */
        public BossFileFormat(String name, List<GameData.VDBossData> bosses, int bossWaveInterval) {
            this.name = (name != null) ? name : "Village Defense Bosses";
            this.exportDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            this.bossWaveInterval = bossWaveInterval > 0 ? bossWaveInterval : 15;
            if (bosses != null) {
                this.bosses.addAll(bosses);
            }
        }
    }

    /**
     * Get the File object for a given boss config name
     */
    public static File getFile(String fileName) {
        // A null or blank name maps to "vd_bosses.json", and ".json" is appended when absent (for
        // example, "spring" gives "spring.json"). The bosses directory is created as a side
        // effect.
        if (fileName == null || fileName.trim().isEmpty()) {
            fileName = "vd_bosses.json";
        } else {
            fileName = fileName.trim();
            if (!fileName.endsWith(".json")) {
                fileName += ".json";
            }
        }
        if (!BOSSES_DIR.exists()) {
            BOSSES_DIR.mkdirs();
        }
        return new File(BOSSES_DIR, fileName);
    }

    /**
     * Export boss configurations to the separate VD Bosses JSON file.
     * 
     * @param bosses The list of bosses to export
     * @return true if export was successful, false otherwise
     */
    public static boolean exportBosses(String fileName, List<GameData.VDBossData> bosses, int bossWaveInterval) {
        try {
            File file = getFile(fileName);
            // The stored name is the file name with ".json" removed, and an existing file is
            // overwritten.
            BossFileFormat format = new BossFileFormat(file.getName().replace(".json", ""), bosses, bossWaveInterval);
            try (FileWriter writer = new FileWriter(file)) {
                GSON.toJson(format, writer);
            }
            System.out.println("[CombatZone] Successfully exported VD Bosses to: " + file.getAbsolutePath());
            return true;
        } catch (Exception e) {
            System.err.println("[CombatZone] Failed to export VD Bosses: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Import boss configurations from the separate VD Bosses JSON file.
     * 
     * @return The imported data, or null if the file doesn't exist or import failed
     */
    public static BossFileFormat importBosses(String fileName) {
        File file = getFile(fileName);
        // The lookup tries the bosses directory, then config/combat_zone, then the config
        // directory itself; the first match wins.
        if (!file.exists()) {
            // Fall back to the combat_zone config folder, then the config dir itself
            File fallback1 = new File(FMLPaths.CONFIGDIR.get().toFile(), "combat_zone/" + file.getName());
            if (fallback1.exists()) {
                file = fallback1;
            } else {
                File fallback2 = new File(FMLPaths.CONFIGDIR.get().toFile(), file.getName());
                if (fallback2.exists()) {
                    file = fallback2;
                } else {
                    return null;
                }
            }
        }

        try (FileReader reader = new FileReader(file)) {
            // Fields missing from the file keep the BossFileFormat defaults, such as an interval
            // of 15.
            return GSON.fromJson(reader, BossFileFormat.class);
        } catch (Exception e) {
            System.err.println(
                    "[CombatZone] Failed to import VD Bosses from " + file.getAbsolutePath() + ": " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Load bosses from file and apply them to the current world's data.
     * 
     * @return true if bosses were loaded and applied, false otherwise
     */
    public static boolean loadAndApply(String fileName) {
        BossFileFormat format = importBosses(fileName);
        if (format != null && format.bosses != null) {
            if (CombatZoneMod.data != null) {
                // The whole list is replaced by a copy, so an empty "bosses" array clears all
                // bosses. The interval changes only when positive, and nothing is applied while
                // CombatZoneMod.data is null.
                CombatZoneMod.data.globalVDBosses = new ArrayList<>(format.bosses);
                if (format.bossWaveInterval > 0) {
                    CombatZoneMod.data.vdBossWaveInterval = format.bossWaveInterval;
                }
                CombatZoneMod.data.save();
                return true;
            }
        }
        return false;
    }
}
