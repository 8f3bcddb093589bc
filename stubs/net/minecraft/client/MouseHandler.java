// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client;

public class MouseHandler {
    /** Stand-in: the cursor position in window pixels, set by the host. */
    public double xpos, ypos;

    public double m_91589_() { return xpos; }
    public double m_91594_() { return ypos; }
}
