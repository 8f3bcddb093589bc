// Stand-in for the Forge host API (not the real class): only the members the mod uses.
package net.minecraftforge.client.settings;

public enum KeyModifier { CONTROL, SHIFT, ALT, NONE }
