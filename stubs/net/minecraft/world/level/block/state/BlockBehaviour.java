// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class BlockBehaviour {
    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

        public boolean m_60713_(Block b) { return owner == b; }
        public Block m_60734_() { return owner; }
        public boolean m_60795_() { return owner == Blocks.f_50016_; }
        public boolean m_60815_() { return owner.occludes; }
        public boolean m_280555_() { return owner.solid; }
        /**
         * Both ignore level and pos and follow occludes; in the game each block's properties
         * decide them.
         */
        public boolean m_60804_(BlockGetter level, BlockPos pos) { return owner.occludes; }
        public boolean m_60831_(BlockGetter level, BlockPos pos) { return owner.occludes; }
    }
}
