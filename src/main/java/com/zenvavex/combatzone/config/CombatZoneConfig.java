/*
 * Holds the mod's UI options in static fields and keeps them in combatzone_ui.txt in the Forge
 * config directory as key=value lines. load overwrites only the fields whose keys it recognises
 * and leaves every other field at its current value. When the file is missing, load writes the
 * current values through save instead. save writes every key that load reads, so its output reads
 * back unchanged.
 */
package com.zenvavex.combatzone.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

public class CombatZoneConfig {
    private static final Path CONFIG_FILE = FMLPaths.CONFIGDIR.get().resolve("combatzone_ui.txt");

    /**
     * These defaults stay in effect for any key that load does not find or cannot parse.
     */
    public static boolean useCustomMenu = true;
    public static boolean useModernButtons = true;
    public static boolean useModernBackground = true;
    public static boolean showAnimations = true;
    public static boolean useModernHud = true;
    public static double soundtrackVolume = 1.0D;
    public static double voiceWheelVolume = 1.0D;

    public static void load() {
        if (Files.exists(CONFIG_FILE)) {
            try {
                List<String> lines = Files.readAllLines(CONFIG_FILE);
                for (String line : lines) {
                    // The limit of 2 splits only on the first '=', so "a=b=c" gives key "a" and
                    // value "b=c". Lines without '=' are skipped, and unknown keys fall through
                    // the switch without effect.
                    String[] parts = line.split("=", 2);
                    if (parts.length < 2) continue;
                    String key = parts[0].trim();
                    String value = parts[1].trim();

                    switch (key) {
                        // Boolean.parseBoolean is true only for "true" in any letter case, so text
                        // such as "yes" or "1" sets the option to false.
                        case "useCustomMenu" -> useCustomMenu = Boolean.parseBoolean(value);
                        case "useModernButtons" -> useModernButtons = Boolean.parseBoolean(value);
                        case "useModernBackground" -> useModernBackground = Boolean.parseBoolean(value);
                        case "showAnimations" -> showAnimations = Boolean.parseBoolean(value);
                        case "useModernHud" -> useModernHud = Boolean.parseBoolean(value);
                        case "soundtrackVolume" -> {
                            try {
                                // The value is clamped to 0..1, so 1.7 is stored as 1.0 and -0.2
                                // as 0.0.
                                soundtrackVolume = Math.max(0.0D, Math.min(1.0D, Double.parseDouble(value)));
                            } catch (NumberFormatException ignored) {
                                // Ungültigen Wert ignorieren.
                            }
                        }
                        case "voiceWheelVolume" -> {
                            try {
                                // This volume allows up to 2.0, twice the soundtrack's cap, so 3.5
                                // is stored as 2.0.
                                voiceWheelVolume = Math.max(0.0D, Math.min(2.0D, Double.parseDouble(value)));
                            } catch (NumberFormatException ignored) {
                                // Defekten Slider-Wert ignorieren.
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // readAllLines fails before any line is parsed, so every field keeps its previous
                // value.
                e.printStackTrace();
            }
        } else {
            save(); // Standard erstellen
        }
    }

    public static void save() {
        try {
            List<String> lines = new ArrayList<>();
            lines.add("useCustomMenu=" + useCustomMenu);
            lines.add("useModernButtons=" + useModernButtons);
            lines.add("useModernBackground=" + useModernBackground);
            lines.add("showAnimations=" + showAnimations);
            lines.add("useModernHud=" + useModernHud);
            lines.add("soundtrackVolume=" + soundtrackVolume);
            lines.add("voiceWheelVolume=" + voiceWheelVolume);

            // Creates the config directory if it is absent, so that Files.write can create the
            // file.
            Files.createDirectories(CONFIG_FILE.getParent());
            // With no options, Files.write creates or truncates the file and replaces all of its
            // contents.
            Files.write(CONFIG_FILE, lines);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
