/*
 * Reads a list of disabled key names from a JSON file, preferring a copy in the running server's
 * world directory over the one in the mod config directory. Three layouts are accepted: an object
 * with a disabled_keys array, an object with a disabledKeybinds array, or a bare top-level array.
 * Read and parse failures are logged and give back an empty or partly filled list instead of an
 * exception.
 */
package com.zenvavex.combatzone.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KeybindsConfigHelper {
    private static final Logger LOGGER = LogManager.getLogger(KeybindsConfigHelper.class);

    /**
     * Fallback file, used only when the world directory holds no file of the same name.
     */
    private static final Path PRIMARY_CONFIG = FMLPaths.CONFIGDIR.get().resolve("combatzone_disabled_keybinds.json");

    /**
     * Returns a fresh list on each call; entries keep file order and duplicates are not removed.
     */
    public static List<String> getDisabledKeysForServer(MinecraftServer server) {
        List<String> result = new ArrayList<>();
        Path serverSpecific = null;
        // Any Throwable raised while locating the world directory is swallowed, so a null or
        // failing server falls back to the config file.
        try {
            if (server != null) {
                Path worldPath = server.m_129843_(LevelResource.f_78182_);
                if (worldPath != null) {
                    Path p = worldPath.resolve("combatzone_disabled_keybinds.json");
                    if (Files.exists(p)) serverSpecific = p;
                }
            }
        } catch (Throwable ignored) {}

        Path toUse = serverSpecific != null ? serverSpecific : (Files.exists(PRIMARY_CONFIG) ? PRIMARY_CONFIG : null);
        if (toUse == null || !Files.exists(toUse)) {
            return result;
        }

        try (Reader r = Files.newBufferedReader(toUse, StandardCharsets.UTF_8)) {
            JsonElement el = JsonParser.parseReader(r);
            if (el.isJsonObject()) {
                JsonObject o = el.getAsJsonObject();
                // When both keys are present, disabled_keys wins; disabledKeybinds is read only
                // when disabled_keys is missing or not an array.
                if (o.has("disabled_keys") && o.get("disabled_keys").isJsonArray()) {
                    JsonArray arr = o.getAsJsonArray("disabled_keys");
                    for (JsonElement e : arr) {
                        // Non-primitive elements such as nested objects are skipped, and
                        // primitives are turned into strings and trimmed: [" x ", 5] yields "x"
                        // and "5".
                        if (e.isJsonPrimitive()) result.add(e.getAsString().trim());
                    }
                } else if (o.has("disabledKeybinds") && o.get("disabledKeybinds").isJsonArray()) {
                    JsonArray arr = o.getAsJsonArray("disabledKeybinds");
                    for (JsonElement e : arr) {
                        if (e.isJsonPrimitive()) result.add(e.getAsString().trim());
                    }
                }
            } else if (el.isJsonArray()) {
                JsonArray arr = el.getAsJsonArray();
                for (JsonElement e : arr) {
                    if (e.isJsonPrimitive()) result.add(e.getAsString().trim());
                }
            }
        } catch (Exception e) {
            LOGGER.error("[CombatZone] Failed to read disabled keys for server: " + toUse, e);
        }
        return result;
    }
}
