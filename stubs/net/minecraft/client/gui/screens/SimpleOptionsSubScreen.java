// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;

public abstract class SimpleOptionsSubScreen extends OptionsSubScreen {
    public SimpleOptionsSubScreen(Screen lastScreen, Options options, Component title) { super(lastScreen, options, title); }
}
