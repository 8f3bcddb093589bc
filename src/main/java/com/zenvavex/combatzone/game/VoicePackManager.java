/*
 * Keeps a registry of voice packs, one per subfolder of config/combat_zone/voices, and finds the
 * audio file for a voice action, falling back to the Default pack. init extracts the bundled
 * default lines and scans the folders, then applies names and prices from voices.json; the scan
 * resets display names, so the config has to come after it. Server-side methods spend coins from
 * CombatZoneMod.stats, save, and send VoiceSyncPacket or CoinsSyncPacket. Client-side fields,
 * filled through setClientVoice and setClientLocalData, hold the equipped and unlocked voices for
 * lookups.
 */
package com.zenvavex.combatzone.game;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zenvavex.combatzone.CombatZoneMod;
import com.zenvavex.combatzone.network.CoinsSyncPacket;
import com.zenvavex.combatzone.network.PacketHandler;
import com.zenvavex.combatzone.network.VoiceSyncPacket;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.PacketDistributor;

public class VoicePackManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final File CONFIG_DIR = new File(FMLPaths.CONFIGDIR.get().toFile(), "combat_zone");
    private static final File VOICES_DIR = new File(CONFIG_DIR, "voices");
    private static final File CONFIG_FILE = new File(CONFIG_DIR, "voices.json");

    public static final String[] CATEGORY_TEAM = {"Move Up", "Hold Position", "Fall Back", "Cover Me", "Defend Here", "Follow Me"};
    public static final String[] CATEGORY_INFO = {"Objective Here", "Enemy Here"};
    public static final String[] CATEGORY_CONFIRM = {"Thanks", "No", "Yes"};

    /**
     * The eleven action names in category order: team, info, then confirm. Default extraction
     * iterates this list, so each name is also a bundled file's base name.
     */
    public static final List<String> ALL_ACTIONS = new ArrayList<>();
    static {
        Collections.addAll(ALL_ACTIONS, CATEGORY_TEAM);
        Collections.addAll(ALL_ACTIONS, CATEGORY_INFO);
        Collections.addAll(ALL_ACTIONS, CATEGORY_CONFIRM);
    }

    /**
     * Translates an internal voice action (such as "Move Up" or "move_up")
     * into its corresponding localized translation key (e.g. "combat_zone.voice.action.move_up").
     */
    public static String getActionTranslationKey(String action) {
        if (action == null) return "combat_zone.voice.action.unknown";
        // Trims, lower-cases and turns spaces and hyphens into underscores, so "Fall-Back" and
        // "fall back" both give combat_zone.voice.action.fall_back. Other characters pass through
        // unchanged.
        String slug = action.trim().toLowerCase(Locale.ROOT)
            .replace(' ', '_')
            .replace('-', '_');
        return "combat_zone.voice.action." + slug;
    }

    /**
     * Convenience helper to build a translatable Component instance representing the given voice action.
     */
    public static Component getActionComponent(String action) {
        return Component.m_237115_(getActionTranslationKey(action));
    }

    /**
     * The id is the pack's folder name. Audio keys are lower-cased file base names set by
     * scanVoicesFolder, e.g. "move up" for Move Up.wav.
     */
    public static class VoicePack {
        private final String id;
        private String displayName;
        private int price;
        private final Map<String, File> audioFiles = new ConcurrentHashMap<>();

        public VoicePack(String id, String displayName, int price) {
            this.id = id;
            this.displayName = displayName;
            this.price = price;
        }

        public String getId() { return id; }
        public String getDisplayName() { return displayName; }
        public void setDisplayName(String displayName) { this.displayName = displayName; }
        public int getPrice() { return price; }
        public void setPrice(int price) { this.price = price; }
        public Map<String, File> getAudioFiles() { return audioFiles; }

        /**
         * Tries the trimmed, lower-cased action as an exact key first. It then compares keys with
         * underscores, hyphens and whitespace removed, so "Move_Up" becomes "moveup" and matches
         * the key "move up". Only files still on disk are returned. If several keys strip to the
         * same text, map iteration order decides which one is found.
         */
        public File getFileForAction(String action) {
            if (action == null) return null;
            String key = action.trim().toLowerCase(Locale.ROOT);
            File direct = audioFiles.get(key);
            if (direct != null && direct.exists()) return direct;
            // Try variants: compare keys ignoring spaces, underscores and hyphens
            String stripped = key.replace('_', ' ').replace('-', ' ').replaceAll("\\s+", "");
            for (Map.Entry<String, File> entry : audioFiles.entrySet()) {
                String entryStripped = entry.getKey().replace('_', ' ').replace('-', ' ').replaceAll("\\s+", "");
                if (entryStripped.equals(stripped)) {
                    if (entry.getValue() != null && entry.getValue().exists()) return entry.getValue();
                }
            }
            return null;
        }
    }

    // Registered voice packs by id
    private static final Map<String, VoicePack> registeredVoices = new LinkedHashMap<>();

    // Client-side storage for other players' active voices
    private static final Map<UUID, String> clientEquippedVoices = new ConcurrentHashMap<>();

    // Client-side storage for local player's voices inventory and settings
    private static final Set<String> clientUnlockedVoices = ConcurrentHashMap.newKeySet();
    /**
     * Assigned only in setClientLocalData, which maps null or empty to "Default".
     */
    private static String clientEquippedVoice = "Default";

    public static void init() {
        VOICES_DIR.mkdirs();
        ensureDefaultTemplate();
        scanVoicesFolder();
        // Runs after the scan so that names and prices from voices.json replace the scan's
        // defaults.
        loadCustomConfig();
    }

    /**
     * For each action, copies the bundled .wav only when the Default folder has no .wav, .mp3 or
     * .ogg with that exact name, so a file the user placed there is kept. A missing resource or
     * failed copy is logged and the loop goes on to the next action.
     */
    private static void ensureDefaultTemplate() {
        File defaultFolder = new File(VOICES_DIR, "Default");
        if (!defaultFolder.exists()) {
            defaultFolder.mkdirs();
        }
        for (String action : ALL_ACTIONS) {
            File targetWav = new File(defaultFolder, action + ".wav");
            File targetMp3 = new File(defaultFolder, action + ".mp3");
            File targetOgg = new File(defaultFolder, action + ".ogg");
            boolean hasAnyAudio = targetWav.exists() || targetMp3.exists() || targetOgg.exists();
            if (!hasAnyAudio) {
                String resourcePath = "/assets/combat_zone/voices/Default/" + action + ".wav";
                try (InputStream in = VoicePackManager.class.getResourceAsStream(resourcePath)) {
                    if (in != null) {
                        Files.copy(in, targetWav.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        System.out.println("[CombatZone] Extracted default voice line: " + targetWav.getName());
                    } else {
                        System.out.println("[CombatZone] Default voice line resource not found: " + resourcePath);
                    }
                } catch (Exception e) {
                    System.err.println("[CombatZone] Failed to extract default voice line: " + resourcePath);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns a new list sorted cheapest first, then by display name ignoring case, e.g. Default
     * at 0 before Alpha and bravo at 300. The registry's own order is not changed.
     */
    public static List<VoicePack> getAllVoices() {
        List<VoicePack> list = new ArrayList<>(registeredVoices.values());
        list.sort(Comparator.comparingInt(VoicePack::getPrice)
            .thenComparing(VoicePack::getDisplayName, String.CASE_INSENSITIVE_ORDER));
        return list;
    }

    /**
     * Null, empty or unknown ids give the Default pack, which scanVoicesFolder always registers;
     * before any scan this can be null.
     */
    public static VoicePack getVoicePack(String id) {
        if (id == null || id.isEmpty()) return registeredVoices.get("Default");
        VoicePack pack = registeredVoices.get(id);
        return pack != null ? pack : registeredVoices.get("Default");
    }

    /**
     * Returns the first existing match from four steps: the pack's exact lower-cased key, then a
     * loose search of the pack folder, then of Default, then of loose files in the voices folder.
     * An unknown id checks Default's keys in step 1 but a folder named after the id in step 2. For
     * "move_up", the exact key misses "move up", but the loose search finds Move Up.wav.
     */
    public static File findActionFile(String voicePackId, String actionName) {
        if (actionName == null || actionName.isEmpty()) return null;
        String cleanAction = actionName.trim().toLowerCase(Locale.ROOT);

        // 1. Cached pack files
        VoicePack pack = getVoicePack(voicePackId);
        if (pack != null) {
            File f = pack.getAudioFiles().get(cleanAction);
            if (f != null && f.exists()) return f;
        }

        // 2. Check voice folder directly
        File packDir = new File(VOICES_DIR, voicePackId != null && !voicePackId.isEmpty() ? voicePackId : "Default");
        if (packDir.exists() && packDir.isDirectory()) {
            File found = searchDirForAction(packDir, actionName);
            if (found != null) return found;
        }

        // 3. Check Default folder directly if not found
        File defaultDir = new File(VOICES_DIR, "Default");
        if (defaultDir.exists() && !defaultDir.equals(packDir)) {
            File found = searchDirForAction(defaultDir, actionName);
            if (found != null) return found;
        }

        // 4. Fallback: search the files directly inside the voices directory
        if (VOICES_DIR.exists()) {
            File found = searchDirForAction(VOICES_DIR, actionName);
            if (found != null) return found;
        }

        return null;
    }

    /**
     * Returns a regular file whose base name, lower-cased and stripped of underscores, hyphens and
     * whitespace, matches the action stripped the same way, and whose extension is mp3, wav or ogg
     * in any case. listFiles order is not defined, so with two matches either may come back. An
     * unlistable folder gives null.
     */
    private static File searchDirForAction(File dir, String actionName) {
        File[] files = dir.listFiles();
        if (files == null) return null;

        String targetBase = actionName.trim().toLowerCase(Locale.ROOT)
            .replace('_', ' ').replace('-', ' ').replaceAll("\\s+", "");

        for (File f : files) {
            if (f.isDirectory()) continue;
            String fname = f.getName();
            int dot = fname.lastIndexOf('.');
            // Skips names with no dot or only a leading one, such as ".wav", because they have no
            // base name.
            if (dot <= 0) continue;
            String base = fname.substring(0, dot).trim().toLowerCase(Locale.ROOT)
                .replace('_', ' ').replace('-', ' ').replaceAll("\\s+", "");
            String ext = fname.substring(dot + 1).toLowerCase(Locale.ROOT);
            if (base.equals(targetBase) && (ext.equals("mp3") || ext.equals("wav") || ext.equals("ogg"))) {
                return f;
            }
        }
        return null;
    }

    public static int scanVoicesFolder() {
        VOICES_DIR.mkdirs();
        ensureDefaultTemplate();
        File[] subdirs = VOICES_DIR.listFiles(File::isDirectory);
        Set<String> foundIds = new HashSet<>();
        int foundPacks = 0;

        if (subdirs != null) {
            for (File dir : subdirs) {
                String id = dir.getName();
                foundIds.add(id);
                String displayName = formatDisplayName(id);

                // A new pack costs 0 when its folder is named Default in any case and 300
                // otherwise. An existing pack keeps its price; only its display name and audio map
                // are reset.
                VoicePack pack = registeredVoices.computeIfAbsent(id, k -> 
                    new VoicePack(k, displayName, id.equalsIgnoreCase("Default") ? 0 : 300));

                pack.setDisplayName(displayName);
                // Clearing first drops entries for audio files deleted since the last scan.
                pack.getAudioFiles().clear();

                File[] audioFiles = dir.listFiles((parent, name) -> {
                    String l = name.toLowerCase(Locale.ROOT);
                    return l.endsWith(".mp3") || l.endsWith(".wav") || l.endsWith(".ogg");
                });

                if (audioFiles != null) {
                    for (File af : audioFiles) {
                        String fname = af.getName();
                        int dot = fname.lastIndexOf('.');
                        if (dot > 0) {
                            // The key keeps its spaces, so "Move Up.OGG" gives "move up". If two
                            // files share a base name with different extensions, the later one in
                            // listing order wins.
                            String actionKey = fname.substring(0, dot).trim().toLowerCase(Locale.ROOT);
                            pack.getAudioFiles().put(actionKey, af);
                        }
                    }
                }
                foundPacks++;
            }
        }

        // Drops packs whose folder is gone, except ids equal to Default in any case. Adds a
        // Default placeholder with no audio when no folder supplied one.
        registeredVoices.keySet().removeIf(id -> !id.equalsIgnoreCase("Default") && !foundIds.contains(id));
        if (!registeredVoices.containsKey("Default")) {
            registeredVoices.put("Default", new VoicePack("Default", "Default Voice", 0));
        }

        return foundPacks;
    }

    /**
     * Writes each registered pack in registry order as its id mapped to name and price, e.g.
     * {"Default": {"name": "Default", "price": 0}}. Failures are only printed, so callers can't
     * tell whether the write succeeded.
     */
    public static void saveConfig() {
        try {
            CONFIG_DIR.mkdirs();
            Map<String, VoiceSaveEntry> map = new LinkedHashMap<>();
            for (VoicePack vp : registeredVoices.values()) {
                map.put(vp.getId(), new VoiceSaveEntry(vp.getDisplayName(), vp.getPrice()));
            }
            try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
                GSON.toJson(map, writer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no file yet, the current registry becomes the initial config. Otherwise, for each
     * entry: a non-Default id with no folder is removed; a registered pack takes the entry's name
     * and price; an unregistered id gets a new pack with no audio until the next scan.
     */
    public static void loadCustomConfig() {
        if (!CONFIG_FILE.exists()) {
            saveConfig();
            return;
        }
        try (FileReader reader = new FileReader(CONFIG_FILE)) {
            Type type = new TypeToken<Map<String, VoiceSaveEntry>>() {}.getType();
            Map<String, VoiceSaveEntry> map = GSON.fromJson(reader, type);
            if (map != null) {
                for (Map.Entry<String, VoiceSaveEntry> entry : map.entrySet()) {
                    String id = entry.getKey();
                    File dir = new File(VOICES_DIR, id);
                    if (!id.equalsIgnoreCase("Default")) {
                        if (!dir.exists() || !dir.isDirectory()) {
                            registeredVoices.remove(id);
                            continue;
                        }
                    }
                    VoicePack vp = registeredVoices.get(id);
                    if (vp != null) {
                        vp.setDisplayName(entry.getValue().name);
                        vp.setPrice(entry.getValue().price);
                    } else {
                        VoicePack newVp = new VoicePack(id, entry.getValue().name, entry.getValue().price);
                        registeredVoices.put(id, newVp);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Rewrites the file from the registry so it lists exactly the registered packs. A file
        // that fails to load is left as it is.
        saveConfig();
    }

    /**
     * Turns underscores and hyphens into spaces, splits on whitespace and upper-cases only the
     * first letter of each word, so "night_ops-TEAM" gives "Night Ops TEAM". If no word is left,
     * as with "__", the raw id is returned.
     */
    private static String formatDisplayName(String raw) {
        String clean = raw.replace('_', ' ').replace('-', ' ');
        String[] parts = clean.split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) continue;
            if (sb.length() > 0) sb.append(" ");
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1));
        }
        return sb.length() > 0 ? sb.toString() : raw;
    }

    /**
     * One pack's value in voices.json. The no-argument constructor lets Gson create it when
     * reading.
     */
    public static class VoiceSaveEntry {
        public String name;
        public int price;
        public VoiceSaveEntry() {}
        public VoiceSaveEntry(String name, int price) {
            this.name = name;
            this.price = price;
        }
    }

    // --- Multiplayer & Ownership Management ---

    public static void setClientVoice(UUID uuid, String voiceId) {
        // A null or empty id removes the player's entry, so getClientVoice reports Default for
        // them again.
        if (voiceId != null && !voiceId.isEmpty()) {
            clientEquippedVoices.put(uuid, voiceId);
        } else {
            clientEquippedVoices.remove(uuid);
        }
    }

    public static String getClientVoice(UUID uuid) {
        return clientEquippedVoices.getOrDefault(uuid, "Default");
    }

    /**
     * Replaces the local data wholesale: equipped falls back to Default, and the unlocked set is
     * cleared and always regains Default before the given ids are added.
     */
    public static void setClientLocalData(String equippedVoice, Set<String> unlocked) {
        clientEquippedVoice = (equippedVoice != null && !equippedVoice.isEmpty()) ? equippedVoice : "Default";
        clientUnlockedVoices.clear();
        clientUnlockedVoices.add("Default");
        if (unlocked != null) {
            clientUnlockedVoices.addAll(unlocked);
        }
    }

    public static String getClientEquippedVoice() {
        return clientEquippedVoice;
    }

    /**
     * True for null, any case of Default, or a pack priced at 0 or less in this side's registry;
     * otherwise it depends on the local unlocked set. Unknown ids not in that set give false.
     */
    public static boolean isClientVoiceUnlocked(String voiceId) {
        if (voiceId == null || voiceId.equalsIgnoreCase("Default")) return true;
        VoicePack vp = registeredVoices.get(voiceId);
        if (vp != null && vp.getPrice() <= 0) return true;
        return clientUnlockedVoices.contains(voiceId);
    }

    /**
     * Does nothing for an unknown or already-owned voice or too few coins. With 500 coins and a
     * 300 price, coins drop to 200, the voice is recorded and stats saved, then the player
     * receives the new balance and voice data. A stats entry is created even if the purchase then
     * fails.
     */
    public static void buyVoice(ServerPlayer player, String voiceId) {
        if (player == null || voiceId == null || voiceId.isEmpty()) return;
        VoicePack vp = registeredVoices.get(voiceId);
        if (vp == null) return;

        UUID uuid = player.m_20148_();
        StatsData.PlayerStats ps = CombatZoneMod.stats.playerStats.computeIfAbsent(uuid.toString(), k -> new StatsData.PlayerStats());

        if (ps.unlockedVoices.contains(voiceId)) return;

        int cost = vp.getPrice();
        if (ps.coins >= cost) {
            ps.coins -= cost;
            ps.unlockedVoices.add(voiceId);
            CombatZoneMod.stats.save();

            PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new CoinsSyncPacket(ps.coins));
            syncPlayerVoiceToClient(player);
        }
    }

    /**
     * An empty or unregistered id is treated as Default. The equip only happens for Default, a
     * free pack or an owned one; it is then saved, broadcast and the player's full data is resent.
     * A refused equip changes and sends nothing.
     */
    public static void equipVoice(ServerPlayer player, String voiceId) {
        if (player == null) return;
        UUID uuid = player.m_20148_();
        StatsData.PlayerStats ps = CombatZoneMod.stats.playerStats.computeIfAbsent(uuid.toString(), k -> new StatsData.PlayerStats());

        String targetVoice = (voiceId != null && !voiceId.isEmpty()) ? voiceId : "Default";
        
        VoicePack vp = registeredVoices.get(targetVoice);
        if (vp == null) targetVoice = "Default";

        boolean canEquip = targetVoice.equalsIgnoreCase("Default") || vp.getPrice() <= 0 || ps.unlockedVoices.contains(targetVoice);
        if (canEquip) {
            ps.equippedVoice = targetVoice;
            CombatZoneMod.stats.save();
            syncPlayerVoiceToAll(uuid, targetVoice);
            syncPlayerVoiceToClient(player);
        }
    }

    public static void syncPlayerVoiceToClient(ServerPlayer player) {
        if (player == null) return;
        // Creates a stats entry in memory if missing, without saving it.
        StatsData.PlayerStats ps = CombatZoneMod.stats.playerStats.computeIfAbsent(player.m_20148_().toString(), k -> new StatsData.PlayerStats());
        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), 
            new VoiceSyncPacket(player.m_20148_(), ps.equippedVoice, ps.unlockedVoices));
    }

    public static void syncPlayerVoiceToAll(UUID uuid, String voiceId) {
        // The unlocked set is sent empty, so other clients learn only the equipped voice.
        PacketHandler.INSTANCE.send(PacketDistributor.ALL.noArg(), 
            new VoiceSyncPacket(uuid, voiceId, Collections.emptySet()));
    }

    /**
     * A missing equip becomes Default in memory only, since nothing here saves stats. The joiner's
     * voice goes to everyone and their own data goes to them. Then the joiner gets the equipped
     * voice of every other player in stats, offline ones included, with null treated as Default.
     * Keys that are not valid UUIDs are skipped by the catch.
     */
    public static void handlePlayerJoin(ServerPlayer player) {
        if (player == null) return;
        StatsData.PlayerStats ps = CombatZoneMod.stats.playerStats.computeIfAbsent(player.m_20148_().toString(), k -> new StatsData.PlayerStats());
        if (ps.equippedVoice == null || ps.equippedVoice.isEmpty()) {
            ps.equippedVoice = "Default";
        }
        syncPlayerVoiceToAll(player.m_20148_(), ps.equippedVoice);
        syncPlayerVoiceToClient(player);

        for (Map.Entry<String, StatsData.PlayerStats> entry : CombatZoneMod.stats.playerStats.entrySet()) {
            try {
                UUID otherUuid = UUID.fromString(entry.getKey());
                if (!otherUuid.equals(player.m_20148_())) {
                    String otherVoice = entry.getValue().equippedVoice != null ? entry.getValue().equippedVoice : "Default";
                    PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), 
                        new VoiceSyncPacket(otherUuid, otherVoice, Collections.emptySet()));
                }
            } catch (Exception ignored) {}
        }
    }
}
