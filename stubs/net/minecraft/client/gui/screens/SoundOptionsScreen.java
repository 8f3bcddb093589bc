// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;

public class SoundOptionsScreen extends OptionsSubScreen {
    public SoundOptionsScreen(Screen last, Options options) { super(last, options, Component.m_237115_("options.sounds.title")); }
}
