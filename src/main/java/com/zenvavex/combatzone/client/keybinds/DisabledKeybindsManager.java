/*
 * Keeps a sorted set of key mapping names that are blocked while in a world, loads and saves that
 * set as JSON, and rebinds matching KeyMapping objects to InputConstants.f_84822_ with no
 * modifier. load fills the set from a world file or a global file, apply clears every matching
 * mapping, and restoreMemoryKeys gives back the bindings captured in SAVED_ORIGINAL_KEYS and
 * SAVED_ORIGINAL_MODIFIERS. The set, the two maps and the loaded flag are static state shared by
 * all methods, and readers call load lazily while loaded is false. disableKey, enableKey and
 * enableAll require isWorldActiveAndAdmin and write the files through save, while setSyncedKeys
 * and onWorldLeave change only memory and bindings.
 */
package com.zenvavex.combatzone.client.keybinds;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.zenvavex.combatzone.mixin.KeyMappingAccessor;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DisabledKeybindsManager {

    private static final Logger LOGGER = LogManager.getLogger(DisabledKeybindsManager.class);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The global file; save always writes here, so once it exists load prefers it over
     * FALLBACK_CONFIG, which nothing in this class writes.
     */
    private static final Path PRIMARY_CONFIG = FMLPaths.CONFIGDIR.get().resolve("combatzone_disabled_keybinds.json");
    private static final Path FALLBACK_CONFIG = FMLPaths.CONFIGDIR.get().resolve("combat_zone/disabled_keybinds.json");

    /**
     * Names as returned by m_90860_(); the TreeSet keeps them unique and in natural string order,
     * so the saved JSON and the screen list come out sorted.
     */
    private static final Set<String> DISABLED_KEYS = new TreeSet<>();
    /**
     * Holds the binding a mapping had before this class cleared it, keyed by name. The first
     * captured value is kept and later captures are skipped, so clearing a mapping twice does not
     * store the cleared key as its original.
     */
    private static final Map<String, InputConstants.Key> SAVED_ORIGINAL_KEYS = new HashMap<>();
    private static final Map<String, KeyModifier> SAVED_ORIGINAL_MODIFIERS = new HashMap<>();
    /**
     * False until load or setSyncedKeys runs; readers check it to load on first use, and
     * onWorldLeave resets it so the next world reads its own files.
     */
    private static boolean loaded = false;

    private DisabledKeybindsManager() {
    }

    public static boolean isInWorld() {
        Minecraft mc = Minecraft.m_91087_();
        return mc != null && mc.f_91073_ != null && mc.f_91074_ != null;
    }

    /**
     * Inside a world, m_91091_() being true is enough; otherwise the answer comes from
     * f_91074_.m_20310_(2).
     */
    public static boolean isAdmin() {
        if (!isInWorld()) return false;
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) return false;
        if (mc.m_91091_()) return true;
        return mc.f_91074_.m_20310_(2);
    }

    public static boolean isWorldActiveAndAdmin() {
        return isInWorld() && isAdmin();
    }

    /**
     * Non-null only when m_91091_() is true and m_91092_() is present. Any Throwable while
     * building the path yields null, which makes load and save use the global file alone.
     */
    public static Path getWorldConfigPath() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null && mc.m_91091_() && mc.m_91092_() != null) {
            try {
                Path worldRoot = mc.m_91092_().m_129843_(LevelResource.f_78182_);
                if (worldRoot == null) return null;
                return worldRoot.resolve("combatzone_disabled_keybinds.json");
            } catch (Throwable e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Order matters: apply reads DISABLED_KEYS, so load must fill it first.
     */
    public static synchronized void onWorldJoin() {
        load();
        apply();
    }

    /**
     * Replaces the whole set and marks it loaded, so a later lazy load cannot replace the synced
     * list with local files. Bindings cleared for the old set are given back first, so keys that
     * left the set work again. A null list means nothing is disabled. Nothing is saved here.
     */
    public static synchronized void setSyncedKeys(List<String> keys) {
        restoreMemoryKeys();
        DISABLED_KEYS.clear();
        if (keys != null) {
            DISABLED_KEYS.addAll(keys);
        }
        loaded = true;
        apply();
        LOGGER.info("[CombatZone] Applied {} synced disabled keybinds from host/server.", DISABLED_KEYS.size());
    }

    /**
     * Bindings are given back before the set is cleared, and with loaded false the next reader
     * reloads from disk.
     */
    public static synchronized void onWorldLeave() {
        restoreMemoryKeys();
        DISABLED_KEYS.clear();
        loaded = false;
    }

    /**
     * Loading works outside a world, but bindings are only touched inside one.
     */
    public static synchronized void init() {
        load();
        if (isInWorld()) {
            apply();
        }
    }

    public static synchronized void load() {
        DISABLED_KEYS.clear();
        
        // Precedence is an existing world file, then PRIMARY_CONFIG, then FALLBACK_CONFIG. If none
        // exists, target ends as PRIMARY_CONFIG, which the check below reports as missing.
        Path target = null;
        Path worldCfg = getWorldConfigPath();
        if (worldCfg != null && Files.exists(worldCfg)) {
            target = worldCfg;
            LOGGER.info("[CombatZone] Loading world-specific disabled keybinds from {}", worldCfg);
        } else {
            // Otherwise use the global config, then the alternative config path
            if (Files.exists(PRIMARY_CONFIG)) {
                target = PRIMARY_CONFIG;
            } else if (Files.exists(FALLBACK_CONFIG)) {
                target = FALLBACK_CONFIG;
            } else {
                target = PRIMARY_CONFIG;
            }
        }

        // A missing file still counts as loaded with an empty set, so lazy readers do not hit the
        // file system on every call.
        if (!Files.exists(target)) {
            LOGGER.info("[CombatZone] No disabled keybinds config found at: {}", target);
            loaded = true;
            return;
        }

        try (Reader reader = Files.newBufferedReader(target, StandardCharsets.UTF_8)) {
            JsonElement element = JsonParser.parseReader(reader);
            // Three shapes are read: an object with a disabled_keys array, an object with a
            // disabledKeybinds array when disabled_keys is absent or not an array, or a bare
            // array. Non-primitive items are skipped and strings are trimmed, so
            // {"disabled_keys":[" key.jump ", 5, {}]} gives key.jump and 5.
            if (element.isJsonObject()) {
                JsonObject obj = element.getAsJsonObject();
                if (obj.has("disabled_keys") && obj.get("disabled_keys").isJsonArray()) {
                    for (JsonElement item : obj.getAsJsonArray("disabled_keys")) {
                        if (item.isJsonPrimitive()) {
                            DISABLED_KEYS.add(item.getAsString().trim());
                        }
                    }
                } else if (obj.has("disabledKeybinds") && obj.get("disabledKeybinds").isJsonArray()) {
                    for (JsonElement item : obj.getAsJsonArray("disabledKeybinds")) {
                        if (item.isJsonPrimitive()) {
                            DISABLED_KEYS.add(item.getAsString().trim());
                        }
                    }
                }
            } else if (element.isJsonArray()) {
                for (JsonElement item : element.getAsJsonArray()) {
                    if (item.isJsonPrimitive()) {
                        DISABLED_KEYS.add(item.getAsString().trim());
                    }
                }
            }
            LOGGER.info("[CombatZone] Loaded {} disabled keybinds for active world.", DISABLED_KEYS.size());
        } catch (Exception e) {
            LOGGER.error("[CombatZone] Failed to load disabled keybinds from " + target, e);
        }
        loaded = true;
    }

    /**
     * Always writes the disabled_keys shape plus a _description field. Both writes share one try,
     * so a failed world write skips the global write; errors are logged, not thrown.
     */
    public static synchronized void save() {
        try {
            JsonObject obj = new JsonObject();
            obj.addProperty("_description", "Combat Zone - Disabled Keybinds. Keys listed here are hidden from the controls menu, unbound, and prevented from triggering in this world.");
            JsonArray arr = new JsonArray();
            for (String key : DISABLED_KEYS) {
                arr.add(key);
            }
            obj.add("disabled_keys", arr);

            // Save to the world-specific config when hosting a local world
            Path worldCfg = getWorldConfigPath();
            // When a world path exists, the same content goes to both the world file and
            // PRIMARY_CONFIG.
            if (worldCfg != null) {
                if (worldCfg.getParent() != null) {
                    Files.createDirectories(worldCfg.getParent());
                }
                try (Writer writer = Files.newBufferedWriter(worldCfg, StandardCharsets.UTF_8)) {
                    GSON.toJson(obj, writer);
                }
                LOGGER.info("[CombatZone] Saved {} disabled keybinds to world config: {}", DISABLED_KEYS.size(), worldCfg);
            }

            // Also save to the global config
            if (PRIMARY_CONFIG.getParent() != null) {
                Files.createDirectories(PRIMARY_CONFIG.getParent());
            }
            try (Writer writer = Files.newBufferedWriter(PRIMARY_CONFIG, StandardCharsets.UTF_8)) {
                GSON.toJson(obj, writer);
            }
            LOGGER.info("[CombatZone] Synced {} disabled keybinds to global config: {}", DISABLED_KEYS.size(), PRIMARY_CONFIG);

        } catch (Exception e) {
            LOGGER.error("[CombatZone] Failed to save disabled keybinds", e);
        }
    }

    /**
     * Outside a world nothing counts as disabled, whatever the set holds.
     */
    public static boolean isDisabled(String name) {
        if (!isInWorld()) return false;
        if (!loaded) load();
        return name != null && DISABLED_KEYS.contains(name);
    }

    public static boolean isDisabled(KeyMapping mapping) {
        return mapping != null && isDisabled(mapping.m_90860_());
    }

    /**
     * Adds the name, captures the current binding once, clears the mapping and saves. Unlike
     * apply, it writes to disk right away.
     */
    public static synchronized void disableKey(KeyMapping mapping) {
        if (mapping == null || !isWorldActiveAndAdmin()) return;
        String name = mapping.m_90860_();
        DISABLED_KEYS.add(name);

        // Captures only when m_90862_() is false and no original is stored yet, so disabling twice
        // keeps the first binding.
        if (!mapping.m_90862_() && !SAVED_ORIGINAL_KEYS.containsKey(name)) {
            SAVED_ORIGINAL_KEYS.put(name, mapping.getKey());
            SAVED_ORIGINAL_MODIFIERS.put(name, mapping.getKeyModifier());
        }

        // Both m_90848_ and setKeyModifierAndCode receive InputConstants.f_84822_, and the
        // modifier drops to KeyModifier.NONE.
        mapping.m_90848_(InputConstants.f_84822_);
        mapping.setKeyModifierAndCode(KeyModifier.NONE, InputConstants.f_84822_);
        mapping.m_7249_(false);

        KeyMapping.m_90854_();
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null && mc.f_91066_ != null) {
            mc.f_91066_.m_92159_(mapping, InputConstants.f_84822_);
            mc.f_91066_.m_92169_();
        }
        save();
        LOGGER.info("[CombatZone] Disabled keybind in world: {}", name);
    }

    public static synchronized void enableKey(String name) {
        if (name == null || !isWorldActiveAndAdmin()) return;
        // remove returns false for a name not in the set, so nothing is restored or saved for it.
        if (DISABLED_KEYS.remove(name)) {
            KeyMapping mapping = getKeyMappingByName(name);
            if (mapping != null) {
                // A stored original wins and is taken out of its map; without one, the mapping's
                // m_90861_() value and getDefaultKeyModifier() are used.
                InputConstants.Key original = SAVED_ORIGINAL_KEYS.containsKey(name) ? SAVED_ORIGINAL_KEYS.remove(name) : mapping.m_90861_();
                KeyModifier modifier = SAVED_ORIGINAL_MODIFIERS.containsKey(name) ? SAVED_ORIGINAL_MODIFIERS.remove(name) : mapping.getDefaultKeyModifier();
                mapping.setKeyModifierAndCode(modifier, original);

                Minecraft mc = Minecraft.m_91087_();
                if (mc != null && mc.f_91066_ != null) {
                    mc.f_91066_.m_92159_(mapping, original);
                    KeyMapping.m_90854_();
                    mc.f_91066_.m_92169_();
                }
            }
            // Runs even when no KeyMapping matches the name, so the name still leaves the files.
            save();
            LOGGER.info("[CombatZone] Restored keybind in world: {}", name);
        }
    }

    public static synchronized void enableAll() {
        if (!isWorldActiveAndAdmin()) return;
        // Iterates a copy because enableKey removes each name from DISABLED_KEYS. Each enableKey
        // call runs save, so three disabled names mean three rounds of file writes.
        List<String> toRestore = new ArrayList<>(DISABLED_KEYS);
        for (String name : toRestore) {
            enableKey(name);
        }
    }

    /**
     * Rebinds every mapping in f_91066_.f_92059_ whose name is in the set, capturing originals the
     * same way disableKey does, but never calls save.
     */
    public static synchronized void apply() {
        if (!isInWorld()) return;
        if (!loaded) load();

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91066_ == null) return;

        boolean changed = false;
        if (mc.f_91066_.f_92059_ != null) {
            for (KeyMapping mapping : mc.f_91066_.f_92059_) {
                if (mapping == null) continue;
                if (DISABLED_KEYS.contains(mapping.m_90860_())) {
                    if (!mapping.m_90862_()) {
                        if (!SAVED_ORIGINAL_KEYS.containsKey(mapping.m_90860_())) {
                            SAVED_ORIGINAL_KEYS.put(mapping.m_90860_(), mapping.getKey());
                            SAVED_ORIGINAL_MODIFIERS.put(mapping.m_90860_(), mapping.getKeyModifier());
                        }
                        mapping.m_90848_(InputConstants.f_84822_);
                        mapping.setKeyModifierAndCode(KeyModifier.NONE, InputConstants.f_84822_);
                        changed = true;
                    }
                    // m_7249_(false) runs for every listed mapping, including ones that were
                    // already cleared.
                    mapping.m_7249_(false);
                }
            }
        }
        // The static refresh and m_92169_ run only when at least one mapping was rebound in this
        // pass.
        if (changed) {
            KeyMapping.m_90854_();
            mc.f_91066_.m_92169_();
        }
    }

    /**
     * Gives back each captured binding, then empties both maps so no original is reused. If
     * Minecraft or its options are unavailable it returns before clearing, and the captures stay
     * for a later call.
     */
    private static synchronized void restoreMemoryKeys() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91066_ == null || mc.f_91066_.f_92059_ == null) return;

        boolean changed = false;
        for (Map.Entry<String, InputConstants.Key> entry : SAVED_ORIGINAL_KEYS.entrySet()) {
            KeyMapping mapping = getKeyMappingByName(entry.getKey());
            // Only mappings whose m_90862_() is true are rebound; a missing modifier falls back to
            // KeyModifier.NONE.
            if (mapping != null && mapping.m_90862_()) {
                mapping.setKeyModifierAndCode(SAVED_ORIGINAL_MODIFIERS.getOrDefault(entry.getKey(), KeyModifier.NONE), entry.getValue());
                mc.f_91066_.m_92159_(mapping, entry.getValue());
                changed = true;
            }
        }
        SAVED_ORIGINAL_KEYS.clear();
        SAVED_ORIGINAL_MODIFIERS.clear();
        if (changed) {
            KeyMapping.m_90854_();
            mc.f_91066_.m_92169_();
        }
    }

    /**
     * Returns a new array in every case. In a world with names in the set, null entries and listed
     * mappings are dropped: [jump, null, sprint] with sprint listed gives [jump].
     */
    public static KeyMapping[] filterKeyMappings(KeyMapping[] original) {
        if (original == null) return new KeyMapping[0];
        // Outside a world, or with no names in the set, the input is copied unchanged.
        if (!isInWorld() || DISABLED_KEYS.isEmpty()) {
            return original.clone();
        }
        if (!loaded) load();
        
        List<KeyMapping> list = new ArrayList<>();
        for (KeyMapping k : original) {
            if (k != null && !DISABLED_KEYS.contains(k.m_90860_())) {
                list.add(k);
            }
        }
        return list.toArray(new KeyMapping[0]);
    }

    /**
     * Returns a sorted, unmodifiable copy, so the screen can iterate it while enableKey changes
     * the live set. Unlike getDisabledCount, it does not require a world.
     */
    public static synchronized Set<String> getDisabledKeys() {
        if (!loaded) load();
        return Collections.unmodifiableSet(new TreeSet<>(DISABLED_KEYS));
    }

    public static synchronized int getDisabledCount() {
        if (!isInWorld()) return 0;
        if (!loaded) load();
        return DISABLED_KEYS.size();
    }

    /**
     * Tries the map from KeyMappingAccessor.combatzone$getAll() first. Any Throwable there is
     * ignored, and the lookup falls back to a linear scan of f_91066_.f_92059_ comparing
     * m_90860_() values. Returns null when neither finds the name.
     */
    public static KeyMapping getKeyMappingByName(String name) {
        if (name == null) return null;
        try {
            Map<String, KeyMapping> all = KeyMappingAccessor.combatzone$getAll();
            if (all != null && all.containsKey(name)) {
                return all.get(name);
            }
        } catch (Throwable ignored) {
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null && mc.f_91066_ != null && mc.f_91066_.f_92059_ != null) {
            for (KeyMapping k : mc.f_91066_.f_92059_) {
                if (k != null && name.equals(k.m_90860_())) return k;
            }
        }
        return null;
    }
}
