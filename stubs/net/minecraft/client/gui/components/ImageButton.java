// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A button drawn from a texture (nothing is drawn here). */
public class ImageButton extends Button {
    public ImageButton(int x, int y, int width, int height, Button.OnPress onPress) {
        super(x, y, width, height, Component.m_237119_(), onPress, f_252438_);
    }

    @Override protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}
}
