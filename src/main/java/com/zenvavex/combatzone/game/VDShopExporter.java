/*
 * Saves and loads the Village Defense shop as pretty-printed JSON files in the config
 * combat_zone/shops folder. exportShop wraps item and price maps in a ShopFileFormat and writes
 * it. importShop reads one back, trying two fallback folders, and loadAndApply puts an imported
 * shop into the mod's shared data and saves it. All three resolve their file through getFile.
 */
package com.zenvavex.combatzone.game;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenvavex.combatzone.CombatZoneMod;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

public class VDShopExporter {
    
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once when the class loads; getFile creates the folder on demand before any read or
     * write.
     */
    public static final File SHOPS_DIR = new File(FMLPaths.CONFIGDIR.get().toFile(), "combat_zone/shops");

    /**
     * Shape of a shop file as Gson writes and reads it. Field initialisers act as defaults for
     * keys missing from a file, but a key present with null sets the field to null, which
     * loadAndApply checks for. Integer item keys are written as string JSON keys and parsed back
     * on read.
     */
    public static class ShopFileFormat {
        public String mod = "combat_zone";
        public String version = "2.3.0";
        public String exportDate = "";
        public String name = "Village Defense Shop";
        public Map<Integer, String> shopItems = new LinkedHashMap<>();
        public Map<String, Integer> shopPrices = new HashMap<>();

        public ShopFileFormat() {}

        /**
         * Copies both maps, so later changes to the caller's maps don't reach the export. A null
         * name falls back to the default, and the date is stamped at construction in local time.
         */
        public ShopFileFormat(String name, Map<Integer, String> shopItems, Map<String, Integer> shopPrices) {
            this.name = name != null ? name : "Village Defense Shop";
            this.exportDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            if (shopItems != null) {
                this.shopItems.putAll(shopItems);
            }
            if (shopPrices != null) {
                this.shopPrices.putAll(shopPrices);
            }
        }
    }

    /**
     * Null or blank becomes vd_shop.json; otherwise the name is trimmed and .json is added if
     * absent, so " wave2 " gives wave2.json and "wave2.json" stays as it is. Creates the shops
     * folder as a side effect.
     */
    public static File getFile(String fileName) {
        if (fileName == null || fileName.trim().isEmpty()) {
            fileName = "vd_shop.json";
        } else {
            fileName = fileName.trim();
            if (!fileName.endsWith(".json")) {
                fileName += ".json";
            }
        }
        
        if (!SHOPS_DIR.exists()) {
            SHOPS_DIR.mkdirs();
        }
        return new File(SHOPS_DIR, fileName);
    }

    /**
     * Returns false on any exception, which is logged rather than thrown. An existing file with
     * the same name is overwritten.
     */
    public static boolean exportShop(String fileName, Map<Integer, String> items, Map<String, Integer> prices) {
        try {
            File file = getFile(fileName);
            // The shop name is the file name without .json, so exportShop("base", ...) writes
            // base.json with name "base".
            ShopFileFormat format = new ShopFileFormat(file.getName().replace(".json", ""), items, prices);
            
            try (FileWriter writer = new FileWriter(file)) {
                GSON.toJson(format, writer);
            }
            System.out.println("[CombatZone] Successfully exported VD Shop to: " + file.getAbsolutePath());
            return true;
        } catch (Exception e) {
            System.err.println("[CombatZone] Failed to export VD Shop: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Looks in the shops folder, then directly in config/combat_zone, then in config, using the
     * normalised file name each time, and reads the first that exists. Returns null when none
     * exists or parsing fails.
     */
    public static ShopFileFormat importShop(String fileName) {
        File file = getFile(fileName);
        if (!file.exists()) {
            // Fall back to the same file name directly under config/combat_zone/
            File fallback1 = new File(FMLPaths.CONFIGDIR.get().toFile(), "combat_zone/" + file.getName());
            if (fallback1.exists()) {
                file = fallback1;
            } else {
                // Fall back to the same file name directly under config/
                File fallback2 = new File(FMLPaths.CONFIGDIR.get().toFile(), file.getName());
                if (fallback2.exists()) {
                    file = fallback2;
                } else {
                    return null;
                }
            }
        }

        try (FileReader reader = new FileReader(file)) {
            return GSON.fromJson(reader, ShopFileFormat.class);
        } catch (Exception e) {
            System.err.println("[CombatZone] Failed to import VD Shop from " + file.getAbsolutePath() + ": " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Imports and applies the specified shop immediately into the active game.
     */
    public static boolean loadAndApply(String fileName) {
        ShopFileFormat format = importShop(fileName);
        // A missing or unreadable file, or a shop with no items, leaves the current shop
        // untouched.
        if (format == null || format.shopItems == null || format.shopItems.isEmpty()) {
            return false;
        }

        if (CombatZoneMod.data != null) {
            // Items replace the current shop with a copy in file order, but prices are merged, so
            // prices already stored for items not in the file are kept.
            CombatZoneMod.data.globalVDShop = new LinkedHashMap<>(format.shopItems);
            if (format.shopPrices != null) {
                CombatZoneMod.data.globalShopPrices.putAll(format.shopPrices);
            }
            CombatZoneMod.data.save();
            return true;
        }
        return false;
    }
}
