/*
 * Keeps the registry of operator skins and saves it back as JSON after changes. The registry is
 * filled from a fixed built-in list, then a JSON config in the game config folder, then PNG files
 * found in a skins folder. init must run first: it creates the folder and registers the built-ins
 * before reading the config, so config entries overwrite built-in names and prices and ids listed
 * as deleted are dropped. A shared deleted-id set is checked by every registration path, so a
 * deleted skin stays out across reloads and folder scans. Server-side methods charge coins, unlock
 * and equip skins on the shared player stats, save them and send sync packets. Client-side fields
 * hold what those packets report plus a preview id, and resolve each player's texture and model
 * from them.
 */
package com.zenvavex.combatzone.game;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.zenvavex.combatzone.CombatZoneMod;
import com.zenvavex.combatzone.client.ClientSkinTextureLoader;
import com.zenvavex.combatzone.client.OperatorScreen;
import com.zenvavex.combatzone.network.CoinsSyncPacket;
import com.zenvavex.combatzone.network.PacketHandler;
import com.zenvavex.combatzone.network.SkinSyncPacket;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

public class SkinManager {
    /**
     * Pretty printing keeps the saved config indented; the same instance parses it back.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The skins folder and the JSON file both sit under a combat_zone folder in the loader's
     * config directory.
     */
    private static final File CONFIG_DIR = new File(FMLPaths.CONFIGDIR.get().toFile(), "combat_zone");
    private static final File SKINS_DIR = new File(CONFIG_DIR, "skins");
    private static final File CONFIG_FILE = new File(CONFIG_DIR, "operator_skins.json");

    /**
     * Maps skin id to skin and keeps insertion order. getAllSkins sorts its own copy, so this
     * order only shows through getRegisteredSkins and the saved JSON.
     */
    private static final Map<String, OperatorSkin> registeredSkins = new LinkedHashMap<>();
    /**
     * Ids an operator deleted. register, applySkinsConfig and scanSkinsFolder all skip ids in this
     * set, and it is written to and read from the config, so a deleted built-in or file-based skin
     * is not re-added on the next load. addOrUpdateSkin is the only place an id leaves it.
     */
    private static final Set<String> deletedSkins = ConcurrentHashMap.newKeySet();
    /**
     * Caches the PNG found for each cleaned id (lower case, other characters replaced by
     * underscores). Entries are checked for existence before use, so a stale entry just falls
     * through to a fresh search.
     */
    private static final Map<String, File> skinFiles = new ConcurrentHashMap<>();

    /**
     * Client-side copy of each player's equipped skin id, filled through setClientSkin; a player
     * with no entry wears no operator skin.
     */
    private static final Map<UUID, String> clientEquippedSkins = new ConcurrentHashMap<>();
    /**
     * Client-side coin balance, set through setClientCoins and zeroed by resetAllAndSync.
     */
    private static int clientCoins = 0;

    public static void init() {
        // The folder is created before anything scans it; listFiles on a missing folder would
        // return null.
        SKINS_DIR.mkdirs();
        // Defaults go in while deletedSkins is still empty, so loadCustomConfig has to remove
        // deleted built-ins itself after it reads the list.
        loadDefaultSkins();
        loadCustomConfig();
    }

