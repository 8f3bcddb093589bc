// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types { MOTION_BLOCKING }
}
