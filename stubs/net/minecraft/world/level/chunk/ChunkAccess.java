// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.level.chunk;

/** Chunks are not modelled: the level keeps its blocks in one map. */
public class ChunkAccess {
}
