/*
 * Packages one CombatZone map into a ".czpack" zip and loads such packages back. exportPack
 * resolves a map or arena name against the shared CombatZoneMod.data, has MapBackup capture the
 * blocks between the map's two corners, and gathers the related arenas, pool categories, shop
 * entries and bosses into an ArenaPackData. That data is written as "metadata.json" next to the
 * block backup "blocks.dat". importPack reads both entries back, writes the block file into
 * config/combat_zone_maps, and restores the blocks when a level is given. It then merges the
 * metadata into CombatZoneMod.data and saves it. checkAutoImport runs importPack for each pack in
 * auto_import whose map is not yet known.
 */
package com.zenvavex.combatzone.game;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenvavex.combatzone.CombatZoneMod;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraftforge.fml.loading.FMLPaths;

public class ArenaPackExporter {

    /**
     * One shared instance both writes and reads metadata, so the BlockPos adapter gives pos1/pos2
     * the same JSON form in both directions.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(BlockPos.class, new GameData.BlockPosAdapter())
            .setPrettyPrinting()
            .create();

    public static final File PACKAGES_DIR = new File(FMLPaths.CONFIGDIR.get().toFile(), "combat_zone/packages");
    public static final File AUTO_IMPORT_DIR = new File(PACKAGES_DIR, "auto_import");

    static {
        if (!PACKAGES_DIR.exists()) {
            PACKAGES_DIR.mkdirs();
        }
        if (!AUTO_IMPORT_DIR.exists()) {
            AUTO_IMPORT_DIR.mkdirs();
        }
    }

    /**
     * Gson serializes this class as the whole metadata.json. The mod and version defaults are
     * written into every export and are not checked on import.
     */
    public static class ArenaPackData {
        public String mod = "combat_zone";
        public String version = "2.3.0";
        public String exportDate = "";
        public String mapName = "";
        public int totalBlocks = 0;
        public GameData.MapConfig mapConfig;
        public Map<String, GameData.ArenaData> arenas = new HashMap<>();
        public Map<String, GameData.MapPoolCategory> poolCategories = new HashMap<>();
        /**
         * Gson writes the Integer slot keys as JSON strings. LinkedHashMap keeps the slots in the
         * order exportPack found them.
         */
        public Map<Integer, String> shopItems = new LinkedHashMap<>();
        public Map<String, Integer> shopPrices = new HashMap<>();
        public List<GameData.VDBossData> bosses = new ArrayList<>();
    }

    /**
     * On failure, blocks and arenaCount are 0. file is null for export failures and for a pack
     * that was not found; other import failures carry the pack file.
     */
    public static class PackResult {
        public final boolean success;
        public final String message;
        public final File file;
        public final int blocks;
        public final int arenaCount;

        public PackResult(boolean success, String message, File file, int blocks, int arenaCount) {
            this.success = success;
            this.message = message;
            this.file = file;
            this.blocks = blocks;
            this.arenaCount = arenaCount;
        }
    }

    /**
     * Resolves a name to a path in PACKAGES_DIR. A null or blank name becomes "unnamed_map", and
     * ".czpack" is appended unless present, so "  dust " gives packages/dust.czpack.
     */
    public static File getPackageFile(String name) {
        if (name == null || name.trim().isEmpty()) {
            name = "unnamed_map";
        } else {
            name = name.trim();
        }
        if (!name.endsWith(".czpack")) {
            name += ".czpack";
        }
        return new File(PACKAGES_DIR, name);
    }

