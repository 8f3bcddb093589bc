// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.gui.screens.controls;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.OptionsSubScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The key binds list; after a row's key button is pressed, the next key pressed (Escape: none) is bound to it. */
public class KeyBindsScreen extends OptionsSubScreen {
    private KeyBindsList f_193977_; // keyBindsList
    KeyMapping selectedKey;

    public KeyBindsScreen(Screen last, Options options) { super(last, options, Component.m_237115_("controls.keybinds.title")); }

    @Override
    protected void m_7856_() {
        f_193977_ = new KeyBindsList(this, f_96541_);
        m_7787_(f_193977_);
        m_142416_(Button.m_253074_(Component.m_237115_("controls.resetAll"), b -> {
            for (KeyMapping k : options.f_92059_) k.m_90848_(k.m_90861_());
            KeyMapping.m_90854_();
        }).m_252987_(f_96543_ / 2 - 155, f_96544_ - 29, 150, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), b -> m_7379_()).m_252987_(f_96543_ / 2 + 5, f_96544_ - 29, 150, 20).m_253136_());
    }

    /**
     * Only keyboard keys get bound; the real screen also binds a mouse button clicked while a row
     * is selected, and Forge also records held modifier keys.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (selectedKey == null) return super.m_7933_(keyCode, scanCode, modifiers);
        options.m_92159_(selectedKey, keyCode == 256 ? InputConstants.f_84822_ : InputConstants.getKey(InputConstants.Type.KEYSYM, keyCode));
        selectedKey = null;
        KeyMapping.m_90854_();
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        f_193977_.m_88315_(g, mouseX, mouseY, partialTick);
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 8, 0xFFFFFF);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
