/*
 * Loads image files from the config thumbnails folder as dynamic textures and returns a texture
 * location for each one, or null when there is nothing to show. A name with no extension is tried
 * as .png and then .jpg. Paths that resolve outside the folder are rejected. Each successful load
 * is cached by the requested filename.
 */
package com.zenvavex.combatzone.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;

public class ThumbnailManager {
    private static final Map<String, ResourceLocation> CACHE = new HashMap<>();
    private static final File THUMBNAIL_DIR = new File(FMLPaths.CONFIGDIR.get().toFile(), "combat_zone/thumbnails");

    public static ResourceLocation getThumbnail(String filename) {
        if (filename == null || filename.isEmpty()) return null;
        // Only successful loads are cached, so a missing or unreadable file is checked again on
        // every call.
        if (CACHE.containsKey(filename)) return CACHE.get(filename);

        if (!THUMBNAIL_DIR.exists()) THUMBNAIL_DIR.mkdirs();
        File file = new File(THUMBNAIL_DIR, filename);
        
        if (!file.exists() && !filename.contains(".")) {
            // Try common image extensions if none provided
            File png = new File(THUMBNAIL_DIR, filename + ".png");
            if (png.exists()) {
                file = png;
            } else {
                File jpg = new File(THUMBNAIL_DIR, filename + ".jpg");
                if (jpg.exists()) file = jpg;
            }
        }
        if (!isInside(THUMBNAIL_DIR, file)) return null;
        if (file.exists()) {
            try (InputStream is = new FileInputStream(file)) {
                NativeImage image = NativeImage.m_85058_(is);
                DynamicTexture texture = new DynamicTexture(image);
                // The texture name is the filename lowercased with every character outside a-z and
                // 0-9 replaced by an underscore, e.g. Map-1.png becomes cb_thumb_map_1_png.
                ResourceLocation loc = Minecraft.m_91087_().m_91097_().m_118490_("cb_thumb_" + filename.toLowerCase().replaceAll("[^a-z0-9]", "_"), texture);
                CACHE.put(filename, loc);
                return loc;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static boolean isInside(File dir, File file) {
        try {
            return file.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath());
        } catch (IOException e) {
            // A path that can't be resolved counts as outside, so getThumbnail returns null for
            // it.
            return false;
        }
    }
}
