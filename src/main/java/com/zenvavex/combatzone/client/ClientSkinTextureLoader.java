/*
 * Loads skin image files from disk into dynamic textures registered under a given
 * ResourceLocation, reloading only when the file's modification time differs from the last
 * successful load. Two concurrent collections are shared between callers and the queued task.
 * loadedTimestamps keeps the modification time of each registered texture, and pendingLoad allows
 * at most one queued load per location. Reading, converting and registering happen inside a task
 * handed to mc.execute. clearCache empties both collections, so the next call reloads.
 */
package com.zenvavex.combatzone.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

public class ClientSkinTextureLoader {

    private static final Map<ResourceLocation, Long> loadedTimestamps = new ConcurrentHashMap<>();
    private static final Set<ResourceLocation> pendingLoad = ConcurrentHashMap.newKeySet();

    public static void loadSkinTexture(ResourceLocation loc, File file) {
        if (loc == null || file == null || !file.exists()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;

        long lastMod = file.lastModified();
        
        // Skip if this file version is already loaded and still registered
        Long prevMod = loadedTimestamps.get(loc);
        // A matching timestamp alone isn't enough: m_174786_ must also return non-null for loc,
        // otherwise the file is loaded again.
        if (prevMod != null && prevMod == lastMod && mc.m_91097_() != null) {
            if (mc.m_91097_().m_174786_(loc, null) != null) {
                return; // Up-to-date texture is registered
            }
        }

        // If already loading, skip
        if (!pendingLoad.add(loc)) return;

        // Read and convert the image on the client thread
        mc.execute(() -> {
            try {
                // Double-check file existence right before reading
                if (!file.exists()) {
                    pendingLoad.remove(loc);
                    return;
                }

                BufferedImage raw = ImageIO.read(file);
                if (raw == null) {
                    System.err.println("[CombatZone] Could not read image format for skin: " + file.getName());
                    pendingLoad.remove(loc);
                    return;
                }

                BufferedImage processed = processSkinImage(raw);
                int w = processed.getWidth();
                int h = processed.getHeight();

                NativeImage nativeImage = new NativeImage(NativeImage.Format.RGBA, w, h, false);
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int argb = processed.getRGB(x, y);
                        // For example, ARGB 0x80FF0000 splits into a=0x80, r=0xFF, g=0 and b=0, so
                        // abgr becomes 0x800000FF.
                        int a = (argb >> 24) & 0xff;
                        int r = (argb >> 16) & 0xff;
                        int g = (argb >> 8) & 0xff;
                        int b = argb & 0xff;
                        
                        // Convert ARGB (Java BufferedImage) to ABGR (NativeImage Format.RGBA native int)
                        int abgr = (a << 24) | (b << 16) | (g << 8) | r;
                        nativeImage.m_84988_(x, y, abgr);
                    }
                }

                DynamicTexture dynamicTexture = new DynamicTexture(nativeImage);
                mc.m_91097_().m_118495_(loc, dynamicTexture);
                // Stores the time read before queuing, so if the file changed after that read, the
                // next call sees a newer time and reloads.
                loadedTimestamps.put(loc, lastMod);

            } catch (Throwable t) {
                System.err.println("[CombatZone] Error loading skin texture from " + file.getName() + ": " + t.getMessage());
            } finally {
                // Runs on every path, so a failed read doesn't block later attempts. The early
                // returns already removed loc, and removing it twice is harmless.
                pendingLoad.remove(loc);
            }
        });
    }

    private static BufferedImage processSkinImage(BufferedImage img) {
        int w = img.getWidth();
        int h = img.getHeight();

        // A 64x32 image has no left-limb area. It is drawn onto a 64x64 canvas, and the right leg
        // at (0,16) and the right arm at (40,16) are mirrored into (16,48) and (32,48).
        if (w == 64 && h == 32) {
            BufferedImage fixed = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = fixed.createGraphics();
            g.drawImage(img, 0, 0, null);
            g.dispose();

            // Copy right leg to left leg
            mirrorLimb(fixed, 0, 16, 16, 48);
            // Copy right arm to left arm
            mirrorLimb(fixed, 40, 16, 32, 48);
            return fixed;
        }

        // Images of any other size are kept, and only converted so that every returned image has
        // the TYPE_INT_ARGB type.
        if (img.getType() != BufferedImage.TYPE_INT_ARGB) {
            BufferedImage converted = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = converted.createGraphics();
            g.drawImage(img, 0, 0, null);
            g.dispose();
            return converted;
        }

        return img;
    }

    /**
     * Copies a 16x16 limb block at (srcX, srcY) to (dstX, dstY) as the other side's limb: each face
     * is flipped horizontally, and the outer and inner side faces swap places.
     */
    private static void mirrorLimb(BufferedImage img, int srcX, int srcY, int dstX, int dstY) {
        // The two top strips and the strips at x offsets 4 and 12 keep their places, while the
        // strips at offsets 0 and 8 trade places. Every strip is also flipped horizontally.
        copyArea(img, srcX + 4, srcY, 4, 4, dstX + 4, dstY, true);
        copyArea(img, srcX + 8, srcY, 4, 4, dstX + 8, dstY, true);
        copyArea(img, srcX, srcY + 4, 4, 12, dstX + 8, dstY + 4, true);
        copyArea(img, srcX + 4, srcY + 4, 4, 12, dstX + 4, dstY + 4, true);
        copyArea(img, srcX + 8, srcY + 4, 4, 12, dstX, dstY + 4, true);
        copyArea(img, srcX + 12, srcY + 4, 4, 12, dstX + 12, dstY + 4, true);
    }

    private static void copyArea(BufferedImage img, int srcX, int srcY, int width, int height, int dstX, int dstY, boolean mirror) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // With mirror set, the source is read from the right edge: with width 4, x=0 reads
                // srcX+3 and x=3 reads srcX.
                int sx = mirror ? (srcX + width - 1 - x) : (srcX + x);
                int sy = srcY + y;
                int pixel = img.getRGB(sx, sy);
                img.setRGB(dstX + x, dstY + y, pixel);
            }
        }
    }

    /**
     * Forgets every timestamp and pending mark, so the next loadSkinTexture call for any location
     * reads its file again.
     */
    public static void clearCache() {
        loadedTimestamps.clear();
        pendingLoad.clear();
    }
}
