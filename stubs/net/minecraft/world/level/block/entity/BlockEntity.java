// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public abstract class BlockEntity {
    protected final BlockPos worldPosition;
    private final BlockState initialState;
    private Level level;

    protected BlockEntity(BlockPos pos, BlockState state) { worldPosition = pos.m_7949_(); initialState = state; }

    /** Stand-in: set by the level that holds it. */
    public void setLevel(Level level) { this.level = level; }

    /** load */
    public void m_142466_(CompoundTag tag) { }

    /** Stand-in: what saveWithoutMetadata writes. */
    protected void saveAdditional(CompoundTag tag) { }

    /** saveWithoutMetadata */
    public CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag);
        return tag;
    }

    /** setChanged: the stand-in keeps no save file, so nothing to mark. */
    public void m_6596_() { }

    public BlockPos m_58899_() { return worldPosition; }

    public BlockState m_58900_() { return level != null ? level.m_8055_(worldPosition) : initialState; }

    public Level m_58904_() { return level; }

    public <T> LazyOptional<T> getCapability(Capability<T> cap) { return LazyOptional.empty(); }
}
