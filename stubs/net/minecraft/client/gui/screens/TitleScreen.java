// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;

/** The main menu: single player, multiplayer, options, quit. */
public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.m_237115_("narrator.screen.title")); }

    @Override
    protected void m_7856_() {
        // Only four buttons; the real main menu also has Realms, language and accessibility
        // buttons, and Forge adds a Mods button.
        int x = f_96543_ / 2 - 100, y = f_96544_ / 4 + 48;
        add("menu.singleplayer", x, y, b -> f_96541_.m_91152_(new SelectWorldScreen(this)));
        add("menu.multiplayer", x, y + 24, b -> f_96541_.m_91152_(new JoinMultiplayerScreen(this)));
        add("menu.options", x, y + 72, b -> f_96541_.m_91152_(new OptionsScreen(this, f_96541_.f_91066_)));
        add("menu.quit", x, y + 96, b -> f_96541_.m_91395_());
    }

    private void add(String key, int x, int y, Button.OnPress onPress) {
        m_142416_(Button.m_253074_(Component.m_237115_(key), onPress).m_252987_(x, y, 200, 20).m_253136_());
    }

    @Override public boolean m_7043_() { return false; }
    @Override public boolean m_6913_() { return false; }
}
