// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.level.block;

public class BedBlock extends Block {
    public BedBlock() { super(true, false); }
}
