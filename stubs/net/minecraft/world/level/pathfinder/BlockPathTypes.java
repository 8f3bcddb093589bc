// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.level.pathfinder;

public enum BlockPathTypes { DOOR_WOOD_CLOSED, DOOR_IRON_CLOSED, DOOR_OPEN }
