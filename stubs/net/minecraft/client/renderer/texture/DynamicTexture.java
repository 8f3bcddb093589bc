// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage img) { this.pixels = img; }

    /** Stand-in extra: the image this texture wraps (null once closed). */
    public NativeImage getPixels() { return pixels; }

    @Override public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
    }
}
