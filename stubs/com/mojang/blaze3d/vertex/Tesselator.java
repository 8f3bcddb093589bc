// Stand-in for the Minecraft host API (not the real class): only the members the mod uses. Nothing is drawn.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    private final BufferBuilder builder = new BufferBuilder();

    public static Tesselator m_85913_() { return INSTANCE; }
    public BufferBuilder m_85915_() { return builder; }
    public void m_85914_() {}
}
