// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.level.chunk;

public class ChunkStatus {
    public static final ChunkStatus f_62326_ = new ChunkStatus();

    private ChunkStatus() { }
}
