// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    public ChatScreen(String initial) { super(Component.m_237115_("chat_screen.title")); }

    @Override public boolean m_7043_() { return false; }
}
