// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The world list (empty here): its Play button, off while no world is selected, and Cancel. */
public class SelectWorldScreen extends Screen {
    private final Screen lastScreen;

    public SelectWorldScreen(Screen last) {
        super(Component.m_237115_("selectWorld.title"));
        this.lastScreen = last;
    }

    @Override
    protected void m_7856_() {
        Button select = m_142416_(Button.m_253074_(Component.m_237115_("selectWorld.select"), b -> {}).m_252987_(f_96543_ / 2 - 154, f_96544_ - 52, 150, 20).m_253136_());
        select.f_93623_ = false;
        m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"), b -> m_7379_()).m_252987_(f_96543_ / 2 - 75, f_96544_ - 28, 150, 20).m_253136_());
    }

    @Override public void m_7379_() { f_96541_.m_91152_(lastScreen); }
}