    /**
     * Registers the built-ins through register, so on a reload any id already in deletedSkins is
     * skipped. Every other built-in is replaced by a fresh object with its built-in name, price
     * and model before the config is applied over it again.
     */
    private static void loadDefaultSkins() {
        register(new OperatorSkin("ghost", "Ghost - Skull Mask", 500, new ResourceLocation("combat_zone", "textures/skins/ghost.png"), "default", true));
        register(new OperatorSkin("spetsnaz", "Spetsnaz Operator", 300, new ResourceLocation("combat_zone", "textures/skins/spetsnaz.png"), "default", true));
        register(new OperatorSkin("ghillie", "Ghillie Sniper", 450, new ResourceLocation("combat_zone", "textures/skins/ghillie.png"), "default", true));
        register(new OperatorSkin("swat", "SWAT Officer", 250, new ResourceLocation("combat_zone", "textures/skins/swat.png"), "default", true));
        register(new OperatorSkin("juggernaut", "Juggernaut Armor", 600, new ResourceLocation("combat_zone", "textures/skins/juggernaut.png"), "default", true));
        register(new OperatorSkin("pmc", "PMC Desert Mercenary", 350, new ResourceLocation("combat_zone", "textures/skins/pmc.png"), "default", true));
        register(new OperatorSkin("price", "Captain Price", 550, new ResourceLocation("combat_zone", "textures/skins/price.png"), "default", true));
        register(new OperatorSkin("soap", "Soap MacTavish", 500, new ResourceLocation("combat_zone", "textures/skins/soap.png"), "default", true));
        register(new OperatorSkin("mason", "Alex Mason", 450, new ResourceLocation("combat_zone", "textures/skins/mason.png"), "default", true));
        register(new OperatorSkin("woods", "Frank Woods", 450, new ResourceLocation("combat_zone", "textures/skins/woods.png"), "default", true));
        register(new OperatorSkin("roze", "Roze Stealth", 600, new ResourceLocation("combat_zone", "textures/skins/roze.png"), "slim", true));
        register(new OperatorSkin("mara", "Mara Tactical", 400, new ResourceLocation("combat_zone", "textures/skins/mara.png"), "slim", true));
        register(new OperatorSkin("nikto", "Nikto Crimson Mask", 550, new ResourceLocation("combat_zone", "textures/skins/nikto.png"), "default", true));
        register(new OperatorSkin("mace", "Mace Metal Mask", 500, new ResourceLocation("combat_zone", "textures/skins/mace.png"), "default", true));
        register(new OperatorSkin("bale", "Bale Heavy Guard", 350, new ResourceLocation("combat_zone", "textures/skins/bale.png"), "default", true));
        register(new OperatorSkin("minotaur", "Minotaur Juggernaut", 650, new ResourceLocation("combat_zone", "textures/skins/minotaur.png"), "default", true));
        register(new OperatorSkin("wyatt", "Wyatt Urban Ops", 350, new ResourceLocation("combat_zone", "textures/skins/wyatt.png"), "default", true));
        register(new OperatorSkin("dday", "D-Day Texan Gunner", 400, new ResourceLocation("combat_zone", "textures/skins/dday.png"), "default", true));
        register(new OperatorSkin("krueger", "Krueger Frogman", 500, new ResourceLocation("combat_zone", "textures/skins/krueger.png"), "default", true));
        register(new OperatorSkin("otter", "Otter Gas Mask", 450, new ResourceLocation("combat_zone", "textures/skins/otter.png"), "default", true));
        register(new OperatorSkin("domino", "Domino GIGN", 400, new ResourceLocation("combat_zone", "textures/skins/domino.png"), "slim", true));
        register(new OperatorSkin("golem", "Golem KSK", 450, new ResourceLocation("combat_zone", "textures/skins/golem.png"), "default", true));
        register(new OperatorSkin("zane", "Zane Warlord", 500, new ResourceLocation("combat_zone", "textures/skins/zane.png"), "default", true));
        register(new OperatorSkin("charly", "Charly Commando", 350, new ResourceLocation("combat_zone", "textures/skins/charly.png"), "slim", true));
        register(new OperatorSkin("grinch", "Grinch Highlander", 450, new ResourceLocation("combat_zone", "textures/skins/grinch.png"), "default", true));
        register(new OperatorSkin("rodion", "Rodion Infiltrator", 350, new ResourceLocation("combat_zone", "textures/skins/rodion.png"), "default", true));
        register(new OperatorSkin("alice", "Alice Recon Scout", 400, new ResourceLocation("combat_zone", "textures/skins/alice.png"), "slim", true));
        register(new OperatorSkin("syd", "Syd Night Vision", 500, new ResourceLocation("combat_zone", "textures/skins/syd.png"), "slim", true));
        register(new OperatorSkin("raines", "Raines Ranger", 400, new ResourceLocation("combat_zone", "textures/skins/raines.png"), "default", true));
        register(new OperatorSkin("thorne", "Thorne Airborne", 450, new ResourceLocation("combat_zone", "textures/skins/thorne.png"), "default", true));
        register(new OperatorSkin("yegor", "Yegor Mercenary", 300, new ResourceLocation("combat_zone", "textures/skins/yegor.png"), "default", true));
        register(new OperatorSkin("azur", "Azur Arms Dealer", 350, new ResourceLocation("combat_zone", "textures/skins/azur.png"), "default", true));
        register(new OperatorSkin("farah", "Farah Rebel", 400, new ResourceLocation("combat_zone", "textures/skins/farah.png"), "slim", true));
        register(new OperatorSkin("jawbone", "Ghost Jawbone Arctic", 700, new ResourceLocation("combat_zone", "textures/skins/jawbone.png"), "default", true));
        register(new OperatorSkin("cybersoldier", "Cyber Sentinel", 750, new ResourceLocation("combat_zone", "textures/skins/cybersoldier.png"), "default", true));
        register(new OperatorSkin("desertfox", "Desert Fox Sniper", 450, new ResourceLocation("combat_zone", "textures/skins/desertfox.png"), "default", true));
        register(new OperatorSkin("arcticwolf", "Arctic Wolf Fur", 500, new ResourceLocation("combat_zone", "textures/skins/arcticwolf.png"), "default", true));
        register(new OperatorSkin("nightstalker", "Night Stalker Ops", 600, new ResourceLocation("combat_zone", "textures/skins/nightstalker.png"), "default", true));
        register(new OperatorSkin("hazmat", "HAZMAT Specialist", 400, new ResourceLocation("combat_zone", "textures/skins/hazmat.png"), "default", true));
        register(new OperatorSkin("shadowleader", "Commander Shadow Gold", 800, new ResourceLocation("combat_zone", "textures/skins/shadowleader.png"), "default", true));
        register(new OperatorSkin("valkyrie", "Valkyrie Titan Pilot", 650, new ResourceLocation("combat_zone", "textures/skins/valkyrie.png"), "default", true));
    }