    /**
     * Search for a package file in multiple directories:
     * 1. packages/ dir (primary)
     * 2. packages/auto_import/ dir
     * 3. config/combat_zone/ root dir
     */
    public static File findPackageFile(String name) {
        // Unlike getPackageFile, a blank name gives null instead of a default. A name already
        // ending in ".czpack" is used as it is, so a full file name and a base name find the same
        // file.
        if (name == null || name.trim().isEmpty()) return null;
        name = name.trim();
        if (!name.endsWith(".czpack")) {
            name += ".czpack";
        }

        // 1. Try packages dir
        File primary = new File(PACKAGES_DIR, name);
        if (primary.exists()) return primary;

        // 2. Try auto_import subfolder
        File autoImport = new File(AUTO_IMPORT_DIR, name);
        if (autoImport.exists()) return autoImport;

        // 3. Try combat_zone root directly
        File combatZoneRoot = new File(FMLPaths.CONFIGDIR.get().toFile(), "combat_zone/" + name);
        if (combatZoneRoot.exists()) return combatZoneRoot;

        return null;
    }

    public static List<String> listAvailablePacks() {
        List<String> list = new ArrayList<>();
        // Scan packages dir
        if (PACKAGES_DIR.exists()) {
            // The filter is case-sensitive, so "x.CZPACK" is not listed.
            File[] files = PACKAGES_DIR.listFiles((dir, fn) -> fn.endsWith(".czpack"));
            if (files != null) {
                for (File f : files) {
                    String fn = f.getName();
                    // The 7 characters cut are ".czpack", so "desert.czpack" is listed as
                    // "desert".
                    list.add(fn.substring(0, fn.length() - 7));
                }
            }
        }
        // Scan auto_import subfolder
        if (AUTO_IMPORT_DIR.exists()) {
            File[] files = AUTO_IMPORT_DIR.listFiles((dir, fn) -> fn.endsWith(".czpack"));
            if (files != null) {
                for (File f : files) {
                    String fn = f.getName();
                    String clean = fn.substring(0, fn.length() - 7);
                    // A base name already listed from packages/ is skipped. Other auto_import
                    // names get a " (auto_import)" suffix so the two folders can be told apart.
                    if (!list.contains(clean)) {
                        list.add(clean + " (auto_import)");
                    }
                }
            }
        }
        return list;
    }

    public static PackResult exportPack(String inputName, String targetFileName, ServerLevel level) {
        if (CombatZoneMod.data == null || CombatZoneMod.data.maps == null) {
            return new PackResult(false, "CombatZone data not initialized.", null, 0, 0);
        }

        String resolvedMapName = inputName;
        // The map is resolved in stages. First comes an exact map key. Then an arena found by
        // exact or case-insensitive key, whose mapName wins when that name is an existing map.
        // Last comes a case-insensitive scan of map keys. For example, arena "dust_a" with mapName
        // "dust" resolves to map "dust".
        GameData.MapConfig mapConfig = CombatZoneMod.data.maps.get(inputName);

        if (CombatZoneMod.data.arenas != null) {
            GameData.ArenaData arenaData = CombatZoneMod.data.arenas.get(inputName);
            if (arenaData == null) {
                for (Map.Entry<String, GameData.ArenaData> entry : CombatZoneMod.data.arenas.entrySet()) {
                    if (entry.getKey().equalsIgnoreCase(inputName)) {
                        arenaData = entry.getValue();
                        break;
                    }
                }
            }
            if (arenaData != null && arenaData.mapName != null && !arenaData.mapName.isEmpty()) {
                if (CombatZoneMod.data.maps.containsKey(arenaData.mapName)) {
                    resolvedMapName = arenaData.mapName;
                    mapConfig = CombatZoneMod.data.maps.get(resolvedMapName);
                }
            }
        }

        if (mapConfig == null) {
            for (Map.Entry<String, GameData.MapConfig> entry : CombatZoneMod.data.maps.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(inputName) || entry.getKey().equalsIgnoreCase(resolvedMapName)) {
                    resolvedMapName = entry.getKey();
                    mapConfig = entry.getValue();
                    break;
                }
            }
        }

        if (mapConfig == null) {
            return new PackResult(false, "Map or Arena '" + inputName + "' does not exist in CombatZone data.", null, 0, 0);
        }

