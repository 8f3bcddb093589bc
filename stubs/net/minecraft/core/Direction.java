// Stand-in for the Minecraft host API (not the real class): the block faces other stand-in classes name (not used by the mod itself).
package net.minecraft.core;

public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST
}
