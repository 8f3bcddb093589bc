// Stand-in for the Forge host API (not the real class): only the members the mod uses.
package net.minecraftforge.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
