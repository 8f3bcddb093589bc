// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft;

/** The first 16 constants are colours, the rest formats (Style.applyFormat relies on this order). */
public enum ChatFormatting {
    BLACK, DARK_BLUE, DARK_GREEN, DARK_AQUA, DARK_RED, DARK_PURPLE, GOLD, GRAY, DARK_GRAY, BLUE, GREEN, AQUA, RED, LIGHT_PURPLE, YELLOW, WHITE,
    OBFUSCATED, BOLD, STRIKETHROUGH, UNDERLINE, ITALIC, RESET;

    /** The formatting code, as text joined into a string takes it (e.g. GRAY is "§7"). */
    @Override public String toString() { return "\u00a7" + "0123456789abcdefklmnor".charAt(ordinal()); }
}
