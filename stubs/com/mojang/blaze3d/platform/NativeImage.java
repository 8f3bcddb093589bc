// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/** Pixels kept in memory as ABGR ints (the RGBA format's native order). */
public final class NativeImage implements AutoCloseable {
    public final Format format;
    public final int width, height;
    public final int[] pixels;

    public NativeImage(Format format, int w, int h, boolean useCalloc) {
        this.format = format; this.width = w; this.height = h; this.pixels = new int[w * h];
    }

    public static NativeImage m_85058_(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Could not load image: unknown format");
        NativeImage n = new NativeImage(Format.RGBA, img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < n.height; y++)
            for (int x = 0; x < n.width; x++) {
                int argb = img.getRGB(x, y);
                n.m_84988_(x, y, argb & 0xFF00FF00 | (argb >> 16) & 0xFF | (argb & 0xFF) << 16);
            }
        return n;
    }

    public void m_84988_(int x, int y, int abgr) { pixels[index(x, y)] = abgr; }

    /** getPixelRGBA (stand-in extra, for the host and tests). */
    public int m_84985_(int x, int y) { return pixels[index(x, y)]; }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image: " + width + "x" + height);
        return y * width + x;
    }

    @Override public void close() {}

    public enum Format { RGBA }
}