    /**
     * Single entry point for built-in skins; null is ignored and a deleted id is not put back.
     */
    private static void register(OperatorSkin skin) {
        if (skin == null) return;
        String id = skin.getId();
        if (deletedSkins.contains(id)) return;
        registeredSkins.put(id, skin);
    }

    /**
     * Returns the live map itself, so callers see later changes and any edit they make goes
     * straight into the registry.
     */
    public static Map<String, OperatorSkin> getRegisteredSkins() {
        return registeredSkins;
    }

    /**
     * A null id returns null rather than reaching the map.
     */
    public static OperatorSkin getSkin(String id) {
        if (id == null) return null;
        return registeredSkins.get(id);
    }

    public static List<OperatorSkin> getAllSkins() {
        // Works on a copy, so sorting never reorders the registry. Order is price ascending, then
        // display name ignoring case; the two 300-coin built-ins come out as Spetsnaz Operator
        // before Yegor Mercenary.
        List<OperatorSkin> list = new ArrayList<>(registeredSkins.values());
        list.sort(Comparator.comparingInt(OperatorSkin::getPrice)
                .thenComparing(OperatorSkin::getDisplayName, String.CASE_INSENSITIVE_ORDER));
        return list;
    }

    /**
     * Writes the whole current registry plus the deleted ids in the two-key format. Only name,
     * price and model are stored per skin, since texture locations are rebuilt from files on load.
     * Any failure, such as an unwritable folder, is printed and otherwise ignored.
     */
    public static void saveConfig() {
        try {
            CONFIG_DIR.mkdirs();
            SkinConfigFile config = new SkinConfigFile();
            config.deletedSkins = new ArrayList<>(deletedSkins);
            for (OperatorSkin skin : registeredSkins.values()) {
                config.skins.put(skin.getId(), new SkinSaveEntry(
                        skin.getDisplayName(),
                        skin.getPrice(),
                        skin.getModelType()
                ));
            }
            // try-with-resources closes the writer, so the file is flushed and released even if
            // serialising throws midway.
            try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
                GSON.toJson(config, writer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the config on top of whatever is already registered and never clears the registry,
     * so skins from an earlier load stay unless they are listed as deleted.
     */
    public static void loadCustomConfig() {
        // With no file yet, the folder is scanned and a first config is written holding the
        // built-ins plus any PNGs found.
        if (!CONFIG_FILE.exists()) {
            scanSkinsFolder();
            saveConfig();
            return;
        }
        try (FileReader reader = new FileReader(CONFIG_FILE)) {
            JsonElement jsonElement = JsonParser.parseReader(reader);
            if (jsonElement != null && jsonElement.isJsonObject()) {
                JsonObject obj = jsonElement.getAsJsonObject();

                // Having either key marks the newer format.
                if (obj.has("deletedSkins") || obj.has("skins")) {
                    // The deleted list is read before the skins map, so applySkinsConfig already
                    // skips those ids.
                    if (obj.has("deletedSkins")) {
                        for (JsonElement el : obj.getAsJsonArray("deletedSkins")) {
                            deletedSkins.add(el.getAsString());
                        }
                    }
                    if (obj.has("skins")) {
                        Type type = new TypeToken<Map<String, SkinSaveEntry>>(){}.getType();
                        Map<String, SkinSaveEntry> map = GSON.fromJson(obj.get("skins"), type);
                        applySkinsConfig(map);
                    }
                } else {
                    // Older format: the whole file is a flat map of skin id to entry
                    Type type = new TypeToken<Map<String, SkinSaveEntry>>(){}.getType();
                    Map<String, SkinSaveEntry> map = GSON.fromJson(obj, type);
                    applySkinsConfig(map);
                }
            }
        } catch (Exception e) {
            // A broken file is printed and a copy of it kept, since the folder scan below may
            // save over it. The deleted-id removal and folder scan still run, leaving the
            // defaults in place.
            e.printStackTrace();
            try {
                Files.copy(CONFIG_FILE.toPath(), new File(CONFIG_DIR, CONFIG_FILE.getName() + ".corrupt").toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Built-ins were registered before the deleted list was known, so they are removed here.
        // This also runs after a parse failure, using whatever ids were read before it.
        for (String del : deletedSkins) {
            registeredSkins.remove(del);
        }

        // The scan comes last, so config entries for file-based skins keep their saved name and
        // price and only get their texture location refreshed.
        scanSkinsFolder();
    }

    /**
     * Known ids have their name, price and model overwritten in place. Unknown ids become custom
     * skins whose texture comes from a matching PNG or, failing that, a bundled path with the id
     * as file name. A null map is ignored.
     */
    private static void applySkinsConfig(Map<String, SkinSaveEntry> map) {
        if (map == null) return;
        for (Map.Entry<String, SkinSaveEntry> e : map.entrySet()) {
            String id = e.getKey();
            if (deletedSkins.contains(id)) continue;
            OperatorSkin skin = registeredSkins.get(id);
            if (skin != null) {
                skin.setDisplayName(e.getValue().name);
                skin.setPrice(e.getValue().price);
                skin.setModelType(e.getValue().model);
            } else {
                ResourceLocation loc = getCustomTextureLocation(id);
                registeredSkins.put(id, new OperatorSkin(id, e.getValue().name, e.getValue().price, loc, e.getValue().model, false));
            }
        }
    }

    /**
     * Tries, in turn, the cache, <id>.png, the cleaned id's file, and finally every PNG in the
     * folder compared by cleaned name or by raw name ignoring case. For example, id "Night Ops"
     * cleans to "night_ops" and finds either Night Ops.png or night_ops.png. Returns null for a
     * null or empty id, or when nothing matches.
     */
    public static File findSkinFile(String id) {
        if (id == null || id.isEmpty()) return null;
        // Same cleaning rule as scanSkinsFolder and deleteSkin, so ids built from file names and
        // ids given elsewhere land on the same cache key.
        String cleanId = id.toLowerCase().replaceAll("[^a-z0-9_.-]", "_");

        File cached = skinFiles.get(cleanId);
        if (cached != null && cached.exists()) return cached;

        File direct = new File(SKINS_DIR, id + ".png");
        if (direct.exists()) {
            skinFiles.put(cleanId, direct);
            return direct;
        }

        File directClean = new File(SKINS_DIR, cleanId + ".png");
        if (directClean.exists()) {
            skinFiles.put(cleanId, directClean);
            return directClean;
        }

        File[] list = SKINS_DIR.listFiles((dir, name) -> name.toLowerCase().endsWith(".png"));
        if (list != null) {
            for (File f : list) {
                String fname = f.getName();
                // The filter guarantees a .png suffix in some letter case, so dropping four
                // characters leaves the bare name.
                String raw = fname.substring(0, fname.length() - 4);
                String fClean = raw.toLowerCase().replaceAll("[^a-z0-9_.-]", "_");

                // Every file passed on the way is cached, not just the match, so later lookups for
                // other ids can stop at the cache.
                skinFiles.put(fClean, f);
                if (fClean.equals(cleanId) || raw.equalsIgnoreCase(id)) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * The id must not be null, since it is lowercased before any check. If a file exists, the
     * result is a dynamic location named after the cleaned id, so "Night Ops" becomes
     * combat_zone:dynamic_skin_night_ops, and on the client the image is loaded under it. Without
     * a file, the bundled textures/skins path is returned with the id as given.
     */
    public static ResourceLocation getCustomTextureLocation(String id) {
        String cleanId = id.toLowerCase().replaceAll("[^a-z0-9_.-]", "_");
        File file = findSkinFile(id);
        if (file != null && file.exists()) {
            ResourceLocation dynLoc = new ResourceLocation("combat_zone", "dynamic_skin_" + cleanId);
            registerDynamicTextureIfClient(dynLoc, file);
            return dynLoc;
        }
        return new ResourceLocation("combat_zone", "textures/skins/" + id + ".png");
    }

    /**
     * The nested supplier means the client loader class is only touched when running on the
     * client, so a dedicated server never loads it.
     */
    private static void registerDynamicTextureIfClient(ResourceLocation loc, File file) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientSkinTextureLoader.loadSkinTexture(loc, file));
    }

    /**
     * Registers each PNG in the skins folder under its cleaned file name, skipping deleted ids. A
     * new id gets a name from formatDisplayName, price 400 and the default model; for example,
     * desert_fox-2.png adds id desert_fox-2 named Desert Fox 2. A known id, built-ins included,
     * keeps its data but its texture switches to the file. The config is saved only when something
     * was added, and the number added is returned.
     */
    public static int scanSkinsFolder() {
        SKINS_DIR.mkdirs();
        File[] files = SKINS_DIR.listFiles((dir, name) -> name.toLowerCase().endsWith(".png"));
        int added = 0;
        if (files != null) {
            for (File f : files) {
                String fname = f.getName();
                String raw = fname.substring(0, fname.length() - 4);
                String id = raw.toLowerCase().replaceAll("[^a-z0-9_.-]", "_");
                skinFiles.put(id, f);

                if (!deletedSkins.contains(id)) {
                    // Computed even for known ids, which on the client also loads the image again.
                    ResourceLocation loc = getCustomTextureLocation(id);
                    if (!registeredSkins.containsKey(id)) {
                        String name = formatDisplayName(raw);
                        registeredSkins.put(id, new OperatorSkin(id, name, 400, loc, "default", false));
                        added++;
                    } else {
                        registeredSkins.get(id).setTextureLocation(loc);
                    }
                }
            }
        }
        if (added > 0) {
            saveConfig();
        }
        return added;
    }

    public static int scanAndReloadSkins() {
        // The client texture cache is cleared first, so dynamic textures are reloaded from the
        // current files. After that, defaults are restored and the config is reapplied over them
        // (it scans the folder too); the count is of ids registered by this reload.
        Set<String> before = new HashSet<>(registeredSkins.keySet());
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientSkinTextureLoader.clearCache());
        loadDefaultSkins();
        loadCustomConfig();
        // Counts ids present now but not before the reload, so a skin that was already registered
        // and only changed is not counted; dropping two new PNGs into the folder yields 2.
        return (int) registeredSkins.keySet().stream().filter(id -> !before.contains(id)).count();
    }

    /**
     * Splits on runs of underscores, spaces and hyphens, capitalises the first letter of each
     * piece and joins the pieces with single spaces, leaving the rest of each piece unchanged;
     * ghillie_sniper gives Ghillie Sniper. If no piece survives, the raw name is returned.
     */
    private static String formatDisplayName(String raw) {
        String[] parts = raw.split("[_ -]+");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            // Skips the empty piece that a leading separator leaves.
            if (p.isEmpty()) continue;
            if (sb.length() > 0) sb.append(" ");
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1));
        }
        return sb.length() > 0 ? sb.toString() : raw;
    }

    /**
     * Removes the skin from the registry, the folder, the cache and every player's unlocked set,
     * and adds the id to deletedSkins so later loads keep it out. Players wearing it are
     * unequipped, and both stats and config are saved at the end.
     */
    public static void deleteSkin(String skinId) {
        if (skinId == null || skinId.isEmpty()) return;

        registeredSkins.remove(skinId);
        deletedSkins.add(skinId);

        // Files are cached under the cleaned id, so that is the key cleared, not the id as given.
        String cleanId = skinId.toLowerCase().replaceAll("[^a-z0-9_.-]", "_");
        File customFile = findSkinFile(skinId);
        if (customFile != null && customFile.exists()) {
            try { customFile.delete(); } catch (Exception ignored) {}
        }
        skinFiles.remove(cleanId);

        if (CombatZoneMod.stats != null && CombatZoneMod.stats.playerStats != null) {
            for (Map.Entry<String, StatsData.PlayerStats> entry : CombatZoneMod.stats.playerStats.entrySet()) {
                StatsData.PlayerStats ps = entry.getValue();
                ps.unlockedSkins.remove(skinId);
                if (skinId.equals(ps.equippedSkin)) {
                    ps.equippedSkin = "";
                    try {
                        // Stats keys that are not valid UUIDs throw here. The catch skips only
                        // their sync; the stats change above is already made.
                        UUID u = UUID.fromString(entry.getKey());
                        // Broadcasting an empty id tells every client that this player now has no
                        // operator skin.
                        syncPlayerSkinToAll(u, "");
                        // The owner, if online, then gets its own full set back, as at login.
                        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                        if (server != null) syncAllToPlayer(server.m_6846_().m_11259_(u));
                    } catch (Exception ignored) {}
                }
            }
            CombatZoneMod.stats.save();
        }

        saveConfig();
    }

    /**
     * Shape of the newer config file: a list of deleted ids and a map from id to saved entry, in
     * registry order.
     */
    public static class SkinConfigFile {
        public List<String> deletedSkins = new ArrayList<>();
        public Map<String, SkinSaveEntry> skins = new LinkedHashMap<>();
    }

    /**
     * One saved skin; the no-argument constructor lets Gson build entries when reading.
     */
    public static class SkinSaveEntry {
        public String name;
        public int price;
        public String model;

        public SkinSaveEntry() {}

        public SkinSaveEntry(String name, int price, String model) {
            this.name = name;
            this.price = price;
            this.model = model;
        }
    }

    /**
     * The skin the operator screen is previewing on the client. Null means no preview, and an
     * empty string means previewing no skin, which makes the local player's lookups below return
     * null.
     */
    private static String clientPreviewSkinId = null;
    /**
     * Client-side copy of the unlocked ids, replaced as a whole by setClientUnlockedSkins.
     */
    private static final Set<String> clientUnlockedSkins = new HashSet<>();

    public static void setClientPreviewSkin(String skinId) {
        clientPreviewSkinId = skinId;
    }

    public static String getClientPreviewSkin() {
        return clientPreviewSkinId;
    }

    /**
     * A null or empty id stands for wearing no skin and counts as unlocked, as do skins priced at
     * zero or below; every other id must be in the synced unlocked set.
     */
    public static boolean isClientSkinUnlocked(String skinId) {
        if (skinId == null || skinId.isEmpty()) return true;
        OperatorSkin skin = registeredSkins.get(skinId);
        if (skin != null && skin.getPrice() <= 0) return true;
        return clientUnlockedSkins.contains(skinId);
    }

    public static void setClientUnlockedSkins(Set<String> unlocked) {
        // Clears first so an id no longer reported as unlocked disappears; null just leaves the
        // set empty.
        clientUnlockedSkins.clear();
        if (unlocked != null) {
            clientUnlockedSkins.addAll(unlocked);
        }
    }

    public static String getClientEquippedSkin(UUID uuid) {
        if (uuid == null) return "";
        return clientEquippedSkins.getOrDefault(uuid, "");
    }

    /**
     * A null or empty id removes the entry rather than storing an empty one, so
     * getClientEquippedSkin falls back to "".
     */
    public static void setClientSkin(UUID uuid, String skinId) {
        if (skinId != null && !skinId.isEmpty()) {
            clientEquippedSkins.put(uuid, skinId);
        } else {
            clientEquippedSkins.remove(uuid);
        }
    }

    // Fixed id of the preview model shown in the operator screen
    public static final UUID DUMMY_PREVIEW_UUID = UUID.fromString("00000000-0000-0000-0000-000000000001");

    @OnlyIn(Dist.CLIENT)
    public static boolean shouldDisableCape(UUID uuid) {
        if (DUMMY_PREVIEW_UUID.equals(uuid)) return true;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc != null && mc.f_91080_ instanceof OperatorScreen) return true;
        return true;
    }

    /**
     * For the preview id, returns the registered preview skin's texture, else m_108560_ on
     * f_91074_, else null. For the id matching f_91074_ while OperatorScreen is open, the preview
     * skin comes first. After that, the synced equipped skin is used; null means no operator skin
     * applies.
     */
    @OnlyIn(Dist.CLIENT)
    public static ResourceLocation getClientSkin(UUID uuid) {
        if (DUMMY_PREVIEW_UUID.equals(uuid)) {
            if (clientPreviewSkinId != null && !clientPreviewSkinId.isEmpty()) {
                OperatorSkin skin = registeredSkins.get(clientPreviewSkinId);
                if (skin != null) return skin.getTextureLocation();
            }
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
            if (mc != null && mc.f_91074_ != null) {
                return mc.f_91074_.m_108560_();
            }
            return null;
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc != null && mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(uuid)) {
            // An empty preview id returns null here, so the screen can show the player without any
            // operator skin. An unknown preview id falls through to the equipped skin.
            if (mc.f_91080_ instanceof OperatorScreen && clientPreviewSkinId != null) {
                if (clientPreviewSkinId.isEmpty()) return null;
                OperatorSkin skin = registeredSkins.get(clientPreviewSkinId);
                if (skin != null) return skin.getTextureLocation();
            }
        }
        String id = clientEquippedSkins.get(uuid);
        if (id != null && !id.isEmpty()) {
            OperatorSkin skin = registeredSkins.get(id);
            if (skin != null) return skin.getTextureLocation();
        }
        return null;
    }

    /**
     * Same order of choices as getClientSkin, but returns the model type; for the preview id with
     * nothing else available it returns "default" rather than null.
     */
    @OnlyIn(Dist.CLIENT)
    public static String getClientModel(UUID uuid) {
        if (DUMMY_PREVIEW_UUID.equals(uuid)) {
            if (clientPreviewSkinId != null && !clientPreviewSkinId.isEmpty()) {
                OperatorSkin skin = registeredSkins.get(clientPreviewSkinId);
                if (skin != null) return skin.getModelType();
            }
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
            if (mc != null && mc.f_91074_ != null) {
                return mc.f_91074_.m_108564_();
            }
            return "default";
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc != null && mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(uuid)) {
            if (mc.f_91080_ instanceof OperatorScreen && clientPreviewSkinId != null) {
                if (clientPreviewSkinId.isEmpty()) return null;
                OperatorSkin skin = registeredSkins.get(clientPreviewSkinId);
                if (skin != null) return skin.getModelType();
            }
        }
        String id = clientEquippedSkins.get(uuid);
        if (id != null && !id.isEmpty()) {
            OperatorSkin skin = registeredSkins.get(id);
            if (skin != null) return skin.getModelType();
        }
        return null;
    }

    public static void setClientCoins(int coins) {
        clientCoins = coins;
    }

    public static int getClientCoins() {
        return clientCoins;
    }

    /**
     * An unknown skin, one already unlocked, or too small a balance does nothing and sends
     * nothing. Otherwise the price is taken, the id unlocked and the stats saved, and only the
     * buyer gets the new balance and skin set; 500 coins buying the 450-coin Ghillie Sniper leaves
     * 50.
     */
    public static void buySkin(ServerPlayer player, String skinId) {
        if (player == null || skinId == null) return;
        OperatorSkin skin = registeredSkins.get(skinId);
        if (skin == null) return;

        UUID uuid = player.m_20148_();
        // Creates stats for a player seen for the first time, so a purchase never fails on a
        // missing entry.
        StatsData.PlayerStats ps = CombatZoneMod.stats.playerStats.computeIfAbsent(uuid.toString(), k -> new StatsData.PlayerStats());

        if (ps.unlockedSkins.contains(skinId)) return;

        int cost = skin.getPrice();
        if (ps.coins >= cost) {
            ps.coins -= cost;
            ps.unlockedSkins.add(skinId);
            CombatZoneMod.stats.save();

            PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new CoinsSyncPacket(ps.coins));
            PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new SkinSyncPacket(uuid, ps.equippedSkin, ps.unlockedSkins));
        }
    }

