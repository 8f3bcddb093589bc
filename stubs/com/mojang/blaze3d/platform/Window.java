// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package com.mojang.blaze3d.platform;

/** No real window: a screen size and GUI scale the host may change; the handle is 0. */
public final class Window implements AutoCloseable {
    private int width = 1920, height = 1080, guiScale = 2;

    /** Stand-in setter for the host. */
    public void setSize(int width, int height, int guiScale) { this.width = width; this.height = height; this.guiScale = guiScale; }

    public long m_85439_() { return 0L; }
    public int m_85441_() { return width; }
    public int m_85442_() { return height; }
    public int m_85445_() { return (width + guiScale - 1) / guiScale; }
    public int m_85446_() { return (height + guiScale - 1) / guiScale; }
    @Override public void close() {}
}
