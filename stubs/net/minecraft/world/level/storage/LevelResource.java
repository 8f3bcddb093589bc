// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.level.storage;

public final class LevelResource {
    public static final LevelResource f_78182_ = new LevelResource(".");
    private final String id;

    private LevelResource(String id) { this.id = id; }

    /** Stand-in: the path under the world folder. */
    public String id() { return id; }
}
