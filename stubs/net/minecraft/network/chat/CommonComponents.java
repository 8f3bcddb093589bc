// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.network.chat;

public class CommonComponents {
    /** OPTION_OFF */
    public static final Component f_130654_ = Component.m_237115_("options.off");
    /** GUI_BACK */
    public static final Component f_130660_ = Component.m_237115_("gui.back");
}