        // Fails when a corner is missing, or when both corners equal the BlockPos constant
        // compared here.
        if (mapConfig.pos1 == null || mapConfig.pos2 == null || (mapConfig.pos1.equals(net.minecraft.core.BlockPos.f_121853_) && mapConfig.pos2.equals(net.minecraft.core.BlockPos.f_121853_))) {
            return new PackResult(false, "Map '" + resolvedMapName + "' has no valid boundary coordinates (pos1 / pos2).", null, 0, 0);
        }

        // MapBackup reports the captured block count. A negative count is treated as failure.
        int blocksCount = com.zenvavex.combatzone.game.MapBackup.saveMap(resolvedMapName, mapConfig.pos1, mapConfig.pos2, level);
        if (blocksCount < 0) {
            return new PackResult(false, "Failed to capture world blocks between pos1 and pos2.", null, 0, 0);
        }

        // The path is relative to the server's working directory. The file under the resolved name
        // is tried first, then the one under the raw input name.
        File datFile = new File("config/combat_zone_maps", resolvedMapName + ".dat");
        if (!datFile.exists()) {
            datFile = new File("config/combat_zone_maps", inputName + ".dat");
        }
        if (!datFile.exists()) {
            return new PackResult(false, "Map block backup file not found at " + datFile.getPath(), null, 0, 0);
        }

        ArenaPackData pack = new ArenaPackData();
        // The date is formatted in the server's default time zone, for example "2024-01-31
        // 18:05:09" in pattern form.
        pack.exportDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        pack.mapName = resolvedMapName;
        pack.mapConfig = mapConfig;
        pack.totalBlocks = blocksCount;

        if (CombatZoneMod.data.arenas != null) {
            for (Map.Entry<String, GameData.ArenaData> entry : CombatZoneMod.data.arenas.entrySet()) {
                String aKey = entry.getKey();
                GameData.ArenaData arenaData = entry.getValue();
                boolean match = false;

                // An arena is bundled when any of four rules holds. Its key matches either name,
                // ignoring case. Its mapName matches either name. Its key starts with either name
                // plus "_". Or the input starts with its key plus "_". With input "dust", arenas
                // "dust", "DUST_2" and one whose mapName is "dust" all match. With input "dust_2",
                // arena "dust" matches by the last rule.
                if (aKey.equalsIgnoreCase(inputName) || aKey.equalsIgnoreCase(resolvedMapName)) {
                    match = true;
                } else if (arenaData.mapName != null && (arenaData.mapName.equalsIgnoreCase(inputName) || arenaData.mapName.equalsIgnoreCase(resolvedMapName))) {
                    match = true;
                } else if (aKey.toLowerCase().startsWith(resolvedMapName.toLowerCase() + "_") || aKey.toLowerCase().startsWith(inputName.toLowerCase() + "_")) {
                    match = true;
                } else if (inputName.toLowerCase().startsWith(aKey.toLowerCase() + "_")) {
                    match = true;
                }

                if (match) {
                    pack.arenas.put(entry.getKey(), entry.getValue());
                }
            }
        }

