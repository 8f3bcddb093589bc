// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private SignText front = new SignText(), back = new SignText();

    public SignBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }

    /** setText */
    public boolean m_276956_(SignText text, boolean isFront) {
        if (isFront) front = text; else back = text;
        // Always true, with no update mark; the game's sign returns false when given the text it
        // already holds.
        return true;
    }

    public SignText m_277142_() { return front; }

    public SignText m_277159_() { return back; }

    @Override
    public void m_142466_(CompoundTag tag) {
        front = SignText.load(tag.m_128469_("front_text"));
        back = SignText.load(tag.m_128469_("back_text"));
    }

    @Override
    protected void saveAdditional(CompoundTag tag) {
        tag.m_128365_("front_text", front.save());
        tag.m_128365_("back_text", back.save());
    }
}
