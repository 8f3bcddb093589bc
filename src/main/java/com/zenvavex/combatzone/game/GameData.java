/*
 * Holds every persisted setting of the mod as one object: lobby positions, maps, arenas, kill
 * limits, shops, killstreaks, shooting ranges, global kits, pool categories, bosses and arms race
 * pools. Gson writes it to and reads it from combatzone_v2.json in the config directory. load
 * parses the file, runs validate to replace null collections left by files missing those fields
 * and to migrate shop data, then lets GKitExporter.checkAutoImport add kits from the gkits folder.
 * Callers change fields directly and call save to write the whole object back. BlockPos values go
 * through BlockPosAdapter, and items are kept as SNBT strings through stackToNbt and nbtToStack.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.loading.FMLPaths;

public class GameData {
    /**
     * The adapter keeps every BlockPos field as a plain x/y/z object, including positions nested
     * in maps, lists and inner classes.
     */
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(BlockPos.class, new BlockPosAdapter()).setPrettyPrinting().create();
    private static final File CONFIG_FILE = new File(FMLPaths.CONFIGDIR.get().toFile(), "combatzone_v2.json");

    public BlockPos globalLobby = BlockPos.f_121853_;
    /**
     * validate restores the default constant for the two lobby zone corners when a loaded file
     * leaves them null.
     */
    public BlockPos lobbyZonePos1 = BlockPos.f_121853_;
    public BlockPos lobbyZonePos2 = BlockPos.f_121853_;
    public Map<String, MapConfig> maps = new HashMap<>();
    public Map<String, ArenaData> arenas = new HashMap<>();
    public Map<String, Integer> modeKillLimits = new HashMap<>();
    public Map<String, List<String>> mapModeInventories = new HashMap<>();
    
    // --- KILLSTREAKS ---
    public Map<String, KillstreakData> killstreaks = new HashMap<>();
    public Map<String, List<BlockPos>> signPositions = new HashMap<>();
    
    // --- PS4 DISPLAY DATA ---
    public List<Ps4DisplayData> ps4Displays = new ArrayList<>();

    public Map<String, VDShopCategory> vdShopCategories = new HashMap<>();
    /**
     * Slot index to item SNBT. The LinkedHashMap keeps slots in insertion order, and validate
     * rebuilds this map from other shop data when it is empty.
     */
    public Map<Integer, String> globalVDShop = new LinkedHashMap<>();
    /**
     * Item string to price, keyed by the same strings that appear as values of globalVDShop.
     */
    public Map<String, Integer> globalShopPrices = new HashMap<>();

    // --- SHOOTING RANGES (ID -> Data) ---
    public Map<Integer, ShootingRangeData> shootingRanges = new HashMap<>();
    public float defaultSoundtrackVolume = 0.5f;
    public boolean revealMapNames = true;

    // --- GLOBAL KITS AND MAP POOLS ---
    public Map<String, GlobalKit> globalKits = new HashMap<>();
    public Map<String, MapPoolCategory> poolCategories = new HashMap<>();

    // --- VILLAGE DEFENSE BOSSES ---
    public List<VDBossData> globalVDBosses = new ArrayList<>();
    /**
     * validate resets zero or negative values to 15.
     */
    public int vdBossWaveInterval = 15;

    // --- GLOBAL ARMS RACE POOL ---
    public List<List<String>> globalArmsRaceWeaponPools = new ArrayList<>();
    public List<String> globalArmsRaceArmor = new ArrayList<>();
    public int lastArmsRacePoolIndex = -1;

    public static class ShootingRangeData {
        public BlockPos pos1 = BlockPos.f_121853_;
        public BlockPos pos2 = BlockPos.f_121853_;
        public BlockPos chestPos = BlockPos.f_121853_;
        // Weapon key -> extra item NBTs
        public Map<String, List<String>> weaponExtras = new HashMap<>();
    }

    public static class Ps4DisplayData {
        public BlockPos pos;
        public UUID blockDisplayUuid;
        public UUID interactionUuid;

        public Ps4DisplayData(BlockPos pos, UUID b, UUID i) {
            this.pos = pos;
            this.blockDisplayUuid = b;
            this.interactionUuid = i;
        }
    }

    public static class KillstreakData {
        public String name;
        public int minKills;
        
        // Item NBTs
        public List<String> items = new ArrayList<>();

        public KillstreakData(String name, int minKills) {
            this.name = name;
            this.minKills = minKills;
        }
    }

    public static class VDShopCategory {
        public String name;
        public String iconStackNbt; // Serialized ItemStack used as icon
        /**
         * validate replaces a null map here with an empty one before the shop migration reads it.
         */
        public Map<Integer, String> slotItems;

        public VDShopCategory(String name) { 
            this.name = name; 
            this.iconStackNbt = "";
            this.slotItems = new LinkedHashMap<>(); 
        }
    }

    /**
     * A position plus view angles; MapConfig keeps an ordered list of these as cinematicWaypoints.
     */
    public static class Waypoint {
        public double x, y, z;
        public float yaw, pitch;
        public Waypoint(double x, double y, double z, float yaw, float pitch) {
            this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
        }
    }

    public static class MapConfig {
        public String name;
        public String thumbnail;
        public BlockPos pos1 = BlockPos.f_121853_;
        public BlockPos pos2 = BlockPos.f_121853_;
        public BlockPos lobby = BlockPos.f_121853_;
        public List<BlockPos> spawns = new ArrayList<>();
        public String soundtrack = "";
        public List<BlockPos> villagerSpawns = new ArrayList<>();
        public List<BlockPos> zombieSpawns = new ArrayList<>();
        public BlockPos shopChest = BlockPos.f_121853_;
        public List<BlockPos> atms = new ArrayList<>();
        public Map<String, List<String>> kits = new HashMap<>();
        public Map<String, String> kitIcons = new HashMap<>();
        public Map<String, Integer> shopPrices = new HashMap<>();

        // --- NEMICI, BOSS E CINEMATIC ---
        public List<String> registeredEnemies = new ArrayList<>();
        public Map<String, Integer> registeredEnemyMinWave = new HashMap<>();
        public Map<String, Integer> mobPoints;
        public BlockPos bossSpawn = BlockPos.f_121853_;
        public List<String> registeredBosses = new ArrayList<>();
        public List<Waypoint> cinematicWaypoints = new ArrayList<>();

        // --- MAP POOL CATEGORY ---
        public String poolCategory = "";

        /**
         * New maps start with zombie, husk and drowned registered from wave 1; validate applies
         * the same three when a loaded map has no enemy list.
         */
        public MapConfig(String name) {
            this.name = name;
            this.registeredEnemies.add("minecraft:zombie");
            this.registeredEnemies.add("minecraft:husk");
            this.registeredEnemies.add("minecraft:drowned");
            this.registeredEnemyMinWave.put("minecraft:zombie", 1);
            this.registeredEnemyMinWave.put("minecraft:husk", 1);
            this.registeredEnemyMinWave.put("minecraft:drowned", 1);
        }
    }

    public static class ArenaData {
        public String name;
        public String mapName;
        public String mode;
        public int minPlayers = 2;
        public int maxPlayers = 10;
        public int killLimit = 50;
        public int playTime = 600;
        public List<String> gunPool = new ArrayList<>();
        public List<String> armorPool = new ArrayList<>();
        public List<String> itemPool = new ArrayList<>();
        public List<String> gunGameArmor = new ArrayList<>();
        public List<List<String>> armsRaceWeaponPools = new ArrayList<>();
        public List<String> armsRaceArmor = new ArrayList<>();
        public int lastArmsRacePoolIndex = -1;
        public BlockPos lobby = BlockPos.f_121853_;

        /**
         * The killLimit is replaced by the mode default, so the initializer of 50 is overwritten
         * here. Because the class has no no-arg constructor, Gson builds loaded arenas without
         * running field initializers, so a missing killLimit reads as 0 and missing lists as null,
         * which validate then fills in.
         */
        public ArenaData(String name, String mapName, String mode, int minPlayers, int maxPlayers) {
            this.name = name;
            this.mapName = mapName;
            this.mode = mode;
            this.minPlayers = minPlayers;
            this.maxPlayers = maxPlayers;
            this.killLimit = getDefaultLimitForMode(mode);
        }
    }

    /**
     * Matching ignores case. Null and unknown modes get 10, and only VILLAGE_DEFENSE differs, so
     * "village_defense" gives 15 and "tdm" gives 10.
     */
    public static int getDefaultLimitForMode(String mode) {
        if (mode == null) return 10;
        switch (mode.toUpperCase()) {
            case "KC": return 10;
            case "GUNGAME": return 10;
            case "DM": case "DEATHMATCH": return 10;
            case "TDM": return 10;
            case "VILLAGE_DEFENSE": return 15;
            default: return 10;
        }
    }

    public static class KitCategory {
        public List<KitItem> items = new ArrayList<>();
    }

    /**
     * The unit that GKitExporter writes to and reads from files, stored in globalKits under its
     * name.
     */
    public static class GlobalKit {
        public String name;
        public String iconStackNbt; // Serialized ItemStack used as icon
        public Map<String, KitCategory> categories;

        public GlobalKit(String name) {
            this.name = name;
            this.iconStackNbt = "";
            this.categories = new LinkedHashMap<>();
        }
    }

    /**
     * Carries the same pool lists as ArenaData; validate fills its null lists and drops empty arms
     * race pools the same way.
     */
    public static class MapPoolCategory {
        public String name;
        public List<String> mapNames = new ArrayList<>();
        public List<String> gunPool = new ArrayList<>();
        public List<String> armorPool = new ArrayList<>();
        public List<String> itemPool = new ArrayList<>();
        public List<String> gunGameArmor = new ArrayList<>();
        public List<List<String>> armsRaceWeaponPools = new ArrayList<>();
        public List<String> armsRaceArmor = new ArrayList<>();

        public MapPoolCategory(String name) {
            this.name = name;
        }
    }

    public static class VDBossData {
        public String entityId;
        public int minWave;
        public String customName;
        public String eggItemNbt;

        /**
         * Gson uses this constructor for loaded bosses, so fields absent from the JSON keep these
         * defaults, including a minWave of 15.
         */
        public VDBossData() {
            this.entityId = "";
            this.minWave = 15;
            this.customName = "";
            this.eggItemNbt = "";
        }

        /**
         * Nulls become empty strings, and minWave is clamped to at least 1, so 0 or -3 becomes 1.
         */
        public VDBossData(String entityId, int minWave, String customName, String eggItemNbt) {
            this.entityId = entityId != null ? entityId : "";
            this.minWave = Math.max(1, minWave);
            this.customName = customName != null ? customName : "";
            this.eggItemNbt = eggItemNbt != null ? eggItemNbt : "";
        }
    }

    public static class KitItem {
        public String itemNbt;
        public int requiredKills;
        public KitItem(String nbt, int req) { this.itemNbt = nbt; this.requiredKills = req; }
    }

    /**
     * Writes the whole object over combatzone_v2.json and returns nothing either way; an I/O error
     * is only printed.
     */
    public void save() {
        try (FileWriter writer = new FileWriter(CONFIG_FILE)) { GSON.toJson(this, writer); } catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * Called by load after parsing. It replaces every null collection a partial file can leave, so
     * later code can use them without null checks, and it migrates shop data into globalVDShop.
     * Running it again leaves already filled data unchanged.
     */
    public void validate() {
        if (this.maps == null) this.maps = new HashMap<>();
        if (this.lobbyZonePos1 == null) this.lobbyZonePos1 = BlockPos.f_121853_;
        if (this.lobbyZonePos2 == null) this.lobbyZonePos2 = BlockPos.f_121853_;
        if (this.arenas == null) this.arenas = new HashMap<>();
        if (this.modeKillLimits == null) this.modeKillLimits = new HashMap<>();
        if (this.mapModeInventories == null) this.mapModeInventories = new HashMap<>();
        if (this.killstreaks == null) this.killstreaks = new HashMap<>();
        if (this.signPositions == null) this.signPositions = new HashMap<>();
        if (this.ps4Displays == null) this.ps4Displays = new ArrayList<>();
        if (this.vdShopCategories == null) this.vdShopCategories = new HashMap<>();
        for (VDShopCategory cat : this.vdShopCategories.values()) {
            if (cat.slotItems == null) cat.slotItems = new LinkedHashMap<>();
        }
        if (this.globalVDShop == null) this.globalVDShop = new LinkedHashMap<>();
        // Migrate: use globalVDShop if populated, else first non-empty category, else prices from the maps, else globalShopPrices
        if (this.globalVDShop.isEmpty() && this.vdShopCategories != null) {
            // The first non-empty category in HashMap iteration order wins, and its slot numbers
            // are copied unchanged.
            for (VDShopCategory cat : this.vdShopCategories.values()) {
                if (cat.slotItems != null && !cat.slotItems.isEmpty()) {
                    this.globalVDShop.putAll(cat.slotItems);
                    break;
                }
            }
        }
        if (this.globalVDShop.isEmpty() && this.maps != null) {
            // Each map's price keys go into consecutive slots from 0. An item that is already
            // placed is skipped, and filling stops at 54 entries. A price is copied only if
            // globalShopPrices has none yet, so maps {A:5,B:7} then {B:9,C:3}, visited in that
            // order, give slots 0:A, 1:B, 2:C, and B keeps 7.
            int migrationSlot = 0;
            for (MapConfig mc : this.maps.values()) {
                if (mc.shopPrices != null && !mc.shopPrices.isEmpty()) {
                    for (Map.Entry<String, Integer> e : mc.shopPrices.entrySet()) {
                        if (migrationSlot < 54 && !this.globalVDShop.containsValue(e.getKey())) {
                            this.globalVDShop.put(migrationSlot++, e.getKey());
                            if (this.globalShopPrices != null) this.globalShopPrices.putIfAbsent(e.getKey(), e.getValue());
                        }
                    }
                }
            }
        }
        // Last source: the price table's own keys, again at most 54 slots. This runs only when
        // neither the categories nor the maps supplied any slot.
        if (this.globalVDShop.isEmpty() && this.globalShopPrices != null && !this.globalShopPrices.isEmpty()) {
            int slot = 0;
            for (String nbt : this.globalShopPrices.keySet()) {
                if (slot < 54 && !this.globalVDShop.containsValue(nbt)) this.globalVDShop.put(slot++, nbt);
            }
        }
        // Filled only after the migration, which checks for null itself.
        if (this.globalShopPrices == null) this.globalShopPrices = new HashMap<>();
        if (this.shootingRanges == null) this.shootingRanges = new HashMap<>();
        
        // Validazione Global Kits e Category
        if (this.globalKits == null) this.globalKits = new HashMap<>();
        if (this.poolCategories == null) this.poolCategories = new HashMap<>();
        if (this.globalVDBosses == null) this.globalVDBosses = new ArrayList<>();
        if (this.vdBossWaveInterval <= 0) this.vdBossWaveInterval = 15;
        
        // Each map's collections and positions are filled the same way, so code reading a
        // MapConfig needs no null checks on these fields.
        for (MapConfig mc : this.maps.values()) {
            if (mc.spawns == null) mc.spawns = new ArrayList<>();
            if (mc.villagerSpawns == null) mc.villagerSpawns = new ArrayList<>();
            if (mc.zombieSpawns == null) mc.zombieSpawns = new ArrayList<>();
            if (mc.shopChest == null) mc.shopChest = BlockPos.f_121853_;
            if (mc.atms == null) mc.atms = new ArrayList<>();
            if (mc.kits == null) mc.kits = new HashMap<>();
            if (mc.kitIcons == null) mc.kitIcons = new HashMap<>();
            if (mc.shopPrices == null) mc.shopPrices = new HashMap<>();

            if (mc.registeredEnemies == null) {
                mc.registeredEnemies = new ArrayList<>();
                mc.registeredEnemies.add("minecraft:zombie");
                mc.registeredEnemies.add("minecraft:husk");
                mc.registeredEnemies.add("minecraft:drowned");
            }
            if (mc.registeredEnemyMinWave == null) {
                mc.registeredEnemyMinWave = new HashMap<>();
            }
            // Allinea: ogni nemico registrato deve avere una voce in registeredEnemyMinWave
            for (String enemy : mc.registeredEnemies) {
                // putIfAbsent keeps any wave already set, so only enemies without an entry get
                // wave 1.
                mc.registeredEnemyMinWave.putIfAbsent(enemy, 1);
            }
            
            if (mc.bossSpawn == null) mc.bossSpawn = BlockPos.f_121853_;
            if (mc.registeredBosses == null) mc.registeredBosses = new ArrayList<>();
            if (mc.cinematicWaypoints == null) mc.cinematicWaypoints = new ArrayList<>();
        }
        for (ArenaData ad : this.arenas.values()) {
            if (ad.gunPool == null) ad.gunPool = new ArrayList<>();
            if (ad.armorPool == null) ad.armorPool = new ArrayList<>();
            if (ad.itemPool == null) ad.itemPool = new ArrayList<>();
            if (ad.gunGameArmor == null) ad.gunGameArmor = new ArrayList<>();
            if (ad.armsRaceWeaponPools == null) ad.armsRaceWeaponPools = new ArrayList<>();
            // Null and empty pools are removed, so every remaining arms race pool has at least one
            // entry.
            ad.armsRaceWeaponPools.removeIf(pool -> pool == null || pool.isEmpty());
            if (ad.armsRaceArmor == null) ad.armsRaceArmor = new ArrayList<>();
            if (ad.lobby == null) ad.lobby = BlockPos.f_121853_;
        }
        // Validazione Category
        if (this.poolCategories == null) this.poolCategories = new HashMap<>();
        for (MapPoolCategory category : this.poolCategories.values()) {
            if (category.gunPool == null) category.gunPool = new ArrayList<>();
            if (category.armorPool == null) category.armorPool = new ArrayList<>();
            if (category.itemPool == null) category.itemPool = new ArrayList<>();
            if (category.gunGameArmor == null) category.gunGameArmor = new ArrayList<>();
            if (category.armsRaceWeaponPools == null) category.armsRaceWeaponPools = new ArrayList<>();
            category.armsRaceWeaponPools.removeIf(pool -> pool == null || pool.isEmpty());
            if (category.armsRaceArmor == null) category.armsRaceArmor = new ArrayList<>();
            if (category.mapNames == null) category.mapNames = new ArrayList<>();
        }

        if (this.globalArmsRaceWeaponPools == null) this.globalArmsRaceWeaponPools = new ArrayList<>();
        // The global pool list follows the same rule as the per-arena and per-category pools.
        this.globalArmsRaceWeaponPools.removeIf(pool -> pool == null || pool.isEmpty());
        if (this.globalArmsRaceArmor == null) this.globalArmsRaceArmor = new ArrayList<>();
    }

    /**
     * There are three outcomes. A missing file gives fresh data without validate, because its own
     * initializers fill every field. A parsed file is validated. An empty or unparsable file is
     * backed up and replaced by fresh data. Each path then runs the kit auto-import, which may
     * save.
     */
    public static GameData load() {
        if (!CONFIG_FILE.exists()) {
            GameData data = new GameData();
            // Auto-importa i global kits esportati, se presenti
            GKitExporter.checkAutoImport(data);
            return data;
        }
        try (FileReader reader = new FileReader(CONFIG_FILE)) {
            GameData data = GSON.fromJson(reader, GameData.class);
            // Gson returns null for an empty file. That case and a parse error both start from
            // fresh data, and if auto-import then adds kits, save() writes this fresh data over
            // the existing config file, so a copy of that file is kept first.
            if (data != null) {
                data.validate();
                // Dopo aver caricato / validato, prova auto-importare i global kits esportati
                GKitExporter.checkAutoImport(data);
                return data;
            }
            backupBrokenConfig();
            GameData fallback = new GameData();
            GKitExporter.checkAutoImport(fallback);
            return fallback;
        } catch (Exception e) { 
            e.printStackTrace(); 
            backupBrokenConfig();
            GameData fallback = new GameData();
            GKitExporter.checkAutoImport(fallback);
            return fallback;
        }
    }

    private static void backupBrokenConfig() {
        // The copy is named after the config file plus .broken- and the current time in
        // milliseconds. A failed copy is only printed, and loading continues.
        File backup = new File(CONFIG_FILE.getParentFile(), CONFIG_FILE.getName() + ".broken-" + System.currentTimeMillis());
        try { Files.copy(CONFIG_FILE.toPath(), backup.toPath()); } catch (IOException e) { e.printStackTrace(); }
    }

    // --- NBT SERIALIZATION HELPERS ---
    public static String stackToNbt(ItemStack stack) {
        // Returns the string {} instead of throwing when serialization fails.
        try {
            return stack.serializeNBT().toString();
        } catch (Exception e) {
            System.err.println("[CombatZone] Error serializing item: " + e.getMessage());
            return "{}";
        }
    }

    public static ItemStack nbtToStack(String snbt) {
        // Every failure path returns the same constant: null or empty input, a parse error (logged
        // together with the offending text) and a rejected stack. Callers therefore need only one
        // check for all of them.
        if (snbt == null || snbt.isEmpty()) return ItemStack.f_41583_;
        try {
            CompoundTag tag = TagParser.m_129359_(snbt);
            ItemStack stack = ItemStack.m_41712_(tag);
            // An empty or AIR stack counts as invalid
            if (stack == null || stack.m_41619_() || stack.m_41720_() == Items.f_41852_) {
                return ItemStack.f_41583_;
            }
            return stack;
        } catch (Exception e) {
            System.err.println("[CombatZone] Failed to parse NBT to ItemStack: " + e.getMessage());
            System.err.println("[CombatZone] Offending NBT: " + snbt);
            return ItemStack.f_41583_;
        }
    }

    /**
     * Stores a BlockPos as an object with integer x, y and z keys instead of Gson's reflective
     * form. Reading expects an object that holds all three keys.
     */
    public static class BlockPosAdapter implements JsonSerializer<BlockPos>, JsonDeserializer<BlockPos> {
        @Override
        public JsonElement serialize(BlockPos src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            obj.addProperty("x", src.m_123341_()); obj.addProperty("y", src.m_123342_()); obj.addProperty("z", src.m_123343_());
            return obj;
        }
        @Override
        public BlockPos deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            return new BlockPos(obj.get("x").getAsInt(), obj.get("y").getAsInt(), obj.get("z").getAsInt());
        }
    }
}
