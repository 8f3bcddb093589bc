// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.level.block;

import net.minecraftforge.registries.ForgeRegistries;

/** The blocks the mod names, plus a few registered only by id so the host can place them. */
public class Blocks {
    public static final Block f_50016_ = reg("air", new Block(false, false));
    public static final Block f_50087_ = reg("chest", new ChestBlock());
    public static final Block f_50183_ = reg("iron_bars", new IronBarsBlock());
    public static final Block f_50265_ = reg("ender_chest", new Block(true, false));
    public static final Block f_50752_ = reg("bedrock", new Block());

    static {
        reg("stone", new Block());
        reg("glass", new GlassBlock());
        reg("white_stained_glass", new StainedGlassBlock());
        reg("oak_door", new DoorBlock());
        reg("tnt", new TntBlock());
        reg("fire", new FireBlock());
        reg("red_bed", new BedBlock());
        reg("oak_sign", new SignBlock());
    }

    private static Block reg(String id, Block b) {
        ForgeRegistries.BLOCKS.register("minecraft:" + id, b);
        return b;
    }
}