        if (CombatZoneMod.data.poolCategories != null) {
            for (Map.Entry<String, GameData.MapPoolCategory> entry : CombatZoneMod.data.poolCategories.entrySet()) {
                if (entry.getValue().mapNames != null) {
                    boolean contains = false;
                    for (String mName : entry.getValue().mapNames) {
                        // A category is copied whole, with all its map names, when any listed name
                        // matches the input or resolved name ignoring case, or exactly equals a
                        // key of a bundled arena.
                        if (mName.equalsIgnoreCase(inputName) || mName.equalsIgnoreCase(resolvedMapName) || pack.arenas.containsKey(mName)) {
                            contains = true;
                            break;
                        }
                    }
                    if (contains) {
                        pack.poolCategories.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }

        // Map-level prices are copied first, then replaced by the global price for the same item
        // key. For example, a map price of 5 with a global price of 8 exports 8. Each global shop
        // slot whose item string equals a priced key is also copied, keeping its slot number.
        if (mapConfig.shopPrices != null) {
            pack.shopPrices.putAll(mapConfig.shopPrices);
            for (String nbt : mapConfig.shopPrices.keySet()) {
                if (CombatZoneMod.data.globalShopPrices != null && CombatZoneMod.data.globalShopPrices.containsKey(nbt)) {
                    pack.shopPrices.put(nbt, CombatZoneMod.data.globalShopPrices.get(nbt));
                }
                if (CombatZoneMod.data.globalVDShop != null) {
                    for (Map.Entry<Integer, String> shopEntry : CombatZoneMod.data.globalVDShop.entrySet()) {
                        if (nbt.equals(shopEntry.getValue())) {
                            pack.shopItems.put(shopEntry.getKey(), shopEntry.getValue());
                        }
                    }
                }
            }
        }

        if (mapConfig.registeredBosses != null && CombatZoneMod.data.globalVDBosses != null) {
            for (GameData.VDBossData b : CombatZoneMod.data.globalVDBosses) {
                // A boss is bundled when its customName or its entityId appears in the map's
                // registeredBosses list.
                if (mapConfig.registeredBosses.contains(b.customName) || mapConfig.registeredBosses.contains(b.entityId)) {
                    pack.bosses.add(b);
                }
            }
        }

        // The zip is named after targetFileName when it is non-blank, otherwise after the input
        // name, so exporting arena "dust_a" without a target writes dust_a.czpack.
        File outFile = getPackageFile((targetFileName == null || targetFileName.trim().isEmpty()) ? inputName : targetFileName);
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outFile))) {
            zos.putNextEntry(new ZipEntry("metadata.json"));
            String json = GSON.toJson(pack);
            zos.write(json.getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();

            zos.putNextEntry(new ZipEntry("blocks.dat"));
            // The backup file is copied byte for byte as "blocks.dat", so importPack can write it
            // back unchanged.
            java.nio.file.Files.copy(datFile.toPath(), zos);
            zos.closeEntry();
        } catch (Exception e) {
            e.printStackTrace();
            return new PackResult(false, "Failed to write package file: " + e.getMessage(), null, 0, 0);
        }

        // The reported block count is the one saveMap returned, and the arena count is the number
        // of bundled arenas.
        return new PackResult(true, "Successfully exported pack.", outFile, blocksCount, pack.arenas.size());
    }

