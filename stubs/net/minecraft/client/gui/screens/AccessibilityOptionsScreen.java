// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;

public class AccessibilityOptionsScreen extends SimpleOptionsSubScreen {
    public AccessibilityOptionsScreen(Screen last, Options options) { super(last, options, Component.m_237115_("options.accessibility.title")); }
}
