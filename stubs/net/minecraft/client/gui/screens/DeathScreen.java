// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class DeathScreen extends Screen {
    public DeathScreen(Component cause, boolean hardcore) { super(Component.m_237115_("deathScreen.title")); }

    @Override public boolean m_7043_() { return false; }
    @Override public boolean m_6913_() { return false; }
}