    /**
     * A null or empty id unequips. Otherwise the skin must exist and be free or unlocked, or
     * nothing changes. On success every client learns the new skin, and the player also gets the
     * full set with its unlocked ids.
     */
    public static void equipSkin(ServerPlayer player, String skinId) {
        if (player == null) return;
        UUID uuid = player.m_20148_();
        StatsData.PlayerStats ps = CombatZoneMod.stats.playerStats.computeIfAbsent(uuid.toString(), k -> new StatsData.PlayerStats());

        if (skinId == null || skinId.isEmpty()) {
            ps.equippedSkin = "";
            CombatZoneMod.stats.save();
            syncPlayerSkinToAll(uuid, "");
            PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new SkinSyncPacket(uuid, "", ps.unlockedSkins));
            return;
        }

        OperatorSkin skin = registeredSkins.get(skinId);
        if (skin == null) return;
        if (skin.getPrice() <= 0 || ps.unlockedSkins.contains(skinId)) {
            ps.equippedSkin = skinId;
            CombatZoneMod.stats.save();
            syncPlayerSkinToAll(uuid, skinId);
            PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new SkinSyncPacket(uuid, skinId, ps.unlockedSkins));
        }
    }

    /**
     * Gives one coin per kill. The counter is only incremented here; it is saved inside addCoins.
     */
    public static void addKillForCoins(ServerPlayer player) {
        if (player == null) return;
        UUID uuid = player.m_20148_();
        StatsData.PlayerStats ps = CombatZoneMod.stats.playerStats.computeIfAbsent(uuid.toString(), k -> new StatsData.PlayerStats());
        ps.coinKillCounter++;
        addCoins(player, 1);
    }

    /**
     * Unknown ids are ignored; a known skin's new price is written to the config at once.
     */
    public static void setSkinPrice(String skinId, int price) {
        OperatorSkin skin = registeredSkins.get(skinId);
        if (skin != null) {
            skin.setPrice(price);
            saveConfig();
        }
    }

    /**
     * Takes the id out of deletedSkins and registers a new custom skin under it, replacing any
     * existing entry, built-ins included. The texture comes from a matching PNG or the bundled
     * path.
     */
    public static void addOrUpdateSkin(String id, String name, int price, String model) {
        deletedSkins.remove(id);
        ResourceLocation loc = getCustomTextureLocation(id);
        OperatorSkin skin = new OperatorSkin(id, name, price, loc, model, false);
        registeredSkins.put(id, skin);
        saveConfig();
    }

    /**
     * Only adds: zero or negative amounts return early, so this file lowers balances only in
     * buySkin and resetAllAndSync.
     */
    public static void addCoins(ServerPlayer player, int amount) {
        if (player == null || amount <= 0) return;
        UUID uuid = player.m_20148_();
        StatsData.PlayerStats ps = CombatZoneMod.stats.playerStats.computeIfAbsent(uuid.toString(), k -> new StatsData.PlayerStats());
        ps.coins += amount;
        CombatZoneMod.stats.save();

        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new CoinsSyncPacket(ps.coins));
    }

    /**
     * The two-argument packet carries only the equipped id and goes to every client; null is sent
     * as an empty id, meaning no skin.
     */
    public static void syncPlayerSkinToAll(UUID playerUuid, String skinId) {
        SkinSyncPacket packet = new SkinSyncPacket(playerUuid, skinId != null ? skinId : "");
        PacketHandler.INSTANCE.send(PacketDistributor.ALL.noArg(), packet);
    }

    /**
     * First sends the target its own balance and full skin set, if it has stats. Then it sends the
     * equipped skin of every other stored player that wears one. Keys that are not valid UUIDs are
     * skipped by the catch.
     */
    public static void syncAllToPlayer(ServerPlayer target) {
        if (CombatZoneMod.stats == null || CombatZoneMod.stats.playerStats == null) return;
        if (target == null) return;

        StatsData.PlayerStats myPs = CombatZoneMod.stats.playerStats.get(target.m_20148_().toString());
        if (myPs != null) {
            PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> target), new CoinsSyncPacket(myPs.coins));
            PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> target),
                    new SkinSyncPacket(target.m_20148_(), myPs.equippedSkin, myPs.unlockedSkins));
        }

        for (Map.Entry<String, StatsData.PlayerStats> entry : CombatZoneMod.stats.playerStats.entrySet()) {
            try {
                UUID id = UUID.fromString(entry.getKey());
                if (id.equals(target.m_20148_())) continue;
                String eq = entry.getValue().equippedSkin;
                if (eq != null && !eq.isEmpty()) {
                    PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> target), new SkinSyncPacket(id, eq));
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Zeroes coins and kill counters and clears equipped and unlocked skins for every stored
     * player, then saves, also clearing the client-side equipped map and balance held in this
     * class. Each player returned by m_11314_ then has an empty skin broadcast to all clients and
     * is sent a zero balance.
     */
    public static void resetAllAndSync() {
        clientEquippedSkins.clear();
        clientCoins = 0;

        if (CombatZoneMod.stats != null && CombatZoneMod.stats.playerStats != null) {
            for (StatsData.PlayerStats ps : CombatZoneMod.stats.playerStats.values()) {
                ps.coins = 0;
                ps.coinKillCounter = 0;
                ps.equippedSkin = "";
                ps.unlockedSkins.clear();
            }
            CombatZoneMod.stats.save();
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            for (ServerPlayer sp : server.m_6846_().m_11314_()) {
                PacketHandler.INSTANCE.send(PacketDistributor.ALL.noArg(), new SkinSyncPacket(sp.m_20148_(), ""));
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> sp), new CoinsSyncPacket(0));
            }
        }
    }
}