    public static PackResult importPack(String packName, ServerLevel level) {
        // Passing a full file name such as "x.czpack" works too, because findPackageFile only
        // appends the extension when it is missing.
        File packFile = findPackageFile(packName);
        if (packFile == null || !packFile.exists()) {
            return new PackResult(false, "Package file not found: '" + packName + "'. Check config/combat_zone/packages/", null, 0, 0);
        }

        ArenaPackData pack = null;
        byte[] blocksDat = null;

        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(packFile))) {
            ZipEntry entry;
            // Both entries are read fully into memory. If a name occurs twice, the later entry
            // replaces the earlier one, and any other entry names are skipped.
            while ((entry = zis.getNextEntry()) != null) {
                if ("metadata.json".equals(entry.getName())) {
                    java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = zis.read(buf)) != -1) {
                        baos.write(buf, 0, len);
                    }
                    String json = new String(baos.toByteArray(), StandardCharsets.UTF_8);
                    pack = GSON.fromJson(json, ArenaPackData.class);
                } else if ("blocks.dat".equals(entry.getName())) {
                    java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = zis.read(buf)) != -1) {
                        baos.write(buf, 0, len);
                    }
                    blocksDat = baos.toByteArray();
                }
                zis.closeEntry();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new PackResult(false, "Failed reading package file: " + e.getMessage(), packFile, 0, 0);
        }

        // A pack is rejected unless it has parsed metadata with a mapConfig and a "blocks.dat"
        // entry.
        if (pack == null || pack.mapConfig == null || blocksDat == null) {
            return new PackResult(false, "Package corrupted or missing metadata/blocks.", packFile, 0, 0);
        }

        try {
            File mapsDir = new File("config/combat_zone_maps");
            if (!mapsDir.exists()) {
                mapsDir.mkdirs();
            }
            File datFile = new File(mapsDir, pack.mapName + ".dat");
            // The written path must stay inside the maps directory after canonical resolution. A
            // mapName such as "../x" resolves outside it, and the import stops before writing.
            if (!datFile.getCanonicalFile().toPath().startsWith(mapsDir.getCanonicalFile().toPath())) {
                return new PackResult(false, "Package map name '" + pack.mapName + "' is not a valid file name.", packFile, 0, 0);
            }
            // This overwrites any existing backup file for the same map name.
            java.nio.file.Files.write(datFile.toPath(), blocksDat);
        } catch (Exception e) {
            e.printStackTrace();
            return new PackResult(false, "Failed to write map .dat file: " + e.getMessage(), packFile, 0, 0);
        }

        // Block restore is skipped when no level is given or a corner is missing. The metadata
        // below is still merged either way.
        if (level != null && pack.mapConfig.pos1 != null && pack.mapConfig.pos2 != null) {
            int minX = Math.min(pack.mapConfig.pos1.m_123341_(), pack.mapConfig.pos2.m_123341_());
            int maxX = Math.max(pack.mapConfig.pos1.m_123341_(), pack.mapConfig.pos2.m_123341_());
            int minZ = Math.min(pack.mapConfig.pos1.m_123343_(), pack.mapConfig.pos2.m_123343_());
            int maxZ = Math.max(pack.mapConfig.pos1.m_123343_(), pack.mapConfig.pos2.m_123343_());

            // Shifting by 4 gives chunk coordinates and rounds negative values down. For example,
            // X from -5 to 20 covers chunks -1 through 1.
            int minChunkX = minX >> 4, maxChunkX = maxX >> 4;
            int minChunkZ = minZ >> 4, maxChunkZ = maxZ >> 4;

            // Every chunk column covering the X/Z bounds goes through the level call before
            // restoreMap runs.
            for (int cx = minChunkX; cx <= maxChunkX; cx++) {
                for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                    level.m_6522_(cx, cz, ChunkStatus.f_62326_, true);
                }
            }

            com.zenvavex.combatzone.game.MapBackup.restoreMap(pack.mapName, level);
        }

        if (CombatZoneMod.data != null) {
            // The pack's map config replaces any existing one with the same name.
            CombatZoneMod.data.maps.put(pack.mapName, pack.mapConfig);

            if (pack.arenas != null) {
                for (Map.Entry<String, GameData.ArenaData> entry : pack.arenas.entrySet()) {
                    // Arenas with the same key are overwritten. An arena whose mapName is not yet
                    // a map key is given the pack's map config under that name.
                    CombatZoneMod.data.arenas.put(entry.getKey(), entry.getValue());
                    if (entry.getValue().mapName != null && !CombatZoneMod.data.maps.containsKey(entry.getValue().mapName)) {
                        CombatZoneMod.data.maps.put(entry.getValue().mapName, pack.mapConfig);
                    }
                }
            }

            if (pack.poolCategories != null) {
                for (Map.Entry<String, GameData.MapPoolCategory> entry : pack.poolCategories.entrySet()) {
                    GameData.MapPoolCategory existing = CombatZoneMod.data.poolCategories.get(entry.getKey());
                    // An existing category only gains the pack's mapName, if it is missing. The
                    // pack's copy of the category is used only when no category with that key
                    // exists.
                    if (existing != null) {
                        if (existing.mapNames != null && !existing.mapNames.contains(pack.mapName)) {
                            existing.mapNames.add(pack.mapName);
                        }
                    } else {
                        CombatZoneMod.data.poolCategories.put(entry.getKey(), entry.getValue());
                    }
                }
            }

            if (pack.shopPrices != null && CombatZoneMod.data.globalShopPrices != null) {
                // Pack prices overwrite global prices for the same item key.
                CombatZoneMod.data.globalShopPrices.putAll(pack.shopPrices);
            }

            if (pack.shopItems != null && CombatZoneMod.data.globalVDShop != null) {
                // Shop slots are filled only where the slot number is free, so existing global
                // slots win.
                for (Map.Entry<Integer, String> entry : pack.shopItems.entrySet()) {
                    if (!CombatZoneMod.data.globalVDShop.containsKey(entry.getKey())) {
                        CombatZoneMod.data.globalVDShop.put(entry.getKey(), entry.getValue());
                    }
                }
            }

            if (pack.bosses != null && CombatZoneMod.data.globalVDBosses != null) {
                for (GameData.VDBossData boss : pack.bosses) {
                    boolean exists = false;
                    for (GameData.VDBossData existing : CombatZoneMod.data.globalVDBosses) {
                        // A boss is skipped when an existing boss has the same customName,
                        // ignoring case. Existing bosses with a null name never match.
                        if (existing.customName != null && existing.customName.equalsIgnoreCase(boss.customName)) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        CombatZoneMod.data.globalVDBosses.add(boss);
                    }
                }
            }

            // Nothing is merged or saved when the shared data is null, yet the .dat file has
            // already been written and the result still reports success.
            CombatZoneMod.data.save();
        }

        // The block count is the one stored in the pack at export time, not a fresh count.
        return new PackResult(true, "Successfully imported pack.", packFile, pack.totalBlocks, pack.arenas != null ? pack.arenas.size() : 0);
    }

    /**
     * Imports every ".czpack" in auto_import/ whose map name is not already a key in maps, so a
     * pack is skipped once that map exists. The check uses the mapName stored inside the pack, or
     * the file's base name when the metadata cannot be read.
     */
    public static void checkAutoImport(ServerLevel level) {
        if (!AUTO_IMPORT_DIR.exists() || level == null) {
            return;
        }
        File[] files = AUTO_IMPORT_DIR.listFiles((dir, name) -> name.endsWith(".czpack"));
        if (files == null || files.length == 0) return;

        for (File f : files) {
            String packName = f.getName();
            // The file name without ".czpack" is the fallback name, used when the metadata yields
            // no mapName.
            String mapName = packName.substring(0, packName.length() - 7);
            String storedName = readPackMapName(f);
            if (storedName != null) {
                mapName = storedName;
            }
            
            if (CombatZoneMod.data != null && CombatZoneMod.data.maps != null && CombatZoneMod.data.maps.containsKey(mapName)) {
                continue; // Already imported
            }
            
            System.out.println("[CombatZone] Auto-importing arena package: " + packName);
            // The full file name is passed on, and findPackageFile searches packages/ before
            // auto_import/. So a file with the same name in packages/ is the one actually
            // imported.
            PackResult res = importPack(packName, level);
            if (res.success) {
                System.out.println("[CombatZone] Auto-import SUCCESS for " + packName + " (" + res.blocks + " blocks, " + res.arenaCount + " arenas)");
            } else {
                System.err.println("[CombatZone] Auto-import FAILED for " + packName + ": " + res.message);
            }
        }
    }

    /**
     * Returns the mapName from the last "metadata.json" entry. It returns null when the file
     * cannot be read or parsed, or when Gson gives null, as it does for empty JSON text.
     */
    private static String readPackMapName(File f) {
        String name = null;
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(f))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if ("metadata.json".equals(entry.getName())) {
                    ArenaPackData p = GSON.fromJson(new String(zis.readAllBytes(), StandardCharsets.UTF_8), ArenaPackData.class);
                    name = p != null ? p.mapName : null;
                }
                zis.closeEntry();
            }
        } catch (Exception e) {
            return null;
        }
        return name;
    }
}
