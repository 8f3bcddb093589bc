// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class PlayerFaceRenderer {
    /** Draws nothing. */
    public static void m_280354_(GuiGraphics g, ResourceLocation skin, int x, int y, int size) {}
}
