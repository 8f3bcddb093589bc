// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The server list (empty here): only its Back button. */
public class JoinMultiplayerScreen extends Screen {
    private final Screen lastScreen;

    public JoinMultiplayerScreen(Screen last) {
        super(Component.m_237115_("multiplayer.title"));
        this.lastScreen = last;
    }

    @Override
    protected void m_7856_() {
        m_142416_(Button.m_253074_(Component.m_237115_("gui.back"), b -> m_7379_()).m_252987_(f_96543_ / 2 - 75, f_96544_ - 28, 150, 20).m_253136_());
    }

    @Override public void m_7379_() { f_96541_.m_91152_(lastScreen); }
}
