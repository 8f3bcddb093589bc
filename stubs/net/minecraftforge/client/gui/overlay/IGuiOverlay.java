// Stand-in for the Forge host API (not the real class): only the members the mod uses.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.gui.GuiGraphics;

@FunctionalInterface
public interface IGuiOverlay {
    void render(ForgeGui gui, GuiGraphics g, float partialTick, int screenWidth, int screenHeight);
}
