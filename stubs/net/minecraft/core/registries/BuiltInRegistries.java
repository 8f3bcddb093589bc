// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

public class BuiltInRegistries {
    /** BLOCK: a view of ForgeRegistries.BLOCKS. */
    public static final Registry<Block> f_256975_ = new Registry<>() {
        public Block m_7745_(ResourceLocation id) { return ForgeRegistries.BLOCKS.getValue(id); }
        public ResourceLocation m_7981_(Block b) { return ForgeRegistries.BLOCKS.getKey(b); }
    };
}
