// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;

public interface Toast {
    /** render: draws the toast shown for timeSinceLastVisible ms; HIDE when it is done. */
    Visibility m_7172_(GuiGraphics g, ToastComponent c, long timeSinceLastVisible);
    default int m_7828_() { return 160; }
    default int m_94899_() { return 32; }

    enum Visibility { SHOW, HIDE }
}
