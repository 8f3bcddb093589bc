// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.controls.KeyBindsScreen;
import net.minecraft.network.chat.Component;

/** The options menu: buttons to the sound, key binds, language and accessibility pages, and Done. */
public class OptionsScreen extends Screen {
    private final Screen lastScreen;
    private final Options options;

    public OptionsScreen(Screen last, Options options) {
        super(Component.m_237115_("options.title"));
        this.lastScreen = last;
        this.options = options;
    }

    @Override
    protected void m_7856_() {
        // Builds four page buttons and Done only; the real menu has many more, and its controls
        // button opens a controls page rather than key binds directly.
        int x = f_96543_ / 2 - 155, y = f_96544_ / 6 + 48;
        add("options.sounds", x, y, b -> f_96541_.m_91152_(new SoundOptionsScreen(this, options)));
        add("controls.keybinds", x + 160, y, b -> f_96541_.m_91152_(new KeyBindsScreen(this, options)));
        add("options.language", x, y + 24, b -> f_96541_.m_91152_(new LanguageSelectScreen(this, options, f_96541_.m_91102_())));
        add("options.accessibility", x + 160, y + 24, b -> f_96541_.m_91152_(new AccessibilityOptionsScreen(this, options)));
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), b -> m_7379_()).m_252987_(f_96543_ / 2 - 100, f_96544_ / 6 + 168, 200, 20).m_253136_());
    }

    private void add(String key, int x, int y, Button.OnPress onPress) {
        m_142416_(Button.m_253074_(Component.m_237115_(key), onPress).m_252987_(x, y, 150, 20).m_253136_());
    }

    @Override public void m_7379_() { f_96541_.m_91152_(lastScreen); }
}
